package de.rendavia.mticket.peer.ticket

import de.rendavia.mticket.model.ticket.BaseTicket
import kotlinx.coroutines.flow.Flow

/**
 * The stored tickets: their templates and barcode content, keyed by purchase id.
 */
interface TicketRepository {

    suspend fun insertAll(tickets: Collection<BaseTicket>)

    suspend fun getTicketById(purchaseId: String): BaseTicket?

    fun getTicketByIdAsFlow(purchaseId: String): Flow<BaseTicket?>

    suspend fun deleteByPurchaseIds(purchaseIds: List<String>): Int

    suspend fun deleteAztecContent(purchaseIds: List<String>)
}
