/*
 * Serializable response carrying one optional payment entry and an optional list of entries.
 */
package de.rendavia.mobileservice.payment.dto

import kotlinx.serialization.Serializable

/**
 * methods has no default, so decoding fails if the key is absent, though null is accepted; method
 * may be omitted.
 */
@Serializable
data class PaymentSetDefaultResponseDto(
    val method: PaymentDto? = null,
    val methods: List<PaymentDto>?
)
