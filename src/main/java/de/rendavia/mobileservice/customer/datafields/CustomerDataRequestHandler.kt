package de.rendavia.mobileservice.customer.datafields

import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.customer.datafields.dto.CustomerDataFieldsResponseDto
import de.rendavia.mobileservice.customer.datafields.dto.CustomerDataSaveResponseDto

/**
 * Interface for handling Requests, which are required to be used for handling customer specific
 * data fields.
 */
interface CustomerDataRequestHandler {
    /**
     * Every call suspends until the response arrives. Results carry the HTTP status code alongside
     * the decoded body, or the status alone for the sync.
     */
    suspend fun getCustomerDataFields(): MobileServiceResponse.ResponseResult<CustomerDataFieldsResponseDto>
    suspend fun personalDataSync(): MobileServiceResponse.EmptyResponse
    suspend fun saveCustomerData(jsonStr: String?): MobileServiceResponse.ResponseResult<CustomerDataSaveResponseDto>
}
