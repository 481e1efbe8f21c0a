/*
 * Stand-in for the PayPal device data collector ("Magnes"), which no registry here serves. It
 * collects a few device facts and derives the client metadata id from them locally; nothing is
 * sent anywhere.
 */
package lib.android.paypal.com.magnessdk;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public final class MagnesSDK {
    static final String VERSION = "stub-1";

    private static MagnesSDK sInstance;
    private MagnesSettings mSettings;

    private MagnesSDK() {
    }

    public static synchronized MagnesSDK getInstance() {
        if (sInstance == null) {
            sInstance = new MagnesSDK();
        }
        return sInstance;
    }

    public void setUp(MagnesSettings settings) {
        mSettings = settings;
    }

    /**
     * The device facts: model, system version, app, app id given in the settings and environment.
     */
    public MagnesResult collect(Context context) {
        return collect(context, null, null);
    }

    public MagnesResult collectAndSubmit(Context context) {
        return collect(context, null, null);
    }

    /**
     * @throws InvalidInputException for a pairing id longer than 64 characters
     */
    public MagnesResult collectAndSubmit(Context context, String pairingId, HashMap<String, String> additionalData) {
        if (pairingId != null && pairingId.length() > 64) {
            throw new InvalidInputException("invalid pairing id");
        }
        return collect(context, pairingId, additionalData);
    }

    private MagnesResult collect(Context context, String pairingId, Map<String, String> additionalData) {
        final JSONObject info = new JSONObject();
        try {
            info.put("comp_version", VERSION);
            info.put("device_model", Build.MODEL);
            info.put("os_version", Build.VERSION.RELEASE);
            info.put("app_id", context.getPackageName());
            if (mSettings != null) {
                info.put("app_guid", mSettings.appGuid);
                info.put("environment", mSettings.environment.name());
            }
            if (pairingId != null) {
                info.put("pairing_id", pairingId);
            }
            if (additionalData != null) {
                for (Map.Entry<String, String> entry : additionalData.entrySet()) {
                    info.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // The pairing id, when given, is the client metadata id; else it is derived from the facts.
        return new MagnesResult(info, pairingId != null ? pairingId : sha256(info.toString()).substring(0, 32));
    }

    private static String sha256(String text) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            final StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
