package de.rendavia.mobility.payment.api

/**
 * How a payment method registration is continued.
 */
sealed class PaymentRegistrationContinuation {
    /**
     * Continue registration using a browser.
     * @property paymentMethodId The payment method id for this registration.
     * @property browserUrl As a [String] representation of a [android.net.Uri].
     */
    data class BrowserRedirect(
            val paymentMethodId: String,
            val browserUrl: String,
            val pspData: String?,
    ) : PaymentRegistrationContinuation()

    /**
     * Signals, that the user has to enter sepa mandate to continue.
     */
    data object UseNativeSepaScreen : PaymentRegistrationContinuation()

    /**
     * For Braintree PayPal: User must log in at PayPal and grant access to funds.
     * @property paymentMethodId The payment method id for this registration.
     * @property clientToken A [String] representation of a Braintree client token.
     */
    data class PayPalVaultRequest(
            val paymentMethodId: String,
            val clientToken: String,
    ) : PaymentRegistrationContinuation()

    /**
     * For registration without the need for further user input.
     * @property paymentMethodId The payment method id for this registration.
     */
    data class SendConfirmation(
            val paymentMethodId: String,
    ) : PaymentRegistrationContinuation()
}
