package de.rendavia.mobileservice.sync.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * State of the customer's account: the purchase ids of valid tickets, credits, trips and the
 * ticket template colours resource. A missing list means the server sent nothing for it.
 */
@Serializable
data class SyncResponseDto(
    val tickets: List<String>? = null,
    val credits: List<CreditDto>? = null,
    val trips: List<TripDto>? = null,
    @SerialName("ticket_template_colors") val ticketTemplateColors: MobileServiceResourceDto? = null,
)
