/*
 * Asks the service to send a purchase receipt by posting the ticket DTO as JSON, and returns only
 * the HTTP status.
 */
package de.rendavia.mobileservice.receipt

import de.rendavia.mobileservice.core.ClientProvider
import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.receipt.dto.ReceiptTicketDto
import de.rendavia.mobileservice.receipt.resource.ReceiptResource
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

internal class ReceiptRequestHandlerImpl(
    private val client: ClientProvider,
) : ReceiptRequestHandler {

    override suspend fun requestReceipt(dto: ReceiptTicketDto): MobileServiceResponse.EmptyResponse {
        val response = client.client.post(ReceiptResource()) {
            contentType(ContentType.Application.Json)
            // The DTO is serialized as JSON by content negotiation, which is why the JSON content
            // type is set above.
            setBody(dto)
        }
        // The answer body is never read.
        return MobileServiceResponse.EmptyResponse(response.status.value)
    }
}
