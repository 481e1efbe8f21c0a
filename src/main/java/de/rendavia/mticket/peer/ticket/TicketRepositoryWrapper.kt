package de.rendavia.mticket.peer.ticket

/**
 * Callback access to the tickets; results arrive on the main thread.
 */
interface TicketRepositoryWrapper {

    fun getTicketById(purchaseId: String, callback: TicketGetCallback)
}
