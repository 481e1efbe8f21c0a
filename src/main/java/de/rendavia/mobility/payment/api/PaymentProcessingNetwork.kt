package de.rendavia.mobility.payment.api

/**
 * The card network that processes a credit card payment.
 */
enum class PaymentProcessingNetwork {
    VISA,
    MASTERCARD,
    AMERICAN_EXPRESS,
    UNKNOWN,
}
