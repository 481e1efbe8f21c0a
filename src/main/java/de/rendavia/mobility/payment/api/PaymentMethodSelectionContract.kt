package de.rendavia.mobility.payment.api

/**
 * Contains argument and result keys for the payment method selection.
 */
object PaymentMethodSelectionContract {
    /**
     * Specifies the types of payment methods to include in the list.
     */
    const val ARG_PAYMENT_METHOD_LIST_TYPE = "de.rendavia.mobility.payment.api.PAYMENT_METHOD_LIST_TYPE"
    /**
     * Specifies if it should be only possible to select payment types.
     */
    const val ARG_PAYMENT_TYPE_SELECTION =
        "de.rendavia.mobility.payment.api.PAYMENT_TYPE_SELECTION"
    /**
     * Argument key. Like every key here, it is prefixed with the package name so that it cannot
     * clash with other entries in the same arguments bundle.
     */
    const val ARG_START_REGISTRATION = "de.rendavia.mobility.payment.api.START_REGISTRATION"
    /**
     * Argument key carrying a payment method id. The chosen id comes back separately, under
     * KEY_PAYMENT_METHOD_ID in the result bundle.
     */
    const val ARG_CURRENT_PAYMENT_METHOD_ID =
        "de.rendavia.mobility.payment.api.CURRENT_PAYMENT_METHOD_ID"

    /**
     * The result key under which the selection is returned.
     */
    const val RESULT_KEY_PAYMENT_METHOD_SELECTION =
        "de.rendavia.mobility.payment.api.PAYMENT_METHOD_SELECTION"
    /**
     * The key for the payment type id inside the [RESULT_KEY_PAYMENT_METHOD_SELECTION] result bundle.
     */
    const val KEY_PAYMENT_TYPE_ID = "de.rendavia.mobility.payment.api.PAYMENT_TYPE_ID"
    /**
     * The key for the payment method ID inside the [RESULT_KEY_PAYMENT_METHOD_SELECTION] result bundle.
     */
    const val KEY_PAYMENT_METHOD_ID = "de.rendavia.mobility.payment.api.PAYMENT_METHOD_ID"
}
