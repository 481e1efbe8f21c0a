package de.rendavia.mticket;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Gives the host's tab bar to the library's screens.
 */
public interface RenteroLibraryTabBarHandler {
    View getTabBarLayout(Activity activity, ViewGroup parent);
}
