package de.rendavia.mticket.util;

import android.content.Context;

import de.rendavia.mticket.helper.Helper;

public final class AppUtils {

    private AppUtils() {
    }

    /**
     * The version name of the mobile shop.
     */
    public static String getAppVersion(final Context context) {
        return Helper.getMobileShopVersionName(context);
    }
}
