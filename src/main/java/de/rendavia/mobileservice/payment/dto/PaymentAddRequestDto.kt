/*
 * Serializable payment-add request carrying an id plus optional string-to-string payment method
 * fields.
 */
package de.rendavia.mobileservice.payment.dto

import kotlinx.serialization.Serializable

@Serializable
data class PaymentAddRequestDto(
    val id: String,
    val payment_method: Map<String, String>?
)
