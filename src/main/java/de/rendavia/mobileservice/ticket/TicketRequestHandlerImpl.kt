/*
 * Posts a ticket request as JSON to the ticket resource through the shared client and wraps the
 * decoded reply with its HTTP status code.
 */
package de.rendavia.mobileservice.ticket

import de.rendavia.mobileservice.core.AuthInfo
import de.rendavia.mobileservice.core.ClientProvider
import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.core.authInfo
import de.rendavia.mobileservice.ticket.dto.TicketRequestDto
import de.rendavia.mobileservice.ticket.dto.TicketResponseDto
import de.rendavia.mobileservice.ticket.resource.TicketResource
import io.ktor.client.call.body
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

internal class TicketRequestHandlerImpl(
    private val client: ClientProvider,
) : TicketRequestHandler {

    override suspend fun getTickets(dto: TicketRequestDto?, anonymous: Boolean): MobileServiceResponse.ResponseResult<TicketResponseDto> {
        var response = client.client.post(TicketResource()) {
            // The anonymous auth marker is added only when anonymous is true; otherwise the
            // request goes out with no auth marker set here.
            if (anonymous) {
                authInfo(AuthInfo.UseAnonymousHeader)
            }
            contentType(ContentType.Application.Json)
            setBody(dto)
        }
        // The body is decoded as TicketResponseDto whatever the status is.
        val responseDto = response.body<TicketResponseDto>()
        // Returns the decoded DTO with the numeric status, for example 200.
        return MobileServiceResponse.ResponseResult(responseDto, response.status.value)
    }
}
