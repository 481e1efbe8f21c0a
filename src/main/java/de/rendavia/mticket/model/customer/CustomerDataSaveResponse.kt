package de.rendavia.mticket.model.customer

import de.rendavia.mobileservice.customer.datafields.dto.CustomerDataSaveResponseDto
import de.rendavia.mticket.model.price.ValidationError

/**
 * Result of saving the customer data: the validation errors, and the credentials and message the
 * server gives when it has created the account.
 */
data class CustomerDataSaveResponse(
    val errors: List<ValidationError>,
    val username: String?,
    val password: String?,
    val message: String?,
) {
    companion object {
        @JvmStatic
        fun fromDto(dto: CustomerDataSaveResponseDto) = CustomerDataSaveResponse(
            errors = dto.errors.map { ValidationError.fromDto(it) },
            username = dto.username,
            password = dto.password,
            message = dto.message,
        )
    }
}
