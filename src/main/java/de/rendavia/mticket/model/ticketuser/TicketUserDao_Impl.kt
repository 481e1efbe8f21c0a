package de.rendavia.mticket.model.ticketuser

import android.database.Cursor
import androidx.room.RoomDatabase
import de.rendavia.mticket.database.DaoSupport
import de.rendavia.mticket.database.DaoSupport.boolean
import de.rendavia.mticket.database.DaoSupport.long
import de.rendavia.mticket.database.DaoSupport.string
import de.rendavia.mticket.model.ticketuser.TicketUserDao.Companion.TABLE_NAME
import kotlinx.coroutines.flow.Flow

class TicketUserDao_Impl(private val db: RoomDatabase) : TicketUserDao {

    override suspend fun get(id: Long): TicketUserEntity? =
        DaoSupport.queryAsync(db, "SELECT * FROM $TABLE_NAME WHERE id = ?", arrayOf<Any?>(id), ::read).firstOrNull()

    override fun getAll(): Flow<List<TicketUserEntity>> =
        DaoSupport.flow(db, arrayOf(TABLE_NAME), "SELECT * FROM $TABLE_NAME ORDER BY id", emptyArray(), ::read)

    override suspend fun insertOrUpdate(entity: TicketUserEntity): Long =
        if (entity.id > 0 || entity.id == TicketUser.TICKET_USER_ME_ID) {
            DaoSupport.writeAsync(db, "INSERT OR REPLACE INTO $TABLE_NAME (id, data, hasIcon) VALUES (?,?,?)", arrayOf<Any?>(entity.id, entity.data, entity.hasIcon))
            entity.id
        } else {
            DaoSupport.writeAsync(db, "INSERT INTO $TABLE_NAME (data, hasIcon) VALUES (?,?)", arrayOf<Any?>(entity.data, entity.hasIcon))
        }

    override suspend fun delete(id: Long) {
        DaoSupport.writeAsync(db, "DELETE FROM $TABLE_NAME WHERE id = ?", arrayOf<Any?>(id))
    }

    private fun read(c: Cursor) = TicketUserEntity(c.long("id"), c.string("data"), c.boolean("hasIcon"))
}
