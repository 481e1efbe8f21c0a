/*
 * Serializable list of resources, returned together with a hash string.
 */
package de.rendavia.mobileservice.resource.dto

import kotlinx.serialization.Serializable

@Serializable
data class ResourceListResponseDto(
    val resources: List<ResourceResponseDto>,
    val hash: String,
)
