/*
 * Wraps the customer data form's layout blocks; fromDto, static for Java callers, converts each
 * DTO block through BaseLayoutBlock.fromDto in the server's order.
 */
package de.rendavia.mticket.model.customer

import de.rendavia.mobileservice.customer.datafields.dto.CustomerDataFieldsResponseDto
import de.rendavia.mticket.model.product.BaseLayoutBlock

/**
 * The layout blocks of the customer data fields.
 */
data class CustomerDataFieldsResponse(
    val layoutBlocks: List<BaseLayoutBlock>,
) {
    companion object {
        @JvmStatic
        fun fromDto(dto: CustomerDataFieldsResponseDto) =
            CustomerDataFieldsResponse(dto.layoutBlocks.map { BaseLayoutBlock.fromDto(it) })
    }
}
