/*
 * Single-method callback that hands over one loaded ticket meta, which may be null.
 */
package de.rendavia.mticket.peer.ticket

import de.rendavia.mticket.model.ticket.BaseTicketMeta

fun interface TicketMetaGetCallback {
    fun onTicketMetaLoaded(baseTicketMeta: BaseTicketMeta?)
}
