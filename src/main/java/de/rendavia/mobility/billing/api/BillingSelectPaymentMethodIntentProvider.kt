package de.rendavia.mobility.billing.api

import android.content.Intent

/**
 * Interface for providing an Intent to select a payment method for a billing item.
 */
interface BillingSelectPaymentMethodIntentProvider {
    /**
     * Suspending, so it can only be called from a coroutine or another suspend function.
     */
    suspend fun getBillingPaymentMethodSelectionIntent(billingItem: BillingItem): Intent
}
