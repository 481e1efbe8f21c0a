package de.rendavia.mobileservice.resource

import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.resource.dto.ResourceListResponseDto
import de.rendavia.mobileservice.resource.dto.ResourceRequestDto

/**
 * Lists the app's downloadable resources and downloads one of them.
 */
interface ResourceRequestHandler {
    suspend fun getResourceList(): MobileServiceResponse.ResponseResult<ResourceListResponseDto>
    suspend fun getResource(dto: ResourceRequestDto): MobileServiceResponse.ResponseResult<ByteArray>
}
