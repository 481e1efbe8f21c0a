/*
 * Serializable login request body wrapping one AuthorizationCredentialsDto under the credentials
 * key.
 */
package de.rendavia.mobileservice.login.dto

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequestDto(val credentials: AuthorizationCredentialsDto)
