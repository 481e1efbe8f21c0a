/*
 * Kotlinx-serializable response that wraps a list of payment entries under the key methods.
 */
package de.rendavia.mobileservice.payment.dto

import kotlinx.serialization.Serializable

@Serializable
data class PaymentListResponseDto(
    val methods: List<PaymentDto>
)
