/*
 * Describes a payment type by id, optional description, category and provider.
 */
package de.rendavia.mobility.payment.api

data class PaymentType(
        val paymentTypeId: String,
        val description: String?,
        val paymentTypeCategory: PaymentTypeCategory,
        val provider: String,
)
