/*
 * Holds a SEPA account holder's name and whether it may be edited.
 */
package de.rendavia.mobility.payment.api

data class SepaAccountHolderInfo(
    val accountHolder: String,
    val editable: Boolean
)
