package de.rendavia.mticket.sharedprefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The preference file of earlier versions, which kept every value as a string. Its entries are
 * moved into {@link SharedPrefs} once by the crypto migration.
 */
public final class LegacySharedPrefs {

    private static final String PREFERENCES_NAME = "rentero_preferences";

    private LegacySharedPrefs() {
    }

    public static SharedPreferences getReadableInstance(final Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String readString(final Context context, final String key, final String defaultValue) {
        final Object value = getReadableInstance(context).getAll().get(key);
        return value == null ? defaultValue : String.valueOf(value);
    }
}
