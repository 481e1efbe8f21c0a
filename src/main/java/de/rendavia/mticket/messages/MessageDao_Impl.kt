/*
 * Implements the message DAO over a Room database with hand-written SQL. Reads map each cursor row
 * through read into a MessageEntity, and writes go through DaoSupport helpers. replaceContent is
 * the sync path: in one transaction it deletes stale rows, then inserts and updates each incoming
 * message. This keeps the history columns that updateHistory writes. Every statement uses the
 * table name from the interface's companion.
 */
package de.rendavia.mticket.messages

import android.database.Cursor
import androidx.room.CoroutinesRoom
import androidx.room.RoomDatabase
import de.rendavia.mticket.database.DaoSupport
import de.rendavia.mticket.database.DaoSupport.boolean
import de.rendavia.mticket.database.DaoSupport.longOrNull
import de.rendavia.mticket.database.DaoSupport.string
import de.rendavia.mticket.database.DaoSupport.stringOrNull
import de.rendavia.mticket.messages.MessageDao.Companion.TABLE_NAME
import java.util.concurrent.Callable
import kotlinx.coroutines.flow.Flow

class MessageDao_Impl(private val db: RoomDatabase) : MessageDao {

    /**
     * The table name array is passed alongside the query, and each row is turned into an entity by
     * read.
     */
    override fun getAll(): Flow<List<MessageEntity>> =
        DaoSupport.flow(db, arrayOf(TABLE_NAME), "SELECT * FROM $TABLE_NAME", emptyArray(), ::read)

    override suspend fun replaceContent(messages: List<MessageEntity>) {
        // The delete and all inserts and updates run inside one transaction, so they commit
        // together or not at all.
        CoroutinesRoom.execute(db, true, Callable {
            db.runInTransaction {
                // Removes every row whose id is not among the incoming ids. For example, with
                // incoming a and b and stored a and c, only c is deleted.
                DaoSupport.write(
                    db,
                    "DELETE FROM $TABLE_NAME WHERE id NOT IN (${DaoSupport.placeholders(messages.size)})",
                    messages.map { it.id }.toTypedArray(),
                )
                for (message in messages) {
                    // OR IGNORE skips the insert when it conflicts with an existing row, so a
                    // known message keeps its history columns. A new row starts with
                    // historyNeverShowAgain set to 0.
                    DaoSupport.write(
                        db,
                        "INSERT OR IGNORE INTO $TABLE_NAME (id, type, interval, content, historyNeverShowAgain) VALUES (?,?,?,?,0)",
                        arrayOf<Any?>(message.id, message.type, message.interval, message.content),
                    )
                    // This update runs for new and known rows alike and writes the full content,
                    // including from, to, title and actions, which the insert leaves out. The
                    // names from and to are quoted because they are SQL keywords.
                    DaoSupport.write(
                        db,
                        "UPDATE $TABLE_NAME SET `from` = ?, `to` = ?, type = ?, interval = ?, title = ?, content = ?, actions = ? WHERE id = ?",
                        arrayOf<Any?>(message.from, message.to, message.type, message.interval, message.title, message.content, message.actions, message.id),
                    )
                }
            }
        })
    }

    override suspend fun updateHistory(
        id: String,
        lastShownTimestamp: Long?,
        lastShownSessionId: String?,
        lastCancelTimestamp: Long?,
        lastCancelSessionId: String?,
        neverShowAgain: Boolean,
    ) {
        // Overwrites all five history columns of one message, writing nulls as given. An id with
        // no stored row changes nothing.
        DaoSupport.writeAsync(
            db,
            "UPDATE $TABLE_NAME SET historyLastShownTimestamp = ?, historyLastShownSessionId = ?, historyLastCancelTimestamp = ?, " +
                "historyLastCancelSessionId = ?, historyNeverShowAgain = ? WHERE id = ?",
            arrayOf<Any?>(lastShownTimestamp, lastShownSessionId, lastCancelTimestamp, lastCancelSessionId, neverShowAgain, id),
        )
    }

    override suspend fun deleteAll() {
        DaoSupport.writeAsync(db, "DELETE FROM $TABLE_NAME", emptyArray())
    }

    /**
     * Maps one cursor row by column name. Nullable columns use the OrNull readers, and the stored
     * flag is read back as a Boolean.
     */
    private fun read(cursor: Cursor) = MessageEntity(
        id = cursor.string("id"),
        from = cursor.longOrNull("from"),
        to = cursor.longOrNull("to"),
        type = cursor.string("type"),
        interval = cursor.string("interval"),
        title = cursor.stringOrNull("title"),
        content = cursor.string("content"),
        actions = cursor.stringOrNull("actions"),
        historyLastShownTimestamp = cursor.longOrNull("historyLastShownTimestamp"),
        historyLastShownSessionId = cursor.stringOrNull("historyLastShownSessionId"),
        historyLastCancelTimestamp = cursor.longOrNull("historyLastCancelTimestamp"),
        historyLastCancelSessionId = cursor.stringOrNull("historyLastCancelSessionId"),
        historyNeverShowAgain = cursor.boolean("historyNeverShowAgain"),
    )
}
