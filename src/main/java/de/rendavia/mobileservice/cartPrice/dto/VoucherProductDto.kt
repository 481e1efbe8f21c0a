/*
 * Serializable voucher product payload whose nullable identifier uses the JSON key "identifier"
 * and is encoded and decoded through ProductIdentifierSerializer instead of default serialization.
 */
package de.rendavia.mobileservice.cartPrice.dto

import de.rendavia.mobileservice.core.serilization.ProductIdentifierSerializer
import de.rendavia.mobileservice.product.dto.ProductIdentifierDto
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VoucherProductDto(
    @SerialName("identifier")
    @Serializable(with = ProductIdentifierSerializer::class)
    val identifierDto: ProductIdentifierDto?,
)
