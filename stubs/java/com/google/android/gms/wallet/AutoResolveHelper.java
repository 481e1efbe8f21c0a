/*
 * Stand-in for the Google Pay (Wallet) API of Google Play services, which no registry here serves.
 * Payment is a billing service: this stand-in never pays. The Wallet is never ready to pay and a
 * payment request always ends without payment data (see AutoResolveHelper).
 */
package com.google.android.gms.wallet;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public final class AutoResolveHelper {
    /** Result code of a payment that failed with an error. */
    public static final int RESULT_ERROR = 1;

    private static final String EXTRA_STATUS_CODE = "com.google.android.gms.wallet.STATUS_CODE";

    private AutoResolveHelper() {
    }

    /**
     * Hands the task's outcome to the activity as result of the given request: the payment data
     * with RESULT_OK, else RESULT_CANCELED (with this stand-in there is never payment data).
     */
    public static <T> void resolveTask(Task<T> task, Activity activity, int requestCode) {
        task.addOnCompleteListener(activity, completed -> {
            final Intent data = new Intent();
            int resultCode = Activity.RESULT_CANCELED;
            final T result = completed.isSuccessful() ? completed.getResult() : null;
            if (result instanceof PaymentData) {
                data.putExtra(PaymentData.EXTRA_PAYMENT_DATA, ((PaymentData) result).toJson());
                resultCode = Activity.RESULT_OK;
            }
            try {
                activity.createPendingResult(requestCode, data, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE)
                        .send(activity, resultCode, data);
            } catch (PendingIntent.CanceledException e) {
                // the activity is gone; nobody waits for the result
            }
        });
    }

    public static Status getStatusFromIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_STATUS_CODE)) {
            return null;
        }
        return new Status(data.getIntExtra(EXTRA_STATUS_CODE, 0));
    }
}
