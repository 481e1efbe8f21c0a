/*
 * Fetches resources through the Ktor client held by the ClientProvider, pairing each decoded body
 * with its numeric HTTP status in a ResponseResult. The list call posts to the typed
 * ResourceListResource route and decodes the body as ResourceListResponseDto; the single-resource
 * call issues a GET to the URL the caller supplies and returns the raw body bytes.
 */
package de.rendavia.mobileservice.resource

import de.rendavia.mobileservice.core.ClientProvider
import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.resource.dto.ResourceListResponseDto
import de.rendavia.mobileservice.resource.dto.ResourceRequestDto
import de.rendavia.mobileservice.resource.resource.ResourceListResource

import io.ktor.client.call.body
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders

class ResourceRequestHandlerImpl(private val client: ClientProvider) : ResourceRequestHandler {
    override suspend fun getResourceList(): MobileServiceResponse.ResponseResult<ResourceListResponseDto> {
        val httpResponse = client.client.post(ResourceListResource())
        return MobileServiceResponse.ResponseResult(
            result = httpResponse.body(),
            statusCode = httpResponse.status.value,
        )
    }

    override suspend fun getResource(dto: ResourceRequestDto): MobileServiceResponse.ResponseResult<ByteArray> {
        val httpResponse: HttpResponse = client.client.get(dto.url) {
            // htaccess goes verbatim after "Basic ", so it must already be the encoded credential
            // token; null sends no Authorization header.
            dto.htaccess?.let { header(HttpHeaders.Authorization, "Basic $it") }
        }
        return MobileServiceResponse.ResponseResult(
            result = httpResponse.body(),
            statusCode = httpResponse.status.value,
        )
    }
}
