/*
 * Splits billing items into open and completed lists, with a flag for whether everything has
 * loaded.
 */
package de.rendavia.mobility.billing.api

data class BillingOverview(
    val openBillings: List<BillingItem>,
    val completedBillings: List<BillingItem>,
    val hasLoadedAll: Boolean,
)
