package de.rendavia.mobility.ticket.api

import kotlin.time.Duration

/**
 * An element that shows a running counter
 */
data class CounterElement(
    val direction: Direction,
    val formats: List<Format>,
    val textProperties: TextProperties
) : TicketHeaderElement {
    /**
     * The direction into which the counter is counting
     */
    enum class Direction {
        /**
         * Only the counting direction is set here; what is shown comes from the Format entries,
         * each applied from its minimumDuration on.
         */
        UP,
        DOWN
    }

    /**
     * All formats that a user would see
     *
     * @property minimumDuration The minimum time span where the format should be applied
     * @property formatPattern A format pattern for the duration. Make sure to use the right units
     *
     */
    data class Format(
        val minimumDuration: Duration,
        val formatPattern: String
    )
}
