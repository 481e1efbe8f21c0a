/*
 * Wraps the Google Pay PaymentsClient as a single shared instance. It reports whether the feature
 * can be offered, configures the client for the test or production environment of the active
 * backend, records whether the user can pay, opens the payment sheet, and keeps the returned
 * payment data until a purchase finishes. Every request is built as a JSON object from
 * InitParametersGooglePay and then turned into a wallet request type with fromJson. init must run
 * before startPayment, because startPayment uses mPaymentsClient, which only init assigns. The
 * activity result for the request code given to startPayment is read by handleAppResult, and
 * getGooglePayPaymentData returns what that stored.
 */
package de.rendavia.mticket.googlepay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import de.rendavia.mticket.FeatureCheckerResult;
import de.rendavia.mticket.GooglePayFeatureProvider;
import de.rendavia.mticket.RenteroLibrary;
import de.rendavia.mticket.RenteroLibraryPurchaseEventListener;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.FormatUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.payment.app.InitParametersGooglePay;

import java.math.BigDecimal;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GooglePayAccessor implements RenteroLibraryPurchaseEventListener, GooglePayFeatureProvider {

    private static final String TAG = "GooglePayAccessor";

    /**
     * Created on the first getInstance call and dropped by clearGpayAccessor. A later getInstance
     * then builds a new object with no client, so init has to run again.
     */
    private static GooglePayAccessor sInstance;
    private PaymentsClient mPaymentsClient;
    private boolean mIsReadyToPay;
    /**
     * Gson tree of the last successful PaymentData. It is null until a payment succeeds and again
     * after a purchase finishes.
     */
    private JsonElement mPaymentData;

    @Override
    public FeatureCheckerResult isAvailable(final Context context) {
        // Both a backend without the feature and missing Play services give the same result code,
        // 3; only a SUCCESS availability check gives 0.
        if (!BackendManager.getActiveBackend().hasFeatureGooglePay()) {
            return new FeatureCheckerResult(3);
        }
        final GoogleApiAvailability gms = GoogleApiAvailability.getInstance();
        final int result = gms.isGooglePlayServicesAvailable(context);
        if (result == ConnectionResult.SUCCESS) {
            return new FeatureCheckerResult(0);
        } else {
            return new FeatureCheckerResult(3);
        }
    }

    private GooglePayAccessor() {
    }

    @Override
    public void init(final Context context) {
        final boolean isLive = BackendManager.getActiveBackend().isLiveEnvironment();
        // The application context is passed, so the client does not keep a reference to the
        // caller's context. The live flag picks ENVIRONMENT_PRODUCTION, and anything else picks
        // ENVIRONMENT_TEST.
        mPaymentsClient = Wallet.getPaymentsClient(
                context.getApplicationContext(),
                new Wallet.WalletOptions.Builder()
                        .setEnvironment(isLive ? WalletConstants.ENVIRONMENT_PRODUCTION : WalletConstants.ENVIRONMENT_TEST)
                        .build());

        // check if isReady to pay
        final IsReadyToPayRequest req = IsReadyToPayRequest.fromJson(getIsReadyToPayRequest().toString());
        // The readiness check has no init parameters yet, so it uses the default card networks and
        // no tokenization specification.
        final Task<Boolean> result = mPaymentsClient.isReadyToPay(req);
        // The result arrives asynchronously. isReadyToPay returns false until this completes, and
        // after an ApiException the flag keeps its previous value.
        result.addOnCompleteListener(task -> {
            try {
                mIsReadyToPay = task.getResult(ApiException.class);
            } catch (final ApiException e) {
                LogCat.w(TAG, "isReadyToPay exception=" + e.getMessage());
            }
        });

        // Registering here lets onPurchaseFinished clear the stored payment data.
        RenteroLibrary.addPurchaseEventListener(this);
    }

    public static GooglePayAccessor getInstance() {
        if (sInstance == null) {
            sInstance = new GooglePayAccessor();
        }
        return sInstance;
    }

    public static void clearGpayAccessor() {
        sInstance = null;
    }

    @Override
    public boolean isReadyToPay() {
        return mIsReadyToPay;
    }

    @Override
    public void startPayment(final Activity activity, final InitParametersGooglePay initParameters, final int requestCode, final BigDecimal totalPrice) {
        // If building the JSON fails, getPaymentDataRequest returns an empty object, so fromJson
        // receives "{}".
        final PaymentDataRequest request = PaymentDataRequest.fromJson(getPaymentDataRequest(initParameters, totalPrice).toString());
        final Task<PaymentData> task = mPaymentsClient.loadPaymentData(request);
        // resolveTask shows the payment sheet. The outcome comes back as an activity result under
        // requestCode, which handleAppResult interprets.
        AutoResolveHelper.resolveTask(task, activity, requestCode);
    }

    private JSONObject getBaseRequest() throws JSONException {
        // API version 2.0 is the shared base of both requests. Every call returns a new object, so
        // the callers can add fields to it freely.
        return new JSONObject()
                .put("apiVersion", 2)
                .put("apiVersionMinor", 0);
    }

    private JSONObject getTokenizationSpecification(final InitParametersGooglePay initParameters) throws JSONException {
        final JSONObject tokenizationSpecification = new JSONObject();
        // With PAYMENT_GATEWAY, the card is tokenized for the gateway named in the init
        // parameters, identified by gatewayMerchantId.
        tokenizationSpecification.put("type", "PAYMENT_GATEWAY");
        tokenizationSpecification.put(
                "parameters",
                new JSONObject()
                        .put("gateway", initParameters.getGateway())
                        .put("gatewayMerchantId", initParameters.getGatewayMerchantId()));

        return tokenizationSpecification;
    }

    private JSONArray getAllowedCardNetworks(final InitParametersGooglePay initParameters) {
        final JSONArray allowedCardNetworks = new JSONArray();
        // A null list falls back to the default networks.
        if (initParameters.getSupportedCardNetworks() == null) {
            return getDefaultCardNetworks();
        }
        // Names are upper-cased with Locale.ROOT, so the result does not depend on the device
        // locale: ["visa","mastercard"] becomes ["VISA","MASTERCARD"]. An empty list gives an
        // empty array, not the defaults.
        for (final String card : initParameters.getSupportedCardNetworks()) {
            allowedCardNetworks.put(card.toUpperCase(Locale.ROOT));
        }
        return allowedCardNetworks;
    }

    private JSONArray getDefaultCardNetworks() {
        return new JSONArray()
                .put("MASTERCARD")
                .put("VISA")
                .put("AMEX");
    }

    private JSONArray getAllowedCardAuthMethods() {
        final JSONArray allowedMethods = new JSONArray();
        // In the live environment the result is ["CRYPTOGRAM_3DS"]; in the test environment it is
        // ["CRYPTOGRAM_3DS","PAN_ONLY"].
        allowedMethods.put("CRYPTOGRAM_3DS");
        // PAN_ONLY count only for test environment
        final boolean isLive = BackendManager.getActiveBackend().isLiveEnvironment();
        if (!isLive) {
            allowedMethods.put("PAN_ONLY");
        }

        return allowedMethods;
    }

    /**
     * Uses the networks configured in the init parameters; the overload without arguments uses the
     * defaults for the readiness check.
     */
    private JSONObject getBaseCardPaymentMethod(final InitParametersGooglePay initParameters) throws JSONException {
        return getBaseCardPaymentMethod(getAllowedCardNetworks(initParameters));
    }

    private JSONObject getBaseCardPaymentMethod() throws JSONException {
        return getBaseCardPaymentMethod(getDefaultCardNetworks());
    }

    /**
     * Both overloads end here, so they share the same auth methods and the billing address
     * requirement.
     */
    private JSONObject getBaseCardPaymentMethod(final JSONArray allowedCardNetworks) throws JSONException {
        final JSONObject cardPaymentMethod = new JSONObject();
        cardPaymentMethod.put("type", "CARD");

        final JSONObject parameters = new JSONObject()
                .put("allowedAuthMethods", getAllowedCardAuthMethods())
                .put("allowedCardNetworks", allowedCardNetworks)
                .put("billingAddressRequired", true);
        cardPaymentMethod.put("parameters", parameters);

        return cardPaymentMethod;
    }

    private JSONObject getCardPaymentMethod(final InitParametersGooglePay initParameters) throws JSONException {
        final JSONObject cardPaymentMethod = getBaseCardPaymentMethod(initParameters);
        // The tokenization specification is added only for the real payment request, not for the
        // readiness check.
        cardPaymentMethod.put(
                "tokenizationSpecification",
                getTokenizationSpecification(initParameters));

        return cardPaymentMethod;
    }

    private static JSONObject getTransactionInfo(
            final InitParametersGooglePay initParameters,
            final BigDecimal totalPrice) throws JSONException {
        final JSONObject transactionInfo = new JSONObject();
        // totalPrice goes out as a string built by FormatUtils.formatPrice with '.' and 2 as
        // arguments. The currency comes from the init parameters, while the country code is always
        // DE.
        transactionInfo.put("totalPrice", FormatUtils.formatPrice(totalPrice, '.', 2));
        transactionInfo.put("totalPriceStatus", "FINAL");
        transactionInfo.put("currencyCode", initParameters.getCurrency());
        transactionInfo.put("checkoutOption", "COMPLETE_IMMEDIATE_PURCHASE");
        transactionInfo.put("countryCode", "DE");

        return transactionInfo;
    }

    private static JSONObject getMerchantInfo(final InitParametersGooglePay initParameters) throws JSONException {
        return new JSONObject().put("merchantId", initParameters.getMerchantId()).put("merchantName", initParameters.getMerchantName());
    }

    private JSONObject getIsReadyToPayRequest() {
        try {
            final JSONObject isReadyToPayRequest = getBaseRequest();
            isReadyToPayRequest.put("allowedPaymentMethods", new JSONArray().put(getBaseCardPaymentMethod()));
            return isReadyToPayRequest;
        } catch (final JSONException e) {
            // On a JSONException the readiness request becomes an empty object.
            return new JSONObject();
        }
    }

    /**
     * full information needed for the payment
     */
    private JSONObject getPaymentDataRequest(final InitParametersGooglePay initParameters, final BigDecimal totalPrice) {
        try {
            final JSONObject paymentDataRequest = getBaseRequest();
            paymentDataRequest.put(
                    "allowedPaymentMethods", new JSONArray().put(getCardPaymentMethod(initParameters)));
            paymentDataRequest.put("transactionInfo", getTransactionInfo(initParameters, totalPrice));
            paymentDataRequest.put("merchantInfo", getMerchantInfo(initParameters));
            // An email address is requested in addition to the billing address set on the card
            // method.
            paymentDataRequest.put("emailRequired", true);
            return paymentDataRequest;
        } catch (final JSONException e) {
            return new JSONObject();
        }
    }

    @Override
    public boolean handleAppResult(final int resultCode, final Intent data) {
        // RESULT_OK returns true even when getFromIntent gives null; in that case mPaymentData
        // keeps its earlier value. RESULT_ERROR only logs the status, and every other code, such
        // as a cancel, returns false without touching the stored data.
        switch (resultCode) {
            case Activity.RESULT_OK: {
                final PaymentData paymentData = PaymentData.getFromIntent(data);
                if (paymentData != null) {
                    // The PaymentData JSON is parsed into a Gson tree so that callers get it as a
                    // JsonElement.
                    mPaymentData = JsonParser.parseString(paymentData.toJson());
                }
                return true;
            }
            case AutoResolveHelper.RESULT_ERROR: {
                final Status status = AutoResolveHelper.getStatusFromIntent(data);
                if (status != null) {
                    LogCat.v(TAG, "handleAppResult status=" + status.getStatusMessage() + "(" + status.getStatusCode() + ")");
                }
                return false;
            }
            default:
                return false;
        }
    }

    @Override
    public JsonElement getGooglePayPaymentData() {
        return mPaymentData;
    }

    /**
     * An interrupted purchase leaves the stored payment data in place.
     */
    @Override
    public void onPurchaseInterrupted() {
    }

    /**
     * The data is cleared whatever hasTickets and hasCredits say.
     */
    @Override
    public void onPurchaseFinished(final boolean hasTickets, final boolean hasCredits) {
        // clear the payment data
        mPaymentData = null;
    }

}
