/*
 * Derives the proceed button's label, its tracking label and the next-step type from the cart,
 * login, product GUID and credit flows. combine waits until each of the five flows has emitted
 * once. After that it re-runs the when block on every later emission from any of them, so the
 * button always reflects the newest values. The when branches are checked from top to bottom and
 * the first match wins, so their order sets the priority of the next steps.
 */
package de.rendavia.mticket.buyticket.product

import de.rendavia.mticket.backend.BackendManager
import de.rendavia.mticket.buyticket.payment.PaymentMethodHandler
import de.rendavia.mticket.fragment.context.CartContext
import de.rendavia.mticket.model.credit.CreditInfo
import de.rentero.mobile.android.R
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import java.math.BigDecimal
import javax.inject.Inject

class ProceedButtonChangeUseCaseImpl @Inject constructor(
        private val paymentMethodHandler: PaymentMethodHandler
) {

    /**
     * hasCartContextStorageVoucher is a plain value read once when the flow is built, so unlike
     * the other inputs a later change to it does not re-run the mapping; a new flow has to be
     * built to pick it up.
     */
    fun getProceedButtonInformation(
            cartContextFlow: Flow<CartContext>,
            isChangeOnExistingProductFlow: Flow<Boolean>,
            isLoginStepNeededFlow: Flow<Boolean>,
            guidFlow: Flow<String>,
            creditsFlow: Flow<List<CreditInfo>>,
            hasCartContextStorageVoucher: Boolean,
    ): Flow<ProductProceedButtonState> =
            combine(
                    cartContextFlow,
                    isChangeOnExistingProductFlow,
                    isLoginStepNeededFlow,
                    guidFlow,
                    creditsFlow
            ) { cartContext, isChangeOnExistingProduct, isLoginStepNeeded, guid, credits ->
                when {
                    // Editing an existing product that already has a payment wins over every other
                    // case, including a pending login.
                    isChangeOnExistingProduct && cartContext.payment != null -> {
                        NEXT_STEP_SAVE_CHANGES_WITH_PAYMENT_LIST
                    }
                    // Login is checked before account errors and payment checks, so a login-needed
                    // user sees the login step unless the previous branch matched.
                    isLoginStepNeeded -> {
                        NEXT_STEP_LOGIN
                    }
                    // The == true comparison treats a missing price response as having no account
                    // errors instead of failing.
                    cartContext.cartPriceResponse?.hasAccountErrors() == true -> {
                        NEXT_STEP_CUSTOMER_DATA
                    }
                    // The payment list is offered only when no payment is chosen, payment methods
                    // exist and getPreselectedPayment returns null for them; a missing method list
                    // is passed on as an empty list.
                    cartContext.payment == null &&
                            cartContext.cartPriceResponse?.hasPaymentMethods() == true &&
                            paymentMethodHandler.getPreselectedPayment(
                                    cartContext.cartPriceResponse?.paymentMethods ?: emptyList()
                            ) == null -> {
                        NEXT_STEP_PAYMENT_LIST
                    }
                    // Reached only when the earlier payment-list test failed; with the
                    // shopping-cart feature, the button leads to the payment list if methods exist
                    // and the cart holds no storage voucher, and to the summary otherwise.
                    BackendManager.getActiveBackend().hasFeatureShoppingCart() -> {
                        when {
                            cartContext.cartPriceResponse?.hasPaymentMethods() == true &&
                                    !hasCartContextStorageVoucher -> {
                                NEXT_STEP_PAYMENT_LIST
                            }
                            else -> {
                                NEXT_STEP_SUMMARY
                            }
                        }
                    }
                    // compareTo is used rather than equals so that any scale of zero counts: 0.00
                    // compares as 0, while equals would return false; a missing response, cart,
                    // product or price makes the result null and skips this branch.
                    cartContext.cartPriceResponse?.cart?.getProduct(guid)?.price?.compareTo(BigDecimal.ZERO) == 0 -> {
                        if (credits.isNotEmpty() &&
                                credits.any {
                                    // The product is looked up again for every credit; a product
                                    // without an identifier never matches, so no credit can then
                                    // select the validate state.
                                    val productIdentifier = cartContext.cartPriceResponse?.cart?.getProduct(guid)?.productIdentifier
                                    productIdentifier != null && productIdentifier == it.productIdentifier
                                }
                        ) {
                            NEXT_STEP_VALIDATE
                        } else {
                            // A free product with no matching credit goes to the summary with its
                            // own button text.
                            ProductProceedButtonState(
                                    R.string.eos_ms_button_proceed_summary_no_cart_price_zero,
                                    R.string.eos_ms_rentero_tracking_product_button_summary,
                                    ProceedType.SUMMARY
                            )
                        }
                    }
                    else -> {
                        // Fallback for a priced or unknown product without the shopping-cart
                        // feature; it has the same type as the summary states but a different
                        // label.
                        ProductProceedButtonState(
                                R.string.eos_ms_button_proceed_summary_no_cart,
                                R.string.eos_ms_rentero_tracking_product_button_summary,
                                ProceedType.SUMMARY
                        )
                    }
                }
            }

    companion object {
        private val NEXT_STEP_LOGIN = ProductProceedButtonState(
                R.string.eos_ms_button_proceed_login,
                R.string.eos_ms_rentero_tracking_product_button_login,
                ProceedType.LOGIN
        )
        /**
         * Public alias that is the same instance as NEXT_STEP_LOGIN.
         */
        val NEXT_STEP_DEFAULT: ProductProceedButtonState = NEXT_STEP_LOGIN
        private val NEXT_STEP_CUSTOMER_DATA = ProductProceedButtonState(
                R.string.eos_ms_button_proceed_customer_data,
                R.string.eos_ms_rentero_tracking_product_button_personal_data,
                ProceedType.CUSTOMER_DATA
        )
        private val NEXT_STEP_PAYMENT_LIST = ProductProceedButtonState(
                R.string.eos_ms_button_proceed_payment_list,
                R.string.eos_ms_rentero_tracking_product_button_payment_list,
                ProceedType.PAYMENT_LIST
        )
        private val NEXT_STEP_SUMMARY = ProductProceedButtonState(
                R.string.eos_ms_button_proceed_summary_cart,
                R.string.eos_ms_rentero_tracking_product_button_summary,
                ProceedType.SUMMARY
        )
        /**
         * Several states share ProceedType.SUMMARY and the summary tracking text, and differ only
         * in their button label resource.
         */
        private val NEXT_STEP_SAVE_CHANGES_WITH_PAYMENT_LIST = ProductProceedButtonState(
                R.string.eos_ms_button_proceed_summary_cart_changes,
                R.string.eos_ms_rentero_tracking_product_button_summary,
                ProceedType.SUMMARY
        )
        private val NEXT_STEP_VALIDATE = ProductProceedButtonState(
                R.string.eos_ms_button_proceed_summary_no_cart_validate,
                R.string.eos_ms_rentero_tracking_product_button_summary,
                ProceedType.SUMMARY
        )
    }
}
