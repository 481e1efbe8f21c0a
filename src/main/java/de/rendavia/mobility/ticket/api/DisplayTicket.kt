package de.rendavia.mobility.ticket.api

/**
 * Base representation for a Ticket view.
 */
sealed interface DisplayTicket
