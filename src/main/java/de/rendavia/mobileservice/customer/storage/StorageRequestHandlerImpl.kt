/*
 * Maps each storage operation to one HTTP call on the customer storages resource tree. A GET reads
 * every storage, a POST writes a batch, a PUT sets one value and a DELETE removes one key. Single
 * entries are addressed in two steps: first the named storage resource, then a VALUE or KEY
 * resource nested under it. Answers to the write calls are not read, so only their status comes
 * back.
 */
package de.rendavia.mobileservice.customer.storage

import de.rendavia.mobileservice.core.ClientProvider
import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.customer.resource.CustomerResource
import de.rendavia.mobileservice.customer.storage.dto.StorageRequestEntryValueDto
import de.rendavia.mobileservice.customer.storage.dto.StoragesRequestDto
import de.rendavia.mobileservice.customer.storage.dto.StoragesResponseDto
import io.ktor.client.call.body
import io.ktor.client.plugins.resources.delete
import io.ktor.client.plugins.resources.get
import io.ktor.client.plugins.resources.post
import io.ktor.client.plugins.resources.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

internal class StorageRequestHandlerImpl(
    private val client: ClientProvider,
) : StorageRequestHandler {

    override suspend fun getStorages(): MobileServiceResponse.ResponseResult<StoragesResponseDto> {
        // A plain GET with no body; the answer is decoded whole into StoragesResponseDto.
        val response = client.client.get(CustomerResource.STORAGES())
        return MobileServiceResponse.ResponseResult(response.body<StoragesResponseDto>(), response.status.value)
    }

    override suspend fun saveStorages(dto: StoragesRequestDto): MobileServiceResponse.EmptyResponse {
        val response = client.client.post(CustomerResource.STORAGES()) {
            contentType(ContentType.Application.Json)
            // The whole request DTO is serialized as JSON by content negotiation.
            setBody(dto)
        }
        return MobileServiceResponse.EmptyResponse(response.status.value)
    }

    override suspend fun putValue(storageName: String, key: String, value: String): MobileServiceResponse.EmptyResponse {
        // The storage resource is built first because VALUE takes it as its parent.
        val storage = CustomerResource.STORAGES.STORAGE(storageName = storageName)
        val response = client.client.put(CustomerResource.STORAGES.STORAGE.VALUE(storage, key)) {
            contentType(ContentType.Application.Json)
            // The value is wrapped in StorageRequestEntryValueDto, so the body is a JSON object
            // and not a bare string.
            setBody(StorageRequestEntryValueDto(value))
        }
        return MobileServiceResponse.EmptyResponse(response.status.value)
    }

    override suspend fun deleteKey(storageName: String, key: String): MobileServiceResponse.EmptyResponse {
        // Built the same way as in putValue, but here it is the parent of KEY.
        val storage = CustomerResource.STORAGES.STORAGE(storageName = storageName)
        // This DELETE carries no body; the storage name and key travel only in the resource.
        val response = client.client.delete(CustomerResource.STORAGES.STORAGE.KEY(storage, key))
        return MobileServiceResponse.EmptyResponse(response.status.value)
    }
}
