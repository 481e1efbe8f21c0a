/*
 * Describes the subscriptions endpoint as typed Ktor resources, with a nested resource for
 * terminating one subscription.
 */
package de.rendavia.mobileservice.subsciptions.resource

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("/index.php/mobileService/subscriptions")
internal class SubscriptionResource {
    /**
     * The defaulted parent supplies the path prefix, so id 5 resolves to
     * /index.php/mobileService/subscriptions/5/terminate.
     */
    @Serializable
    @Resource("/{id}/terminate")
    internal class TerminateSubscription(
        val parent: SubscriptionResource = SubscriptionResource(),
        val id: Long,
    )
}
