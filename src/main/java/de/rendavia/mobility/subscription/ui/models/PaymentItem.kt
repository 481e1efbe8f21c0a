/*
 * Holds display data for a payment row: the title is required, and the image and subtitle are
 * optional.
 */
package de.rendavia.mobility.subscription.ui.models

import de.rendavia.mobility.core.ui.DisplayableImage
import de.rendavia.mobility.core.ui.DisplayableText

data class PaymentItem(
    val image: DisplayableImage? = null,
    val title: DisplayableText,
    val subtitle: DisplayableText?,
)
