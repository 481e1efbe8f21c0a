/*
 * Fetches product presets by POSTing to the presets resource and wraps the decoded map with the
 * HTTP status code. The resource class supplies the URL, and the client comes from the injected
 * provider.
 */
package de.rendavia.mobileservice.productPresets

import de.rendavia.mobileservice.core.ClientProvider
import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.productPresets.dto.ProductPresetsResponseDto
import de.rendavia.mobileservice.productPresets.resource.ProductPresetsResource
import io.ktor.client.call.body
import io.ktor.client.plugins.resources.post
import io.ktor.client.statement.HttpResponse

internal class ProductPresetsRequestHandlerImpl(
    private val client: ClientProvider,
) : ProductPresetsRequestHandler {
    override suspend fun getProductPresets(): MobileServiceResponse.ResponseResult<Map<String, ProductPresetsResponseDto>> {
        val response: HttpResponse =
            client.client.post(ProductPresetsResource())
        // The body is decoded as a string-keyed map of presets before the status is read, so a
        // response body that does not fit that shape throws instead of returning a result.
        return MobileServiceResponse.ResponseResult(
            result = response.body<Map<String, ProductPresetsResponseDto>>(),
            statusCode = response.status.value,
        )
    }
}
