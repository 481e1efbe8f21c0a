package de.rendavia.mobileservice.product.dto

import kotlinx.serialization.Serializable

/**
 * Represents unique identifiers for a category.
 *
 * @property id
 * The identifier for the category.
 *
 * @property type
 * The type of category being referenced.
 */
@Serializable
data class CategoryIdentifierDto(
    val id: String,
    val type: String
)
