/*
 * Serializable request body holding a single string id, encoded and decoded by
 * kotlinx.serialization.
 */
package de.rendavia.mobileservice.payment.dto

import kotlinx.serialization.Serializable

@Serializable
data class PaymentSetDefaultRequestDto(
    val id: String
)
