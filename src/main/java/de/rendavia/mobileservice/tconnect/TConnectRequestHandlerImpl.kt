/*
 * Sends the T-Connect requests over the shared Ktor client from ClientProvider and wraps each
 * decoded body, with the HTTP status code, in a MobileServiceResponse. Every call is a POST to a
 * TConnectResource route. authorize, createAccessToken and revokeAccess send a JSON body, while
 * getTConnectList sends none. Only authorize switches off auth and auto logout, and only authorize
 * reports whether dynamic content is required.
 */
package de.rendavia.mobileservice.tconnect

import de.rendavia.mobileservice.core.AuthInfo
import de.rendavia.mobileservice.core.ClientProvider
import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.core.authInfo
import de.rendavia.mobileservice.core.isMajorCustomer
import de.rendavia.mobileservice.core.model.LayoutBlockDto
import de.rendavia.mobileservice.core.shouldAutoLogout
import de.rendavia.mobileservice.tconnect.dto.TConnectAuthorizeRequestDto
import de.rendavia.mobileservice.tconnect.dto.TConnectAuthorizeResponseDto
import de.rendavia.mobileservice.tconnect.dto.TConnectClientAuthRequestDto
import de.rendavia.mobileservice.tconnect.dto.TConnectClientAuthResponseDto
import de.rendavia.mobileservice.tconnect.dto.TConnectListResponseDto
import de.rendavia.mobileservice.tconnect.resource.TConnectResource
import io.ktor.client.call.body
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

internal class TConnectRequestHandlerImpl(
    private val client: ClientProvider,
) : TConnectRequestHandler {

    override suspend fun authorize(authorizeRequest: TConnectAuthorizeRequestDto): MobileServiceResponse.AuthorizationEndpointResult<TConnectAuthorizeResponseDto> {
        // Like the login, this is what logs the customer in, so it goes out without auth.
        val response = client.client.post(TConnectResource.Authorize()) {
            authInfo(AuthInfo.NoAuth)
            // Switches off the client's auto logout for this one request only.
            shouldAutoLogout(false)
            contentType(ContentType.Application.Json)
            setBody(authorizeRequest)
        }
        // The body is decoded as TConnectAuthorizeResponseDto whatever the status, so callers must
        // judge success by statusCode. isDynamicContentRequired is taken from the response through
        // isMajorCustomer.
        return MobileServiceResponse.AuthorizationEndpointResult(
            result = response.body<TConnectAuthorizeResponseDto>(),
            statusCode = response.status.value,
            isDynamicContentRequired = response.isMajorCustomer(),
        )
    }

    override suspend fun createAccessToken(clientRequest: TConnectClientAuthRequestDto): MobileServiceResponse.ResponseResult<TConnectClientAuthResponseDto> {
        // Unlike authorize, this keeps the client's default auth and auto logout settings.
        val response = client.client.post(TConnectResource.CreateAccessToken()) {
            contentType(ContentType.Application.Json)
            setBody(clientRequest)
        }
        return MobileServiceResponse.ResponseResult(response.body<TConnectClientAuthResponseDto>(), response.status.value)
    }

    override suspend fun getTConnectList(): MobileServiceResponse.ResponseResult<TConnectListResponseDto> {
        // Posts without a body and decodes the reply as the list.
        val response = client.client.post(TConnectResource.List())
        return MobileServiceResponse.ResponseResult(response.body<TConnectListResponseDto>(), response.status.value)
    }

    override suspend fun revokeAccess(block: LayoutBlockDto): MobileServiceResponse.ResponseResult<TConnectListResponseDto> {
        // Sends the layout block as JSON and decodes the reply as the same list type that
        // getTConnectList returns.
        val response = client.client.post(TConnectResource.Revoke()) {
            contentType(ContentType.Application.Json)
            setBody(block)
        }
        return MobileServiceResponse.ResponseResult(response.body<TConnectListResponseDto>(), response.status.value)
    }
}
