/*
 * Defines the TConnect endpoints as suspending calls that take request DTOs and return results
 * wrapped in MobileServiceResponse types.
 */
package de.rendavia.mobileservice.tconnect

import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.core.model.LayoutBlockDto
import de.rendavia.mobileservice.tconnect.dto.TConnectAuthorizeRequestDto
import de.rendavia.mobileservice.tconnect.dto.TConnectAuthorizeResponseDto
import de.rendavia.mobileservice.tconnect.dto.TConnectClientAuthRequestDto
import de.rendavia.mobileservice.tconnect.dto.TConnectClientAuthResponseDto
import de.rendavia.mobileservice.tconnect.dto.TConnectListResponseDto

public interface TConnectRequestHandler {

    /**
     * Only this method returns an AuthorizationEndpointResult; the other three return a
     * ResponseResult.
     */
    public suspend fun authorize(authorizeRequest: TConnectAuthorizeRequestDto): MobileServiceResponse.AuthorizationEndpointResult<TConnectAuthorizeResponseDto>

    /**
     * Answers a client auth request with a TConnectClientAuthResponseDto.
     */
    public suspend fun createAccessToken(clientRequest: TConnectClientAuthRequestDto): MobileServiceResponse.ResponseResult<TConnectClientAuthResponseDto>

    public suspend fun getTConnectList(): MobileServiceResponse.ResponseResult<TConnectListResponseDto>

    /**
     * Takes a layout block instead of a request DTO, and returns the same list type as
     * getTConnectList.
     */
    public suspend fun revokeAccess(block: LayoutBlockDto): MobileServiceResponse.ResponseResult<TConnectListResponseDto>
}
