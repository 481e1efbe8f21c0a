package de.rendavia.mticket.request.password

import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.customer.passwordreset.dto.ForgotPasswordResponseDto

/**
 * Receives the server's answer to a password reset request, on the main thread.
 */
interface ForgotPasswordResponseCallback {
    fun onForgotPasswordResponse(responseResult: MobileServiceResponse.ResponseResult<ForgotPasswordResponseDto?>)
}
