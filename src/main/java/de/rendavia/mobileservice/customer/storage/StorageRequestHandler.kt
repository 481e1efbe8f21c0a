package de.rendavia.mobileservice.customer.storage

import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.customer.storage.dto.StoragesRequestDto
import de.rendavia.mobileservice.customer.storage.dto.StoragesResponseDto

/**
 * Reads and writes the customer's key-value storages on the server.
 */
interface StorageRequestHandler {
    /**
     * Returns all of the customer's storages in one answer.
     */
    suspend fun getStorages(): MobileServiceResponse.ResponseResult<StoragesResponseDto>
    /**
     * Writes storages in one batch and returns only the status.
     */
    suspend fun saveStorages(dto: StoragesRequestDto): MobileServiceResponse.EmptyResponse
    /**
     * Sets one value, addressed by storage name and key.
     */
    suspend fun putValue(storageName: String, key: String, value: String): MobileServiceResponse.EmptyResponse
    /**
     * Removes one key from the named storage.
     */
    suspend fun deleteKey(storageName: String, key: String): MobileServiceResponse.EmptyResponse
}
