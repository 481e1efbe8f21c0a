/*
 * Implements the buy call with the provider's Ktor client: a typed POST to BuyResource with the
 * DTO as a JSON body, whose answer is read as BuyResponseDto and paired with the numeric HTTP
 * status.
 */
package de.rendavia.mobileservice.buy

import de.rendavia.mobileservice.buy.dto.BuyRequestDto
import de.rendavia.mobileservice.buy.dto.BuyResponseDto
import de.rendavia.mobileservice.buy.resource.BuyResource
import de.rendavia.mobileservice.core.AuthInfo
import de.rendavia.mobileservice.core.ClientProvider
import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.core.authInfo
import io.ktor.client.call.body
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

internal class BuyRequestHandlerImpl(
    private val client: ClientProvider,
) : BuyRequestHandler {

    override suspend fun buy(dto: BuyRequestDto, anonymous: Boolean): MobileServiceResponse.ResponseResult<BuyResponseDto> {
        val response = client.client.post(BuyResource()) {
            // Only an anonymous purchase sets the anonymous header marker; otherwise no auth info
            // is set here.
            if (anonymous) authInfo(AuthInfo.UseAnonymousHeader)
            contentType(ContentType.Application.Json)
            setBody(dto)
        }
        // The body is read whatever the status, so callers get the error lists together with the
        // code.
        return MobileServiceResponse.ResponseResult(response.body<BuyResponseDto>(), response.status.value)
    }
}
