/*
 * Describes how a payment method is shown: drawable image, headline text, plain subtitle, and
 * string-resource labels defaulting to empty.
 */
package de.rendavia.mobility.payment.api

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import de.rendavia.mobility.core.ui.DisplayableText

data class PaymentMethodAppearance(
    @DrawableRes
    val image: Int,
    val headline: DisplayableText,
    val subtitle: String,
    @StringRes
    val preferenceLabels: List<Int> = emptyList(),
)
