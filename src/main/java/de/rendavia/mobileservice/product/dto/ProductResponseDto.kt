/*
 * Response body that pairs a product list with a category tree.
 */
package de.rendavia.mobileservice.product.dto

import de.rendavia.mobileservice.core.serilization.TreeNodeSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each tree node goes through TreeNodeSerializer, and the tree is written under the key
 * categories.
 */
@Serializable
data class ProductResponseDto(
    val products: List<ProductDto>,
    @SerialName("categories")
    val categoryTree: List<
        @Serializable(with = TreeNodeSerializer::class)
        TreeNodeDto
    >
)
