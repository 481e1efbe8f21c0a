/*
 * Models a catalog tree as a sealed hierarchy in which category nodes hold further nodes through
 * items and product nodes are leaves carrying only an identifier.
 */
package de.rendavia.mobileservice.product.dto

import de.rendavia.mobileservice.core.serilization.ProductIdentifierSerializer
import de.rendavia.mobileservice.core.serilization.TreeNodeSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialization of the whole hierarchy goes through TreeNodeSerializer instead of the default
 * sealed-class handling.
 */
@Serializable(with = TreeNodeSerializer::class)
sealed class TreeNodeDto {

    /**
     * Items may mix both node kinds, so trees nest to any depth; a missing resource_identifier
     * decodes to null.
     */
    @Serializable
    data class CategoryTreeNodeDto(
        val type: String,
        @SerialName("category_identifier")
        val categoryIdentifier: CategoryIdentifierDto,
        @SerialName("category_name")
        val categoryName: String,
        @SerialName("category_description")
        val categoryDescription: String,
        var items: List<TreeNodeDto>,
        @SerialName("resource_identifier")
        val resourceIdentifier: CategoryResourceIdentifierDto? = null
    ) : TreeNodeDto()

    /**
     * A leaf node whose identifier is read and written by ProductIdentifierSerializer rather than
     * the identifier type's own serializer.
     */
    @Serializable
    data class ProductTreeNodeDto(
        @SerialName("product_identifier")
        @Serializable(with = ProductIdentifierSerializer::class)
        val productIdentifier: ProductIdentifierDto,
    ) : TreeNodeDto()
}
