/*
 * Static lookups of the app's identity: the shop name comes from string resources, the host app's
 * label from the package manager and the version from manifest metadata, while the build type and
 * multibackend answers are fixed values.
 */
package de.rendavia.mticket.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import de.rentero.mobile.android.R;

public class Helper {

    private static final String TAG = "Helper";

    private static final String MULTIBACKEND = "multibackend";

    public static String getMobileShopAppName(Context context) {
        return context.getResources().getString(R.string.eos_ms_rentero_app_name);
    }

    /**
     * Returns a constant rather than reading any build configuration.
     */
    public static String getBuildType() {
        return "release";
    }

    public static String getHostAppName(Context context) {

        final PackageManager pm = context.getApplicationContext().getPackageManager();
        final ApplicationInfo ai;
        try {
            // Uses the application context's own package name, so the label is that of the app
            // running this code; if the package manager cannot find that package, an empty string
            // is returned instead of an error.
            ai = pm.getApplicationInfo(context.getApplicationContext().getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            return "";
        }
        return (String) pm.getApplicationLabel(ai);
    }

    public static String getMobileShopVersionName(final Context context) {
        return ManifestMetaDataSourceKt.getMetaData(context, ManifestMetaDataKey.VERSION);
    }

    // Find result for multibackend build variant
    public static boolean isMultibackend() {
        return "vvs".equals(MULTIBACKEND);
    }
}
