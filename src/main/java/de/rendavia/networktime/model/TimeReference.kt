package de.rendavia.networktime.model

/**
 * Saves the offset of the [networkTimestamp] compared to the [systemTimestamp] and [elapsedRealtime], along with the
 * [trustLevel] this reference provides.
 *
 * @property networkTimestamp the time in ms from the network, aka the time in ms since the epoch
 * @property systemTimestamp the system time in ms
 * @property elapsedRealtime the elapsed realtime in ms
 * @property trustLevel the [TrustLevel] this reference provides
 */
public data class TimeReference(
        val networkTimestamp: Long,
        val systemTimestamp: Long,
        val elapsedRealtime: Long,
        val trustLevel: TrustLevel
) {

    /**
     * The offset relative to the [elapsedRealtime].
     */
    public val elapsedRealtimeOffset: Long
        get() = networkTimestamp - elapsedRealtime

    /**
     * The current offset from the system time.
     */
    public val systemTimeOffset: Long
        get() = networkTimestamp - systemTimestamp

    public companion object {

        /**
         * Sentinel with every timestamp zero, so both offsets are zero too. Being a data class,
         * any reference with these four values compares equal to it.
         */
        private val INVALID_REFERENCE = TimeReference(0L, 0L, 0L, TrustLevel.SYSTEM_TIME)

        /**
         * Always returns the same shared instance.
         */
        public fun invalidReference(): TimeReference = INVALID_REFERENCE
    }
}
