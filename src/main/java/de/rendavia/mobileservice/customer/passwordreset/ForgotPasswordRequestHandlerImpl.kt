/*
 * Requests a password reset by posting the username as JSON without login, and decodes the
 * server's message into ForgotPasswordResponseDto together with the HTTP status.
 */
package de.rendavia.mobileservice.customer.passwordreset

import de.rendavia.mobileservice.core.AuthInfo
import de.rendavia.mobileservice.core.ClientProvider
import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.core.authInfo
import de.rendavia.mobileservice.customer.passwordreset.dto.ForgotPasswordRequestDto
import de.rendavia.mobileservice.customer.passwordreset.dto.ForgotPasswordResponseDto
import de.rendavia.mobileservice.customer.resource.CustomerResource
import io.ktor.client.call.body
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

internal class ForgotPasswordRequestHandlerImpl(
    private val client: ClientProvider,
) : ForgotPasswordRequestHandler {

    override suspend fun forgotPassword(dto: ForgotPasswordRequestDto): MobileServiceResponse.ResponseResult<ForgotPasswordResponseDto?> {
        // Sent without login, since a customer who forgot the password has none.
        val response = client.client.post(CustomerResource.PasswordReset()) {
            authInfo(AuthInfo.NoAuth)
            // The content type must be JSON so that the DTO below is serialized by the client's
            // content negotiation rather than sent as plain text.
            contentType(ContentType.Application.Json)
            // For example, ForgotPasswordRequestDto("user1") is sent as {"username":"user1"}.
            setBody(dto)
        }
        // The body is decoded as a non-null DTO. An answer of {} still decodes, because message
        // defaults to null.
        return MobileServiceResponse.ResponseResult(response.body<ForgotPasswordResponseDto>(), response.status.value)
    }
}
