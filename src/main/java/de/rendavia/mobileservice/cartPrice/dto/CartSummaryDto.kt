package de.rendavia.mobileservice.cartPrice.dto

import de.rendavia.mobileservice.core.model.LayoutBlockDto
import de.rendavia.mobileservice.core.model.ValidationErrorDto
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Summary blocks shown under the cart, with the errors that concern the whole cart.
 */
@Serializable
data class CartSummaryDto(
    @SerialName("layout_blocks") val layoutBlocks: List<LayoutBlockDto> = emptyList(),
    val errors: List<ValidationErrorDto> = emptyList(),
)
