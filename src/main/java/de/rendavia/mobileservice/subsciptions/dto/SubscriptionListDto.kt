/*
 * Serializable wrapper that carries a list of SubscriptionDto entries.
 */
package de.rendavia.mobileservice.subsciptions.dto

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionListDto(
    val subscriptions: List<SubscriptionDto>
)
