/*
 * Stand-in for the PayPal device data collector ("Magnes"), which no registry here serves. It
 * collects a few device facts and derives the client metadata id from them locally; nothing is
 * sent anywhere.
 */
package lib.android.paypal.com.magnessdk;

import org.json.JSONObject;

public final class MagnesResult {
    private final JSONObject mDeviceInfo;
    private final String mClientMetaDataId;

    MagnesResult(JSONObject deviceInfo, String clientMetaDataId) {
        mDeviceInfo = deviceInfo;
        mClientMetaDataId = clientMetaDataId;
    }

    public JSONObject getDeviceInfo() {
        return mDeviceInfo;
    }

    public String getPaypalClientMetaDataId() {
        return mClientMetaDataId;
    }
}
