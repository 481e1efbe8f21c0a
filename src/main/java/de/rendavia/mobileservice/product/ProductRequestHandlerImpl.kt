/*
 * Loads the product catalogue in one of two ways. The live way posts an empty JSON object to the
 * product resource. The static way asks StaticRequestHandler for "product" using the request's
 * htaccess value. Both paths produce the same ProductResponseDto result, and the static path can
 * switch to the live call when it fails.
 */
package de.rendavia.mobileservice.product

import de.rendavia.mobileservice.core.ClientProvider
import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.core.staticrequest.StaticRequestHandler
import de.rendavia.mobileservice.product.dto.ProductResponseDto
import de.rendavia.mobileservice.product.dto.ProductStaticRequestDto
import de.rendavia.mobileservice.product.resource.ProductResource
import io.ktor.client.call.body
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

internal class ProductRequestHandlerImpl(
    private val client: ClientProvider,
    private val staticRequestHandler: StaticRequestHandler,
) : ProductRequestHandler {

    override suspend fun getAllProducts(): MobileServiceResponse.ResponseResult<ProductResponseDto> {
        val response = client.client.post(ProductResource()) {
            contentType(ContentType.Application.Json)
            // An empty JSON object sent as text is the whole request body.
            setBody("{}")
        }
        return MobileServiceResponse.ResponseResult(response.body<ProductResponseDto>(), response.status.value)
    }

    /**
     * The default of false for fallbackToNonStatic comes from the interface, since an override
     * cannot declare its own default.
     */
    override suspend fun getAllProductsStatic(
        dto: ProductStaticRequestDto,
        fallbackToNonStatic: Boolean,
    ): MobileServiceResponse.ResponseResult<ProductResponseDto> = try {
        // Passing ProductResponseDto's serializer lets the static copy decode into the same type
        // as the live answer.
        staticRequestHandler.getStatic("product", dto.htaccess, ProductResponseDto.serializer())
    } catch (e: Throwable) {
        // Any Throwable from the static load triggers the live call when fallbackToNonStatic is
        // true and is rethrown unchanged otherwise. An error from the live call propagates in
        // place of the static one.
        if (fallbackToNonStatic) getAllProducts() else throw e
    }
}
