/*
 * Serializable product with image URL, name and a nested SubscriptionPriceDto price.
 */
package de.rendavia.mobileservice.subsciptions.dto

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionProductDto(
    val imageUrl: String,
    val name: String,
    val price: SubscriptionPriceDto
)
