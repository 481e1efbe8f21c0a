/*
 * Implements StorageDao with SQL run through DaoSupport against the given RoomDatabase, turning
 * each result row into a StorageEntity with read.
 */
package de.rendavia.mticket.peer.storage

import android.database.Cursor
import androidx.room.RoomDatabase
import de.rendavia.mticket.database.DaoSupport
import de.rendavia.mticket.database.DaoSupport.string
import de.rendavia.mticket.peer.storage.StorageDao.Companion.TABLE_NAME
import kotlinx.coroutines.flow.Flow

class StorageDao_Impl(private val db: RoomDatabase) : StorageDao {

    /**
     * Takes the first matching row, so a name with no row gives null rather than an error.
     */
    override suspend fun get(storageName: String): StorageEntity? =
        DaoSupport.queryAsync(db, "SELECT * FROM $TABLE_NAME WHERE storageName = ?", arrayOf<Any?>(storageName), ::read).firstOrNull()

    override fun getAsFlow(storageName: String): Flow<List<StorageEntity>> =
        DaoSupport.flow(db, arrayOf(TABLE_NAME), "SELECT * FROM $TABLE_NAME WHERE storageName = ?", arrayOf<Any?>(storageName), ::read)

    override suspend fun insert(entity: StorageEntity) {
        // INSERT OR REPLACE lets saving an existing storage overwrite its row when the new row
        // clashes with a key, instead of failing.
        DaoSupport.writeAsync(db, "INSERT OR REPLACE INTO $TABLE_NAME (storageName, data) VALUES (?,?)", arrayOf<Any?>(entity.storageName, entity.data))
    }

    override suspend fun deleteAll() {
        DaoSupport.writeAsync(db, "DELETE FROM $TABLE_NAME", emptyArray())
    }

    private fun read(cursor: Cursor) = StorageEntity(cursor.string("storageName"), cursor.string("data"))
}
