/*
 * Posts login and logout calls to the LoginResource endpoints through the Ktor client held by
 * MobileServiceKtorClient, then wraps each reply in a MobileServiceResponse type. Login sends the
 * request DTO as JSON and returns the decoded body, status code and isMajorCustomer flag. Logout
 * keeps only the status code.
 */
package de.rendavia.mobileservice.login

import de.rendavia.mobileservice.core.AuthInfo
import de.rendavia.mobileservice.core.authInfo
import de.rendavia.mobileservice.core.shouldAutoLogout
import de.rendavia.mobileservice.core.MobileServiceKtorClient
import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.core.isMajorCustomer
import de.rendavia.mobileservice.login.dto.LoginRequestDto
import de.rendavia.mobileservice.login.dto.LoginResponseDto
import de.rendavia.mobileservice.login.resource.LoginResource

import io.ktor.client.call.body
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Sends login and logout requests through the mobile service client.
 *
 * @see LoginRequestHandler
 */
internal class LoginRequestHandlerImpl(private val client: MobileServiceKtorClient) : LoginRequestHandler {

    override suspend fun login(dto: LoginRequestDto?): MobileServiceResponse.AuthorizationEndpointResult<LoginResponseDto> {
        val response = client.client.post(LoginResource.LOGIN()) {
            // Only login tags its request with AuthInfo.NoAuth; logout leaves the client's default
            // auth setting in place.
            authInfo(AuthInfo.NoAuth)
            shouldAutoLogout(false)
            contentType(ContentType.Application.Json)
            setBody(dto)
        }

        // The body is decoded without checking the status first, and statusCode is passed on so
        // callers can judge success.
        return MobileServiceResponse.AuthorizationEndpointResult(
            result = response.body<LoginResponseDto>(),
            statusCode = response.status.value,
            isDynamicContentRequired = response.isMajorCustomer(),
        )
    }

    override suspend fun logout(): MobileServiceResponse.EmptyResponse {
        val response = client.client.post(LoginResource.LOGOUT()) {
            shouldAutoLogout(false)
            contentType(ContentType.Application.Json)
            // The body is a literal empty JSON object string.
            setBody("{}")
        }

        return MobileServiceResponse.EmptyResponse(response.status.value)
    }
}
