/*
 * Request body holding a list of ticket identifiers, which may mix both TicketIdDto shapes, plus
 * three boolean flags; one flag is sent under the key provide_aztec_content.
 */
package de.rendavia.mobileservice.ticket.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@Suppress("ClassNaming")
data class TicketRequestDto(
    val tickets: List<TicketIdDto>,
    val details: Boolean,
    @SerialName("provide_aztec_content")
    val provideAztecMultiPartFormDataContent: Boolean,
    val parameters: Boolean
)
