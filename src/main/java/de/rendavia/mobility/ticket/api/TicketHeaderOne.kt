/*
 * Header with an optional background and one slot per edge: left, top, right, bottom.
 */
package de.rendavia.mobility.ticket.api

data class TicketHeaderOne(
    val background: TicketHeaderBackground?,
    val left: TicketHeaderSlot,
    val top: TicketHeaderSlot,
    val right: TicketHeaderSlot,
    val bottom: TicketHeaderSlot,
) : TicketHeader
