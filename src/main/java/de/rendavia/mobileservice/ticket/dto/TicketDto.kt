package de.rendavia.mobileservice.ticket.dto

import de.rendavia.mobileservice.core.serilization.TicketMetaSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One downloaded ticket. meta arrives as JSON text inside a string, the template as raw text.
 */
@Serializable
data class TicketDto(
    @SerialName("ticket_id") val ticketId: String,
    @SerialName("purchase_id") val purchaseId: String? = null,
    @SerialName("backend_key") val backendKey: String? = null,
    @Serializable(with = TicketMetaSerializer::class) val meta: TicketMetaDto,
    val template: String? = null,
    @SerialName("aztec_content") val aztecContent: String? = null,
)
