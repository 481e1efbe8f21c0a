/*
 * Serializable wrapper holding StorageRequestDto items under the JSON field "storages".
 */
package de.rendavia.mobileservice.customer.storage.dto

import kotlinx.serialization.Serializable

@Serializable
data class StoragesRequestDto(
    val storages: List<StorageRequestDto>
)
