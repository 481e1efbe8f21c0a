package de.rendavia.mticket.buyticket.dashboard

import de.rendavia.mticket.model.ticket.BaseTicketMeta

/**
 * Receives the tickets that have not expired yet.
 */
interface UnexpiredTicketsCallback {
    fun onUnexpiredTicketsLoaded(validTickets: List<@JvmSuppressWildcards BaseTicketMeta>)
}
