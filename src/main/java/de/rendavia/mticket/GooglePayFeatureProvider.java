/*
 * Wallet payment provider, checked for availability, initialised, then used to start a payment and
 * read its result.
 */
package de.rendavia.mticket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonElement;

import de.rendavia.mticket.model.payment.app.InitParametersGooglePay;

import java.math.BigDecimal;

/**
 * Paying with Google Pay.
 */
public interface GooglePayFeatureProvider {
    FeatureCheckerResult isAvailable(Context context);

    void init(Context context);

    /**
     * FeatureChecker reports NOT_READY when isAvailable says available but this returns false.
     */
    boolean isReadyToPay();

    void startPayment(Activity activity, InitParametersGooglePay initParameters, int requestCode, BigDecimal totalPrice);

    boolean handleAppResult(int resultCode, Intent data);

    JsonElement getGooglePayPaymentData();
}
