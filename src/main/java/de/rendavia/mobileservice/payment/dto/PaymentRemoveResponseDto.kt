/*
 * Kotlinx-serializable response with a required methods list and an optional method that becomes
 * null when absent.
 */
package de.rendavia.mobileservice.payment.dto

import kotlinx.serialization.Serializable

@Serializable
data class PaymentRemoveResponseDto (
    val method: PaymentDto? = null,
    val methods: List<PaymentDto>)
