package de.rendavia.mticket;

import android.content.Context;

/**
 * The PayPal device data collector, whose client metadata id goes with a PayPal payment.
 */
public interface MagnesFeatureProvider {
    FeatureCheckerResult isAvailable(Context context);

    String init(Context context);

    String init(Context context, String pairingId);

    String getLibVersion(Context context);
}
