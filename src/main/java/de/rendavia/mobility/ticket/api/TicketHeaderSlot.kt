package de.rendavia.mobility.ticket.api

/**
 * What a slot of a [TicketHeaderOne] holds: nothing, the global header's content, or an element.
 */
sealed interface TicketHeaderSlot {
    data object Empty : TicketHeaderSlot

    /** Takes the content of the same slot in the global header. */
    data object Inherit : TicketHeaderSlot
}

/**
 * Content that can be shown in a header slot or column.
 */
sealed interface TicketHeaderElement : TicketHeaderSlot

/**
 * Content that can be drawn behind a header or a header row.
 */
sealed interface TicketHeaderBackground
