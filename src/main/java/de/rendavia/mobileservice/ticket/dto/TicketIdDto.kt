/*
 * Represents a ticket identifier in one of two shapes, with or without a customer code, and routes
 * its encoding through TicketIdSerializer.
 */
package de.rendavia.mobileservice.ticket.dto

import de.rendavia.mobileservice.core.serilization.TicketIdSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable(with = TicketIdSerializer::class)
@Suppress("ClassNaming")
sealed class TicketIdDto {

    /**
     * Both variants write their id under the same ticket_id key; only this one adds customer_code.
     */
    @Serializable
    data class Complex(
        @SerialName("ticket_id") val ticketId: String,
        @SerialName("customer_code") val customerCode: String
    ) : TicketIdDto()

    @Serializable
    data class Plain(
        @SerialName("ticket_id") val ticketId: String
    ) : TicketIdDto()
}
