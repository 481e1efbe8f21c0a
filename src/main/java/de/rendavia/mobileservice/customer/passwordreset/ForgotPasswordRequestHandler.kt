package de.rendavia.mobileservice.customer.passwordreset

import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.customer.passwordreset.dto.ForgotPasswordRequestDto
import de.rendavia.mobileservice.customer.passwordreset.dto.ForgotPasswordResponseDto

/**
 * Requests a password reset for an account.
 */
interface ForgotPasswordRequestHandler {
    /**
     * The result's payload is typed as nullable, so callers must handle a missing message.
     */
    suspend fun forgotPassword(dto: ForgotPasswordRequestDto): MobileServiceResponse.ResponseResult<ForgotPasswordResponseDto?>
}
