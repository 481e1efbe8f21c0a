/*
 * Reads the login fields of the customer and saves them; each call returns its decoded answer with
 * the status.
 */
package de.rendavia.mobileservice.customer.login

import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.customer.login.dto.CustomerLoginFieldsResponseDto
import de.rendavia.mobileservice.customer.login.dto.CustomerLoginSaveResponseDto

/**
 * Reads and saves the customer's login credentials fields.
 */
interface CustomerLoginRequestHandler {
    suspend fun getFields(): MobileServiceResponse.ResponseResult<CustomerLoginFieldsResponseDto>
    /**
     * The fields to save are passed as nullable text rather than as a typed DTO.
     */
    suspend fun saveFields(body: String?): MobileServiceResponse.ResponseResult<CustomerLoginSaveResponseDto>
}
