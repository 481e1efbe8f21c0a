package de.rendavia.mticket.buyticket.payment

import android.content.Context
import de.rendavia.mticket.FeatureChecker
import de.rendavia.mticket.common.ServiceUtils
import de.rendavia.mticket.model.cartprice.CartPriceResponse
import de.rendavia.mticket.model.payment.Payment
import de.rendavia.mticket.session.MobileShopSession
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Decides which payment method the quick checkout on the product screen pays with.
 */
@Singleton
class QuickCheckoutPaymentMethodManager @Inject constructor(
    private val context: Context,
    private val session: MobileShopSession,
    private val quickCheckoutPaymentRepository: QuickCheckoutPaymentRepository,
) {
    /**
     * The payment methods of the cart that support quick checkout and work on this device. A cart
     * with a voucher, or a product that can only be bought anonymously by a logged out user
     * without a stored payment, has none; nor has a cart that [QuickBuyValidator] refuses (the
     * backend's quick checkout licence among its checks).
     */
    fun getValidQuickCheckoutPayments(
        isProductPurchasableAnonymous: Boolean,
        guid: String?,
        cartPriceResponse: CartPriceResponse,
        hasCartContextStorageVoucher: Boolean,
    ): List<Payment> {
        if (hasCartContextStorageVoucher || cartPriceResponse.cart?.getProduct(guid) == null ||
            !QuickBuyValidator().isQuickBuyAvailable(session.getAuthType(), isProductPurchasableAnonymous, guid,
                cartPriceResponse, ServiceUtils.getAnonymousType(context), hasCartContextStorageVoucher)) {
            return emptyList()
        }
        return (cartPriceResponse.paymentMethods ?: emptyList()).filter { payment ->
            payment.isQuickCheckoutSupported &&
                payment.isSelectable &&
                (session.isAuthenticated || isProductPurchasableAnonymous) &&
                FeatureChecker.isAvailable(context, payment.neededFeatures).status == 0
        }
    }

    /**
     * The payment method last used for a quick checkout when it is still valid, else the
     * customer's default one, else the first valid one.
     */
    fun getQuickCheckoutPayment(validPayments: List<Payment>): Payment? {
        val lastId = quickCheckoutPaymentRepository.getLocalDefaultPaymentId()
        return validPayments.firstOrNull { it.id == lastId }
            ?: validPayments.firstOrNull { it.isCustomerDefault }
            ?: validPayments.firstOrNull()
    }
}
