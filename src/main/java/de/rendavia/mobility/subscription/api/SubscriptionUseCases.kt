package de.rendavia.mobility.subscription.api

/**
 * What the host app provides to the subscription screens.
 */
interface SubscriptionUseCases {
    val getSubscriptionsUseCase: GetSubscriptionsUseCase
    val cancelSubscriptionUseCase: CancelSubscriptionUseCase
}
