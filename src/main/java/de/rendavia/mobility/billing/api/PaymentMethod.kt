/*
 * Holds a payment method's type, optional card type and identifier, plus summary text.
 */
package de.rendavia.mobility.billing.api

import de.rendavia.mobility.core.ui.DisplayableText

data class PaymentMethod(
    val type: String,
    val creditCardType: String?,
    val identifier: String?,
    val summary: DisplayableText
)
