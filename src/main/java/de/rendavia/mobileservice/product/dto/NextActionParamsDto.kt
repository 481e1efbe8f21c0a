/*
 * Parameters nested in NextActionDto; service, ref and path are required strings when decoding.
 */
package de.rendavia.mobileservice.product.dto

import kotlinx.serialization.Serializable

@Serializable
data class NextActionParamsDto(
    val service: String,
    val ref: String,
    val path: String
)
