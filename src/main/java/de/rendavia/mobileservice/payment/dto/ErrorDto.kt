package de.rendavia.mobileservice.payment.dto

import de.rendavia.mobileservice.core.model.ValidationErrorDto

/**
 * Errors of a payment-method answer have the shape of every other validation error.
 */
typealias ErrorDto = ValidationErrorDto
