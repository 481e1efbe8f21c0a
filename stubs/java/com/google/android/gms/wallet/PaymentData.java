/*
 * Stand-in for the Google Pay (Wallet) API of Google Play services, which no registry here serves.
 * Payment is a billing service: this stand-in never pays. The Wallet is never ready to pay and a
 * payment request always ends without payment data (see AutoResolveHelper).
 */
package com.google.android.gms.wallet;

import android.content.Intent;

public final class PaymentData {
    /** Extra under which a payment result would carry its data; the stand-in never sets it. */
    static final String EXTRA_PAYMENT_DATA = "com.google.android.gms.wallet.PaymentData";

    private final String mJson;

    private PaymentData(String json) {
        mJson = json;
    }

    /**
     * The payment data of a payment result, or null when the result carries none (always, with
     * this stand-in).
     */
    public static PaymentData getFromIntent(Intent data) {
        final String json = data != null ? data.getStringExtra(EXTRA_PAYMENT_DATA) : null;
        return json != null ? new PaymentData(json) : null;
    }

    public String toJson() {
        return mJson;
    }
}
