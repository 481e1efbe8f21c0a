/*
 * Holds a decoded result with optional credentials, a message, a next action read from
 * next_action, and a list of validation errors.
 */
package de.rendavia.mobileservice.customer.login.dto

import de.rendavia.mobileservice.core.model.ValidationErrorDto
import de.rendavia.mobileservice.product.dto.NextActionDto
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode as null, or as an empty errors list.
 */
@Serializable
data class CustomerLoginSaveResponseDto(
    val username: String? = null,
    val password: String? = null,
    val message: String? = null,
    @SerialName("next_action")
    val nextActionDto: NextActionDto? = null,
    val errors: List<ValidationErrorDto> = emptyList(),
)
