package de.rendavia.mobility.payment.api

/**
 * Extra payment method details which might be used for displaying information to the user
 * (e.g. in list pickers).
 */
sealed class PaymentMethodDetails {

    /**
     * Masked version of the sepa IBAN to be used in the UI.
     */
    data class SepaDirectDebit(val maskedIban: String) :
            PaymentMethodDetails()

    /**
     * Masked version of the PAN to be used in the UI.
     */
    data class CreditCard(
            val maskedId: String,
            val network: PaymentProcessingNetwork,
    ) : PaymentMethodDetails()

    /**
     * Holds PayPal "agreement description" as PSP-specific data.
     *
     * @property agreementDescription The PayPal agreement description
     */
    data class PayPal(val agreementDescription: String) : PaymentMethodDetails()

    /**
     * Holds additional PSP-specific details which can be used to distinguish different payment methods of one type.
     */
    data class Unknown (val extraInfo: String) : PaymentMethodDetails()
}
