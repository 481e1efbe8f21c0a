package de.rendavia.mticket.peer.ticket

import android.content.Context
import de.rendavia.mticket.GetTicketsCallback
import de.rendavia.mticket.common.LogMessageRepository
import de.rendavia.mticket.model.ticket.BaseTicket
import de.rendavia.mticket.model.ticket.BaseTicketMeta
import de.rendavia.mticket.shortcut.ApplicationShortcutHandler
import de.rendavia.mticket.utils.CoDispatchers
import java.util.Date
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Stores and removes tickets together with their metas, from the sync and download workers,
 * purchases and claims.
 */
@Singleton
class TicketStorageHelper @Inject constructor(
    private val context: Context,
    private val ticketRepository: TicketRepository,
    private val ticketMetaRepository: TicketMetaRepository,
    private val logMessageRepository: LogMessageRepository,
    private val scope: CoroutineScope,
    private val coDispatchers: CoDispatchers,
) {
    /**
     * Stores each ticket and its meta; a ticket that comes with its template counts as
     * downloaded.
     */
    suspend fun storeTickets(tickets: Map<String, BaseTicket>) = withContext(coDispatchers.io) {
        for (ticket in tickets.values) {
            ticket.getMetaObject()?.let { meta ->
                meta.setTemplate(ticket.getTemplate() != null)
                meta.isLoading = false
                meta.setDownloadError(false)
                ticketMetaRepository.insert(meta)
            }
        }
        ticketRepository.insertAll(tickets.values)
        withContext(coDispatchers.main) { ApplicationShortcutHandler.updateTicketShortcuts(context) }
    }

    fun storeTickets(tickets: Map<String, BaseTicket>, onStored: () -> Unit) {
        scope.launch {
            storeTickets(tickets)
            withContext(coDispatchers.main) { onStored() }
        }
    }

    fun deleteTickets(metas: List<BaseTicketMeta>, onDeleted: () -> Unit) {
        scope.launch(coDispatchers.io) {
            val ids = metas.map { it.purchaseId }
            ticketRepository.deleteByPurchaseIds(ids)
            ticketMetaRepository.deleteByPurchaseId(ids)
            withContext(coDispatchers.main) { onDeleted() }
        }
    }

    /**
     * Removes the templates whose display time is over; their metas stay, marked as without
     * template.
     */
    suspend fun deleteTemplates(metas: List<BaseTicketMeta>) = withContext(coDispatchers.io) {
        if (metas.isEmpty()) {
            return@withContext
        }
        ticketRepository.deleteByPurchaseIds(metas.map { it.purchaseId })
        metas.forEach { ticketMetaRepository.update(it.purchaseId, false, false, false) }
    }

    /**
     * Starts the return trip of the ticket now: it is valid for the activation's duration (in
     * seconds), at most until the activation's latest end.
     */
    fun activateReturnTrip(callback: TicketMetaUpdateCallback, ticketMeta: BaseTicketMeta?, currentDate: Date) {
        if (ticketMeta == null || !ticketMeta.hasActivation() || ticketMeta.isReturnTripActivated) {
            callback.onTicketMetaUpdated(false)
            return
        }
        val returnTrip = ticketMeta.activation.returnTrip
        val end = Date(currentDate.time + returnTrip.duration * 1000L)
        val maxEnd = returnTrip.maxValidityEnd
        ticketMeta.returnTripValidityBegin = currentDate
        ticketMeta.returnTripValidityEnd = if (maxEnd != null && maxEnd.before(end)) maxEnd else end
        scope.launch(coDispatchers.io) {
            val success = ticketMetaRepository.updateTicket(ticketMeta)
            withContext(coDispatchers.main) { callback.onTicketMetaUpdated(success) }
        }
    }

    /**
     * Whether a ticket of the purchase is stored; for callers that must answer at once.
     */
    fun hasTicketBlocking(purchaseId: String): Boolean =
        runBlocking(coDispatchers.io) { ticketMetaRepository.getTicketById(purchaseId) != null }

    /**
     * The stored ticket metas, newest purchase first.
     */
    fun getTickets(callback: GetTicketsCallback) {
        scope.launch(coDispatchers.io) {
            val tickets = ticketMetaRepository.getAllSortedByPurchaseTime()
            withContext(coDispatchers.main) { callback.onTicketsLoaded(tickets) }
        }
    }
}
