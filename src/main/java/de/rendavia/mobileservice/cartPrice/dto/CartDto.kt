/*
 * Describes a priced cart as a serializable data class, holding products, vouchers and validation
 * errors, plus an optional currency, total and summary.
 */
package de.rendavia.mobileservice.cartPrice.dto

import de.rendavia.mobileservice.core.model.ValidationErrorDto
import de.rendavia.mobileservice.core.serilization.BigDecimalSerializer
import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so with default Json settings every key must be present when
 * decoding, though the nullable ones may hold null.
 */
@Serializable
data class CartDto(
    val currency: String?,

    @SerialName("total_price")
    @Serializable(with = BigDecimalSerializer::class)
    val totalPrice: BigDecimal?,

    val errors: List<ValidationErrorDto>,

    val products: List<CartProductDto>,

    val vouchers: List<VoucherDto>,

    val summary: CartSummaryDto?,
)
