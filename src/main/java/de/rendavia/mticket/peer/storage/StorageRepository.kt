/*
 * Declares suspend operations to read, save, delete and sync named storages, plus a Flow for
 * observing one by name. Saves and deletes report their outcome through the nested sealed status
 * types.
 */
package de.rendavia.mticket.peer.storage

import de.rendavia.mticket.model.storage.Storage
import de.rendavia.mticket.model.storage.StorageItem
import de.rendavia.mticket.request.HttpResponseStatus
import kotlinx.coroutines.flow.Flow

interface StorageRepository {

    /**
     * Generic over the payload, so Rejected carries a response typed like what save or saveItem
     * deals in.
     */
    sealed class StorageSaveStatus<T> {
        class Success<T> : StorageSaveStatus<T>()
        data class Rejected<T>(val response: T, val status: HttpResponseStatus, val message: String?) : StorageSaveStatus<T>()
    }

    sealed class StorageDeleteStatus {
        data class Error(val status: HttpResponseStatus) : StorageDeleteStatus()
        data class Deleted(val deleted: Int) : StorageDeleteStatus()
    }

    suspend fun deleteAll()

    suspend fun get(storageName: String): Storage

    suspend fun syncStorage()

    suspend fun save(storageName: String, data: List<StorageItem>): StorageSaveStatus<List<StorageItem>>

    suspend fun saveItem(storageName: String, storageItem: StorageItem): StorageSaveStatus<StorageItem>

    /**
     * Returns the resulting Storage directly, not a save status.
     */
    suspend fun saveItemLocal(storageName: String, storageItem: StorageItem): Storage

    suspend fun delete(storageName: String, item: StorageItem): StorageDeleteStatus

    fun getAsFlow(storageName: String): Flow<Storage>
}
