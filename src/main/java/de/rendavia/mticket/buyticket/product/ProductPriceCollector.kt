/*
 * Shows a price and currency pair in the fragment's price view and builds the proceed button's
 * accessibility description from the same text. A null pair leaves the price empty, but the view
 * and the button are still updated.
 */
package de.rendavia.mticket.buyticket.product

import de.rendavia.mticket.common.FormatUtils
import de.rentero.mobile.android.R
import kotlinx.coroutines.flow.FlowCollector
import java.math.BigDecimal

class ProductPriceCollector(private val fragment: ProductFragment) : FlowCollector<Pair<BigDecimal, String>?> {
    override suspend fun emit(value: Pair<BigDecimal, String>?) {
        val price = value?.first
        val currencyCode = value?.second

        // A null pair gives an empty text; the currency code is null only when the pair is null,
        // so formatPrice always receives the pair's code.
        val text: String = if (price != null) {
            FormatUtils.formatPrice(price, currencyCode)
        } else {
            ""
        }

        val contentDescription = StringBuilder()
        // The same builder first holds the price sentence for the view and is then reused for the
        // button description.
        contentDescription.append(fragment.getString(R.string.eos_ms_price, text))
        fragment.mTvPrice.apply {
            headlineText = fragment.getString(R.string.eos_ms_price_headline)
            priceText =
                contentDescription.toString()
        }


        // With a price, the description becomes continue text, " - ", then the price sentence,
        // e.g. "C - P" for continue text C and price sentence P; both inserts at index 0 put the
        // continue text first.
        if (price != null) {
            contentDescription.insert(0, " - ")
            contentDescription.insert(
                0,
                fragment.getString(R.string.eos_ms_button_continue),
            )
        } else {
            // Without a price the builder is emptied, so the button reads only the continue text.
            contentDescription.setLength(0)
            contentDescription.append(fragment.getString(R.string.eos_ms_button_continue))
        }

        fragment.mBtnProceed.contentDescription = contentDescription
    }
}
