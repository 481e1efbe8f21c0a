/*
 * Bundles one subscription's id, status, display name and image, and price into one immutable
 * value. The price comes both as a ready-made string and as a structured Price. Personalization
 * and payment method may be null.
 */
package de.rendavia.mobility.subscription.api

import de.rendavia.mobility.core.ui.DisplayableImage
import de.rendavia.mobility.core.ui.DisplayableText
import de.rendavia.mobility.core.utils.PersonalName

data class Subscription(
    val id: Long,
    val status: SubscriptionStatus,
    val name: DisplayableText,
    val image: DisplayableImage,
    val priceLong: String,
    val price: Price,
    val personalization: PersonalName?,
    val paymentMethod: SubscriptionPaymentMethod?,
)
