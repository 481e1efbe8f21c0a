/*
 * Lists the next steps the proceed button can lead to.
 */
package de.rendavia.mticket.buyticket.product

enum class ProceedType {
    CUSTOMER_DATA, LOGIN, PAYMENT_LIST, SUMMARY
}
