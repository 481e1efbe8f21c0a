package de.rendavia.mobility.payment.api

/**
 * Whether a payment method may be edited; AllowForMultiple depends on how many exist.
 */
enum class EditModeConfig {
    /**
     * Editing of this payment method is not allowed.
     */
    NeverAllow,

    /**
     * Editing of this payment method is allowed if and only if there is more than one payment method available.
     */
    AllowForMultiple,

    /**
     * Editing of this payment method is always allowed.
     */
    AlwaysAllow,
}
