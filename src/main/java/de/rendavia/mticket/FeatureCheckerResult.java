package de.rendavia.mticket;

import androidx.annotation.StringRes;

import de.rentero.mobile.android.R;

/**
 * Whether a feature a payment method needs works on this device: {@link #AVAILABLE}, or the
 * reason it does not, with the text that explains it.
 */
public class FeatureCheckerResult {

    public static final int AVAILABLE = 0;
    public static final int NOT_READY = 1;
    public static final int UNKNOWN_FEATURE = 2;
    public static final int NOT_AVAILABLE = 3;

    private final int mStatus;

    public FeatureCheckerResult(int status) {
        mStatus = status;
    }

    public int getStatus() {
        return mStatus;
    }

    @StringRes
    public int getMessageId() {
        switch (mStatus) {
            case AVAILABLE:
                return R.string.eos_ms_feature_available;
            case NOT_READY:
                return R.string.eos_ms_feature_not_ready;
            default:
                return R.string.eos_ms_feature_not_available;
        }
    }
}
