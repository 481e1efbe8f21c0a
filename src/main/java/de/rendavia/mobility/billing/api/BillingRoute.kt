/*
 * Holds the route name strings for the billing list and detail screens.
 */
package de.rendavia.mobility.billing.api

object BillingRoute {
    const val billingList = "fragment_billing_list"
    const val billingDetail = "fragment_billing_detail"
}
