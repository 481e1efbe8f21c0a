/*
 * Deletes the logged-in customer's account with one POST through the shared client and returns
 * only the HTTP status.
 */
package de.rendavia.mobileservice.customer.accountdeletion

import de.rendavia.mobileservice.core.ClientProvider
import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.customer.resource.CustomerResource
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

internal class AccountDeletionRequestHandlerImpl(
    private val client: ClientProvider,
) : AccountDeletionRequestHandler {

    override suspend fun deleteAccount(): MobileServiceResponse.EmptyResponse {
        val response = client.client.post(CustomerResource.AccountDeletion()) {
            contentType(ContentType.Application.Json)
            // The body is an empty JSON object sent as literal text under a JSON content type.
            setBody("{}")
        }
        // The answer body is never read; callers get the status code alone.
        return MobileServiceResponse.EmptyResponse(response.status.value)
    }
}
