/*
 * Builds the shell activity that picks one of four layouts, depending on whether a navigation
 * drawer handler, a tab bar handler, both or neither are registered with the library. It then
 * wires in the toolbar, drawer toggle and tab bar, and hosts fragments in one container through a
 * fragment manager and a navigation controller. Content is drawn edge to edge, with the toolbar
 * and root view padded from window insets. onCreate also installs a process-wide uncaught
 * exception handler and sets up cookies for WebViews and java.net connections, which are stored on
 * every pause. The drawer toggle created there is later fed configuration changes, the post-create
 * sync and menu selections.
 */
package de.rendavia.mticket;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.di.product.app.MobileShopActivity;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.helper.ResourceUtils;
import de.rendavia.mticket.internal.RenteroLibraryInternal;
import de.rendavia.mticket.network.MaintenanceCookieStore;
import de.rendavia.mticket.network.RenteroCookieManager;
import de.rendavia.mticket.view.NavigationViewController;
import de.rendavia.ticketkauf.exceptionhandler.EosDirectHTTPExceptionHandler;
import de.rendavia.ticketkauf.exceptionhandler.EosExceptionHandlerComposite;
import de.rentero.mobile.android.R;

import java.net.CookieHandler;

public abstract class RenteroFragmentActivity extends MobileShopActivity {

    public static final String TAG = "RenteroFragmentActivity";

    /**
     * Set only when a drawer handler exists, so it stays null in the tab-bar-only and plain
     * layouts; onDrawerBackPressed checks for that.
     */
    private DrawerLayout mDrawer;
    /**
     * Null when there is no drawer handler or the handler returns no toggle, and every lifecycle
     * and menu use guards against that.
     */
    private ActionBarDrawerToggle mToggle;
    protected EosFragmentManager mFragmentManager;
    protected NavigationViewController mNavigationController;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Setup edge to edge
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);


        // Because decor fitting was switched off above, the content draws behind the system bars
        // and setEdgeToEdgeInsets must pad the views by hand.
        super.onCreate(savedInstanceState);

        // The exception handler and library init run before the handlers are read and any layout
        // is inflated.
        setExceptionHandler();
        RenteroLibraryInternal.init(getApplicationContext());

        // the layout depends on which of both handlers exist
        final RenteroLibraryNavigationDrawerHandler navigationDrawerHandler = RenteroLibrary.getNavigationDrawerHandler();
        final RenteroLibraryTabBarHandler tabBarHandler = RenteroLibrary.getTabBarHandler();

        // Example: only a tab bar handler selects the tabbar layout, and the inset listener goes
        // on tabViewStub; only a drawer handler selects the drawer layout, with insets on the
        // activity root.
        if (tabBarHandler != null && navigationDrawerHandler != null) {
            // drawer and tabbar
            setContentView(R.layout.eos_ms_rentero_activity_drawer_and_tabbar);
            // With a tab bar, bottom and side insets are applied to the tab container instead of
            // the whole root.
            setEdgeToEdgeInsets(R.id.rentero_toolbar, R.id.tabViewStub);

        } else if (tabBarHandler != null) {
            // no drawer, tabbar
            setContentView(R.layout.eos_ms_rentero_activity_tabbar);
            setEdgeToEdgeInsets(R.id.rentero_toolbar, R.id.tabViewStub);

        } else if (navigationDrawerHandler != null) {
            // drawer, no tabbar
            setContentView(R.layout.eos_ms_rentero_activity_drawer);
            setEdgeToEdgeInsets(R.id.rentero_toolbar, R.id.rentero_activity_root);

        } else {
            // no tabbar, no drawer
            setContentView(R.layout.eos_ms_rentero_activity);
            setEdgeToEdgeInsets(R.id.rentero_toolbar, R.id.rentero_activity_root);

        }

        // The toolbar is optional, and without it there is no support action bar, which
        // addDrawerLayout tolerates.
        final Toolbar mToolbar = (Toolbar) findViewById(R.id.rentero_toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
        }

        // The drawer is added after setSupportActionBar, so its call to enable the home-as-up icon
        // finds the action bar.
        if (navigationDrawerHandler != null) {
            addDrawerLayout(navigationDrawerHandler);
        }

        if (tabBarHandler != null) {
            addTabBarLayout(tabBarHandler);
        }

        // hook fragments into the frame layout of the activity
        mFragmentManager = new EosFragmentManager(this, getSupportFragmentManager(), R.id.rentero_fragment_container);

        // set up a new NavigationController, this class manages the fragment navigation.
        mNavigationController = new NavigationViewController(this, (FrameLayout) findViewById(R.id.rentero_fragment_container));

        // Creates the cookie sync manager singleton and lets WebViews accept cookies.
        CookieSyncManager.createInstance(getApplicationContext());
        CookieManager.getInstance().setAcceptCookie(true);

        // The maintenance store is initialised with the application context before it backs
        // RenteroCookieManager, which then becomes the default CookieHandler for java.net HTTP
        // connections.
        final MaintenanceCookieStore mcs = MaintenanceCookieStore.getInstance();
        mcs.init(getApplicationContext());

        CookieHandler.setDefault(RenteroCookieManager.getInstance(mcs));
        // Runs last, once the window, theme and backend are in place.
        setStatusBarGradiant();
    }

    // -----------------------------------------------------------------------------
    // Override configuration: base configuration with the uiMode of the override
    // -----------------------------------------------------------------------------

    @Override
    protected void attachBaseContext(Context newBase) {
        // An empty Configuration is passed as the override, and applyOverrideConfiguration turns
        // it into the base configuration with only that object's uiMode kept.
        super.attachBaseContext(newBase);
        applyOverrideConfiguration(new Configuration());
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // A null override is passed straight to super unchanged.
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            // setTo overwrites every field, uiMode included, which is why uiMode was saved one
            // line earlier and written back next.
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    /**
     * Sets the window background to the status bar drawable of the active backend,
     * depending on light or dark mode.
     */
    public void setStatusBarGradiant() {
        final Window window = getWindow();
        Drawable background;
        final String mode = "drawable";

        // Only the night bits are tested; for example, UI_MODE_NIGHT_YES picks the backend's dark
        // status bar file, and any other value picks the light one.
        int uiMode = getResources().getConfiguration().uiMode;
        int drawableResId;
        if ((uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            // DARK MODE
            drawableResId = ResourceUtils.getIdentifier(getResources(), BackendManager.getActiveBackend()
                    .getStatusBarFileDark(), mode);
        } else {
            // LIGHT MODE
            drawableResId = ResourceUtils.getIdentifier(getResources(), BackendManager.getActiveBackend().getStatusBarFile(), mode);
        }

        // The id comes from looking up the backend's file name as a resource of type "drawable".
        background = ResourcesCompat.getDrawable(getResources(), drawableResId, getTheme());
        // This flag lets the window paint behind the system bars, so the background drawable shows
        // through the status bar area.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setBackgroundDrawable(background);
    }

    /**
     * Adds the Tab bar to this activity at the end of the layout. It needs a tabViewStub found in
     * the corresponding XML file where the Tab bar will be added as layout to this.
     *
     * @param tabBarHandler to create the Tab bar from it
     */
    private void addTabBarLayout(final RenteroLibraryTabBarHandler tabBarHandler) {
        Log.i(TAG, "addTabBarLayout()");
        // The stub is cast to ViewGroup because the handler's layout is added to it as a child.
        final ViewGroup tabView = (ViewGroup) findViewById(R.id.tabViewStub);
        // A missing container or handler is only logged; the activity then runs without a tab bar.
        if (tabView != null && tabBarHandler != null) {
            final View layout = tabBarHandler.getTabBarLayout(this, tabView);
            if (layout != null) {
                tabView.addView(layout);
            } else {
                LogCat.e(TAG,
                        "ERROR tabBarHandler.getTabBarLayout(this, tabView) == null");
            }
        } else {
            LogCat.e(TAG,
                    "ERROR tabViewStub == " + tabView + " or ERROR tabBarHandler == " + tabBarHandler);
        }
    }

    /**
     * Initialize the Drawer and set up the Toggle
     *
     * @param navigationDrawerHandler to create the navigation drawer and toggle from it
     */
    private void addDrawerLayout(final RenteroLibraryNavigationDrawerHandler navigationDrawerHandler) {
        // enable ActionBar app icon to behave as action to toggle nav drawer
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Assumes every layout chosen when a drawer handler exists contains this drawer view.
        mDrawer = findViewById(R.id.rentero_drawer_layout);
        mDrawer.setScrimColor(EosViewUtils.getThemeColor(this, R.attr.eos_ms_rentero_drawer_scrim_color));

        final ViewGroup mDrawerLayout = findViewById(R.id.rentero_navigation_container);
        // The handler builds the drawer content for the TICKETING domain, passed as its ordinal,
        // and the result is appended to the navigation container.
        mDrawerLayout.addView(navigationDrawerHandler.getNavigationDrawerLayout(this, mDrawerLayout, mDrawer, RenteroLibraryDomain.TICKETING.ordinal()));

        mToggle = navigationDrawerHandler.getActionBarDrawerToggle(this, mDrawer);

        if (mToggle != null) {
            // In back-button mode the toggle is never registered as a drawer listener, so a tap on
            // the home icon reaches onOptionsItemSelected and goes back.
            if (RenteroLibraryInternal.isDrawerToggleBackButton()) {
                // the up indicator is used as back button instead of the drawer indicator
                mToggle.setDrawerIndicatorEnabled(false);
            } else {
                mDrawer.addDrawerListener(mToggle);
            }
        }
    }

    private void setEdgeToEdgeInsets(int toolbarId, int rootViewId) {
        View toolbar = findViewById(toolbarId);
        View rootView = findViewById(rootViewId);
        // Insets are handled in a single listener on the root view, which pads both the root and
        // the toolbar.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            // Requesting several types returns the largest inset per side; the toolbar takes its
            // top from the status bar or cutout.
            Insets barsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout()
                    | WindowInsetsCompat.Type.ime());
            // Example: with the keyboard open, the bottom inset is the keyboard height rather than
            // the smaller navigation bar height, so content stays above the keyboard.
            Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars()
                    | WindowInsetsCompat.Type.ime());
            rootView.setPadding(imeInsets.left, 0, imeInsets.right, imeInsets.bottom);
            toolbar.setPadding(barsInsets.left, barsInsets.top, barsInsets.right, 0);
            // Consuming the insets stops children from receiving them and padding a second time.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    @Override
    protected void onPause() {
        // Cookies are persisted each time the activity pauses, through the same singleton store
        // set up in onCreate, before the superclass pause runs.
        RenteroCookieManager.getInstance(MaintenanceCookieStore.getInstance()).storeCookies();
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mToggle != null) {
            mToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mToggle != null) {
            // Syncing after restore makes the indicator match whether the drawer was left open.
            mToggle.syncState();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // If back button is enabled, check if back button in the actionbar is clicked
        if (RenteroLibraryInternal.isDrawerToggleBackButton() && item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // Pass the event to ActionBarDrawerToggle, if it returns true, it has handled the event
        if (mToggle != null && mToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns false when it consumed the back press by closing an open start drawer, and true when
     * the caller should carry on with normal back handling.
     */
    public boolean onDrawerBackPressed() {
        if (mDrawer != null && mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawers();
            return false;
        }
        return true;
    }

    private void setExceptionHandler() {
        final EosExceptionHandlerComposite exceptionHandlerComposite = new EosExceptionHandlerComposite();
        exceptionHandlerComposite.addExceptionListener(new EosDirectHTTPExceptionHandler(getApplicationContext()));
        // Replaces the process-wide default handler each time an activity of this type is created.
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandlerComposite);
    }
}
