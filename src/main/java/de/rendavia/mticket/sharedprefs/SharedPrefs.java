/*
 * Opens the shop's preference file by a fixed name from the application context. It offers typed
 * reads and writes keyed by MobileShopPrefKey strings.
 */
package de.rendavia.mticket.sharedprefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to the shop's preferences, usable before the library's component exists (the
 * backend is chosen before init). The component's SharedPreferences is the same file.
 */
public final class SharedPrefs {

    static final String PREFERENCES_NAME = "de.rendavia.mticket.preferences";

    private SharedPrefs() {
    }

    /**
     * Using the application context keeps no activity alive. Android caches the SharedPreferences
     * object per file name, so repeated calls return the same object.
     */
    public static SharedPreferences getInstance(final Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String readString(final Context context, final MobileShopPrefKey key, final String defaultValue) {
        return getInstance(context).getString(key.key, defaultValue);
    }

    public static void saveString(final Context context, final MobileShopPrefKey key, final String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after it sees the new value.
        getInstance(context).edit().putString(key.key, value).apply();
    }

    public static long readLong(final Context context, final MobileShopPrefKey key, final long defaultValue) {
        return getInstance(context).getLong(key.key, defaultValue);
    }

    public static void saveLong(final Context context, final MobileShopPrefKey key, final long value) {
        getInstance(context).edit().putLong(key.key, value).apply();
    }

    public static boolean readBoolean(final Context context, final MobileShopPrefKey key, final boolean defaultValue) {
        return getInstance(context).getBoolean(key.key, defaultValue);
    }
}
