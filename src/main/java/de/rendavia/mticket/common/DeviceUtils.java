package de.rendavia.mticket.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;

public final class DeviceUtils {

    private DeviceUtils() {
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * The device's model; with withoutManufacturer, a leading manufacturer name is cut off (e.g.
     * "Samsung SM-G991B" gives "SM-G991B"), so that it can follow the manufacturer.
     */
    public static String getModel(final boolean withoutManufacturer) {
        final String model = Build.MODEL;
        final String manufacturer = Build.MANUFACTURER;
        if (withoutManufacturer && model != null && manufacturer != null
                && model.regionMatches(true, 0, manufacturer, 0, manufacturer.length())) {
            return model.substring(manufacturer.length()).trim();
        }
        return model;
    }

    /**
     * The Android release, e.g. "14"; withApiLevel adds the SDK level: "14 (API 34)".
     */
    public static String getAndroidVersion(final boolean withApiLevel) {
        return withApiLevel ? Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")" : Build.VERSION.RELEASE;
    }

    public static String getBuildNumber() {
        return Build.DISPLAY;
    }

    public static boolean isConnectedToInternet(final Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        final NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
