/*
 * Holds the user's choices during product selection and checkout: the price request body, the
 * price response, the chosen payment, whether login was accepted, and a flag for paying only with
 * credits. Whenever the price response or its payment methods change, the chosen payment is looked
 * up again by id. This keeps it pointing at an entry of the current list, or sets it to null when
 * no entry has that id. clearData restores the defaults, and copy builds a separate instance.
 */
package de.rendavia.mticket.fragment.context

import android.os.Parcel

import de.rendavia.mticket.common.ParcelUtils
import de.rendavia.mticket.model.cartprice.CartPriceRequestBody
import de.rendavia.mticket.model.cartprice.CartPriceResponse
import de.rendavia.mticket.model.payment.Payment

/**
 * This context holds information connected with the User choices while going through
 * Product Selection and checkout process.
 */
class CartContext {
    var cartPriceRequestBody: CartPriceRequestBody = CartPriceRequestBody()

    var cartPriceResponse: CartPriceResponse? = null
        set(value) { // reselects the current payment by its id from the new payment methods
            field = value
            checkSelectedPayment()
        }

    var payment: Payment? = null

    var isLoginAccepted = false

    private var mHasOnlyCredits = false

    /**
     * A null response or a null method list counts as zero methods, so the result is false; the
     * elvis binds tighter than the comparison.
     */
    fun hasPaymentMethods() = cartPriceResponse?.paymentMethods?.size ?: 0 > 0

    fun setPaymentMethods(paymentMethods: List<Payment>?) {
        // Without a response the list is dropped and the chosen payment stays as it is.
        val response = cartPriceResponse ?: return
        response.paymentMethods = paymentMethods
        checkSelectedPayment()
    }

    private fun checkSelectedPayment() {
        payment?.let {
            // Example: the chosen payment has id "A" and the new list has no "A", so payment
            // becomes null.
            payment = getPaymentById(it.id)
        }
    }

    private fun getPaymentById(id: String?): Payment? =
            cartPriceResponse?.paymentMethods?.find { it.id == id }

    fun clearData() {
        cartPriceRequestBody = CartPriceRequestBody()
        cartPriceResponse = null
        payment = null
        isLoginAccepted = false
        mHasOnlyCredits = false
    }

    // The parameters are named like the properties, as the callers name them (copy(payment = ...)).
    fun copy(
        cartPriceRequestBody: CartPriceRequestBody = this.cartPriceRequestBody,
        cartPriceResponse: CartPriceResponse? = this.cartPriceResponse,
        payment: Payment? = this.payment,
        isLoginAccepted: Boolean = this.isLoginAccepted,
        hasOnlyCredits: Boolean = this.mHasOnlyCredits
    ): CartContext {
        val copy = CartContext()
        // One pooled Parcel serves both ParcelUtils.copy calls and is handed back with recycle
        // once both are done.
        val parcel = Parcel.obtain()

        copy.cartPriceRequestBody = cartPriceRequestBody.copy()
        // This is assigned while copy.payment is still null, so the setter's reselect does
        // nothing. The copied payment below stays a separate object rather than an entry of the
        // copied list.
        copy.cartPriceResponse = ParcelUtils.copy(parcel, cartPriceResponse, CartPriceResponse::class.java.classLoader)
        copy.payment = ParcelUtils.copy(parcel, payment, Payment::class.java.classLoader)
        copy.isLoginAccepted = isLoginAccepted
        copy.mHasOnlyCredits = hasOnlyCredits

        parcel.recycle()
        return copy
    }

    fun setHasOnlyCredits(hasOnlyCredits: Boolean) {
        mHasOnlyCredits = hasOnlyCredits
    }

    fun hasOnlyCredits() = mHasOnlyCredits
}
