/*
 * Implements TicketDao with SQL run through DaoSupport, inserting a list of tickets in one
 * transaction and mapping rows back into BaseTicketEntity with read.
 */
package de.rendavia.mticket.peer.ticket

import android.database.Cursor
import androidx.room.CoroutinesRoom
import androidx.room.RoomDatabase
import de.rendavia.mticket.database.DaoSupport
import de.rendavia.mticket.database.DaoSupport.string
import de.rendavia.mticket.database.DaoSupport.stringOrNull
import de.rendavia.mticket.model.ticket.BaseTicketEntity
import de.rendavia.mticket.peer.ticket.TicketDao.Companion.TABLE_NAME
import java.util.concurrent.Callable
import kotlinx.coroutines.flow.Flow

class TicketDao_Impl(private val db: RoomDatabase) : TicketDao {

    override suspend fun insertAll(tickets: List<BaseTicketEntity>) {
        // One transaction for the whole list, so a failing ticket undoes the ones written before
        // it.
        CoroutinesRoom.execute(db, true, Callable {
            db.runInTransaction {
                tickets.forEach {
                    // INSERT OR REPLACE overwrites a row that clashes on a key instead of
                    // throwing, so re-sent tickets replace stored ones.
                    DaoSupport.write(
                        db,
                        "INSERT OR REPLACE INTO $TABLE_NAME (ticketId, purchaseId, meta, metaSignature, template, templateSignature, " +
                            "certificate, aztecContent) VALUES (?,?,?,?,?,?,?,?)",
                        arrayOf<Any?>(it.ticketId, it.purchaseId, it.meta, it.metaSignature, it.template, it.templateSignature, it.certificate, it.aztecContent),
                    )
                }
            }
        })
    }

    /**
     * If more rows match, only the first one returned is used.
     */
    override suspend fun getByPurchaseId(purchaseId: String): BaseTicketEntity? =
        DaoSupport.queryAsync(db, "SELECT * FROM $TABLE_NAME WHERE purchaseId = ?", arrayOf<Any?>(purchaseId), ::read).firstOrNull()

    override fun getByPurchaseIdAsFlow(purchaseId: String): Flow<List<BaseTicketEntity>> =
        DaoSupport.flow(db, arrayOf(TABLE_NAME), "SELECT * FROM $TABLE_NAME WHERE purchaseId = ?", arrayOf<Any?>(purchaseId), ::read)

    /**
     * placeholders is given the list size so each id gets its own bound parameter; the returned
     * count is narrowed to Int.
     */
    override suspend fun deleteByPurchaseIds(purchaseIds: List<String>): Int =
        DaoSupport.writeAsync(db, "DELETE FROM $TABLE_NAME WHERE purchaseId IN (${DaoSupport.placeholders(purchaseIds.size)})", purchaseIds.toTypedArray()).toInt()

    /**
     * Clears only aztecContent and keeps the rest of each ticket row.
     */
    override suspend fun deleteAztecContent(purchaseIds: List<String>) {
        DaoSupport.writeAsync(
            db,
            "UPDATE $TABLE_NAME SET aztecContent = NULL WHERE purchaseId IN (${DaoSupport.placeholders(purchaseIds.size)})",
            purchaseIds.toTypedArray(),
        )
    }

    /**
     * ticketId, purchaseId and meta are required; the other columns may be null.
     */
    private fun read(c: Cursor) = BaseTicketEntity(
        ticketId = c.string("ticketId"),
        purchaseId = c.string("purchaseId"),
        meta = c.string("meta"),
        metaSignature = c.stringOrNull("metaSignature"),
        template = c.stringOrNull("template"),
        templateSignature = c.stringOrNull("templateSignature"),
        certificate = c.stringOrNull("certificate"),
        aztecContent = c.stringOrNull("aztecContent"),
    )
}
