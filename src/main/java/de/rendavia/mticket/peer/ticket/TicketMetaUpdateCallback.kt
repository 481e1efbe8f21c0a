/*
 * Single-method callback reporting whether a ticket meta update succeeded.
 */
package de.rendavia.mticket.peer.ticket

fun interface TicketMetaUpdateCallback {
    fun onTicketMetaUpdated(success: Boolean)
}
