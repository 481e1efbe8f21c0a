package de.rendavia.mticket.buyticket.payment

/**
 * The payment method last used for a quick checkout on this device.
 */
interface QuickCheckoutPaymentRepository {
    fun getLocalDefaultPaymentId(): String?

    fun deleteLocalDefaultPaymentId()
}
