/*
 * Serializable wrapper that carries a list of storages under the JSON key storages.
 */
package de.rendavia.mobileservice.customer.storage.dto

import kotlinx.serialization.Serializable

@Serializable
data class StoragesResponseDto(
    val storages: List<StorageResponseDto>
)
