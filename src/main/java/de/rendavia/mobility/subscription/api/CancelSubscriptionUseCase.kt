/*
 * Declares the suspending cancellation of one subscription by its id, with the outcome reported as
 * a CancelSubscriptionResult.
 */
package de.rendavia.mobility.subscription.api

interface CancelSubscriptionUseCase {
    suspend fun cancelSubscription(subscriptionId: Long): CancelSubscriptionResult
}
