/*
 * Carries a correction for one subproduct as a CorrectionDto subtype; the product identifier and
 * its corrected value both go through ProductIdentifierSerializer and may be null.
 */
package de.rendavia.mobileservice.cartPrice.dto

import de.rendavia.mobileservice.core.serilization.ProductIdentifierSerializer
import de.rendavia.mobileservice.product.dto.ProductIdentifierDto
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name "subproduct" is the type value kotlinx.serialization writes and matches when
 * CorrectionDto data is handled polymorphically, so changing it changes the wire format.
 */
@Serializable
@SerialName("subproduct")
data class SubProductCorrectionDto(
    @Serializable(ProductIdentifierSerializer::class)
    val productIdentifier: ProductIdentifierDto?,
    @SerialName("field_name")
    val fieldName: String,
    @SerialName("field_request_block")
    val fieldRequestBlock: String,
    val message: String,
    @SerialName("corrected_value")
    @Serializable(ProductIdentifierSerializer::class)
    val correctedValue: ProductIdentifierDto?,
) : CorrectionDto()
