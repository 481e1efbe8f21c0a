/*
 * Adapts the suspending StorageRepository to the callback interface. Every method hands a block to
 * run, which executes it on the io dispatcher inside the injected scope and then switches to the
 * main dispatcher to deliver the result or the thrown exception. Save and delete statuses are
 * translated into the matching callback methods.
 */
package de.rendavia.mticket.peer.storage

import de.rendavia.mticket.model.storage.Storage
import de.rendavia.mticket.model.storage.StorageItem
import de.rendavia.mticket.peer.storage.StorageRepository.StorageDeleteStatus
import de.rendavia.mticket.peer.storage.StorageRepository.StorageSaveStatus
import de.rendavia.mticket.utils.CoDispatchers
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StorageRepositoryWrapperImpl @Inject constructor(
    private val coDispatchers: CoDispatchers,
    private val storageRepository: StorageRepository,
    private val scope: CoroutineScope,
) : StorageRepositoryWrapper {

    override fun get(storageName: String, callback: GetStorageCallback<Storage>) =
        run({ storageRepository.get(storageName) }, callback::onResult, callback::onError)

    /**
     * A storage without that key yields onResult(null), not onError.
     */
    override fun getItem(storageName: String, key: String, callback: GetStorageCallback<StorageItem>) =
        run({ storageRepository.get(storageName).getItem(key) }, callback::onResult, callback::onError)

    /**
     * Success reports the caller's own items, not data read back from the repository.
     */
    override fun save(storageName: String, items: List<StorageItem>, callback: SaveStorageCallback<List<StorageItem>>) =
        run({ storageRepository.save(storageName, items) }, { it.report(items, callback) }, callback::onError)

    override fun saveItem(storageName: String, item: StorageItem, callback: SaveStorageCallback<StorageItem>) =
        run({ storageRepository.saveItem(storageName, item) }, { it.report(item, callback) }, callback::onError)

    override fun delete(storageName: String, key: String, callback: DeleteStorageCallback) {
        run(
            {
                val item = storageRepository.get(storageName).getItem(key)
                // An unknown key answers Deleted(0) without reaching the server, unlike the
                // repository's delete, which calls the server first.
                if (item == null) StorageDeleteStatus.Deleted(0) else storageRepository.delete(storageName, item)
            },
            { status ->
                when (status) {
                    is StorageDeleteStatus.Deleted -> callback.onDeleted(status.deleted)
                    is StorageDeleteStatus.Error -> callback.onError(status.status)
                }
            },
            { callback.onError(de.rendavia.mticket.request.BaseHttpResponse(it).httpResponseStatus) },
        )
    }

    private fun <T> StorageSaveStatus<T>.report(saved: T, callback: SaveStorageCallback<T>) = when (this) {
        is StorageSaveStatus.Success -> callback.onSaved(saved)
        is StorageSaveStatus.Rejected -> callback.onRejected(response, status, message)
    }

    private fun <R> run(work: suspend () -> R, onResult: (R) -> Unit, onError: (Throwable) -> Unit) {
        scope.launch(coDispatchers.io) {
            // runCatching turns any exception from work into a failed Result, so a failure reaches
            // onError instead of escaping the coroutine.
            val result = runCatching { work() }
            withContext(coDispatchers.main) { result.onSuccess(onResult).onFailure(onError) }
        }
    }
}
