/*
 * Stores tickets through the ticket DAO and rebuilds them on read. Each loaded ticket's meta
 * object is fetched from TicketMetaRepository by purchase id. Writes keep the meta only as a JSON
 * string and leave the signatures and the certificate null. A loaded ticket's meta object is
 * therefore null unless the meta repository returns a meta for the same purchase id.
 */
package de.rendavia.mticket.peer.ticket

import de.rendavia.mticket.common.GsonUtils
import de.rendavia.mticket.model.ticket.BaseTicket
import de.rendavia.mticket.model.ticket.BaseTicketEntity
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The tickets; a ticket's meta is kept as JSON beside it, and read back from the meta table when
 * it is loaded.
 */
class TicketRepositoryImpl @Inject constructor(
    private val ticketDao: TicketDao,
    private val ticketMetaRepository: TicketMetaRepository,
) : TicketRepository {

    override suspend fun insertAll(tickets: Collection<BaseTicket>) {
        // Every ticket needs a non-null purchaseId, or !! throws while mapping and nothing in the
        // batch reaches insertAll. ticketId falls back to purchaseId, and a missing meta string is
        // produced by serializing the meta object.
        ticketDao.insertAll(tickets.map { ticket ->
            BaseTicketEntity(
                ticketId = ticket.ticketId ?: ticket.purchaseId!!,
                purchaseId = ticket.purchaseId!!,
                meta = ticket.meta ?: GsonUtils.getGson().toJson(ticket.getMetaObject()),
                metaSignature = null,
                template = ticket.getTemplate(),
                templateSignature = null,
                certificate = null,
                aztecContent = ticket.aztecContent,
            )
        })
    }

    override suspend fun getTicketById(purchaseId: String): BaseTicket? =
        ticketDao.getByPurchaseId(purchaseId)?.toModel()

    override fun getTicketByIdAsFlow(purchaseId: String): Flow<BaseTicket?> =
        ticketDao.getByPurchaseIdAsFlow(purchaseId).map { it.firstOrNull()?.toModel() }

    override suspend fun deleteByPurchaseIds(purchaseIds: List<String>): Int = ticketDao.deleteByPurchaseIds(purchaseIds)

    override suspend fun deleteAztecContent(purchaseIds: List<String>) = ticketDao.deleteAztecContent(purchaseIds)

    private suspend fun BaseTicketEntity.toModel() = BaseTicket().also { ticket ->
        ticket.ticketId = ticketId
        ticket.purchaseId = purchaseId
        ticket.meta = meta
        // Costs one extra meta query per loaded ticket; the stored JSON meta string is kept as it
        // is and is not used to build this object.
        ticket.setMetaObject(ticketMetaRepository.getTicketById(purchaseId))
        ticket.setTemplate(template)
        ticket.aztecContent = aztecContent
    }
}
