/*
 * Serializable header entry carrying a name, type and value, nested within AuthorizationDto.
 */
package de.rendavia.mobileservice.login.dto

import kotlinx.serialization.Serializable

@Serializable
data class AuthorizationHeaderDto(
    val name: String,
    val type: String,
    val value: String,
)
