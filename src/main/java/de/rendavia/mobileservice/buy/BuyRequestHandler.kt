/*
 * Declares one suspending buy call that takes the request DTO and an anonymous flag and yields the
 * parsed BuyResponseDto with its status.
 */
package de.rendavia.mobileservice.buy

import de.rendavia.mobileservice.buy.dto.BuyRequestDto
import de.rendavia.mobileservice.buy.dto.BuyResponseDto
import de.rendavia.mobileservice.core.MobileServiceResponse

/**
 * Sends the purchase of a priced cart.
 */
interface BuyRequestHandler {
    suspend fun buy(dto: BuyRequestDto, anonymous: Boolean): MobileServiceResponse.ResponseResult<BuyResponseDto>
}
