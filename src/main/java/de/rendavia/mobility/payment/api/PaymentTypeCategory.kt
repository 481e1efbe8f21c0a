package de.rendavia.mobility.payment.api

/**
 * The kinds of payment methods the details of [PaymentMethodDetails] describe.
 */
enum class PaymentTypeCategory {
    SEPA_DIRECT_DEBIT,
    CREDIT_CARD,
    PAYPAL,
    UNKNOWN,
}
