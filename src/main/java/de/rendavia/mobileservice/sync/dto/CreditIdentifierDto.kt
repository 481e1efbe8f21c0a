/*
 * Serializable credit key combining a type, numeric id and service string.
 */
package de.rendavia.mobileservice.sync.dto

import kotlinx.serialization.Serializable

@Serializable
public data class CreditIdentifierDto(
    val type: String,
    val id: Int,
    val service: String,
)
