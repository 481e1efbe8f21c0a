package com.ixvatro.stuttgartjourneyplanner.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.map.layer.RotatableLayer;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.ShellDriver;
import com.ixvatro.stuttgartjourneyplanner.map.layers.SJPParkingObjectLayer2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Park and ride from the drawer against the journey-planner stand-in: its car parks by name with their free
 * places, the name filter, and a car park opens on the map, which shows the car parks around it with
 * their icons.
 */
@RunWith(RobolectricTestRunner.class)
public class ParkAndRideFragmentTest {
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

    private String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void carParksAreListedFilteredAndOpenOnTheMap() throws Exception {
        app.drawer(8);
        assertTrue(app.activity.currentFragment instanceof ParkAndRideFragment);
        ListView parks = app.list(R.id.pr_table_body);
        ShellDriver.await(() -> ShellDriver.count(parks) == 3);
        assertEquals("P+R Bad Cannstatt", row(parks, 0, R.id.pr_name_tv));
        assertEquals("0", row(parks, 0, R.id.pr_free_space_tv));
        assertEquals("P+R Vaihingen", row(parks, 1, R.id.pr_name_tv));
        assertEquals("90", row(parks, 1, R.id.pr_free_space_tv));

        app.type(R.id.filter_edit_text, "Xyzzy");
        ShellDriver.await(() -> parks.getAdapter().getCount() == 0);
        assertEquals(0, parks.getAdapter().getCount());
        app.type(R.id.filter_edit_text, "vaihingen");
        ShellDriver.await(() -> parks.getAdapter().getCount() == 1);
        assertEquals("P+R Vaihingen", row(parks, 0, R.id.pr_name_tv));

        app.tapRow(parks, 0);
        assertTrue(app.activity.currentFragment instanceof MapFragment);
        // the map's parking layer asks the journey planner for the car parks around the chosen one
        MapSurfaceView map = app.activity.findViewById(R.id.map_view);
        ShellDriver.await(() -> MapFragmentTest.points(map, SJPParkingObjectLayer2.class) > 0);
        assertTrue(MapFragmentTest.points(map, SJPParkingObjectLayer2.class) > 0);
        for (RotatableLayer layer : map.getLayers())
            if (layer instanceof SJPParkingObjectLayer2)
                for (PointLayer.InteractablePoint park : ((PointLayer) layer).getPoints()) assertNotNull(park.odv.getName(), park.getIcon());
        // the chosen car park (at 760900) opens its tooltip and the map moves once by a quarter of its height,
        // so the car park stays in view
        ShellDriver.await(() -> map.getCenter().getCoordY() != 760900);
        double below = (760900 - map.getCenter().getCoordY()) * map.getConfig().getZoomlevel(map.getZoomlevel()).getPixelToWorldFactorX();
        assertEquals(map.getHeight() / 4, below, 1);
        for (RotatableLayer layer : map.getLayers())
            if (layer instanceof SJPParkingObjectLayer2)
                for (PointLayer.InteractablePoint park : ((PointLayer) layer).getPoints())
                    assertEquals(park.odv.getName(), park.odv.getCoordY() == 760900, park.getTooltip() != null);
    }
}
