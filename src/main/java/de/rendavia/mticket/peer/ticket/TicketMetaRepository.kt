/*
 * Declares storage operations for ticket metadata, exchanged as BaseTicketMeta. Suspend functions
 * give one-shot reads and writes, while Flow-returning functions let callers observe query results
 * over time. getTicketsAsFlow is the only member with a body and delegates to the expired or
 * unexpired flow.
 */
package de.rendavia.mticket.peer.ticket

import de.rendavia.mticket.fragment.ticketlist.TicketListTabId
import de.rendavia.mticket.model.ticket.BaseTicketMeta
import kotlinx.coroutines.flow.Flow

interface TicketMetaRepository {

    suspend fun insert(meta: BaseTicketMeta)

    fun getUnexpiredTicketsAsFlow(anonymous: Boolean): Flow<List<BaseTicketMeta>>

    fun getExpiredTicketsAsFlow(anonymous: Boolean): Flow<List<BaseTicketMeta>>

    /**
     * The tickets of a ticket list tab: the expired ones for [TicketListTabId.EXPIRED], the
     * unexpired ones for every other tab.
     */
    fun getTicketsAsFlow(tabId: TicketListTabId, anonymous: Boolean): Flow<List<BaseTicketMeta>> =
        if (tabId == TicketListTabId.EXPIRED) getExpiredTicketsAsFlow(anonymous) else getUnexpiredTicketsAsFlow(anonymous)

    suspend fun getUnexpiredTickets(before: Long): List<BaseTicketMeta>

    suspend fun getUnexpiredTickets(): List<BaseTicketMeta>

    suspend fun getAllSortedByPurchaseTime(): List<BaseTicketMeta>

    suspend fun getAll(): List<BaseTicketMeta>

    suspend fun getAnonymousTickets(): List<BaseTicketMeta>

    fun getAnonymousTicketsAsFlow(): Flow<List<BaseTicketMeta>>

    suspend fun hasAnonymousTickets(): Boolean

    /**
     * The nullable result means callers must handle a purchase id with no stored ticket.
     */
    suspend fun getTicketById(purchaseId: String): BaseTicketMeta?

    fun getTicketByIdAsFlow(purchaseId: String): Flow<BaseTicketMeta>

    suspend fun getTicketsByIds(ticketIds: List<String>): List<BaseTicketMeta>

    suspend fun deleteAll()

    /**
     * Unlike deleteAll, this is not a suspend function, so it can be called outside a coroutine.
     */
    fun deleteAllLoggedIn()

    suspend fun deleteByPurchaseId(list: List<String>): Int

    suspend fun update(purchaseId: String, hasTemplate: Boolean, isLoading: Boolean, hasDownloadError: Boolean)

    suspend fun updateTicket(baseTicketMeta: BaseTicketMeta): Boolean

    suspend fun updateTickets(list: List<BaseTicketMeta>): Int

    /**
     * The result is a non-null Long, so implementations must encode a no-match case as some Long
     * value.
     */
    suspend fun getMinimumValidityBegin(currentTime: Long, deviceIdentifier: String): Long

    suspend fun getMaximumValidityEnd(currentTime: Long, deviceIdentifier: String): Long

    fun getNewestTicketsAsFlow(amount: Int): Flow<List<BaseTicketMeta>>
}
