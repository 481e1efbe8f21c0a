package de.rendavia.mobility.subscription.ui.models

import de.rendavia.mobility.core.ui.DisplayableText
import de.rendavia.mobility.core.utils.PersonalName

/**
 * Everything the detail screen shows of one subscription.
 */
data class SubscriptionDetailItem(
    val subscriptionId: Long,
    val isCancellable: Boolean,
    val priceText: String?,
    val cancellationInfo: DisplayableText?,
    val cardItem: SubscriptionDetailCardItem,
    val productItem: ProductItem?,
    val personalizationItem: PersonalName?,
    val paymentItem: PaymentItem?,
)
