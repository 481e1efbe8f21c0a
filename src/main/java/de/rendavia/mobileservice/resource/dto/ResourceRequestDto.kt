/*
 * Serializable request naming a URL and an optional Basic-auth token.
 */
package de.rendavia.mobileservice.resource.dto

import kotlinx.serialization.Serializable

@Serializable
data class ResourceRequestDto(
    val url: String,
    val htaccess: String? = null,
)
