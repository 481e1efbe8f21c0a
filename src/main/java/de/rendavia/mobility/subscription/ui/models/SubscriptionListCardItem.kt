package de.rendavia.mobility.subscription.ui.models

import de.rendavia.mobility.core.ui.DisplayableImage
import de.rendavia.mobility.core.ui.DisplayableText

/**
 * One subscription in the list; [info] is its status line.
 */
data class SubscriptionListCardItem(
    val subscriptionId: Long,
    val headline: DisplayableText,
    val subtitle: DisplayableText?,
    val info: DisplayableText?,
    val image: DisplayableImage,
)
