/*
 * Serializable order data holding the number, the customer code (JSON key customer_code) and
 * tickets keyed by string.
 */
package de.rendavia.mobileservice.buy.dto

import de.rendavia.mobileservice.ticket.dto.TicketDto
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OrderDto(
    val number: String,
    @SerialName("customer_code")
    val customerCode: String,
    val tickets: Map<String,TicketDto>)
