/*
 * Stand-in for the Google Pay (Wallet) API of Google Play services, which no registry here serves.
 * Payment is a billing service: this stand-in never pays. The Wallet is never ready to pay and a
 * payment request always ends without payment data (see AutoResolveHelper).
 */
package com.google.android.gms.wallet;

import android.content.Context;

public final class Wallet {

    private Wallet() {
    }

    public static PaymentsClient getPaymentsClient(Context context, WalletOptions options) {
        return new PaymentsClient(context, options);
    }

    public static final class WalletOptions {
        public final int environment;

        private WalletOptions(int environment) {
            this.environment = environment;
        }

        public static final class Builder {
            private int mEnvironment = WalletConstants.ENVIRONMENT_PRODUCTION;

            public Builder setEnvironment(int environment) {
                mEnvironment = environment;
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions(mEnvironment);
            }
        }
    }
}
