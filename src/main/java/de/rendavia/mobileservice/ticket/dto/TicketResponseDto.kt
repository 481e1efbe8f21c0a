/*
 * Serializable payload that carries ticket DTOs in a map keyed by string.
 */
package de.rendavia.mobileservice.ticket.dto

import kotlinx.serialization.Serializable

@Serializable
data class TicketResponseDto(
    val tickets: Map<String, TicketDto>,
)
