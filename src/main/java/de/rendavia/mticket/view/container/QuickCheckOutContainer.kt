package de.rendavia.mticket.view.container

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import de.rendavia.mticket.backend.BackendManager
import de.rendavia.mticket.common.FormatUtils
import de.rendavia.mticket.model.cartprice.CartPriceResponse
import de.rendavia.mticket.model.payment.Payment
import de.rendavia.mticket.view.SwipeButton
import de.rentero.mobile.android.R
import eos.uptrade.ui_components.EosUiButton

/**
 * The quick checkout of the product screen: the payment method it pays with and a buy button with
 * the price, or a swipe button where the backend wants buying to be swiped.
 */
class QuickCheckOutContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    enum class QuickBuyButtonType {
        BUTTON,
        SWIPE,
    }

    interface ActionCallback {
        fun onQuickCheckoutAction(quickBuyButtonType: QuickBuyButtonType)
    }

    private var callback: ActionCallback? = null
    private val paymentText = TextView(context)
    private val buyButton = EosUiButton(context)
    private val swipeButton: SwipeButton = LayoutInflater.from(context)
        .inflate(R.layout.eos_ms_quickcheckout_swipe_button, this, false) as SwipeButton

    init {
        orientation = VERTICAL
        addView(paymentText)
        addView(buyButton)
        addView(swipeButton)
        buyButton.setOnClickListener { callback?.onQuickCheckoutAction(QuickBuyButtonType.BUTTON) }
        swipeButton.swipeListener = SwipeButton.SwipeListener { callback?.onQuickCheckoutAction(QuickBuyButtonType.SWIPE) }
    }

    fun setCallback(callback: ActionCallback) {
        this.callback = callback
    }

    /**
     * Shows the payment method and the price of the product (or of the cart when the product is
     * not in it).
     */
    fun updateQuickCheckoutButton(response: CartPriceResponse, payment: Payment, guid: String?) {
        val cart = response.cart
        val price = cart?.getProduct(guid)?.price ?: cart?.totalPrice
        buyButton.text = if (price != null) {
            context.getString(R.string.eos_ms_login_btn_buy_for, FormatUtils.formatPrice(price, cart?.currency))
        } else {
            context.getString(R.string.eos_ms_login_btn_buy_short)
        }
        paymentText.text = payment.name
        val swipe = BackendManager.getActiveBackend().hasFeatureQuickCheckoutSwipeToBuy()
        swipeButton.visibility = if (swipe) View.VISIBLE else View.GONE
        buyButton.visibility = if (swipe) View.GONE else View.VISIBLE
    }

    fun resetSwipeButton() {
        swipeButton.reset()
    }
}
