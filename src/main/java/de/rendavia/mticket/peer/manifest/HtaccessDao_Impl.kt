/*
 * Maps SimpleHtaccessStorageEntry objects to table rows with raw SQL through DaoSupport; insertAll
 * writes the list in one Room transaction, deleteAll empties the table, and both lookups rebuild
 * entries with read.
 */
package de.rendavia.mticket.peer.manifest

import android.database.Cursor
import androidx.room.CoroutinesRoom
import androidx.room.RoomDatabase
import de.rendavia.mticket.database.DaoSupport
import de.rendavia.mticket.database.DaoSupport.int
import de.rendavia.mticket.database.DaoSupport.string
import de.rendavia.mticket.database.DaoSupport.stringOrNull
import de.rendavia.mticket.model.manifest.SimpleHtaccessStorageEntry
import de.rendavia.mticket.peer.manifest.HtaccessDao.Companion.TABLE_NAME
import java.util.concurrent.Callable

class HtaccessDao_Impl(private val db: RoomDatabase) : HtaccessDao {

    override suspend fun insertAll(entries: List<SimpleHtaccessStorageEntry>) {
        CoroutinesRoom.execute(db, true, Callable {
            db.runInTransaction {
                entries.forEach {
                    // Values bind in the order of the column list; a row that clashes on a unique
                    // key is replaced instead of failing the batch.
                    DaoSupport.write(
                        db,
                        "INSERT OR REPLACE INTO $TABLE_NAME (host, realm, username, password, protocol, port) VALUES (?,?,?,?,?,?)",
                        arrayOf<Any?>(it.host, it.realm, it.username, it.password, it.protocol, it.port),
                    )
                }
            }
        })
    }

    override suspend fun deleteAll() {
        DaoSupport.writeAsync(db, "DELETE FROM $TABLE_NAME", emptyArray())
    }

    /**
     * Not suspend: it blocks the calling thread until the rows are read. Host must match exactly.
     */
    override fun getByHost(host: String): List<SimpleHtaccessStorageEntry> =
        DaoSupport.query(db, "SELECT * FROM $TABLE_NAME WHERE host = ?", arrayOf<Any?>(host), ::read)

    /**
     * realm IS ? also matches NULL, so a null realm finds entries stored without one, which =
     * would never match.
     */
    override suspend fun getByHostAndRealm(host: String, realm: String?): List<SimpleHtaccessStorageEntry> =
        DaoSupport.queryAsync(db, "SELECT * FROM $TABLE_NAME WHERE host = ? AND realm IS ?", arrayOf<Any?>(host, realm), ::read)

    /**
     * realm, username and password may be null; host and protocol may not.
     */
    private fun read(cursor: Cursor) = SimpleHtaccessStorageEntry(
        cursor.string("host"),
        cursor.stringOrNull("realm"),
        cursor.stringOrNull("username"),
        cursor.stringOrNull("password"),
        cursor.string("protocol"),
        cursor.int("port"),
    )
}
