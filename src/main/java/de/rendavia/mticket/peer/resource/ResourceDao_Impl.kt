/*
 * Raw-SQL resource storage through DaoSupport on the Room database; the three getters rebuild
 * entities with read, and replaceAll swaps the whole table inside one transaction.
 */
package de.rendavia.mticket.peer.resource

import android.database.Cursor
import androidx.room.CoroutinesRoom
import androidx.room.RoomDatabase
import de.rendavia.mticket.database.DaoSupport
import de.rendavia.mticket.database.DaoSupport.int
import de.rendavia.mticket.database.DaoSupport.string
import de.rendavia.mticket.peer.resource.ResourceDao.Companion.TABLE_NAME
import java.util.concurrent.Callable

class ResourceDao_Impl(private val db: RoomDatabase) : ResourceDao {

    override suspend fun getAll(): List<ResourceEntity> =
        DaoSupport.queryAsync(db, "SELECT * FROM $TABLE_NAME", emptyArray(), ::read)

    override suspend fun getAllByResourceHash(resourceHash: String): List<ResourceEntity> =
        DaoSupport.queryAsync(db, "SELECT * FROM $TABLE_NAME WHERE resourceHash = ?", arrayOf<Any?>(resourceHash), ::read)

    /**
     * First matching row or null; no ORDER BY decides among duplicates.
     */
    override suspend fun getByIdentifier(identifier: String): ResourceEntity? =
        DaoSupport.queryAsync(db, "SELECT * FROM $TABLE_NAME WHERE identifier = ?", arrayOf<Any?>(identifier), ::read).firstOrNull()

    override suspend fun replaceAll(resources: List<ResourceEntity>) {
        CoroutinesRoom.execute(db, true, Callable {
            db.runInTransaction {
                // Clearing inside the same transaction means a failing insert also restores the
                // deleted rows; an empty list leaves the table empty.
                DaoSupport.write(db, "DELETE FROM $TABLE_NAME", emptyArray())
                resources.forEach {
                    // With the table just cleared, OR REPLACE only acts when the list itself
                    // repeats a unique key, and the later entry wins.
                    DaoSupport.write(
                        db,
                        "INSERT OR REPLACE INTO $TABLE_NAME (identifier, hash, mimeType, size, url, resourceHash) VALUES (?,?,?,?,?,?)",
                        arrayOf<Any?>(it.identifier, it.hash, it.mimeType, it.size, it.url, it.resourceHash),
                    )
                }
            }
        })
    }

    /**
     * size is read as an int, every other column as non-null text.
     */
    private fun read(cursor: Cursor) = ResourceEntity(
        identifier = cursor.string("identifier"),
        hash = cursor.string("hash"),
        mimeType = cursor.string("mimeType"),
        size = cursor.int("size"),
        url = cursor.string("url"),
        resourceHash = cursor.string("resourceHash"),
    )
}
