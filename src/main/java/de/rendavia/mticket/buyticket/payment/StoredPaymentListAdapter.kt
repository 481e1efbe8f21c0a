/*
 * Shows the customer's stored payment methods as bordered, active cards with a favorite checkbox,
 * again compared by BasePaymentDiffCallback. Each bind sets the enabled state from the type
 * filter, fills headline, subtitle and a description, and syncs the checkbox with the customer
 * default. It then loads the logo the same way as the available-payments list: placeholder first,
 * then a drawable decoded from a stream opened by resource key, else Coil from the logo URL.
 * Checking the box calls onSetAsDefault only for default-settable, allowed items. Tapping a row
 * calls onClick only when the feature status is 0 and the item is both selectable and allowed.
 */
package de.rendavia.mticket.buyticket.payment

import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.CheckBox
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
 * onClick handles choosing a payment, and onSetAsDefault handles the favorite checkbox.
 */
internal class StoredPaymentListAdapter(
    private val onClick: (Payment) -> Unit,
    private val onSetAsDefault: (Payment) -> Unit,
    private val typeFilter: List<String>
) : ListAdapter<Payment, RecyclerView.ViewHolder>(BasePaymentDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return StoredPaymentItemViewHolder.from(parent, onClick, onSetAsDefault)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast below holds because onCreateViewHolder creates only
        // StoredPaymentItemViewHolder.
        val item = getItem(position)
        (holder as StoredPaymentItemViewHolder).bind(item, typeFilter)
    }

    private class StoredPaymentItemViewHolder(
        private val view: EosUiListItemPayment,
        private val onClick: (Payment) -> Unit,
        private val onSetAsDefault: (Payment) -> Unit
    ) : RecyclerView.ViewHolder(view) {

        fun bind(item: Payment, typeFilter: List<String>) {
            val allowed = PaymentListFragment.allowedByFilter(item, typeFilter)
            // Here the enabled state depends on the type filter alone; feature status and
            // selectability only decide whether a click listener is set.
            view.isEnabled = allowed
            val context = itemView.context
            val featureAvailability = FeatureChecker.isAvailable(context, item.neededFeatures)
            view.headlineText = item.name.orEmpty()
            view.subtitleText = item.hintText
            // The description is reset first so a recycled view loses the previous row's text.
            // After that, the feature message wins over the fee hint. For example, an item with a
            // fee and status 1 shows the feature message.
            view.descriptionText = null
            if (item.fee != null) {
                view.descriptionText = item.fee?.hintText
            }
            if (featureAvailability.status > 0) {
                view.descriptionText = view.context.getString(featureAvailability.messageId)
            }
            // The favorite control is shown only for items that can be made the default.
            view.hasFavorite = item.isDefaultSettable
            val checkBox = view.findViewById<CheckBox>(R.id.eos_ui_list_item_payment_card_checkbox)
            // Cleared before isChecked is assigned, so any change caused by that assignment
            // reaches no listener left from an earlier bind.
            checkBox?.setOnCheckedChangeListener(null)
            view.isChecked = item.isCustomerDefault
            // Without this branch the checkbox keeps no listener, so toggling it does nothing.
            if (item.isDefaultSettable && allowed) {
                checkBox.setOnCheckedChangeListener { _, isChecked: Boolean ->
                    if (isChecked) {
                        // Only a check reaches the callback; unchecking is ignored.
                        onSetAsDefault(item)
                    }
                }
            }
            // placeholder until a logo has been loaded
            view.paymentImageDrawable =
                ResourcesCompat.getDrawable(
                    view.context.resources,
                    R.drawable.eos_ms_payment_logo_unknown,
                    view.context.theme
                )
            val logoResourceIdentifier = item.logoResourceIdentifier
            if (logoResourceIdentifier != null) {
                // The callback gets the key plus a stream or null; null falls back to the logo
                // URL.
                RenteroLibraryInternal.asyncOpenResourceByKey(
                    view.context, this,
                    logoResourceIdentifier
                ) { ident, inputStream ->
                    if (inputStream != null) {
                        LogCat.v(
                            TAG,
                            "loadImageFromStream ident=$ident stream=$inputStream"
                        )
                        val value = TypedValue()
                        // Default density makes the decoder scale the image from the baseline
                        // density to the screen.
                        value.density = TypedValue.DENSITY_DEFAULT
                        // The !! throws NullPointerException if the stream holds no decodable
                        // image.
                        val imageDrawable: Drawable =
                            Drawable.createFromResourceStream(null, value, inputStream, null)!!
                        LogCat.v(
                            TAG,
                            "drawable.getIntrinsicHeight()=${imageDrawable.intrinsicHeight}"
                        )
                        view.paymentImageDrawable = imageDrawable
                        try {
                            // The stream is closed only after decoding; an IOException on close is
                            // logged and otherwise ignored.
                            inputStream.close()
                        } catch (e: IOException) {
                            LogCat.e(TAG, "IOException: ${e.message}")
                        }
                    } else {
                        // no bundled resource, fall back to the logo URL
                        loadImage(item.logoUrl, view)
                    }
                }
            } else {
                loadImage(item.logoUrl, view)
            }
            // All three conditions must hold for a tap to reach onClick.
            if (featureAvailability.status == 0 && item.isSelectable && allowed) {
                view.setOnClickListener { onClick(item) }
            } else {
                // Clearing the listener stops a recycled row from keeping the handler of the item
                // it showed before.
                view.setOnClickListener(null)
            }
        }

        private fun loadImage(imgUrl: String?, view: EosUiListItemPayment) {
            // Null, empty or whitespace-only URLs are skipped, which leaves the placeholder in
            // place.
            if (imgUrl != null && TextUtils.isGraphic(imgUrl)) {
                val imageView = view.paymentIcon
                imageView?.let { imgNotNull ->
                    val imageLoader = Coil.imageLoader(imgNotNull.context)
                    val request = ImageRequest.Builder(imgNotNull.context)
                        .data(imgUrl)
                        .target(imgNotNull)
                        .crossfade(true)
                        .build()
                    // The request is asynchronous; Coil sets the loaded image on the icon view
                    // when it arrives, with a crossfade.
                    imageLoader.enqueue(request)
                }
            }
        }

        companion object {
            private const val TAG = "StoredPaymentItemViewHolder"

            fun from(
                parent: ViewGroup,
                onClick: (Payment) -> Unit,
                onSetAsDefault: (Payment) -> Unit
            ): StoredPaymentItemViewHolder {
                val view = EosUiListItemPayment(
                    parent.context,
                    null,
                    R.attr.eosUiListItemPaymentCardStyle
                )
                // Border and active card state are set once at creation, and no bind changes them.
                view.hasBorder = true
                view.cardState = EosUiListItemPayment.CARD_STATE_ACTIVE
                val layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                view.layoutParams = layoutParams
                // These margin params replace the plain params set just above, keeping the same
                // width and height.
                val marginLayoutParams = ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // The dimension is a float in pixels, and toInt truncates it, so 16.7 becomes 16.
                // Start and end use the same value.
                marginLayoutParams.marginStart =
                    parent.context.resources.getDimension(R.dimen.eos_ms_rentero_payment_list_margin_horizontal_fix)
                        .toInt()
                marginLayoutParams.marginEnd =
                    parent.context.resources.getDimension(R.dimen.eos_ms_rentero_payment_list_margin_horizontal_fix)
                        .toInt()
                view.layoutParams = marginLayoutParams
                return StoredPaymentItemViewHolder(view, onClick, onSetAsDefault)
            }
        }
    }
}
