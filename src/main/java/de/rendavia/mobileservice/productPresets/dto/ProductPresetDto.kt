/*
 * Serializable preset holding one nullable product identifier, which is encoded through a custom
 * identifier serializer rather than the generated one.
 */
package de.rendavia.mobileservice.productPresets.dto

import de.rendavia.mobileservice.core.serilization.ProductIdentifierSerializer
import de.rendavia.mobileservice.product.dto.ProductIdentifierDto
import kotlinx.serialization.Serializable

@Serializable
data class ProductPresetDto(
    @Serializable(with = ProductIdentifierSerializer::class)
    val identifier: ProductIdentifierDto?,
)
