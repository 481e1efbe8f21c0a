/*
 * Declares a serializable record describing one resource, mapping snake_case JSON keys to Kotlin
 * properties.
 */
package de.rendavia.mobileservice.sync.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because resourceHash defaults to null, input without a resource_hash key still decodes;
 * identifier is var, so it can be reassigned after decoding.
 */
@Serializable
data class MobileServiceResourceDto (
    var identifier: String,
    val hash: String,
    @SerialName("mime_type") val mimeType: String,
    val size: Int,
    val url: String,
    @SerialName("resource_hash") val resourceHash: String? = null
)
