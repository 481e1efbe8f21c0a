package de.rendavia.mticket.common;

import android.content.Context;
import android.os.SystemClock;

import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;
import de.rendavia.mticket.sharedprefs.SharedPrefsWrapper;

import java.time.Instant;

/**
 * Sync bookkeeping of the workers. Sync times are stored on the elapsedRealtime clock, which
 * restarts at boot.
 */
public final class ServiceUtils {

    private static final String ANONYMOUS_TYPE_NONE = "none";

    private ServiceUtils() {
    }

    /**
     * The manifest, products and messages are cached in the language they were fetched in. When
     * the app's language has changed, the stored sync times and hashes are reset so that the next
     * syncs fetch everything anew.
     */
    public static void clearDataIfNecessary(final Context context, final String appLanguage) {
        final String syncedLanguage = SharedPrefs.readString(context, MobileShopPrefKey.CUSTOMER_LANGUAGE, null);
        if (appLanguage.equals(syncedLanguage)) {
            return;
        }
        SharedPrefs.saveString(context, MobileShopPrefKey.CUSTOMER_LANGUAGE, appLanguage);
        if (syncedLanguage != null) {
            SharedPrefs.saveLong(context, MobileShopPrefKey.LAST_MANIFEST_SYNC, -1L);
            SharedPrefs.saveLong(context, MobileShopPrefKey.LAST_TICKET_SYNC, -1L);
            SharedPrefs.saveString(context, MobileShopPrefKey.PRODUCT_HASH, "");
            SharedPrefs.saveString(context, MobileShopPrefKey.PRODUCT_PRESETS_HASH, "");
            SharedPrefs.saveString(context, MobileShopPrefKey.MESSAGES_HASH, "");
        }
    }

    public static long getLastManifestSyncDate(final Context context) {
        return SharedPrefs.readLong(context, MobileShopPrefKey.LAST_MANIFEST_SYNC, -1L);
    }

    public static long getLastTicketSyncDate(final Context context) {
        return SharedPrefs.readLong(context, MobileShopPrefKey.LAST_TICKET_SYNC, -1L);
    }

    public static boolean isFirstTicketSync(final Context context) {
        return getLastTicketSyncDate(context) < 0;
    }

    public static Instant getLastManifestSyncInstant(final Context context) {
        return toInstant(getLastManifestSyncDate(context));
    }

    public static Instant getLastTicketSyncInstant(final Context context) {
        return toInstant(getLastTicketSyncDate(context));
    }

    /**
     * Null when nothing is stored or the value is from before the last boot.
     */
    private static Instant toInstant(final long elapsedRealtime) {
        final long now = SystemClock.elapsedRealtime();
        if (elapsedRealtime < 0 || elapsedRealtime > now) {
            return null;
        }
        return Instant.now().minusMillis(now - elapsedRealtime);
    }

    public static String getAnonymousType(final SharedPrefsWrapper sharedPrefs) {
        return sharedPrefs.getStringPreference(MobileShopPrefKey.ANONYMOUS_TYPE, ANONYMOUS_TYPE_NONE);
    }

    public static String getAnonymousType(final Context context) {
        return SharedPrefs.readString(context, MobileShopPrefKey.ANONYMOUS_TYPE, ANONYMOUS_TYPE_NONE);
    }
}
