/*
 * Serializable wrapper around a single string value with no key, unlike StorageRequestEntryDto.
 */
package de.rendavia.mobileservice.customer.storage.dto

import kotlinx.serialization.Serializable

@Serializable
data class StorageRequestEntryValueDto(val value: String)
