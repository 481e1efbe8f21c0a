/*
 * Supplies the resource id of the subscription navigation graph through a companion function.
 */
package de.rendavia.mobility.subscription.ui

/**
 * Static bindings of [SubscriptionUiComponent].
 */
class SubscriptionModule {
    companion object {
        fun subscriptionNavGraphId(): Int = R.id.eos_mob_subscription__nav_subscription_graph
    }
}
