/*
 * Sends a log message as a JSON body in a POST to the route that LogResource describes, using the
 * shared Ktor client held by the ClientProvider. The caller gets back only the HTTP status code of
 * the reply.
 */
package de.rendavia.mobileservice.log

import de.rendavia.mobileservice.core.ClientProvider
import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.log.dto.LogRequestDto
import de.rendavia.mobileservice.log.resource.LogResource
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * A concrete implementation of [LogRequestHandler] that uses a ClientProvider to make HTTP requests.
 *
 * @param client The client provider.
 */
internal class LogRequestHandlerImpl(
    private val client: ClientProvider
) : LogRequestHandler {

    override suspend fun sendMessage(message: LogRequestDto): MobileServiceResponse.EmptyResponse {
        val response = client.client.post(LogResource()) {
            contentType(ContentType.Application.Json)
            setBody(message)
        }

        // Only the numeric status is kept and the response body is never read.
        return MobileServiceResponse.EmptyResponse(response.status.value)
    }
}
