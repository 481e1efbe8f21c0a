/*
 * Serializable payment-add reply where only methods is required, while errors, browser and the
 * single method default to null.
 */
package de.rendavia.mobileservice.payment.dto

import kotlinx.serialization.Serializable

@Serializable
data class PaymentAddResponseDto(
    val errors: List<ErrorDto>? = null,
    val browser: BrowserDto? = null,
    val method: PaymentDto? = null,
    val methods: List<PaymentDto>
)
