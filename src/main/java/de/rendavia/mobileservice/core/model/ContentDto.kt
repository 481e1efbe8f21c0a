package de.rendavia.mobileservice.core.model

import de.rendavia.mobileservice.product.dto.ProductIdentifierDto
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The content object of a layout field, as far as the app reads it: the sub-products a field
 * offers, its changeable condition (same shape as a visibility condition) and its ticket role.
 */
@Serializable
data class ContentDto(
    @SerialName("subproduct_list") val subproductList: List<Map<String, ProductIdentifierDto>>? = null,
    val changeableif: VisibleIfDto? = null,
    @SerialName("ticket_role") val ticketRole: String? = null,
)
