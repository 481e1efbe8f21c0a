/*
 * Clears the signed-in customer's data on the IO dispatcher. Ticket work is cancelled first. Then
 * the non-anonymous tickets and their metadata are removed by purchase id, several repositories
 * are emptied, and the cart is replaced with a new CartContext.
 */
package de.rendavia.mticket.session

import android.content.Context
import de.rendavia.mticket.buyticket.credit.CreditRepository
import de.rendavia.mticket.buyticket.dashboard.topseller.TopSellerRepository
import de.rendavia.mticket.fragment.context.CartContext
import de.rendavia.mticket.fragment.context.CartContextStorage
import de.rendavia.mticket.peer.storage.StorageRepository
import de.rendavia.mticket.peer.ticket.TicketMetaRepository
import de.rendavia.mticket.peer.ticket.TicketRepository
import de.rendavia.mticket.peer.trip.TripRepository
import de.rendavia.mticket.services.sync.tickets.TicketDownloadWorker
import de.rendavia.mticket.services.sync.tickets.TicketSyncWorker
import de.rendavia.mticket.utils.CoDispatchers
import javax.inject.Inject
import kotlinx.coroutines.withContext

/**
 * What follows a logout: the running ticket work stops and the customer's data leaves the
 * device; tickets bought anonymously stay.
 */
class LogoutHelper @Inject constructor(
    private val context: Context,
    private val storageRepository: StorageRepository,
    private val ticketMetaRepository: TicketMetaRepository,
    private val ticketRepository: TicketRepository,
    private val creditRepository: CreditRepository,
    private val tripRepository: TripRepository,
    private val topSellerRepository: TopSellerRepository,
    private val cartContextStorage: CartContextStorage,
    private val coDispatchers: CoDispatchers,
) {
    suspend fun executeLogout() = withContext(coDispatchers.io) {
        TicketSyncWorker.cancel(context)
        TicketDownloadWorker.cancel(context)
        // For example, metas with purchase ids 1 (anonymous), 2 and 3 give [2, 3]. If every ticket
        // is anonymous, the list is empty and both deletions receive an empty list.
        val customerTickets = ticketMetaRepository.getAll().filterNot { it.isAnonymous }.map { it.purchaseId }
        // Ticket bodies are deleted before their metadata, both by the same id list. No step
        // catches exceptions, so one failing deletion skips every step after it and the exception
        // reaches the caller.
        ticketRepository.deleteByPurchaseIds(customerTickets)
        ticketMetaRepository.deleteByPurchaseId(customerTickets)
        storageRepository.deleteAll()
        creditRepository.deleteAll()
        tripRepository.deleteAll()
        topSellerRepository.deleteAll()
        cartContextStorage.cartContext = CartContext()
    }
}
