/*
 * Declares ticket row access keyed by purchase id: bulk insert, single or streamed lookup,
 * deletion returning a count, and clearing only the aztecContent column.
 */
package de.rendavia.mticket.peer.ticket

import de.rendavia.mticket.model.ticket.BaseTicketEntity
import kotlinx.coroutines.flow.Flow

interface TicketDao {

    suspend fun insertAll(tickets: List<BaseTicketEntity>)

    suspend fun getByPurchaseId(purchaseId: String): BaseTicketEntity?

    fun getByPurchaseIdAsFlow(purchaseId: String): Flow<List<BaseTicketEntity>>

    suspend fun deleteByPurchaseIds(purchaseIds: List<String>): Int

    suspend fun deleteAztecContent(purchaseIds: List<String>)

    companion object {
        const val TABLE_NAME = "ticket"
    }
}
