/*
 * Describes a voucher by its code; its type and product list may be null.
 */
package de.rendavia.mobileservice.cartPrice.dto

import kotlinx.serialization.Serializable

@Serializable
data class VoucherDto(
    val code: String,
    val type: String?,
    val products: List<VoucherProductDto>?,
)
