/*
 * Reads a storage row by name, once or as a Flow, writes one row, and clears the whole storage
 * table.
 */
package de.rendavia.mticket.peer.storage

import kotlinx.coroutines.flow.Flow

interface StorageDao {

    suspend fun get(storageName: String): StorageEntity?

    fun getAsFlow(storageName: String): Flow<List<StorageEntity>>

    suspend fun insert(entity: StorageEntity)

    suspend fun deleteAll()

    companion object {
        const val TABLE_NAME = "storage"
    }
}
