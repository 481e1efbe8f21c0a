package de.rendavia.mobility.ticket.api

/**
 * Ticket header built from a list of rows, with an optional background
 */
data class TicketHeaderTwo(
    val rows: List<TicketHeaderRow>,
    val background: TicketHeaderBackground? = null,
) : TicketHeader
