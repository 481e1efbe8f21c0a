/*
 * Holds display data for a subscription detail card, with optional invoice and cancellation dates
 * and a flag for whether the subscription is cancelled.
 */
package de.rendavia.mobility.subscription.ui.models

import de.rendavia.mobility.core.ui.DisplayableImage
import de.rendavia.mobility.core.ui.DisplayableText

data class SubscriptionDetailCardItem(
    val headline: DisplayableText,
    val subtitle: DisplayableText?,
    val image: DisplayableImage,
    val invoiceDate: DisplayableText?,
    val cancellationDate: DisplayableText?,
    val isCancelled: Boolean,
)
