/*
 * Models a ticket action as one of two JSON shapes: an internal one with the action and cart
 * product, and an external one that also carries product identifiers and layout blocks.
 */
package de.rendavia.mobileservice.ticket.dto

import de.rendavia.mobileservice.cartPrice.dto.CartProductDto
import de.rendavia.mobileservice.core.model.LayoutBlockDto
import de.rendavia.mobileservice.core.serilization.TicketActionSerializer
import de.rendavia.mobileservice.product.dto.ExternalProductIdentifierDto
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialization of the sealed base goes through TicketActionSerializer, which determines how each
 * subclass is written and read.
 */
@Serializable(with = TicketActionSerializer::class)
sealed class TicketActionDto {

    /**
     * The JSON key request_blocks maps to cartProduct, and topSellerHash is null when
     * personal_topseller_hash is absent.
     */
    @Serializable
     data class TicketActionInternalDto(
        val action: String,
        @SerialName("request_blocks")
        val cartProduct: CartProductDto,
        @SerialName("personal_topseller_hash")
        val topSellerHash: String? = null
    ) : TicketActionDto()

    /**
     * Holds the internal variant's fields plus params and layout_blocks, both of which have no
     * default and so are required.
     */
    @Serializable
    data class TicketActionExternalDto(
        val action: String,
        @SerialName("request_blocks")
        val cartProduct: CartProductDto,
        @SerialName("params")
        val externalProductIdentifierDto: ExternalProductIdentifierDto,
        @SerialName("layout_blocks")
        val layoutBlocks: List<LayoutBlockDto>,
        @SerialName("personal_topseller_hash")
        val topSellerHash: String? = null
    ) : TicketActionDto()


}
