/*
 * Builds an order from its service DTO, turning each ticket DTO into a BaseTicket with the same
 * Instant. The defaults allow an order with no number, no customer code and no tickets.
 */
package de.rendavia.mticket.model.buy

import de.rendavia.mobileservice.buy.dto.OrderDto
import de.rendavia.mobileservice.ticket.dto.TicketDto
import de.rendavia.mticket.model.ticket.BaseTicket
import java.time.Instant

data class Order(
        val number: String? = null,
        val customerCode: String? = null,
        val tickets: Map<String, BaseTicket> = emptyMap()
) {

    companion object {
        @JvmStatic
        fun fromDto(dto: OrderDto, now: Instant): Order {
            // mapValues keeps every ticket key and the map's iteration order, and converts only
            // the values.
            return Order(dto.number,
                    dto.customerCode,
                    dto.tickets.mapValues {
                        (_, value): Map.Entry<String, TicketDto> -> BaseTicket.fromDto(value, now)
                    })
        }
    }

    fun hasTickets(): Boolean =
            tickets.isNotEmpty()
}
