package de.rendavia.mticket.fragment.credit

/**
 * A tap on a credit of the credit list.
 */
fun interface CreditListItemCallback {
    fun onClick(creditListElement: CreditListElement)
}
