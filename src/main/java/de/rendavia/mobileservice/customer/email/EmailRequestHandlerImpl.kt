/*
 * Sends a POST to the customer resend-email resource with no authentication and a JSON content
 * type. A non-null EmailSendRequestDto becomes the request body, and null sends an empty NullBody
 * instead. The server's reply body is never read: only the HTTP status code is returned, wrapped
 * in MobileServiceResponse.EmptyResponse, so callers judge success by that number alone.
 */
package de.rendavia.mobileservice.customer.email

import de.rendavia.mobileservice.core.AuthInfo
import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.core.authInfo
import de.rendavia.mobileservice.customer.email.dto.EmailSendRequestDto
import de.rendavia.mobileservice.customer.resource.CustomerResource
import io.ktor.client.plugins.resources.post
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.util.InternalAPI
import io.ktor.util.reflect.typeInfo

public class EmailRequestHandlerImpl(private val client: de.rendavia.mobileservice.core.ClientProvider) : EmailRequestHandler  {
    /**
     * Opt-in is required because the body and bodyType setters used below are Ktor internal API.
     */
    @OptIn(InternalAPI::class)
    override suspend fun sendConfirmationEmail(emailRequestBody: de.rendavia.mobileservice.customer.email.dto.EmailSendRequestDto?): de.rendavia.mobileservice.core.MobileServiceResponse.EmptyResponse {
        val response = client.client.post(CustomerResource.ResendEmail()) {
                        authInfo(AuthInfo.NoAuth)
                        contentType(ContentType.Application.Json)
                        this.run {
                            when (emailRequestBody) {
                                null -> {
                                    // NullBody sends no payload, yet bodyType is still set so both
                                    // branches declare the same type.
                                    this.body = NullBody
                                    this.bodyType = typeInfo<EmailSendRequestDto>()
                                }
                                else -> {
                                    this.body = emailRequestBody
                                    this.bodyType = typeInfo<EmailSendRequestDto>()
                                }
                            }
                        }
                    }
        return MobileServiceResponse.EmptyResponse(response.status.value)    }
}
