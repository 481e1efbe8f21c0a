package de.rendavia.mticket.fragment.context

import de.rendavia.mticket.model.cartprice.CartPriceResponse
import de.rendavia.mticket.model.payment.Payment
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CartContextTest {

    private fun response(vararg payments: Payment) = CartPriceResponse().apply { paymentMethods = payments.toList() }

    /** A new price answer swaps the chosen payment for its entry in the answer, or drops it when it is no longer offered. */
    @Test
    fun newPriceResponseReselectsThePaymentById_paymentNoLongerOfferedIsDropped() {
        val cartContext = CartContext()
        cartContext.payment = Payment("paypal")
        val offered = Payment("paypal")

        cartContext.cartPriceResponse = response(offered, Payment("sepa"))
        assertSame(offered, cartContext.payment)

        cartContext.cartPriceResponse = response(Payment("sepa"))
        assertNull(cartContext.payment)
    }
}
