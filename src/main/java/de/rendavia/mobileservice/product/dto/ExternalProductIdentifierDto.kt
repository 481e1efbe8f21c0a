package de.rendavia.mobileservice.product.dto

import kotlinx.serialization.Serializable

/**
 * Identifies a product within an external service.
 *
 * @property ref
 * Parameters required to identify the product within the external service.
 *
 * @property path
 * The ID of the category containing the product in the external service.
 *
 * @property service
 * The name of the external service providing the product.
 */
@Serializable
data class ExternalProductIdentifierDto(
    val ref: String,
    val path: String,
    val service: String
)
