/*
 * Wraps two POST calls to customer login resources and pairs each decoded reply with its HTTP
 * status in MobileServiceResponse.ResponseResult. getFields sends no body and decodes
 * CustomerLoginFieldsResponseDto, while saveFields posts a caller-supplied String as JSON and
 * decodes CustomerLoginSaveResponseDto. The two calls share only the ClientProvider's client and
 * need no particular order.
 */
package de.rendavia.mobileservice.customer.login

import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.customer.login.dto.CustomerLoginFieldsResponseDto
import de.rendavia.mobileservice.customer.login.dto.CustomerLoginSaveResponseDto
import de.rendavia.mobileservice.customer.resource.CustomerResource
import io.ktor.client.call.body
import io.ktor.client.plugins.resources.post
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.util.InternalAPI
import io.ktor.util.reflect.typeInfo

public class CustomerLoginRequestHandlerImpl(private val client: de.rendavia.mobileservice.core.ClientProvider) : CustomerLoginRequestHandler  {
    override suspend fun getFields(): MobileServiceResponse.ResponseResult<de.rendavia.mobileservice.customer.login.dto.CustomerLoginFieldsResponseDto> {
        val response = client.client.post(CustomerResource.CustomerLoginFields())
        // The body is decoded before the status is read, so a reply that cannot be converted to
        // the DTO throws instead of yielding a status code.
        return MobileServiceResponse.ResponseResult(response.call.body<CustomerLoginFieldsResponseDto>(), response.status.value)
    }

    @OptIn(InternalAPI::class)
    override suspend fun saveFields(body: String?): MobileServiceResponse.ResponseResult<de.rendavia.mobileservice.customer.login.dto.CustomerLoginSaveResponseDto> {
        val response = client.client.post(CustomerResource.CustomerLoginSave()) {
                        contentType(ContentType.Application.Json)
                        this.run {
                            // The payload is typed as String under a JSON content type, so callers
                            // supply it as text rather than as a DTO. Null sends an empty NullBody
                            // instead.
                            when (body) {
                                null -> {
                                    this.body = NullBody
                                    this.bodyType = typeInfo<String>()
                                }
                                else -> {
                                    this.body = body
                                    this.bodyType = typeInfo<String>()
                                }
                            }
                        }
                    }
        return MobileServiceResponse.ResponseResult(response.call.body<CustomerLoginSaveResponseDto>(), response.status.value)
    }
}
