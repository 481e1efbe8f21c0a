/*
 * Turns product error events from a flow into error dialogs on the given fragment. A wrapper is
 * acted on only when getOnce() returns true, so an event that is delivered again shows nothing.
 */
package de.rendavia.mticket.buyticket.product

import android.content.Context
import de.rendavia.mobility.core.utils.Event
import de.rendavia.mticket.common.LogCat
import de.rendavia.mticket.dialog.CustomErrorDialog
import de.rentero.mobile.android.R
import kotlinx.coroutines.flow.FlowCollector

class ProductErrorEventCollector(private val fragment: ProductFragment) :
    FlowCollector<Event<ProductErrorEvent>> {
    override suspend fun emit(value: Event<ProductErrorEvent>) {
        if (value.getOnce()) {
            when (val event = value.takeValue()) {
                is ProductErrorEvent.ThrowableEvent -> {
                    // The throwable is logged under a fixed tag before the dialog is built from
                    // it.
                    LogCat.stackTrace("ProductFragment", event.throwable)
                    // requireContext() throws when the fragment is not attached, so events must be
                    // collected while it is.
                    val context: Context = fragment.requireContext()

                    CustomErrorDialog.build(
                        context,
                        event.throwable
                    ).show()
                }

                ProductErrorEvent.ProductNotFoundEvent -> {
                    val context: Context = fragment.requireContext()

                    // Confirming the dialog leaves the screen through
                    // popBackStackOrFinishActivity, since there is no product to show.
                    CustomErrorDialog.build(context, R.string.eos_ms_rentero_product_not_found)
                        .setPositiveButton(R.string.eos_ms_dialog_set) { _, _ -> fragment.popBackStackOrFinishActivity() }
                        .show()
                }
            }
        }
    }
}
