package de.rendavia.mticket.tracking

import android.app.Activity

/**
 * Receives what the user does in the shop: pages shown, buttons and list items pressed, errors
 * and cart changes.
 */
interface ShopTracker {
    fun trackPageEvent(activity: Activity?, page: String)

    fun trackButtonEvent(button: String)

    fun trackListItemEvent(listItem: String, value: String?)

    fun trackErrorEvent(field: String, message: String?)

    fun trackCartEvent(event: String, product: TrackingProduct)
}
