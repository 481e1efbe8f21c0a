/*
 * Stand-in for the Google Pay (Wallet) API of Google Play services, which no registry here serves.
 * Payment is a billing service: this stand-in never pays. The Wallet is never ready to pay and a
 * payment request always ends without payment data (see AutoResolveHelper).
 */
package com.google.android.gms.wallet;

public final class IsReadyToPayRequest {
    private final String mJson;

    private IsReadyToPayRequest(String json) {
        mJson = json;
    }

    public static IsReadyToPayRequest fromJson(String json) {
        return new IsReadyToPayRequest(json);
    }

    public String toJson() {
        return mJson;
    }
}
