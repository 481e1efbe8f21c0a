package com.ixvatro.stuttgartjourneyplanner.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.VVSMobil.VVSEOSPointPickerActivity;
import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.map.layer.RotatableLayer;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;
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

import java.time.Duration;
import java.util.ArrayList;

import de.rendavia.mticket.RenteroLibrary;
import de.rendavia.mticket.model.location.BaseLocation;

/**
 * The point picker of the trip search against the journey-planner stand-in: typed names suggest stops,
 * an unknown name says so, the picked stop fills the field and comes back in the history; the position
 * icon and the shop's stop picker take the stops around the device's position; a place long-pressed on the
 * map is named after the stop near it and taken by a tap on its tooltip, a station long-pressed on the net plan
 * likewise.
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

    @Test
    public void placeLongPressedOnTheMapIsNamedAndItsTooltipMakesItTheOrigin() throws Exception {
        Process tiles = ShellDriver.startTiles();
        try {
            // the map type chosen last time: the map (the picker's first entry is the network plan)
            MapSurfaceView map = originsMap(1);
            int x = map.getWidth() / 2, y = map.getHeight() / 2;

            // no stop lies near the map's first centre
            longPress(map, x, y);
            ShellDriver.await(() -> "Unbekannter Ort".equals(tooltip(map).getHeader()));
            assertEquals("Unbekannter Ort", tooltip(map).getHeader());

            map.setViewport(3512600, 757700);
            longPress(map, x, y);
            ShellDriver.await(() -> "Marienplatz".equals(tooltip(map).getHeader()));
            assertEquals("Marienplatz", tooltip(map).getHeader());

            tapTooltip(map);
            assertTrue(app.activity.currentFragment instanceof ConnectionsFragment);
            Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
            assertEquals("Marienplatz", origin.getName());
            assertEquals("coord", origin.getType());
        } finally {
            tiles.destroy();
        }
    }

    @Test
    public void stationLongPressedOnTheNetPlanIsTakenAsTheOrigin() throws Exception {
        Process tiles = ShellDriver.startTiles();
        try {
            // the picker's map on its first map type, the net plan
            MapSurfaceView map = originsMap(0);
            ShellDriver.await(() -> GlobalDataManager.getInstance().getGlobalValue(GlobalDataManager.INTERACTIVE_NETPLAN_POINTS) != null);

            // one long press in the middle of Hauptbahnhof's station on the plan (the stand-in's square 9239..9389, 4547..4697)
            map.setViewport(9314, 4622);
            longPress(map, map.getWidth() / 2, map.getHeight() / 2);
            assertNotNull(tooltip(map));
            assertEquals("Hauptbahnhof", tooltip(map).getHeader());

            tapTooltip(map);
            assertTrue(app.activity.currentFragment instanceof ConnectionsFragment);
            Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
            assertEquals("5006118", origin.getID());
            assertEquals("stop", origin.getType());
            assertEquals("Hauptbahnhof", ((TextView) app.activity.findViewById(R.id.connections_origin_textview)).getText().toString());
        } finally {
            tiles.destroy();
        }
    }

    /** The origin's point picker opened on its map tab with the given map type, once the map's configuration is loaded. */
    private MapSurfaceView originsMap(int mapType) throws InterruptedException {
        ProfileManager.getInstance().getAppPreferences().edit().putInt(MapFragment.MAP_TYPE_SELECTION, mapType).commit();
        app.tap(R.id.connections_origin_textview);
        app.tap(R.id.point_adding_map_button);
        MapSurfaceView map = app.activity.currentFragment.getView().findViewById(R.id.map_view);
        ShellDriver.await(() -> map.getMapConfiguration() != null && map.getMapConfiguration().isValid());
        return map;
    }

    /** A tap on the open tooltip where it is drawn. */
    private static void tapTooltip(MapSurfaceView map) {
        draw(map);
        Tooltip tooltip = tooltip(map);
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, tooltip.getPosX(), tooltip.getPosY() - 2, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, tooltip.getPosX(), tooltip.getPosY() - 2, 0));
        ShellDriver.idle();
    }

    /** Presses the map as long as a long press takes; the map is drawn meanwhile, as its drawing thread does. */
    private static void longPress(MapSurfaceView map, int x, int y) {
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        draw(map);
        map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ShellDriver.idle();
    }

    /** Robolectric gives the map no surface: its layers and tooltips are drawn here as its thread draws them, until the tooltips have grown. */
    private static void draw(MapSurfaceView map) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 8; frame++) {
            for (RotatableLayer layer : new ArrayList<>(map.getLayers())) {
                layer.drawLayer(canvas);
                layer.drawTooltips(canvas);
            }
        }
    }

    private static Tooltip tooltip(MapSurfaceView map) {
        for (RotatableLayer layer : new ArrayList<>(map.getLayers()))
            if (layer instanceof PointLayer)
                for (PointLayer.InteractablePoint point : ((PointLayer) layer).getPoints())
                    if (point.getTooltip() != null) return point.getTooltip();
        return null;
    }
}
