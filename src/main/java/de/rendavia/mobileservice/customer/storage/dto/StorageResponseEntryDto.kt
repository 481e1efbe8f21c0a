/*
 * Serializable key-value entry; updatedAt stays a raw, unparsed string.
 */
package de.rendavia.mobileservice.customer.storage.dto

import kotlinx.serialization.Serializable

@Serializable
data class StorageResponseEntryDto(
    val key: String,
    val value: String,
    val updatedAt: String
)
