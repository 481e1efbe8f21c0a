/*
 * Errors the product screen reports: a caught throwable or a missing product.
 */
package de.rendavia.mticket.buyticket.product

sealed class ProductErrorEvent {
    data class ThrowableEvent(val throwable: Throwable) : ProductErrorEvent()
    data object ProductNotFoundEvent : ProductErrorEvent()
}
