/*
 * Works out the label and the tracking identifier of the summary screen's buy or confirm button. A
 * caller runs invokeLoggedIn or invokeUnregistered and then reads both values through the getters.
 * setButtonText can overwrite the label afterwards. The logged-in path chooses between fingerprint
 * labels and the plain confirm label. The unregistered path picks a buy label from the payment,
 * the cart price response and credit-only carts.
 */
package de.rendavia.mticket.buyticket.summary;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.FormatUtils;
import de.rendavia.mticket.fragment.context.CartContext;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.helper.JWTHelper;
import de.rendavia.mticket.model.cartprice.CartPriceResponse;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;
import de.rentero.mobile.android.R;

import java.math.BigDecimal;

class BuyButtonParameters {
    /**
     * Null until one of the invoke methods or setButtonText assigns it.
     */
    private String buttonText;
    /**
     * Null until one of the invoke methods runs; no setter exists for it.
     */
    private String buttonIdent;

    String getButtonText() {
        return buttonText;
    }

    String getButtonIdent() {
        return buttonIdent;
    }


    void setButtonText(String text) {
        buttonText = text;
    }

    /**
     * The stored checkbox flag counts as true when it was never saved. The fingerprint path is
     * tried only when the fingerprint permission is granted and the JWT is long lasting; otherwise
     * the plain confirm values are set.
     */
    void invokeLoggedIn(Activity activity, BigDecimal priceTotal, boolean containsOnlyCredits) {
        final boolean checkedBefore = SharedPrefs.readBoolean(activity, MobileShopPrefKey.CHECKBOX_FINGERPRINT_CONFIRMATION, true);
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED && JWTHelper.isJWTLongLasting(activity)) {
            handleFingerPrint(checkedBefore, activity, priceTotal, containsOnlyCredits);
        } else {
            setDefaultValues(activity);
        }
    }

    private void setDefaultValues(Context context) {
        buttonText = context.getString(R.string.eos_ms_rentero_btn_summary_confirm);
        buttonIdent = context.getString(R.string.eos_ms_rentero_tracking_summary_button_confirm);
    }

    /**
     * The identifier is always the buy one, and the label is picked in order. A payment with an
     * additional step gets the proceed label. Otherwise, a price response plus a fee total shows
     * that fee. Otherwise, the cart total is shown, with special labels when it is zero. With no
     * price response at all, the label carries no price. The price comes from the provider's cart
     * context, but the credit check uses globalContext.
     */
    void invokeUnregistered(Payment selectedPayment, Activity activity, CartContextProvider provider, CartContext globalContext) {
        buttonIdent = activity.getString(R.string.eos_ms_rentero_tracking_summary_button_buy);
        if (selectedPayment.hasAdditionalStep()) {
            buttonText = activity.getString(R.string.eos_ms_button_proceed_payment);
        } else {
            CartPriceResponse cpr = provider.getCartContext().getCartPriceResponse();
            if (cpr != null && selectedPayment.hasFee() && selectedPayment.getFee().hasTotalPrice()) {
                final BigDecimal priceTotal = selectedPayment.getFee().getTotalPrice();
                final String currency = cpr.getCart().getCurrency();
                // The localized format string receives the price already formatted with the cart's
                // currency.
                buttonText = String.format(activity.getString(R.string.eos_ms_button_buy), FormatUtils.formatPrice(priceTotal, currency));
            } else if (cpr != null) {
                final BigDecimal priceTotal = cpr.getCart().getTotalPrice();
                String currency = cpr.getCart().getCurrency();
                // compareTo is used instead of equals, so a zero with any scale counts as zero.
                // For example, 0.00 compares equal to ZERO even though equals would return false.
                if (priceTotal != null && priceTotal.compareTo(BigDecimal.ZERO) == 0) {
                    if (globalContext.hasOnlyCredits()) {
                        buttonText = activity.getString(R.string.eos_ms_button_buy_validate);
                    } else {
                        buttonText = activity.getString(R.string.eos_ms_button_buy_price_zero);
                    }
                } else {
                    buttonText = String.format(activity.getString(R.string.eos_ms_button_buy), FormatUtils.formatPrice(priceTotal, currency));
                }
            } else {
                buttonText = activity.getString(R.string.eos_ms_button_buy_without_price);
            }
        }
    }


    /**
     * All four checks must pass for the fingerprint labels: the stored checkbox flag, the backend
     * feature, fingerprint hardware and at least one enrolled fingerprint. If any check fails, the
     * plain confirm values are used.
     */
    private void handleFingerPrint(boolean checkedBefore, Activity activity, BigDecimal priceTotal, boolean containsOnlyCredits) {
        FingerprintManagerCompat fingerprintManagerCompat = FingerprintManagerCompat.from(activity);
        if (!(checkedBefore && BackendManager.getActiveBackend().hasFeatureFingerprint() && fingerprintManagerCompat.isHardwareDetected() && fingerprintManagerCompat.hasEnrolledFingerprints())) {
            setDefaultValues(activity);
        } else {
            // Same zero test as in invokeUnregistered, but the credit-only flag comes from the
            // caller. Every fingerprint label shares one tracking identifier.
            if (priceTotal != null && priceTotal.compareTo(BigDecimal.ZERO) == 0) {
                if (containsOnlyCredits) {
                    buttonText = activity.getString(R.string.eos_ms_rentero_btn_summary_confirm_fingerprint_validate);
                } else {
                    buttonText = activity.getString(R.string.eos_ms_rentero_btn_summary_confirm_fingerprint_price_zero);
                }
            } else {
                buttonText = activity.getString(R.string.eos_ms_rentero_btn_summary_confirm_fingerprint);
            }
            buttonIdent = activity.getString(R.string.eos_ms_rentero_tracking_summary_button_confirm_by_fingerprint);
        }
    }
}
