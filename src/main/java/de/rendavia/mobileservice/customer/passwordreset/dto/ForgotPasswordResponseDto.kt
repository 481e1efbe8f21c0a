package de.rendavia.mobileservice.customer.passwordreset.dto

import kotlinx.serialization.Serializable

/**
 * The message the service has for the customer about the reset.
 */
@Serializable
data class ForgotPasswordResponseDto(val message: String? = null)
