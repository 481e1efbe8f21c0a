/*
 * Fetches the current customer with a POST that has no body, and returns the answer as an untyped
 * JSON object together with its status.
 */
package de.rendavia.mobileservice.customer.current

import de.rendavia.mobileservice.core.ClientProvider
import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.customer.resource.CustomerResource
import io.ktor.client.call.body
import io.ktor.client.plugins.resources.post
import kotlinx.serialization.json.JsonObject

internal class CustomerCurrentRequestHandlerImpl(
    private val client: ClientProvider,
) : CustomerCurrentRequestHandler {

    override suspend fun getCurrentCustomer(): MobileServiceResponse.ResponseResult<JsonObject> {
        val response = client.client.post(CustomerResource.CustomerCurrent())
        // The body is read before the status is taken, so an answer that is not a JSON object
        // fails the call instead of returning a status.
        return MobileServiceResponse.ResponseResult(response.body<JsonObject>(), response.status.value)
    }
}
