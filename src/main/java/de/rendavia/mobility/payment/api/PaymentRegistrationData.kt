/*
 * Sealed registration data; its only case, PayPalData, carries a nonce and device data.
 */
package de.rendavia.mobility.payment.api

sealed class PaymentRegistrationData {
    data class PayPalData(
            val nonce: String,
            val deviceData: String,
    ) : PaymentRegistrationData()
}
