package de.rendavia.mobileservice.productPresets

import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.productPresets.dto.ProductPresetsResponseDto

/**
 * Loads the product presets, keyed by preset name.
 */
interface ProductPresetsRequestHandler {
    suspend fun getProductPresets(): MobileServiceResponse.ResponseResult<Map<String, ProductPresetsResponseDto>>
}
