package de.rendavia.mticket.buyticket.payment;

import android.content.Context;

import com.google.gson.JsonElement;

import de.rendavia.mticket.googlepay.GooglePayAccessor;
import de.rendavia.mticket.magnes.MagnesAccessor;
import de.rendavia.mticket.model.payment.Payment;

import java.util.Map;

/**
 * Fills the payment fields the user does not enter: the URL a payment page returns to the app
 * with, the PayPal client metadata id and the data of a finished Google Pay payment.
 */
public final class PaymentUtil {

    /**
     * The payment page opens this URL when it is done; the shop activity receives it.
     */
    public static final String DONE_URL = "rentero-payment://done";

    public static final String FIELD_DONE_URL = "done_url";
    public static final String FIELD_PAYPAL_CLIENT_METADATA_ID = "paypal_client_metadata_id";
    public static final String FIELD_GOOGLE_PAY_PAYMENT_DATA = "google_pay_payment_data";

    private PaymentUtil() {
    }

    public static void fillHiddenFields(Context context, Payment payment, Map<String, String> fields) {
        if (payment == null) {
            return;
        }
        fields.put(FIELD_DONE_URL, DONE_URL);
        if ("paypal".equalsIgnoreCase(payment.getType())
                && MagnesAccessor.getInstance().isAvailable(context).getStatus() == 0) {
            fields.put(FIELD_PAYPAL_CLIENT_METADATA_ID, MagnesAccessor.getInstance().init(context));
        }
        final JsonElement googlePayData = GooglePayAccessor.getInstance().getGooglePayPaymentData();
        if (googlePayData != null) {
            fields.put(FIELD_GOOGLE_PAY_PAYMENT_DATA, googlePayData.toString());
        }
    }
}
