package de.rendavia.mobility.ticket.api

/**
 * Represents a single horizontal row within a TicketHeaderTwo
 *
 * @param height Height of this row
 * @param background Background appearance for this row
 * @param elements List of columns (can be empty or contain multiple columns)
 */
data class TicketHeaderRow(
    val height: Int,
    val elements: List<TicketHeaderColumn>,
    val background: TicketHeaderBackground? = null,
)
