/*
 * Room access to the TConnect server table: replaceAll swaps its whole contents and getAll streams
 * the current rows as a Flow.
 */
package de.rendavia.mticket.peer.tconnect

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction

import de.rendavia.mticket.model.tconnect.TConnectServerEntity

import kotlinx.coroutines.flow.Flow

@Dao
abstract class TConnectServerDao {

    /**
     * The transaction makes the delete and the insert atomic, so getAll observers never see the
     * emptied table in between; an empty list simply leaves the table cleared.
     */
    @Transaction
    open suspend fun replaceAll(list: List<TConnectServerEntity>) {
        deleteAll()
        if (list.isEmpty()) return
        insertAll(list)
    }

    @Insert
    abstract suspend fun insertAll(list: List<TConnectServerEntity>)

    @Query("DELETE FROM " + TConnectServerEntity.TABLE_NAME)
    abstract suspend fun deleteAll()

    @Query("SELECT * FROM " + TConnectServerEntity.TABLE_NAME)
    abstract fun getAll(): Flow<List<TConnectServerEntity>>
}
