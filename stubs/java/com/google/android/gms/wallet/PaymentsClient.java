/*
 * Stand-in for the Google Pay (Wallet) API of Google Play services, which no registry here serves.
 * Payment is a billing service: this stand-in never pays. The Wallet is never ready to pay and a
 * payment request always ends without payment data (see AutoResolveHelper).
 */
package com.google.android.gms.wallet;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PaymentsClient {

    private final Context mContext;
    private final Wallet.WalletOptions mOptions;

    PaymentsClient(Context context, Wallet.WalletOptions options) {
        mContext = context;
        mOptions = options;
    }

    /**
     * No card can be paid with here, so the Wallet is never ready to pay.
     */
    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        return Tasks.forResult(false);
    }

    /**
     * A payment is never made: the task fails as cancelled.
     */
    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
    }
}
