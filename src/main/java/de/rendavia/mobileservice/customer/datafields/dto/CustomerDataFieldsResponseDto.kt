package de.rendavia.mobileservice.customer.datafields.dto

import de.rendavia.mobileservice.core.model.LayoutBlockDto
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * API DTO: the layout blocks describing the customer data fields.
 */
@Serializable
data class CustomerDataFieldsResponseDto(
    @SerialName("layout_blocks") val layoutBlocks: List<LayoutBlockDto>,
)
