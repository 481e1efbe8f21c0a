/*
 * Serializable login response carrying authorization types and a message; both default to empty
 * when missing from decoded input.
 */
package de.rendavia.mobileservice.login.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginResponseDto(
    @SerialName("authorization_types") val authorizationTypes: List<AuthorizationDto> = emptyList(),
    val message: String = ""
)
