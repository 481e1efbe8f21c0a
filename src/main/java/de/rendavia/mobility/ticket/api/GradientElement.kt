/*
 * A header gradient, usable as element or background, with Long colors.
 */
package de.rendavia.mobility.ticket.api

data class GradientElement(
    val colors: List<Long>,
    val direction: Direction,
) : TicketHeaderElement, TicketHeaderBackground {
    enum class Direction { HORIZONTAL, VERTICAL }
}
