/*
 * Shows payment methods in a RecyclerView as EosUiListItemPayment rows, with
 * BasePaymentDiffCallback comparing the list items. Each bind fills headline and subtitle, swaps
 * in a feature message when the feature check asks for it, and sets a placeholder logo. The logo
 * is then replaced either by a drawable decoded from a stream opened asynchronously by resource
 * key, or by a Coil download from the logo URL when there is no key or no stream. A row is enabled
 * and calls onClick with its Payment only when the feature status is 0, the payment is selectable
 * and the type filter allows it.
 */
package de.rendavia.mticket.buyticket.payment

import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import de.rendavia.mticket.FeatureChecker
import de.rendavia.mticket.common.LogCat
import de.rendavia.mticket.internal.RenteroLibraryInternal
import de.rendavia.mticket.model.payment.Payment
import de.rentero.mobile.android.R
import eos.uptrade.ui_components.EosUiListItemPayment
import java.io.IOException

/**
 * typeFilter is passed unchanged to every bind and checked per item through
 * PaymentListFragment.allowedByFilter.
 */
internal class AvailablePaymentListAdapter(
    private val onClick: (Payment) -> Unit,
    private val typeFilter: List<String>
) : ListAdapter<Payment, RecyclerView.ViewHolder>(BasePaymentDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Every row uses this one holder type, so viewType is ignored.
        return AvailablePaymentItemViewHolder.from(parent, onClick)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast below holds because onCreateViewHolder creates only
        // AvailablePaymentItemViewHolder.
        val item = getItem(position)
        (holder as AvailablePaymentItemViewHolder).bind(item, typeFilter)
    }

    private class AvailablePaymentItemViewHolder(
        private val view: EosUiListItemPayment,
        private val onClick: (Payment) -> Unit
    ) : RecyclerView.ViewHolder(view) {

        /**
         * Assigned at the start of every bind before any read; the asynchronous logo callback
         * reads logoUrl from it when it runs.
         */
        private lateinit var payment: Payment

        companion object {
            private const val TAG = "AvailablePaymentItemViewHolder"

            fun from(
                parent: ViewGroup,
                onClick: (Payment) -> Unit
            ): AvailablePaymentItemViewHolder {
                // The row is built in code with the image style attribute rather than inflated, so
                // layout params have to be attached here.
                val view = EosUiListItemPayment(
                    parent.context,
                    null,
                    R.attr.eosUiListItemPaymentImageStyle
                )
                val layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                view.layoutParams = layoutParams
                view.cardState = 2
                return AvailablePaymentItemViewHolder(view, onClick)
            }
        }

        fun bind(item: Payment, typeFilter: List<String>) {
            // The filter result only decides the enabled state and click listener at the end of
            // bind.
            val allowed = PaymentListFragment.allowedByFilter(item, typeFilter)
            payment = item
            val context = itemView.context
            val featureAvailability = FeatureChecker.isAvailable(context, payment.neededFeatures)
            view.headlineText = payment.name.orEmpty()
            view.subtitleText = payment.hintText

            // Only a positive status replaces the hint text, while any nonzero status disables the
            // row below. For example, status -1 keeps the hint but still disables the row.
            if (featureAvailability.status > 0) {
                view.subtitleText = view.context.getString(featureAvailability.messageId)
            }
            // placeholder until a logo has been loaded
            view.paymentImageDrawable =
                ResourcesCompat.getDrawable(
                    view.context.resources,
                    R.drawable.eos_ms_payment_logo_unknown,
                    view.context.theme
                )
            val logoResourceIdentifier = payment.logoResourceIdentifier
            if (logoResourceIdentifier != null) {
                // The callback receives the key and either an open stream or null; null falls
                // through to the URL loader.
                RenteroLibraryInternal.asyncOpenResourceByKey(
                    view.context, this,
                    logoResourceIdentifier
                ) { ident, inputStream ->
                    if (inputStream != null) {
                        LogCat.v(
                            TAG,
                            "loadImageFromStream ident=" + ident +
                                    " stream=" + inputStream
                        )
                        val value = TypedValue()
                        // Marks the image as default density so the decoder scales it from that
                        // baseline to the screen density.
                        value.density = TypedValue.DENSITY_DEFAULT
                        // The !! throws NullPointerException when the stream cannot be decoded
                        // into a drawable.
                        val imageDrawable: Drawable =
                            Drawable.createFromResourceStream(null, value, inputStream, null)!!
                        LogCat.v(
                            TAG, "drawable.getIntrinsicHeight()="
                                    + imageDrawable.getIntrinsicHeight()
                        )
                        view.paymentImageDrawable = imageDrawable
                        try {
                            // The callback closes the stream itself after decoding; a failing
                            // close is only logged.
                            inputStream.close()
                        } catch (e: IOException) {
                            LogCat.e(TAG, "IOException: " + e.message)
                        }
                    } else {
                        // no bundled resource, fall back to the logo URL
                        loadImage(payment.logoUrl, view)
                    }
                }
            } else {
                loadImage(payment.logoUrl, view)
            }
            // Feature status, selectability and the type filter must all pass for the row to be
            // enabled and clickable.
            if (featureAvailability.status != 0 || !payment.isSelectable || !allowed) {
                view.isEnabled = false
            } else {
                view.isEnabled = true
                // The listener captures the bind argument item, not the payment field.
                view.setOnClickListener { onClick(item) }
            }
        }

        private fun loadImage(imgUrl: String?, view: EosUiListItemPayment) {
            // TextUtils.isGraphic rejects empty and whitespace-only URLs, so those keep the
            // placeholder logo.
            if (imgUrl != null && TextUtils.isGraphic(imgUrl)) {
                val imageView = view.paymentIcon
                // When the view exposes no payment icon, nothing is requested.
                imageView?.let { imgNotNull ->
                    val imageLoader = Coil.imageLoader(imgNotNull.context)
                    val request = ImageRequest.Builder(imgNotNull.context)
                        .data(imgUrl)
                        .target(imgNotNull)
                        .crossfade(true)
                        .build()
                    // enqueue returns at once; Coil writes the result into the icon later, with a
                    // crossfade.
                    imageLoader.enqueue(request)
                }
            }
        }

    }
}
