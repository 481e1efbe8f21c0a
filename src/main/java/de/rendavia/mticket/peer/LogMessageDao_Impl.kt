/*
 * Implements log message storage with raw SQL through DaoSupport on the Room database: insert
 * leaves id to the table, getAll maps rows back, delete removes matching rows.
 */
package de.rendavia.mticket.peer

import androidx.room.RoomDatabase
import de.rendavia.mticket.database.DaoSupport
import de.rendavia.mticket.database.DaoSupport.long
import de.rendavia.mticket.database.DaoSupport.string
import de.rendavia.mticket.database.DaoSupport.stringOrNull

class LogMessageDao_Impl(private val db: RoomDatabase) : LogMessageDao {

    override suspend fun insert(messageCode: String?, message: String?, json: String) {
        DaoSupport.writeAsync(
            db,
            "INSERT INTO ${LogMessageEntity.TABLE_NAME} (messageCode, message, json) VALUES (?,?,?)",
            arrayOf<Any?>(messageCode, message, json),
        )
    }

    /**
     * Ordered by id; json is read as non-null, while the code and text may be null.
     */
    override suspend fun getAll(): List<LogMessageEntity> =
        DaoSupport.queryAsync(db, "SELECT * FROM ${LogMessageEntity.TABLE_NAME} ORDER BY id", emptyArray()) {
            LogMessageEntity(it.long("id"), it.stringOrNull("messageCode"), it.stringOrNull("message"), it.string("json"))
        }

    /**
     * "IS" matches NULL too, so a message without code or text can be deleted.
     */
    override suspend fun delete(message: String?, messageCode: String?) {
        // The parameter order here is message then messageCode, the reverse of insert; the bound
        // array follows the WHERE order, and every row matching both is deleted.
        DaoSupport.writeAsync(
            db,
            "DELETE FROM ${LogMessageEntity.TABLE_NAME} WHERE message IS ? AND messageCode IS ?",
            arrayOf<Any?>(message, messageCode),
        )
    }
}
