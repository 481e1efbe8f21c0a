/*
 * Usage-tracking provider: checks that its library is present, builds a ShopTracker per backend
 * and reports the library version.
 */
package de.rendavia.mticket;

import android.content.Context;

import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.tracking.ShopTracker;

/**
 * The usage tracking with Matomo.
 */
public interface MatomoFeatureProvider {
    boolean libraryCheck(Context context);

    ShopTracker createForBackend(Context context, Backend backend);

    String getLibVersion();
}
