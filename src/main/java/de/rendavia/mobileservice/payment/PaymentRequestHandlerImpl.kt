/*
 * Wraps four payment endpoints as POST calls made through the Ktor client held by the injected
 * ClientProvider. Each method builds its URL from a PaymentResource subclass, and the three that
 * change data send the given DTO as a JSON body. Every method converts the response body into its
 * matching response DTO and pairs it with the numeric HTTP status in a ResponseResult. The
 * provider is the only state, so the calls are independent and need no particular order.
 */
package de.rendavia.mobileservice.payment

import de.rendavia.mobileservice.core.ClientProvider
import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.payment.dto.PaymentAddRequestDto
import de.rendavia.mobileservice.payment.dto.PaymentAddResponseDto
import de.rendavia.mobileservice.payment.dto.PaymentListResponseDto
import de.rendavia.mobileservice.payment.dto.PaymentRemoveRequestDto
import de.rendavia.mobileservice.payment.dto.PaymentRemoveResponseDto
import de.rendavia.mobileservice.payment.dto.PaymentSetDefaultRequestDto
import de.rendavia.mobileservice.payment.dto.PaymentSetDefaultResponseDto
import de.rendavia.mobileservice.payment.resource.PaymentResource
import io.ktor.client.call.body
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

internal class PaymentRequestHandlerImpl(
    private val client: ClientProvider
) : PaymentRequestHandler {

    /**
     * The list is fetched by a POST with no body, not a GET.
     */
    override suspend fun getPaymentList(): MobileServiceResponse.ResponseResult<PaymentListResponseDto> {
        var response: HttpResponse = client.client.post(PaymentResource.List())

        // The target type of body() is taken from ResponseResult's type parameter. If the payload
        // cannot be converted to that type, body() throws, so the status code is never returned.
        return MobileServiceResponse.ResponseResult(
            result = response.body(),
            statusCode = response.status.value
        )
    }

    override suspend fun addPayment(dto: PaymentAddRequestDto?): MobileServiceResponse.ResponseResult<PaymentAddResponseDto> {
        // The JSON content type is set alongside the body so the client's content negotiation
        // serializes the DTO as JSON.
        var response: HttpResponse = client.client.post(PaymentResource.Add()) {
            contentType(ContentType.Application.Json)
            setBody(dto)
        }

        return MobileServiceResponse.ResponseResult(
            result = response.body(),
            statusCode = response.status.value
        )
    }

    override suspend fun removePayment(dto: PaymentRemoveRequestDto?): MobileServiceResponse.ResponseResult<PaymentRemoveResponseDto> {
        var response: HttpResponse = client.client.post(PaymentResource.Remove()) {
            contentType(ContentType.Application.Json)
            setBody(dto)
        }

        // The status is the numeric code, such as 200, so callers can check it next to the decoded
        // result.
        return MobileServiceResponse.ResponseResult(
            result = response.body(),
            statusCode = response.status.value
        )
    }

    /**
     * This follows the same pattern as add and remove. Only the resource path and the DTO types
     * differ.
     */
    override suspend fun setDefaultPayment(dto: PaymentSetDefaultRequestDto?): MobileServiceResponse.ResponseResult<PaymentSetDefaultResponseDto> {
        var response: HttpResponse = client.client.post(PaymentResource.SetDefault()) {
            contentType(ContentType.Application.Json)
            setBody(dto)
        }

        return MobileServiceResponse.ResponseResult(
            result = response.body(),
            statusCode = response.status.value
        )
    }
}
