/*
 * Declares the contract for posting a SyncRequestDto and getting back a SyncResponseDto with its
 * HTTP status; both methods share one signature.
 */
package de.rendavia.mobileservice.sync

import de.rendavia.mobileservice.core.MobileServiceResponse.ResponseResult
import de.rendavia.mobileservice.sync.dto.SyncRequestDto
import de.rendavia.mobileservice.sync.dto.SyncResponseDto

interface SyncRequestHandler {
    suspend fun sync2(dto: SyncRequestDto, anonymous: Boolean): ResponseResult<SyncResponseDto>
    suspend fun sync(dto: SyncRequestDto, anonymous: Boolean): ResponseResult<SyncResponseDto>
}
