/*
 * Serializable credit record pairing a nested identifier with three text fields.
 */
package de.rendavia.mobileservice.sync.dto

import kotlinx.serialization.Serializable

@Serializable
public data class CreditDto(
    val identifier: CreditIdentifierDto,
    val name: String,
    val description: String,
    val credit: String,
)
