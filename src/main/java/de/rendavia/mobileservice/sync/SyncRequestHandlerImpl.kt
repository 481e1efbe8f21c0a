/*
 * Implements both sync calls by posting the request DTO as JSON through the shared client held by
 * ClientProvider. Each call targets its own resource class: SyncResource2 for sync2 and
 * SyncResource for sync. Beyond the resource class, the two methods do the same steps in the same
 * order: add the optional anonymous auth marker, set the JSON body, then return the decoded
 * response paired with its status code.
 */
package de.rendavia.mobileservice.sync

import de.rendavia.mobileservice.core.AuthInfo
import de.rendavia.mobileservice.core.ClientProvider
import de.rendavia.mobileservice.core.MobileServiceResponse.ResponseResult
import de.rendavia.mobileservice.core.authInfo
import de.rendavia.mobileservice.sync.dto.SyncRequestDto
import de.rendavia.mobileservice.sync.dto.SyncResponseDto
import de.rendavia.mobileservice.sync.resource.SyncResource
import de.rendavia.mobileservice.sync.resource.SyncResource2

import io.ktor.client.call.body
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

internal class SyncRequestHandlerImpl(private val client: ClientProvider): SyncRequestHandler {
    override suspend fun sync2(
        dto: SyncRequestDto,
        anonymous: Boolean
    ): ResponseResult<SyncResponseDto> {
        val response: HttpResponse = client.client.post(SyncResource2()) {
            // AuthInfo.UseAnonymousHeader is attached only when anonymous is true; a false value
            // adds no auth marker here.
            if (anonymous) authInfo(AuthInfo.UseAnonymousHeader)
            contentType(ContentType.Application.Json)
            setBody(dto)
        }

        // The body is decoded as SyncResponseDto whatever the status, and the numeric code, for
        // example 200, is passed along unchanged for the caller to check.
        return ResponseResult(response.body(), response.status.value)
    }

    override suspend fun sync(
        dto: SyncRequestDto,
        anonymous: Boolean
    ): ResponseResult<SyncResponseDto> {
        val response: HttpResponse = client.client.post(SyncResource()) {
            if (anonymous) authInfo(AuthInfo.UseAnonymousHeader)
            contentType(ContentType.Application.Json)
            setBody(dto)
        }

        return ResponseResult(response.body(), response.status.value)
    }

}
