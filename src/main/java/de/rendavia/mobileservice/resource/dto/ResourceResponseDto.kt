/*
 * Holds one resource's metadata and location, serialized with kotlinx.serialization.
 */
package de.rendavia.mobileservice.resource.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ResourceResponseDto(
    val identifier: String,
    val hash: String,
    @SerialName("mime_type") val mimeType: String,
    val size: Int,
    val url: String,
)
