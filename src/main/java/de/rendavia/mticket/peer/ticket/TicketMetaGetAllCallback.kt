/*
 * A fun interface, so a lambda can take the loaded metas as one list.
 */
package de.rendavia.mticket.peer.ticket

import de.rendavia.mticket.model.ticket.BaseTicketMeta

fun interface TicketMetaGetAllCallback {
    fun onTicketMetasLoaded(list: List<BaseTicketMeta>)
}
