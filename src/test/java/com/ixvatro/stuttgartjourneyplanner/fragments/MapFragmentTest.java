package com.ixvatro.stuttgartjourneyplanner.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.map.layer.RotatableLayer;
import com.ixvatro.common.map.layer.SurroundingPointsLayer;
import com.ixvatro.common.map.layer.VehicleLocationLayer;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.ShellDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * The map from the drawer against the tile server's stand-in: its configuration loads, the map
 * gets its layers and shows the stops around its centre and the vehicles with their icons; a map type chosen is drawn
 * with its configuration loaded; a line's map draws the line's stops also when they arrive before the map is built.
 */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {
    private ShellDriver app;
    private Process tiles;

    @Before
    public void start() throws Exception {
        app = new ShellDriver();
        tiles = ShellDriver.startTiles();
    }

    @After
    public void stop() {
        app.stop();
        tiles.destroy();
    }

    @Test
    public void mapFromTheDrawerLoadsItsConfigurationAndLayersAndShowsTheStopsAndVehiclesAround() throws Exception {
        app.drawer(5);
        assertTrue(app.activity.currentFragment instanceof MapFragment);
        MapSurfaceView map = app.activity.findViewById(R.id.map_view);
        ShellDriver.await(() -> map.getMapConfiguration() != null && map.getMapConfiguration().isValid());
        assertTrue(map.getMapConfiguration().isValid());
        assertFalse(map.getLayers().isEmpty());
        // zoomed in (a double tap a level) as far as the map shows stops, the stops the journey planner finds around
        // the centre pass the map's filter of means of transport
        for (int level = 0; level < 3; level++) map.zoomIn();
        ShellDriver.await(() -> points(map, SurroundingPointsLayer.class) > 0);
        assertTrue(points(map, SurroundingPointsLayer.class) > 0);
        // the vehicles on their way have the icon of their means of transport that the vehicle layer draws them with
        ShellDriver.await(() -> points(map, VehicleLocationLayer.class) > 0);
        for (RotatableLayer layer : map.getLayers())
            if (layer instanceof VehicleLocationLayer)
                for (PointLayer.InteractablePoint vehicle : ((PointLayer) layer).getPoints())
                    assertNotNull(vehicle.odv.getType(), ImageHelper.getBitmap(app.activity, "map_type_" + vehicle.odv.getType()));
        assertTrue(points(map, VehicleLocationLayer.class) > 0);
    }

    @Test
    public void mapTypeChosenInItsDialogIsDrawnWithItsConfigurationLoaded() throws Exception {
        app.drawer(5);
        MapSurfaceView map = app.activity.findViewById(R.id.map_view);
        ShellDriver.await(() -> map.getMapConfiguration() != null && map.getMapConfiguration().isValid());
        MapConfiguration shown = map.getMapConfiguration();
        app.tap(R.id.map_type_selection_button);
        ListView types = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        types.performItemClick(null, 0, 0);
        ShellDriver.await(() -> map.getMapConfiguration() != shown);
        ShellDriver.idle();
        assertTrue(map.getMapConfiguration().isValid());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lineWhoseStopsArriveBeforeItsMapIsBuiltIsDrawnWithoutAFailure() throws Exception {
        // The map builds its view only once the line's stops have come.
        app.activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle state) {
                if (!(f instanceof MapFragment)) return;
                Line line = (Line) f.getArguments().getSerializable("Line");
                try {
                    for (int i = 0; i < 100 && line.getMainLineStopSequence() == null; i++) Thread.sleep(50);
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }, false);
        // An exception while the answer is handled is printed by the HTTP layer, and the answer counts as failed.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(printed, true));
        try {
            app.drawer(4);
            app.type(R.id.lines_origin_textview, "U14");
            ListView lines = app.list(R.id.lines_request_list);
            ShellDriver.await(() -> ShellDriver.count(lines) > 0);
            app.tapRow(lines, 0);
            MapSurfaceView map = app.activity.findViewById(R.id.map_view);
            ShellDriver.await(() -> points(map, PointLayer.class) > 0);
            assertTrue(points(map, PointLayer.class) > 0);
        } finally {
            System.setErr(err);
        }
        assertFalse(printed.toString(), printed.toString().contains("fragments.MapFragment."));
    }

    static int points(MapSurfaceView map, Class<? extends PointLayer> type) {
        int points = 0;
        for (RotatableLayer layer : map.getLayers())
            if (layer.getClass() == type) points += ((PointLayer) layer).getPoints().size();
        return points;
    }
}
