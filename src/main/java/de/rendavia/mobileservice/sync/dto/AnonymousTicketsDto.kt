/*
 * Serializable pair of ticket id and customer code, read from and written to the JSON keys
 * ticket_id and customer_code.
 */
package de.rendavia.mobileservice.sync.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AnonymousTicketsDto(
    @SerialName("ticket_id") val ticketId: String,
    @SerialName("customer_code") val customerCode: String,
)
