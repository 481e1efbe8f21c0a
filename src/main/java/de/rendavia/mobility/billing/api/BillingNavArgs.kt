/*
 * Holds the string key for the selectedDate navigation argument.
 */
package de.rendavia.mobility.billing.api

object BillingNavArgs {
    const val selectedDate = "selectedDate"
}
