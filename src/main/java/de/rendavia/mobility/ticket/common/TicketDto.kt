/*
 * Serializable ticket payload with an optional type, header, styles, named images defaulting to
 * empty, and pages.
 */
package de.rendavia.mobility.ticket.common

import kotlinx.serialization.Serializable

@Serializable
internal data class TicketDto(
    val type: String? = null,
    val header: HeaderDto,
    val images: Map<String, String> = emptyMap(),
    val styles: StylesDto,
    val pages: List<String>,
)
