package de.rendavia.mticket.buyticket.product

import de.rendavia.mticket.backend.BackendManager
import de.rendavia.mticket.buyticket.payment.QuickBuyValidator
import de.rendavia.mticket.model.cartprice.Cart
import de.rendavia.mticket.session.MobileShopAuthType
import de.rendavia.mticket.session.MobileShopSession

/**
 * Helper class for executing CartPrice related requests.
 */
class CartPriceAuthHelper(
    private val mobileShopSession: MobileShopSession,
    private val isProductPurchasableAnonymous: Boolean,
    private val guid: String,
    private val cart: Cart,
    private val anonymousType: String,
    private val hasCartContextStorageVoucher: Boolean,
) {

    /**
     * Decides whether the CartPrice request is made as anonymous.
     * Looking at the [MobileShopSession]-specific [MobileShopAuthType] and following data.
     *
     * [MobileShopAuthType.ANONYMOUS] -> if the product is purchasable anonymously and the backend supports it
     * [MobileShopAuthType.AUTHORIZATION] -> never
     * [MobileShopAuthType.NONE] -> if quick buy is available
     * [MobileShopAuthType.TCONNECT] -> never
     *
     */
    fun shouldRequestAsAnonymous(): Boolean {
        // The when has no else branch, so every MobileShopAuthType must be handled here.
        return when (mobileShopSession.getAuthType()) {
            MobileShopAuthType.ANONYMOUS -> {
                // All three must hold: the product allows anonymous purchase, the active backend
                // has the feature, and anonymousType is not the literal "none".
                isProductPurchasableAnonymous
                    && BackendManager.getActiveBackend().hasFeatureAnonymousPurchase()
                    && anonymousType != "none"
            }

            MobileShopAuthType.AUTHORIZATION, MobileShopAuthType.TCONNECT -> false

            // Under NONE the decision is delegated to QuickBuyValidator, which receives the auth
            // type together with the other inputs.
            MobileShopAuthType.NONE -> isQuickBuyAvailable()
        }
    }

    private fun isQuickBuyAvailable(): Boolean {
        return QuickBuyValidator().isQuickBuyAvailable(
            mobileShopSession.getAuthType(),
            isProductPurchasableAnonymous,
            guid,
            cart,
            anonymousType,
            hasCartContextStorageVoucher
        )
    }
}
