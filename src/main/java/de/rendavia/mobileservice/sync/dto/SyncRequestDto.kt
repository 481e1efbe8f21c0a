/*
 * Declares the serializable body of a sync request.
 */
package de.rendavia.mobileservice.sync.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because anonymousTickets defaults to null, the anonymous_tickets key may be absent when
 * decoding.
 */
@Serializable
data class SyncRequestDto (
    @SerialName("anonymous_tickets") val anonymousTickets: List<AnonymousTicketsDto>? = null
)
