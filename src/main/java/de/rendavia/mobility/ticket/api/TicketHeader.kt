package de.rendavia.mobility.ticket.api

/**
 * A ticket header layout: [TicketHeaderOne] (four slots) or [TicketHeaderTwo] (rows of columns).
 */
sealed interface TicketHeader
