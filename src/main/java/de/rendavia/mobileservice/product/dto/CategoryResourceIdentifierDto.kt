package de.rendavia.mobileservice.product.dto

import kotlinx.serialization.Serializable

/**
 * Identifies a specific category by its type and resource path.
 *
 * @property type
 * The type of category being referenced.
 *
 * @property path
 * The resource path to the category.
 */
@Serializable
data class CategoryResourceIdentifierDto(
    val type: String,
    val path: String
)
