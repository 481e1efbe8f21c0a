package de.rendavia.mobileservice.product

import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.product.dto.ProductResponseDto
import de.rendavia.mobileservice.product.dto.ProductStaticRequestDto

/**
 * Loads the product catalogue, live or from the static encrypted copy.
 */
interface ProductRequestHandler {
    suspend fun getAllProducts(): MobileServiceResponse.ResponseResult<ProductResponseDto>
    suspend fun getAllProductsStatic(dto: ProductStaticRequestDto, fallbackToNonStatic: Boolean = false): MobileServiceResponse.ResponseResult<ProductResponseDto>
}
