/*
 * Lets the ticketing library ask the user for a stop and hands the choice back to it. A stop
 * passed in the starting intent is saved in GlobalDataManager under STOP_FOR_EOS for the first
 * fragment to read, and onDestroy removes it. Fragments are tracked by random tags on backStack:
 * addFragment pushes, the back methods pop and remove, and showFragment re-attaches whatever tag
 * is then on top and makes it currentFragment. returnResult sends the stop to RenteroLibrary and
 * closes the activity.
 */
package com.ixvatro.stuttgartjourneyplanner;

import android.location.Location;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.util.coords.transformation.Coordinate;
import com.ixvatro.efa.util.coords.transformation.CoordinateTransformer;
import com.ixvatro.stuttgartjourneyplanner.fragments.PointAddingFragment;
import com.ixvatro.stuttgartjourneyplanner.fragments.SJPFragment;

import de.rendavia.mticket.RenteRoMobileShopLocation;
import de.rendavia.mticket.RenteroLibrary;

import java.util.Stack;
import java.util.UUID;

/**
 * Stop picker opened through the ticketing library. The chosen stop goes back through
 * RenteroLibrary.setLocationResult. The top entry of backStack is the tag of the visible fragment.
 */
public class EOSPointPickerActivity extends StuttgartJourneyPlannerMainActivity {

    /**
     * The unique key for mobileShopStops under which value will be stored for global data manager
     */
    public static final String STOP_FOR_EOS = "STOP_FOR_EOS";
    /**
     * Holds tags only; fragments are looked up by tag in the fragment manager, so the stack and
     * the manager must stay in step.
     */
    final Stack<String> backStack = new Stack<>();
    private SJPFragment currentFragment;

    /**
     * Go back adding fragment.
     *
     * Overrides:
     * @see com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity#goBackOnFragmentStack()
     */
    @Override
    public void goBackOnFragmentStack() {
        // With one entry or none there is nothing below the visible fragment, so back leaves the
        // activity.
        if (backStack.size() <= 1) {
            finish();
        } else if (backStack.size() > 1) {
            final String visibleFragmentTag = backStack.pop();
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            final Fragment visibleFragment = getSupportFragmentManager().findFragmentByTag(visibleFragmentTag);
            if (visibleFragment != null) {
                ft.remove(visibleFragment);
            }
            // Reuses the same transaction, so the removal and the re-attach of the new top are
            // committed together.
            showFragment(backStack, ft);
            ft.commit();
        }
    }

    /**
     * The current fragment gets the first chance; only when its onBackPressed returns false does
     * the activity pop its own stack.
     */
    @Override
    public void onBackPressed() {
        // let the pressed back subscriber handle the event
        if ((currentFragment != null)) {
            final boolean handleBackPressed = currentFragment.onBackPressed();
            if (!handleBackPressed) {
                goBackOnFragmentStack();
            }
        } else {
            goBackOnFragmentStack();
        }
    }

    /**
     * Navigate to MainFragment
     *
     * Overrides:
     * @see com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity#openMainFragmentInStack()
     */
    @Override
    public void openMainFragmentInStack() {

        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Pops down to the bottom tag, removing each fragment on the way; the stack must hold at
        // least one tag, since popping an empty Stack throws.
        while (backStack.size() != 1) {
            final String visibleFragmentTag = backStack.pop();
            final Fragment visibleFragment = getSupportFragmentManager().findFragmentByTag(visibleFragmentTag);
            if (visibleFragment != null) {
                ft.remove(visibleFragment);
            }
        }
        showFragment(backStack, ft);
        ft.commit();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        setContentView(R.layout.activity_point_picker);
        super.onCreate(savedInstanceState);

        final Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        setTheme(R.style.AppThemeMaterial);
        getSupportActionBar().setTitle(R.string.stop);
        // Builds the preselected stop from the library's location; the name is set only when both
        // parts exist, e.g. name Main and region Town give "Main, Town".
        final RenteRoMobileShopLocation location = getIntent()
                .getParcelableExtra("de.rendavia.mticket.RenteroLibrary.LOCATION");
        if (location != null) {
            final Odv item = new Odv();
            item.setID(location.getTMSIdentifier());
            if ((location.getTMSName() != null) && (location.getTMSRegion() != null)) {
                item.setName(location.getTMSName() + ", " + location.getTMSRegion());
            }
            GlobalDataManager.getInstance().saveGlobalValue(STOP_FOR_EOS, item);
        }

    }

    /**
     * Each getter reads from stop at call time rather than copying values up front.
     */
    public void returnResult(final Odv stop) {
        RenteroLibrary.setLocationResult(this, new RenteRoMobileShopLocation() {

            @Override
            public String getTMSIdentifier() {
                return stop.getID();
            }

            @Override
            public String getTMSName() {
                return stop.getFullNameWithPattern("<name>", "");
            }

            @Override
            public String getTMSRegion() {
                return stop.getFullNameWithPattern("<place>", "");
            }

            @Override
            public Location getTMSGeoLocation() {
                // Converts the stop's map coordinates from the system named by Map_Name into
                // decimal WGS84 degrees, with X as longitude and Y as latitude.
                final CoordinateTransformer ct = new CoordinateTransformer(AppConfig.getInstance().Map_Name, "WGS84[DD.ddddd]");
                final Coordinate currentCoordinate = ct.transformCoordinate(new Coordinate(stop.getCoordX(), stop.getCoordY()));
                final Location tmsCoordinate = new Location("");
                tmsCoordinate.setLongitude(currentCoordinate.getX());
                tmsCoordinate.setLatitude(currentCoordinate.getY());
                return tmsCoordinate;
            }

            @Override
            public int getTMSType() {
                return 0;
            }
        });
        finish();
    }

    /**
     * Show the fragment on top of the given stack
     */
    @Override
    public void showFragment(final Stack<String> backStack, final FragmentTransaction ft) {
        // Uses peek, not pop, so the top tag stays on the stack; if no fragment has that tag,
        // currentFragment keeps its old value, and the cast fails for a fragment that is not an
        // SJPFragment.
        final String topFragmentTag = backStack.peek();

        final Fragment nextFragemnt = getSupportFragmentManager().findFragmentByTag(topFragmentTag);
        if (nextFragemnt != null) {
            ft.attach(nextFragemnt);
            nextFragemnt.onResume();
            currentFragment = (SJPFragment) nextFragemnt;
        }
    }

    /**
     * Adds a new fragment depending on what the user selected.
     *
     * @param newFragment
     *            is the new fragment to add
     */
    @Override
    public void addFragment(final SJPFragment newFragment) {
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // A null fragment is ignored and the stack stays as it was.
        if (newFragment != null) {
            // A random UUID keeps each tag unique, so two fragments of the same class still get
            // separate stack entries.
            final String tag = UUID.randomUUID().toString();
            ft.add(R.id.container, newFragment, tag).commit();
            currentFragment = newFragment;
            backStack.push(tag);
        }
    }

    @Override
    protected void reloadTheLastVisitedFragment() {
        // start with the stop selection
        final PointAddingFragment stopFragment = new PointAddingFragment();
        final Bundle bundle = new Bundle();
        stopFragment.setArguments(bundle);
        // The key goes into the bundle after setArguments; it still reaches the fragment because
        // it is the same Bundle instance the fragment was given.
        bundle.putString("POINT_TYPE", EOSPointPickerActivity.STOP_FOR_EOS);
        addFragment(stopFragment);
    }

    @Override
    public void onDestroy() {
        // Clears the stop saved in onCreate so it does not stay in the global store after the
        // picker closes.
        GlobalDataManager.getInstance().removeGlobalValue(STOP_FOR_EOS);
        super.onDestroy();
    }
}
