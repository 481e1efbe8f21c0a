/*
 * Declares one suspending call that prices a cart from an optional request DTO, anonymously or
 * not, and returns the CartPriceResponseDto with its status.
 */
package de.rendavia.mobileservice.cartPrice

import de.rendavia.mobileservice.cartPrice.dto.CartPriceRequestDto
import de.rendavia.mobileservice.cartPrice.dto.CartPriceResponseDto
import de.rendavia.mobileservice.core.MobileServiceResponse

/**
 * Prices a cart before it is bought.
 */
interface CartPriceRequestHandler {
    suspend fun getCartPrice(dto: CartPriceRequestDto?, anonymous: Boolean): MobileServiceResponse.ResponseResult<CartPriceResponseDto>
}
