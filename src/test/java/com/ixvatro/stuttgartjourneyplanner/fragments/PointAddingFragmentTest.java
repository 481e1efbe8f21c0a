package com.ixvatro.stuttgartjourneyplanner.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.VVSMobil.VVSEOSPointPickerActivity;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.util.coords.transformation.Coordinate;
import com.ixvatro.efa.util.coords.transformation.CoordinateTransformer;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.ShellDriver;
import com.ixvatro.stuttgartjourneyplanner.views.JourneyPlannerEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import de.rendavia.mticket.RenteroLibrary;
import de.rendavia.mticket.model.location.BaseLocation;

/**
 * The point picker of the trip search against the journey-planner stand-in: typed names suggest stops,
 * an unknown name says so, the picked stop fills the field and comes back in the history; the position
 * icon and the shop's stop picker take the stops around the device's position.
 */
@RunWith(RobolectricTestRunner.class)
public class PointAddingFragmentTest {
    private ShellDriver app;

    @Before
    public void start() throws Exception {
        app = new ShellDriver();
    }

    @After
    public void stop() {
        app.stop();
        GlobalDataManager.getInstance().removeGlobalValue("Origin");
        GlobalDataManager.getInstance().removeGlobalValue("Destination");
        // the position requests of one test's app are none of the next one's
        GlobalDataManager.getInstance().stopLocationListeners();
    }

    @Test
    public void typedNameSuggestsStopsAndThePickedOneBecomesTheOrigin() throws Exception {
        app.tap(R.id.connections_origin_textview);
        assertTrue(app.activity.currentFragment instanceof PointAddingFragment);

        app.type(R.id.point_adding_point_textview, "Xyzzy");
        View noResult = app.activity.findViewById(R.id.point_adding_no_result_text);
        ShellDriver.await(() -> noResult.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, noResult.getVisibility());

        app.type(R.id.point_adding_point_textview, "Vaihingen");
        ListView suggestions = app.list(R.id.point_adding_stoprequest_list);
        ShellDriver.await(() -> ShellDriver.count(suggestions) > 0);
        assertEquals("5006008", ((Odv) suggestions.getAdapter().getItem(0)).getID());
        app.tapRow(suggestions, 0);

        assertTrue(app.activity.currentFragment instanceof ConnectionsFragment);
        assertEquals("5006008", ((Odv) GlobalDataManager.getInstance().getGlobalValue("Origin")).getID());
        assertTrue(((TextView) app.activity.findViewById(R.id.connections_origin_textview)).getText().toString().startsWith("Vaihingen"));
    }

    @Test
    public void pickedStopIsOfferedInTheHistoryOfTheNextPick() throws Exception {
        app.pick(R.id.connections_destination_textview, "Hauptbahnhof");
        assertEquals("5006118", ((Odv) GlobalDataManager.getInstance().getGlobalValue("Destination")).getID());

        app.tap(R.id.connections_origin_textview);
        ListView history = app.list(R.id.point_adding_favourites_list_view);
        assertTrue(ShellDriver.count(history) > 0);
        app.tapRow(history, 0);
        assertEquals("5006118", ((Odv) GlobalDataManager.getInstance().getGlobalValue("Origin")).getID());
    }

    /** The device's location services, with the permissions granted and GPS as given. */
    private static LocationManager locations(boolean gps) {
        Application application = ApplicationProvider.getApplicationContext();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        return locations;
    }

    /** A GPS fix at the given place of the app's map (NBWT). */
    private static Location fix(double x, double y) {
        Coordinate at = new CoordinateTransformer("NBWT", "WGS84[DD.ddddd]").transformCoordinate(new Coordinate(x, y));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(at.getX());
        fix.setLatitude(at.getY());
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    @Test
    public void positionIconMakesTheStopNearestTheDeviceTheOrigin() throws Exception {
        LocationManager locations = locations(true);
        app.tap(R.id.connections_origin_textview);
        JourneyPlannerEditText field = app.activity.findViewById(R.id.point_adding_point_textview);
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, field.getWidth() - 1, 1, 0));
        ShellDriver.idle();
        // the device stands at Bad Cannstatt
        shadowOf(locations).simulateLocation(fix(3517100, 752600));
        ShellDriver.await(() -> app.activity.currentFragment instanceof ConnectionsFragment);

        assertTrue(app.activity.currentFragment instanceof ConnectionsFragment);
        assertEquals("5006021", ((Odv) GlobalDataManager.getInstance().getGlobalValue("Origin")).getID());
    }

    @Test
    public void surroundingsOfTheShopsStopPickerListStopsNearTheDevice() throws Exception {
        LocationManager locations = locations(false);
        VVSEOSPointPickerActivity picker = Robolectric.buildActivity(VVSEOSPointPickerActivity.class).setup().get();
        ShellDriver.idle();

        // with location services off the tab says so
        picker.findViewById(R.id.point_adding_environment_button).performClick();
        ShellDriver.idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        picker.findViewById(R.id.point_adding_environment_button).performClick();
        ShellDriver.idle();
        // the device stands at Vaihingen
        shadowOf(locations).simulateLocation(fix(3507000, 761000));
        ListView near = picker.findViewById(R.id.point_adding_favourites_list_view);
        ShellDriver.await(() -> ShellDriver.count(near) > 0);
        assertEquals("5006008", ((Odv) near.getAdapter().getItem(0)).getID());

        app.tapRow(near, 0);
        BaseLocation chosen = shadowOf(picker).getResultIntent().getParcelableExtra(RenteroLibrary.EXTRA_LOCATION);
        assertEquals("5006008", chosen.getId());
    }
}
