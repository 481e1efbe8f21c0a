/*
 * Keeps each named storage as one local row holding its items as JSON. For an authenticated
 * customer, save, saveItem and delete go to the server first; a status outside 200 to 204 ends
 * them with Rejected or Error. Otherwise they read the local row with get, change it and write it
 * back with store. syncStorage pulls every server storage and rebuilds the table from it, and get
 * and getAsFlow turn a missing row into an empty Storage, so readers receive a Storage rather than
 * null.
 */
package de.rendavia.mticket.peer.storage

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import de.rendavia.mobileservice.customer.storage.StorageRequestHandler
import de.rendavia.mobileservice.customer.storage.dto.StorageRequestDto
import de.rendavia.mobileservice.customer.storage.dto.StorageRequestEntryDto
import de.rendavia.mobileservice.customer.storage.dto.StoragesRequestDto
import de.rendavia.mticket.common.NetworkTimeUtils
import de.rendavia.mticket.model.storage.Storage
import de.rendavia.mticket.model.storage.StorageItem
import de.rendavia.mticket.peer.storage.StorageRepository.StorageDeleteStatus
import de.rendavia.mticket.peer.storage.StorageRepository.StorageSaveStatus
import de.rendavia.mticket.request.HttpResponseStatus
import de.rendavia.mticket.session.MobileShopSession
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey
import de.rendavia.mticket.sharedprefs.SharedPrefsWrapper
import de.rendavia.mticket.utils.CoDispatchers
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import javax.inject.Provider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * The customer's storages. A registered, logged-in customer's values live on the server and are
 * mirrored here; without such a login they are kept on the device only.
 */
class StorageRepositoryImpl @Inject constructor(
    private val session: MobileShopSession,
    private val storageDao: StorageDao,
    private val storageHandler: StorageRequestHandler,
    private val networkTimeUtils: NetworkTimeUtils,
    private val coDispatchers: CoDispatchers,
    private val sharedPrefs: SharedPrefsWrapper,
    private val zoneId: Provider<ZoneId>,
) : StorageRepository {

    private val gson = Gson()
    /**
     * The TypeToken keeps the element type List<StorageItem> at runtime, which Gson needs to read
     * the JSON back into StorageItem objects instead of generic maps.
     */
    private val itemsType = object : TypeToken<List<StorageItem>>() {}.type

    /**
     * Read on each access, so a login or logout takes effect on the next call.
     */
    private val isOnline: Boolean
        get() = session.isRegisteredAndAuthenticated

    override suspend fun deleteAll() = storageDao.deleteAll()

    override suspend fun get(storageName: String): Storage = storageDao.get(storageName).toStorage(storageName)

    override fun getAsFlow(storageName: String): Flow<Storage> =
        storageDao.getAsFlow(storageName).map { it.firstOrNull().toStorage(storageName) }

    /**
     * Replaces the local storages by the server's, for a registered, logged-in customer.
     */
    override suspend fun syncStorage() {
        if (!isOnline) {
            return
        }
        val response = withContext(coDispatchers.io) { storageHandler.getStorages() }
        // Only exactly 200 continues; any other status, 204 included, leaves the local storages as
        // they were and skips the sync timestamp.
        if (response.statusCode != HTTP_OK) {
            return
        }
        // Clearing first means a storage removed on the server also disappears here.
        storageDao.deleteAll()
        for (dto in response.result.storages) {
            store(Storage(dto.name, dto.entries.map { StorageItem(it.key, it.value, parseTime(it.updatedAt)) }))
        }
        // Written only after every storage was stored, so it marks a completed sync.
        sharedPrefs.putLongPreference(MobileShopPrefKey.LAST_CUSTOMER_STORAGE_SYNC, networkTimeUtils.networkTime)
    }

    override suspend fun save(storageName: String, data: List<StorageItem>): StorageSaveStatus<List<StorageItem>> {
        // The stamped copies are what gets stored locally, while a rejection hands back the
        // caller's unstamped data.
        val items = data.map { it.copy(updatedAt = networkTimeUtils.networkTime) }
        if (isOnline) {
            // The request carries only key and value; the updatedAt stamp stays local.
            val request = StoragesRequestDto(listOf(StorageRequestDto(storageName, items.map { StorageRequestEntryDto(it.key, it.value) })))
            val response = withContext(coDispatchers.io) { storageHandler.saveStorages(request) }
            // 200 through 204 count as success, so 201 passes, while 304 or 400 returns Rejected
            // with no message and no local change.
            if (response.statusCode !in HTTP_OK..HTTP_NO_CONTENT) {
                return StorageSaveStatus.Rejected(data, HttpResponseStatus(response.statusCode), null)
            }
        }
        // Applies the items one after another with with, starting from the current local storage
        // rather than an empty one.
        store(items.fold(get(storageName)) { storage, item -> storage.with(item) })
        return StorageSaveStatus.Success()
    }

    override suspend fun saveItem(storageName: String, storageItem: StorageItem): StorageSaveStatus<StorageItem> {
        val item = storageItem.copy(updatedAt = networkTimeUtils.networkTime)
        if (isOnline) {
            val response = withContext(coDispatchers.io) { storageHandler.putValue(storageName, item.key, item.value) }
            if (response.statusCode !in HTTP_OK..HTTP_NO_CONTENT) {
                return StorageSaveStatus.Rejected(storageItem, HttpResponseStatus(response.statusCode), null)
            }
        }
        // Reached only after the server accepted the value or when offline, and writes the stamped
        // copy.
        saveItemLocal(storageName, item)
        return StorageSaveStatus.Success()
    }

    /**
     * Writes locally only, with no server call and no new timestamp, and returns the storage as
     * stored.
     */
    override suspend fun saveItemLocal(storageName: String, storageItem: StorageItem): Storage =
        get(storageName).with(storageItem).also { store(it) }

    override suspend fun delete(storageName: String, item: StorageItem): StorageDeleteStatus {
        if (isOnline) {
            // The server delete runs even when the key is missing locally.
            val response = withContext(coDispatchers.io) { storageHandler.deleteKey(storageName, item.key) }
            if (response.statusCode !in HTTP_OK..HTTP_NO_CONTENT) {
                return StorageDeleteStatus.Error(HttpResponseStatus(response.statusCode))
            }
        }
        val storage = get(storageName)
        // A key absent locally reports 0 deleted and writes nothing.
        if (storage.getItem(item.key) == null) {
            return StorageDeleteStatus.Deleted(0)
        }
        store(storage.without(item.key))
        return StorageDeleteStatus.Deleted(1)
    }

    private suspend fun store(storage: Storage) {
        // The whole item list becomes one JSON string, so each save rewrites the storage's full
        // row.
        storageDao.insert(StorageEntity(storage.name, gson.toJson(storage.items)))
    }

    /**
     * A null entity, meaning no row, yields an empty item list.
     */
    private fun StorageEntity?.toStorage(storageName: String): Storage =
        Storage(storageName, this?.let { gson.fromJson<List<StorageItem>>(it.data, itemsType) } ?: emptyList())

    /**
     * The server's time of a change: an ISO instant or offset date-time, or a local date-time of
     * the shop's zone ("2024-05-01 12:00:00" or with a "T"); 0 when it can't be read.
     */
    private fun parseTime(value: String): Long =
        runCatching { Instant.parse(value).toEpochMilli() }
            .recoverCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }
            .recoverCatching { LocalDateTime.parse(value.replace(' ', 'T'), DateTimeFormatter.ISO_LOCAL_DATE_TIME).atZone(zoneId.get()).toInstant().toEpochMilli() }
            .getOrDefault(0L)

    /**
     * Bounds of the status range accepted by save, saveItem and delete; syncStorage checks HTTP_OK
     * alone.
     */
    private companion object {
        const val HTTP_OK = 200
        const val HTTP_NO_CONTENT = 204
    }
}
