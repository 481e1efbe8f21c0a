/*
 * Holds a purchase request that kotlinx.serialization maps to and from JSON. @SerialName links
 * snake_case keys such as total_price to camelCase properties.
 */
package de.rendavia.mobileservice.buy.dto

import de.rendavia.mobileservice.cartPrice.dto.CartProductDto
import de.rendavia.mobileservice.cartPrice.dto.VoucherDto
import de.rendavia.mobileservice.core.serilization.BigDecimalSerializer
import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * totalPrice needs BigDecimalSerializer because kotlinx.serialization has no built-in BigDecimal
 * support. Only customer allows null map values.
 */
@Serializable
data class BuyRequestDto (
    @SerialName("transaction_key")
    val transactionKey: String,
    @SerialName("total_price")
    @Serializable(with = BigDecimalSerializer::class)
    val totalPrice: BigDecimal,
    val products: Map<String, CartProductDto>,
    @SerialName("payment_method")
    val paymentMethods: Map<String,String>,
    @SerialName("customer_consent")
    val customerConsent: Map<String,String>,
    val customer: Map<String,String?>,
    val vouchers: List<VoucherDto>
)
