/*
 * Bundles an id, a list of preferred service strings, and details.
 */
package de.rendavia.mobility.payment.api

data class PaymentMethod(
    val paymentMethodId: String,
    val preferredForServices: List<String>,
    val details: PaymentMethodDetails,
)
