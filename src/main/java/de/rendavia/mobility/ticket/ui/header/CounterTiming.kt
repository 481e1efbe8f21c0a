package de.rendavia.mobility.ticket.ui.header

import kotlin.math.ceil

/**
 * Timing of a counter that either counts up from a start time or down to an end time.
 */
sealed interface CounterTiming {
    /**
     * The current value of the counter.
     */
    fun getCounterValue(now: Long): Long

    /**
     * The delay until this time should be updated again.
     */
    fun getDelayTime(counterMillis: Long): Long

    /**
     * The whole seconds to display for the given counter value.
     */
    fun getDisplaySeconds(millis: Long): Long

    data class Up(
        val startElapsedRealtime: Long,
    ) : CounterTiming {
        override fun getCounterValue(now: Long) = now - startElapsedRealtime

        /**
         * Waits until the next whole second, e.g. 2300 ms waits 700 ms so the display then shows
         * 3.
         */
        override fun getDelayTime(counterMillis: Long) = 1000 - (counterMillis % 1000)

        override fun getDisplaySeconds(millis: Long) = millis / 1000
    }

    data class Down(
        val endElapsedRealtime: Long,
    ) : CounterTiming {
        override fun getCounterValue(now: Long) = endElapsedRealtime - now

        /**
         * Waits until the display drops by one, e.g. 2300 ms waits 300 ms, then shows 2.
         */
        override fun getDelayTime(counterMillis: Long) = counterMillis % 1000

        /**
         * Rounds up so the display hits 0 only at the end, e.g. 2300 ms shows 3.
         */
        override fun getDisplaySeconds(millis: Long) = ceil(millis / 1000.0).toLong()
    }
}
