package de.rendavia.mticket.peer.ticket

/**
 * Callback access to the ticket metas for callers outside coroutines; results arrive on the
 * main thread.
 */
interface TicketMetaRepositoryWrapper {

    fun getTicketByPurchaseId(purchaseId: String, callback: TicketMetaGetCallback)

    fun getAllSortedByPurchaseTime(callback: TicketMetaGetAllCallback)

    fun getUnexpiredTickets(callback: TicketMetaGetAllCallback)
}
