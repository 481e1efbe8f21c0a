/*
 * Named batch of string key/value entries for kotlinx serialization; the entries list is
 * serialized under the name "values", not "entries".
 */
package de.rendavia.mobileservice.customer.storage.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StorageRequestDto(
    val name: String,
    @SerialName("values")
    val entries: List<StorageRequestEntryDto>,
)
