/*
 * Serializable named storage whose entries use the JSON field name "values".
 */
package de.rendavia.mobileservice.customer.storage.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StorageResponseDto(
    val name: String,
    @SerialName(value = "values") val entries: List<StorageResponseEntryDto>
)
