package de.rendavia.mticket.buyticket.payment

import android.content.Context
import de.rendavia.mticket.FeatureChecker
import de.rendavia.mticket.model.payment.Payment
import javax.inject.Inject

/**
 * Picks the payment method a purchase starts with.
 */
class PaymentMethodHandler @Inject constructor(
    private val context: Context,
) {
    /**
     * The customer's default payment method, else the shop's default one, among those that can
     * be chosen and work on this device; null when there is none.
     */
    fun getPreselectedPayment(paymentMethods: List<Payment>): Payment? {
        val usable = paymentMethods.filter { it.isSelectable && FeatureChecker.isAvailable(context, it.neededFeatures).status == 0 }
        return usable.firstOrNull { it.isCustomerDefault } ?: usable.firstOrNull { it.isSystemDefault }
    }
}
