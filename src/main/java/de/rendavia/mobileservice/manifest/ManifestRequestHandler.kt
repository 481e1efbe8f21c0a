package de.rendavia.mobileservice.manifest

import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.manifest.dto.ManifestRequestDto
import de.rendavia.mobileservice.manifest.dto.ManifestResponseDto

/**
 * Loads the shop manifest, live or from the static encrypted copy.
 */
interface ManifestRequestHandler {
    suspend fun getManifest(): MobileServiceResponse.ResponseResult<ManifestResponseDto>
    suspend fun getStaticManifest(dto: ManifestRequestDto, fallbackToNonStatic: Boolean = false): MobileServiceResponse.ResponseResult<ManifestResponseDto>
}
