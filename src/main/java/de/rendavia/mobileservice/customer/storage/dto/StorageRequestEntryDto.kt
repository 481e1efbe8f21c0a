/*
 * One key/value pair, both strings, as held in the entries list of StorageRequestDto.
 */
package de.rendavia.mobileservice.customer.storage.dto

import kotlinx.serialization.Serializable

@Serializable
data class StorageRequestEntryDto(val key: String, val value: String)
