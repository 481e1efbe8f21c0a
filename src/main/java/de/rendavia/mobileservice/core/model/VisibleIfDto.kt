/*
 * Serializable data holder with a required type string and optional pattern and field strings.
 */
package de.rendavia.mobileservice.core.model

import kotlinx.serialization.Serializable

@Serializable
data class VisibleIfDto(
    val type: String,
    val pattern: String? = null,
    val field: String? = null,
)
