/*
 * Fetches messages for the mobile service. It first asks the static request handler for a
 * precomputed copy, keyed by "messages" and the DTO's htaccess value. If that throws and the
 * caller allows it, it falls back to a live JSON POST through the shared Ktor client. Both paths
 * yield a ResponseResult holding a MessagesResponseDto.
 */
package de.rendavia.mobileservice.messages

import de.rendavia.mobileservice.core.ClientProvider
import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.core.staticrequest.StaticRequestHandler
import de.rendavia.mobileservice.messages.dto.MessagesRequestDto
import de.rendavia.mobileservice.messages.dto.MessagesResponseDto
import de.rendavia.mobileservice.messages.resource.MessageResource
import io.ktor.client.call.body
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

internal class MessagesRequestHandlerImpl(
    private val client: ClientProvider,
    private val staticRequestHandler: StaticRequestHandler,
) : MessagesRequestHandler {

    override suspend fun getMessagesStatic(
        dto: MessagesRequestDto,
        fallbackToNonStatic: Boolean
    ): MobileServiceResponse.ResponseResult<MessagesResponseDto> = try {
        staticRequestHandler.getStatic("messages",
            dto.htaccess, MessagesResponseDto.serializer()
        )
    } catch (t: Throwable) {
        if (fallbackToNonStatic) {
            getMessages()
        } else {
            throw t
        }
    }

    override suspend fun getMessages(): MobileServiceResponse.ResponseResult<MessagesResponseDto> {
        // Posts to the path declared by MessageResource, using the client held by the provider.
        val response = client.client.post(MessageResource()) {
            contentType(ContentType.Application.Json)
            // Sends an empty JSON object, because the incoming DTO is not used on this path.
            setBody("{}")
        }
        // The body is decoded before the status is read, so a body that fails to parse throws
        // instead of returning a status.
        return MobileServiceResponse.ResponseResult(response.body<MessagesResponseDto>(), response.status.value)
    }
}
