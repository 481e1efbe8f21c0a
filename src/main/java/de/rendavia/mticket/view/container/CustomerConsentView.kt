package de.rendavia.mticket.view.container

import android.app.Activity
import android.content.Context
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.text.HtmlCompat
import de.rendavia.mticket.model.cartprice.CartPriceResponse
import de.rendavia.mticket.model.payment.Payment
import de.rendavia.mticket.view.fieldtype.FieldType

/**
 * The customer consents of a quick checkout (e.g. terms of carriage) shown as text above the buy
 * button, followed by the hint of the payment method.
 */
class CustomerConsentView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    init {
        orientation = VERTICAL
    }

    fun updateQuickCheckoutCustomerConsent(
        activity: Activity,
        cartResponse: CartPriceResponse,
        payment: Payment?,
        paymentHintText: String,
        isTicketForMe: Boolean,
    ) {
        removeAllViews()
        val blocks = cartResponse.cart?.summary?.layoutBlocks ?: emptyList()
        for (block in blocks) {
            for (field in block.fields ?: emptyList()) {
                if (field.type != FieldType.TYPE_CUSTOMER_CONSENT) continue
                val text = field.labelHtml?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY) } ?: field.label
                addView(TextView(activity).apply {
                    this.text = text
                    movementMethod = LinkMovementMethod.getInstance()
                })
            }
        }
        if (paymentHintText.isNotEmpty()) {
            addView(TextView(activity).apply { text = paymentHintText })
        }
    }
}
