/*
 * Checks PaymentListFragment.allowedByFilter with one payment that no filter list restricts, one
 * whose type is in the list and one whose type is not. An empty list admits any type, and a
 * non-empty list admits only its listed types.
 */
package de.rendavia.mticket.buyticket.payment

import de.rendavia.mticket.common.GsonUtils
import de.rendavia.mticket.model.payment.Payment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaymentTypeFilterTest {

    /**
     * Builds a payment through the shop's Gson with only the id (the type followed by "-1") and
     * the type set.
     */
    private fun payment(type: String) =
        GsonUtils.getGson().fromJson("""{"id":"$type-1","type":"$type"}""", Payment::class.java)

    /** The payment list's rows are enabled by the caller's type filter; no filter admits every type. */
    @Test
    fun onlyFilteredTypesAreAllowed_emptyFilterAllowsAll() {
        assertTrue(PaymentListFragment.allowedByFilter(payment("sepa"), emptyList()))
        assertTrue(PaymentListFragment.allowedByFilter(payment("visa"), listOf("sepa", "visa")))
        assertFalse(PaymentListFragment.allowedByFilter(payment("paypal"), listOf("sepa", "visa")))
    }
}
