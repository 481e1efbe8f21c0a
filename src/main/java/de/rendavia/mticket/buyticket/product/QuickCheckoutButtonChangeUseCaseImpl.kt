/*
 * Picks which checkout button a product screen shows by combining the product's anonymous-purchase
 * flag, its guid, the latest cart price response and the session auth type. On each emission it
 * checks, in order, the product's errors, the payments the manager accepts, and the stored
 * anonymous-purchase preferences. A payment is offered only when the manager picks one. Every
 * other path goes through one fallback, which picks no button or a continue-without-registration
 * button by auth type. Preferences are read per emission, so a change to them shows only after the
 * next upstream emission.
 */
package de.rendavia.mticket.buyticket.product

import de.rendavia.mticket.buyticket.payment.QuickCheckoutPaymentMethodManager
import de.rendavia.mticket.common.ServiceUtils
import de.rendavia.mticket.model.cartprice.CartPriceResponse
import de.rendavia.mticket.model.payment.Payment
import de.rendavia.mticket.session.MobileShopAuthType
import de.rendavia.mticket.session.MobileShopSession
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey
import de.rendavia.mticket.sharedprefs.SharedPrefsWrapper
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

class QuickCheckoutButtonChangeUseCaseImpl @Inject constructor(
    private val sharedPrefsWrapper: SharedPrefsWrapper,
    private val session: MobileShopSession,
    private val quickCheckoutPaymentMethodManager: QuickCheckoutPaymentMethodManager,
) {
    /**
     * Nothing is emitted until all four flows, including the session's auth-type flow, have
     * emitted once; after that, any single emission recomputes the button.
     */
    fun getQuickCheckoutButtonType(
        isProductPurchasableAnonymousFlow: Flow<Boolean>,
        guidFlow: Flow<String>,
        cartPriceResponseFlow: Flow<CartPriceResponse?>,
        hasCartContextStorageVoucher: Boolean,
    ): Flow<QuickCheckoutButtonType> = combine(
        isProductPurchasableAnonymousFlow,
        guidFlow,
        cartPriceResponseFlow,
        session.authTypeAsFlow,
    ) { isProductPurchasableAnonymous,
            guid,
            cartPriceResponse,
            authType,
        ->
        val product = cartPriceResponse?.cart?.getProduct(guid)
        // A product with any listed error blocks quick checkout for every auth type. A null
        // product (guid absent or no response) or a null error list falls through.
        if (product != null && !product.errors.isNullOrEmpty()) {
            return@combine QuickCheckoutButtonType.NoQuickCheckout
        }

        val anonymousType = ServiceUtils.getAnonymousType(sharedPrefsWrapper)
        // Without a price response no payment can be validated, so only the fallback choice is
        // made.
        if (cartPriceResponse == null) {
            return@combine noQuickCheckoutPaymentAvailable(authType, isProductPurchasableAnonymous)
        }
        val validQuickCheckoutPayments = quickCheckoutPaymentMethodManager.getValidQuickCheckoutPayments(
            isProductPurchasableAnonymous,
            guid,
            cartPriceResponse,
            hasCartContextStorageVoucher,
        )
        if (validQuickCheckoutPayments.isEmpty()) {
            return@combine noQuickCheckoutPaymentAvailable(authType, isProductPurchasableAnonymous)
        }
        val hasUserClickedAtLeastOnce = sharedPrefsWrapper.getBooleanPreference(
            MobileShopPrefKey.HAS_USER_CLICKED_ANONYMOUS_PURCHASE_AT_LEAST_ONCE,
            false,
        )
        // Authorized and TCONNECT sessions try for a payment directly. Anonymous sessions try only
        // in "active_remember" mode after a recorded click. For example, ANONYMOUS,
        // "active_remember", clicked true and a chosen payment p gives QuickCheckoutAvailable(p,
        // response). With clicked false it gives
        // ContinueWithoutRegistration(isProductPurchasableAnonymous).
        return@combine when (authType) {
            MobileShopAuthType.AUTHORIZATION -> {
                getPayment(validQuickCheckoutPayments, authType, isProductPurchasableAnonymous, cartPriceResponse)
            }

            MobileShopAuthType.TCONNECT -> {
                getPayment(validQuickCheckoutPayments, authType, isProductPurchasableAnonymous, cartPriceResponse)
            }

            MobileShopAuthType.ANONYMOUS -> {
                if (anonymousType == "active_remember" && hasUserClickedAtLeastOnce) {
                    getPayment(validQuickCheckoutPayments, authType, isProductPurchasableAnonymous, cartPriceResponse)
                } else {
                    noQuickCheckoutPaymentAvailable(authType, isProductPurchasableAnonymous)
                }
            }

            MobileShopAuthType.NONE -> {
                noQuickCheckoutPaymentAvailable(authType, isProductPurchasableAnonymous)
            }
        }
    }

    /**
     * The manager chooses one payment from the valid list. If it returns null, the fallback
     * decides, so a non-empty valid list can still end without quick checkout.
     */
    private fun getPayment(
        validPayments: List<Payment>,
        authType: MobileShopAuthType,
        anonymousPurchasable: Boolean,
        response: CartPriceResponse,
    ): QuickCheckoutButtonType {
        val quickCheckoutPayment = quickCheckoutPaymentMethodManager.getQuickCheckoutPayment(validPayments)
        return if (quickCheckoutPayment != null) {
            QuickCheckoutButtonType.QuickCheckoutAvailable(quickCheckoutPayment, response)
        } else {
            noQuickCheckoutPaymentAvailable(authType, anonymousPurchasable)
        }
    }

    /**
     * QuickCheckoutAvailable keeps both the chosen payment and the price response it was validated
     * against.
     */
    sealed class QuickCheckoutButtonType {
        data class QuickCheckoutAvailable(val payment: Payment, val response: CartPriceResponse) : QuickCheckoutButtonType()
        data class ContinueWithoutRegistration(val productIsAnonymous: Boolean) : QuickCheckoutButtonType()
        data object NoQuickCheckout : QuickCheckoutButtonType() {
            override fun toString(): String {
                return "NoQuickCheckout"
            }
        }
    }

    /**
     * Uses the same anonymous condition as getQuickCheckoutButtonType. An anonymous user who
     * qualified for quick checkout but got no payment therefore sees no button rather than the
     * continue option. NONE sessions and other anonymous users get ContinueWithoutRegistration
     * carrying the anonymous-purchase flag.
     */
    private fun noQuickCheckoutPaymentAvailable(
        authType: MobileShopAuthType,
        anonymousPurchasable: Boolean,
    ): QuickCheckoutButtonType {
        val anonymousType = ServiceUtils.getAnonymousType(sharedPrefsWrapper)
        val hasUserClickedAtLeastOnce = sharedPrefsWrapper.getBooleanPreference(
            MobileShopPrefKey.HAS_USER_CLICKED_ANONYMOUS_PURCHASE_AT_LEAST_ONCE,
            false,
        )
        return when (authType) {
            MobileShopAuthType.AUTHORIZATION -> {
                QuickCheckoutButtonType.NoQuickCheckout
            }

            MobileShopAuthType.TCONNECT -> {
                QuickCheckoutButtonType.NoQuickCheckout
            }

            MobileShopAuthType.ANONYMOUS -> {
                if (anonymousType == "active_remember" && hasUserClickedAtLeastOnce) {
                    QuickCheckoutButtonType.NoQuickCheckout
                } else {
                    QuickCheckoutButtonType.ContinueWithoutRegistration(anonymousPurchasable)
                }
            }

            MobileShopAuthType.NONE -> {
                QuickCheckoutButtonType.ContinueWithoutRegistration(anonymousPurchasable)
            }
        }
    }
}
