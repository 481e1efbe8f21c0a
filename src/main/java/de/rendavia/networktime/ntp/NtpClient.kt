/*
 * Sends one SNTP client packet to a server and turns the reply into an NtpResponse, rejecting
 * replies that do not come from a synchronized server. The request is stamped with the system
 * clock, but elapsed realtime measures the round trip. The helpers convert between milliseconds
 * since 1970 and the 64-bit NTP timestamps counted from 1900.
 */
package de.rendavia.networktime.ntp

import de.rendavia.networktime.device.DeviceTimeProvider
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * Asks one (S)NTP server for the time over UDP. A server is given as "host" or "host:port".
 */
internal class NtpClient(
    private val deviceTimeProvider: DeviceTimeProvider,
    private val timeoutMillis: Int = 5_000,
) {

    fun request(server: String): NtpResponse {
        // Without a colon the whole string is the host and port 123 is used; a non-numeric port
        // throws NumberFormatException.
        val host = server.substringBeforeLast(':', server)
        val port = if (server.contains(':')) server.substringAfterLast(':').toInt() else NTP_PORT
        DatagramSocket().use { socket ->
            socket.soTimeout = timeoutMillis
            val buffer = ByteArray(PACKET_SIZE)
            // The first byte is 27: leap 0, version 3 in bits 3 to 5, and mode 3 (client) in the
            // low bits.
            buffer[0] = (NTP_VERSION shl 3 or MODE_CLIENT).toByte()

            // The request is timed with both clocks; the response time is derived from the elapsed
            // realtime, so a system clock change during the request does not matter.
            val requestTime = deviceTimeProvider.systemTime
            val requestTicks = deviceTimeProvider.elapsedRealtime
            writeTimestamp(buffer, TRANSMIT_OFFSET, requestTime)
            socket.send(DatagramPacket(buffer, buffer.size, InetAddress.getByName(host), port))
            // The reply is received into the request buffer and overwrites it; the socket timeout
            // makes receive throw if no reply comes in time.
            val response = DatagramPacket(buffer, buffer.size)
            socket.receive(response)
            val responseTicks = deviceTimeProvider.elapsedRealtime
            // Example: requestTime 1_000_000 with ticks 5_000 and then 5_120 gives responseTime
            // 1_000_120.
            val responseTime = requestTime + (responseTicks - requestTicks)

            val leap = (buffer[0].toInt() shr 6) and 0x3
            val mode = buffer[0].toInt() and 0x7
            val stratum = buffer[1].toInt() and 0xff
            if (mode != MODE_SERVER && mode != MODE_BROADCAST) throw IOException("untrusted mode $mode")
            // Leap 3 marks an unsynchronized clock, stratum 0 is a kiss-of-death or unspecified
            // reply, and strata above 15 are not valid for a synchronized server.
            if (leap == 3 || stratum == 0 || stratum > 15) throw IOException("unsynchronized server")
            val transmitTime = readTimestamp(buffer, TRANSMIT_OFFSET)
            if (transmitTime == 0L) throw IOException("zero transmit time")

            return NtpResponse(
                referenceTime = readTimestamp(buffer, REFERENCE_OFFSET),
                originateTime = requestTime,
                receiveTime = readTimestamp(buffer, RECEIVE_OFFSET),
                transmitTime = transmitTime,
                responseTime = responseTime,
                responseElapsedRealtime = responseTicks,
            )
        }
    }

    private fun readTimestamp(buffer: ByteArray, offset: Int): Long {
        val seconds = readUnsigned32(buffer, offset)
        val fraction = readUnsigned32(buffer, offset + 4)
        // An all-zero timestamp stays 0 rather than becoming a negative time before 1970.
        if (seconds == 0L && fraction == 0L) return 0L
        // The fraction is in units of 2^-32 s, so 0x80000000 gives 500 ms.
        return (seconds - OFFSET_1900_TO_1970) * 1000 + fraction * 1000L / 0x100000000L
    }

    private fun readUnsigned32(buffer: ByteArray, offset: Int): Long =
        (0 until 4).fold(0L) { acc, i -> (acc shl 8) or (buffer[offset + i].toLong() and 0xff) }

    private fun writeTimestamp(buffer: ByteArray, offset: Int, millis: Long) {
        val seconds = millis / 1000 + OFFSET_1900_TO_1970
        // Inverse of readTimestamp: 1_500 ms becomes 1 s past the epoch offset with fraction
        // 0x80000000.
        val fraction = (millis % 1000) * 0x100000000L / 1000
        for (i in 0 until 4) {
            buffer[offset + i] = (seconds shr (24 - 8 * i)).toByte()
            buffer[offset + 4 + i] = (fraction shr (24 - 8 * i)).toByte()
        }
    }

    private companion object {
        const val NTP_PORT = 123
        const val PACKET_SIZE = 48
        const val NTP_VERSION = 3
        const val MODE_CLIENT = 3
        const val MODE_SERVER = 4
        const val MODE_BROADCAST = 5
        const val REFERENCE_OFFSET = 16
        const val RECEIVE_OFFSET = 32
        const val TRANSMIT_OFFSET = 40
        /**
         * Seconds from 1900 to 1970: 70 years of 365 days plus 17 leap days, which is
         * 2_208_988_800.
         */
        const val OFFSET_1900_TO_1970 = (365L * 70L + 17L) * 24L * 60L * 60L
    }
}
