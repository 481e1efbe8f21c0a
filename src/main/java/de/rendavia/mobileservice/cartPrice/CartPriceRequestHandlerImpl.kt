/*
 * Sends a cart price request as a JSON POST to the cart price resource through the shared client,
 * optionally tagging the call as anonymous. The handler then pairs the decoded reply with its HTTP
 * status code.
 */
package de.rendavia.mobileservice.cartPrice

import de.rendavia.mobileservice.cartPrice.dto.CartPriceRequestDto
import de.rendavia.mobileservice.cartPrice.dto.CartPriceResponseDto
import de.rendavia.mobileservice.cartPrice.resource.CartPriceResource
import de.rendavia.mobileservice.core.AuthInfo
import de.rendavia.mobileservice.core.ClientProvider
import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.core.authInfo
import io.ktor.client.call.body
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

internal class CartPriceRequestHandlerImpl(
    private val clientProvider: ClientProvider,
) : CartPriceRequestHandler {

    override suspend fun getCartPrice(
        dto: CartPriceRequestDto?,
        anonymous: Boolean,
    ): MobileServiceResponse.ResponseResult<CartPriceResponseDto> {
        return clientProvider.client.post(CartPriceResource()) {
            // The anonymous auth marker is attached only when anonymous is true; otherwise this
            // request sets no auth info itself.
            if (anonymous) {
                authInfo(AuthInfo.UseAnonymousHeader)
            }
            contentType(ContentType.Application.Json)
            // The dto is nullable and is handed to setBody unchanged.
            setBody(dto)
        }.run {
            // Nothing here checks the status before decoding, so the body is parsed as
            // CartPriceResponseDto and the numeric status, such as 200, is returned alongside it
            // for the caller.
            MobileServiceResponse.ResponseResult(
                result = body<CartPriceResponseDto>(),
                statusCode = status.value
            )
        }
    }
}
