package de.rendavia.mobileservice.subsciptions

import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.subsciptions.dto.SubscriptionListDto

/**
 * Lists the customer's subscriptions and terminates one of them.
 */
interface SubscriptionRequestHandler {
    suspend fun getSubscriptions(): MobileServiceResponse.ResponseResult<SubscriptionListDto>
    suspend fun terminateSubscription(id: Long): MobileServiceResponse.EmptyResponse
}
