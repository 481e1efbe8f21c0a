/*
 * Serializable style strings where global must be non-null and each per-state entry may be null.
 */
package de.rendavia.mobility.ticket.common

import kotlinx.serialization.Serializable

@Serializable
internal data class StylesDto(
    val global: String,
    val valid: String?,
    val warn: String?,
    val future: String?,
    val invalid: String?
)
