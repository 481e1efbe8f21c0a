/*
 * Host-side hook that gives a library screen's activity the host's drawer content view, placed
 * under the given parent, and the toggle that binds that DrawerLayout to the action bar.
 */
package de.rendavia.mticket;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Gives the host's navigation drawer to the library's screens.
 */
public interface RenteroLibraryNavigationDrawerHandler {
    View getNavigationDrawerLayout(Activity activity, ViewGroup parent, DrawerLayout drawerLayout, int domain);

    ActionBarDrawerToggle getActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout);
}
