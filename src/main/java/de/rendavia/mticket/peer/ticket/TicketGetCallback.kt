/*
 * A fun interface, so a lambda can receive the ticket, which may be null.
 */
package de.rendavia.mticket.peer.ticket

import de.rendavia.mticket.model.ticket.BaseTicket

fun interface TicketGetCallback {
    fun onTicketLoaded(ticket: BaseTicket?)
}
