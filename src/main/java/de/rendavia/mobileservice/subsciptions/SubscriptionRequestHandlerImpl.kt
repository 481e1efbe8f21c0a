/*
 * Lists the customer's subscriptions with a GET and terminates one with a POST on a resource that
 * carries its id. The list is decoded into SubscriptionListDto; termination reports only the
 * status.
 */
package de.rendavia.mobileservice.subsciptions

import de.rendavia.mobileservice.core.ClientProvider
import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.subsciptions.dto.SubscriptionListDto
import de.rendavia.mobileservice.subsciptions.resource.SubscriptionResource
import io.ktor.client.call.body
import io.ktor.client.plugins.resources.get
import io.ktor.client.plugins.resources.post

internal class SubscriptionRequestHandlerImpl(
    private val client: ClientProvider,
) : SubscriptionRequestHandler {

    override suspend fun getSubscriptions(): MobileServiceResponse.ResponseResult<SubscriptionListDto> {
        val response = client.client.get(SubscriptionResource())
        // The whole answer is decoded into SubscriptionListDto before the status is taken.
        return MobileServiceResponse.ResponseResult(response.body<SubscriptionListDto>(), response.status.value)
    }

    override suspend fun terminateSubscription(id: Long): MobileServiceResponse.EmptyResponse {
        // The POST has no body; the subscription id travels only in the resource object.
        val response = client.client.post(SubscriptionResource.TerminateSubscription(id = id))
        return MobileServiceResponse.EmptyResponse(response.status.value)
    }
}
