/*
 * The request body of a password reset, which holds only the account's username.
 */
package de.rendavia.mobileservice.customer.passwordreset.dto

import kotlinx.serialization.Serializable

@Serializable
data class ForgotPasswordRequestDto(val username: String)
