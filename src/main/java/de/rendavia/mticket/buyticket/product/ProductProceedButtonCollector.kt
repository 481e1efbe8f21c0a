/*
 * Applies each emitted button state to the fragment, setting the button label and storing the
 * resolved tracking text on the fragment.
 */
package de.rendavia.mticket.buyticket.product

import kotlinx.coroutines.flow.FlowCollector

class ProductProceedButtonCollector(private val fragment: ProductFragment) :
    FlowCollector<ProductProceedButtonState> {
    override suspend fun emit(value: ProductProceedButtonState) {
        fragment.mBtnProceed.text = fragment.getString(value.text)
        fragment.mTrackProceedButtonIdentifier = fragment.getString(value.trackingText)
    }
}
