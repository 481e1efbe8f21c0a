/*
 * Kotlinx-serializable request body that carries one string id, with no default, so decoding fails
 * without it.
 */
package de.rendavia.mobileservice.payment.dto

import kotlinx.serialization.Serializable

@Serializable
data class PaymentRemoveRequestDto(val id : String
)
