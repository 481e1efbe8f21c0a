/*
 * Maps the JSON key return_trip to a single TicketActivationItemDto during kotlinx serialization.
 */
package de.rendavia.mobileservice.ticket.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TicketActivationDto(
    @SerialName("return_trip") val returnTrip: TicketActivationItemDto
)
