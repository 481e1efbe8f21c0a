package de.rendavia.mobileservice.customer.datafields.dto

import de.rendavia.mobileservice.core.model.ValidationErrorDto
import kotlinx.serialization.Serializable

/**
 * API response of a save operation: validation errors plus optional credentials and message.
 */
@Serializable
data class CustomerDataSaveResponseDto(
    val errors: List<ValidationErrorDto>,
    val username: String? = null,
    val password: String? = null,
    val message: String? = null,
)
