package de.rendavia.mticket;

import android.content.Context;

import de.rendavia.mticket.googlepay.GooglePayAccessor;
import de.rendavia.mticket.magnes.MagnesAccessor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks whether the features a payment method needs ("google_pay", "paypal") work on this
 * device. The answers are kept until {@link #clearCache()}, e.g. when the payment list is shown
 * again.
 */
public final class FeatureChecker {

    public static final String FEATURE_GOOGLE_PAY = "google_pay";
    public static final String FEATURE_PAYPAL = "paypal";

    private static final Map<String, FeatureCheckerResult> sCache = new HashMap<>();

    private FeatureChecker() {
    }

    /**
     * @return the first result that is not available, else available; no features are available
     */
    public static synchronized FeatureCheckerResult isAvailable(Context context, List<String> neededFeatures) {
        if (neededFeatures != null) {
            for (String feature : neededFeatures) {
                FeatureCheckerResult result = sCache.get(feature);
                if (result == null) {
                    result = check(context, feature);
                    sCache.put(feature, result);
                }
                if (result.getStatus() != FeatureCheckerResult.AVAILABLE) {
                    return result;
                }
            }
        }
        return new FeatureCheckerResult(FeatureCheckerResult.AVAILABLE);
    }

    private static FeatureCheckerResult check(Context context, String feature) {
        if (FEATURE_GOOGLE_PAY.equals(feature)) {
            final FeatureCheckerResult result = GooglePayAccessor.getInstance().isAvailable(context);
            if (result.getStatus() == FeatureCheckerResult.AVAILABLE && !GooglePayAccessor.getInstance().isReadyToPay()) {
                return new FeatureCheckerResult(FeatureCheckerResult.NOT_READY);
            }
            return result;
        } else if (FEATURE_PAYPAL.equals(feature)) {
            return MagnesAccessor.getInstance().isAvailable(context);
        }
        return new FeatureCheckerResult(FeatureCheckerResult.UNKNOWN_FEATURE);
    }

    public static synchronized void clearCache() {
        sCache.clear();
    }
}
