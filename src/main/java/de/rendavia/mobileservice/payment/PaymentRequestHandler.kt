/*
 * Every payment-method operation is one suspend call whose answer is decoded into its own response
 * DTO, returned together with the HTTP status.
 */
package de.rendavia.mobileservice.payment

import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.payment.dto.PaymentAddRequestDto
import de.rendavia.mobileservice.payment.dto.PaymentAddResponseDto
import de.rendavia.mobileservice.payment.dto.PaymentListResponseDto
import de.rendavia.mobileservice.payment.dto.PaymentRemoveRequestDto
import de.rendavia.mobileservice.payment.dto.PaymentRemoveResponseDto
import de.rendavia.mobileservice.payment.dto.PaymentSetDefaultRequestDto
import de.rendavia.mobileservice.payment.dto.PaymentSetDefaultResponseDto

/**
 * Lists, adds, removes and picks the default of the customer's payment methods.
 */
interface PaymentRequestHandler {
    /**
     * Lists the customer's payment methods; this call takes no input.
     */
    suspend fun getPaymentList(): MobileServiceResponse.ResponseResult<PaymentListResponseDto>
    /**
     * The request DTO is nullable, so callers may pass null.
     */
    suspend fun addPayment(dto: PaymentAddRequestDto?): MobileServiceResponse.ResponseResult<PaymentAddResponseDto>
    /**
     * Removes the payment method described by the nullable request DTO.
     */
    suspend fun removePayment(dto: PaymentRemoveRequestDto?): MobileServiceResponse.ResponseResult<PaymentRemoveResponseDto>
    /**
     * Makes the payment method named in the nullable DTO the customer's default.
     */
    suspend fun setDefaultPayment(dto: PaymentSetDefaultRequestDto?): MobileServiceResponse.ResponseResult<PaymentSetDefaultResponseDto>
}
