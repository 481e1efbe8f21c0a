package de.rendavia.mticket.network;

import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * The process-wide cookie handler of the shop's HTTP connections; it accepts all cookies into
 * the maintenance cookie store, and {@link #storeCookies()} persists them.
 */
public final class RenteroCookieManager extends CookieManager {

    private static RenteroCookieManager sInstance;

    private final MaintenanceCookieStore mCookieStore;

    private RenteroCookieManager(final MaintenanceCookieStore cookieStore) {
        super(cookieStore, CookiePolicy.ACCEPT_ALL);
        mCookieStore = cookieStore;
    }

    /**
     * The one manager; the store is taken on the first call only.
     */
    public static synchronized RenteroCookieManager getInstance(final MaintenanceCookieStore cookieStore) {
        if (sInstance == null) {
            sInstance = new RenteroCookieManager(cookieStore);
        }
        return sInstance;
    }

    public void storeCookies() {
        mCookieStore.store();
    }
}
