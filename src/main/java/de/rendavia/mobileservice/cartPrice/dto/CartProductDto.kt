package de.rendavia.mobileservice.cartPrice.dto

import de.rendavia.mobileservice.core.model.ValidationErrorDto
import de.rendavia.mobileservice.core.serilization.BigDecimalSerializer
import de.rendavia.mobileservice.product.dto.ProductIdentifierDto
import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * One product of a cart with its filled-in fields, personalization and sub-products (keyed by
 * their field name).
 */
@Serializable
data class CartProductDto(
    val guid: String? = null,
    val identifier: ProductIdentifierDto? = null,
    val fields: JsonObject? = null,
    val personalization: JsonObject? = null,
    val subproducts: Map<String, CartProductDto>? = null,
    val errors: List<ValidationErrorDto>? = null,
    val corrections: List<CorrectionDto>? = null,
    @SerialName("similar_purchase") val similarPurchase: Boolean? = null,
    @SerialName("similar_purchase_confirmed") val similarPurchaseConfirmed: Boolean? = null,
    @Serializable(with = BigDecimalSerializer::class) val price: BigDecimal? = null,
    @SerialName("credit_amount") val creditAmount: String? = null,
    val purchaseableAnonymous: Boolean? = null,
    val currency: String? = null,
    @SerialName("device_identifier") val deviceIdentifier: String? = null,
)
