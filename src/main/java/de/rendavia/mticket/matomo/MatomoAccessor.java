package de.rendavia.mticket.matomo;

import android.content.Context;

import de.rendavia.mticket.MatomoFeatureProvider;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.tracking.ShopTracker;

/**
 * Every method ignores its arguments and returns a fixed value, and the instance holds no state.
 */
public class MatomoAccessor implements MatomoFeatureProvider {

    private static MatomoAccessor sInstance;

    private MatomoAccessor() {
    }

    /**
     *
     * Checks if Matomo is available
     *
     * @return always false
     * @param context Android context
     */
    @Override
    public boolean libraryCheck(final Context context) {
        return false;
    }

    /**
     *
     * Creates a tracker for the given backend
     *
     * @return always null
     */
    @Override
    public ShopTracker createForBackend(final Context context, final Backend backend) {
        // Callers must handle getting no tracker for any backend.
        return null;
    }

    /**
     * Always empty
     * @return String
     */
    @Override
    public String getLibVersion() {
        // If the Matomo class is present, LibraryCheck therefore shows the check mark with no
        // version.
        return "";
    }

    public static MatomoAccessor getInstance() {
        if (sInstance == null) {
            sInstance = new MatomoAccessor();
        }
        return sInstance;
    }

    /**
     * Clears the MatomoAccessor instance
     */
    public static void clearMatomoAccessor() {
        sInstance = null;
    }
}
