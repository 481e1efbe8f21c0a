/*
 * Serializable next action; its optional params default to null when missing from decoded input.
 */
package de.rendavia.mobileservice.product.dto

import kotlinx.serialization.Serializable

@Serializable
data class NextActionDto(
    val action: String,
    val params: NextActionParamsDto? = null
)
