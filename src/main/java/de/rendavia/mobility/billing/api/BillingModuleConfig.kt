/*
 * Settings the billing module reads: feedbackUrl, typed as Int, and whether receipts can be
 * requested.
 */
package de.rendavia.mobility.billing.api

interface BillingModuleConfig {
    val feedbackUrl: Int
    val hasReceiptRequest: Boolean
}
