/*
 * Holds a product-presets reply: an optional identifier plus presets keyed by subproduct name.
 */
package de.rendavia.mobileservice.productPresets.dto

import de.rendavia.mobileservice.core.serilization.ProductIdentifierSerializer
import de.rendavia.mobileservice.product.dto.ProductIdentifierDto
import kotlinx.serialization.Serializable

/**
 * The identifier goes through ProductIdentifierSerializer, and a missing subproducts key decodes
 * as an empty map.
 */
@Serializable
data class ProductPresetsResponseDto(
    @Serializable(with = ProductIdentifierSerializer::class)
    val identifier: ProductIdentifierDto?,
    val subproducts: Map<String, ProductPresetDto> = emptyMap(),
)
