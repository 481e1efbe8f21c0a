package de.rendavia.mobileservice.customer.datafields

import de.rendavia.mobileservice.core.MobileServiceKtorClient
import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.customer.datafields.dto.CustomerDataFieldsResponseDto
import de.rendavia.mobileservice.customer.datafields.dto.CustomerDataSaveResponseDto
import de.rendavia.mobileservice.customer.resource.CustomerResource
import io.ktor.client.call.body
import io.ktor.client.plugins.resources.post
import io.ktor.client.plugins.resources.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Concretion of the [CustomerDataRequestHandler] Interface. It is used for performing concrete
 * requests to the [MobileServiceKtorClient].
 *
 * @param client The client, which is used for requests.
 */
internal class CustomerDataRequestHandlerImpl(private val client: MobileServiceKtorClient) :
    CustomerDataRequestHandler {

    /**
     * Perform a Post Request to the [CustomerResource.CustomerDataFields] resource in order to
     * fetch customer data fields, which have to be queried from a user.
     *
     * @return A ResponseResult, which holds the [CustomerDataFieldsResponseDto] object and the
     * response's status code.
     */
    suspend override fun getCustomerDataFields() =
        client.client.post(CustomerResource.CustomerDataFields()).run {
            // The body is decoded whatever the status. A body that doesn't match the DTO makes
            // body() throw.
            MobileServiceResponse.ResponseResult(
                body<CustomerDataFieldsResponseDto>(),
                status.value,
            )
        }

    /**
     * Perform a Post Request to the [CustomerResource.CustomerDataSave] resource in order to save
     * customer specific data fields.
     *
     * @return A ResponseResult, which holds the [CustomerDataSaveResponseDto] object and the
     * response's status code.
     */
    suspend override fun saveCustomerData(jsonStr: String?) =
        client.client.post(CustomerResource.CustomerDataSave()) {
            // The JSON content type is declared here, and jsonStr is sent as the body without
            // being built or checked in this method.
            contentType(ContentType.Application.Json)
            setBody(jsonStr)
        }.run {
            // As with the data fields, the body is decoded regardless of status, and a mismatching
            // body throws.
            MobileServiceResponse.ResponseResult(
                body<CustomerDataSaveResponseDto>(),
                status.value,
            )
        }

    /**
     * Perform a Put Request to the [CustomerResource.CustomerPersonalDataSync] resource in order
     * to sync the customer's personal data.
     *
     * @return An [EmptyResponse], which holds the response's status code.
     */
    suspend override fun personalDataSync() =
        client.client.put(CustomerResource.CustomerPersonalDataSync())
            .run { MobileServiceResponse.EmptyResponse(status.value) }
}
