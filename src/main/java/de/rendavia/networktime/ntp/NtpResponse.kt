/*
 * Holds the four NTP timestamps plus local response times, and derives the round-trip delay and
 * corrected network time from them.
 */
package de.rendavia.networktime.ntp

internal data class NtpResponse(
        val referenceTime: Long,
        val originateTime: Long,
        val receiveTime: Long,
        val transmitTime: Long,
        val responseTime: Long,
        val responseElapsedRealtime: Long
) {

    /**
     * Calculates the RTT (round trip time) from the response to the request.
     */
    fun calculateRoundTrip(): Long {
        return (responseTime - originateTime) - (transmitTime - receiveTime)
    }

    fun calculateNetworkTime(): Long {
        return responseTime + calculateOffset()
    }

    private fun calculateOffset(): Long {
        // Example: originate 100, receive 150, transmit 160 and response 120 give an offset of (50
        // + 40) / 2 = 45, so the network time is 165.
        val delta0 = receiveTime - originateTime
        val delta1 = transmitTime - responseTime
        return (delta0 + delta1) / 2
    }
}
