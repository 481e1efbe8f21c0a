/*
 * Cancels a subscription for the subscription screens by asking the shop's request handler to
 * terminate it. It then reloads the subscription list so the screens see the new status.
 */
package de.rendavia.mticket.subscription

import de.rendavia.mobility.subscription.api.CancelSubscriptionResult
import de.rendavia.mobility.subscription.api.CancelSubscriptionUseCase

/**
 * Terminates a subscription on the server; afterwards the subscription list is loaded anew.
 */
internal class SubscriptionCanceller(
    private val useCases: MobileShopSubscriptionUseCases,
) : CancelSubscriptionUseCase {

    override suspend fun cancelSubscription(subscriptionId: Long): CancelSubscriptionResult {
        val status = runCatching { useCases.requestHandler.terminateSubscription(subscriptionId).statusCode }
            .getOrElse { return CancelSubscriptionResult.Error(it.message ?: it.toString()) }
        // Any status from 200 to 204 counts as done; for example, 404 gives Error("HTTP 404") and
        // skips the refresh.
        if (status !in HTTP_OK..HTTP_NO_CONTENT) {
            return CancelSubscriptionResult.Error("HTTP $status")
        }
        useCases.getSubscriptionsUseCase.refreshSubscriptions()
        return CancelSubscriptionResult.Success
    }

    private companion object {
        const val HTTP_OK = 200
        const val HTTP_NO_CONTENT = 204
    }
}
