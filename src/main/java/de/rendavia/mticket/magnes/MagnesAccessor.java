/*
 * Wraps the PayPal Magnes SDK behind the MagnesFeatureProvider interface. isAvailable allows use
 * only when the active backend has the PayPal feature and the SDK class can be loaded. Each init
 * method configures the shared MagnesSDK singleton through getSettings, then collects device data,
 * submits it and returns the client metadata id. getLibVersion sets up the same singleton with
 * remote config disabled and only collects, reading the SDK version from the device info. The
 * accessor itself is a lazily created singleton that clearMagnesAccessor resets.
 */
package de.rendavia.mticket.magnes;

import android.content.Context;

import de.rendavia.mticket.FeatureCheckerResult;
import de.rendavia.mticket.MagnesFeatureProvider;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.helper.DeviceId;
import de.rendavia.mticket.internal.LibraryCheck;

import lib.android.paypal.com.magnessdk.Environment;
import lib.android.paypal.com.magnessdk.InvalidInputException;
import lib.android.paypal.com.magnessdk.MagnesSDK;
import lib.android.paypal.com.magnessdk.MagnesSettings;
import lib.android.paypal.com.magnessdk.MagnesSource;

import org.json.JSONException;
import org.json.JSONObject;

public class MagnesAccessor implements MagnesFeatureProvider {

    private static final String TAG = "MagnesAccessor";

    private static MagnesAccessor sInstance;

    private MagnesAccessor() {
    }

    @Override
    public FeatureCheckerResult isAvailable(final Context context) {
        // The backend check runs first; either failed check gives result code 3, and passing both
        // gives 0.
        if (!BackendManager.getActiveBackend().hasFeaturePaypal()) {
            return new FeatureCheckerResult(3);
        }
        // This class name is the same value as LibraryCheck.PAYPAL_MAGNES_CLASS.
        if (!LibraryCheck.isEnabled("lib.android.paypal.com.magnessdk.MagnesSDK")) {
            return new FeatureCheckerResult(3);
        }
        return new FeatureCheckerResult(0);
    }

    /**
     * Will setup and start magnes SDK to grab {@code cic}
     *
     * @param context Android application context
     * @return clientMetaDataId extracted by Magnes
     */
    @Override
    public String init(Context context) {
        // Passing false leaves remote config enabled. Unlike the pairing-id overload, this method
        // catches no exception from collectAndSubmit.
        MagnesSDK.getInstance().setUp(getSettings(context, false));
        // collect user's device-specific information and submit them to PayPal's server
        return MagnesSDK.getInstance().collectAndSubmit(context).getPaypalClientMetaDataId();
    }

    @Override
    public String init(Context context, String pairingId) {
        MagnesSDK.getInstance().setUp(getSettings(context, false));
        // Stays empty when collectAndSubmit rejects the input with InvalidInputException, so
        // callers receive "" rather than an exception.
        String cic = "";
        // collect user's device-specific information and submit them to PayPal's server
        try {
            cic = MagnesSDK.getInstance().collectAndSubmit(context, pairingId, null).getPaypalClientMetaDataId();
        } catch (InvalidInputException e) {
            LogCat.stackTrace(TAG, "Magnes init failed", e);
        }
        return cic;
    }

    /**
     * Returns {@link MagnesSettings} to be used by magnes
     * Based on the backend live or sandbox settings, the related environment is set
     *
     * @param context Android application context
     * @return MagnesSettings
     */
    private static MagnesSettings getSettings(final Context context, boolean remoteConfig) {
        MagnesSettings.Builder settingsBuilder = new MagnesSettings.Builder(context);
        settingsBuilder.setMagnesSource(MagnesSource.DEFAULT);
        // A live backend maps to LIVE; every other backend maps to SANDBOX.
        Environment env = BackendManager.getActiveBackend().isLiveEnvironment() ? Environment.LIVE : Environment.SANDBOX;
        try {
            String deviceId = DeviceId.getHashedDeviceId(context);
            // The hashed id is cut to its first 32 characters before it is used as the app GUID.
            // For example, a 40-character hash keeps characters 0 to 31, and an id of 32
            // characters or fewer passes unchanged.
            if (deviceId.length() > 32) {
                deviceId = deviceId.substring(0, 32);
            }
            settingsBuilder.setAppGuid(deviceId);
        } catch (InvalidInputException e) {
            // If setAppGuid rejects the value, the failure is logged and the settings are still
            // built, just without an app GUID.
            LogCat.stackTrace(TAG, "getSettings setAppGuid failed", e);
        }
        settingsBuilder.setMagnesEnvironment(env);
        settingsBuilder.disableBeacon(true);
        // The flag means "disable": true turns remote config off and false leaves it on.
        settingsBuilder.disableRemoteConfig(remoteConfig);
        return settingsBuilder.build();
    }

    @Override
    public String getLibVersion(Context context) {
        // setUp replaces the settings of the shared SDK instance. A later init must therefore set
        // them up again, which both init methods do.
        MagnesSDK.getInstance().setUp(getSettings(context, true));
        final JSONObject payLoad = MagnesSDK.getInstance().collect(context).getDeviceInfo();
        String result = "";
        try {
            // A missing comp_version key throws JSONException, which is logged and leaves the
            // result empty.
            result = payLoad.getString("comp_version");
        } catch (final JSONException exception) {
            LogCat.stackTrace(TAG, "JSONException in getLibVersion", exception);
        }
        return result;
    }

    public static MagnesAccessor getInstance() {
        // Created on the first request; after clearMagnesAccessor, the next call builds a fresh
        // instance.
        if (sInstance == null) {
            sInstance = new MagnesAccessor();
        }
        return sInstance;
    }

    /**
     * Clears the MagnesAccessor instance
     */
    public static void clearMagnesAccessor() {
        sInstance = null;
    }
}
