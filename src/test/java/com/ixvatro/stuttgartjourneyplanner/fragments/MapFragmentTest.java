package com.ixvatro.stuttgartjourneyplanner.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.ShellDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The map from the drawer against the tile server's stand-in: its configuration loads and the map
 * gets its layers.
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
    public void mapFromTheDrawerLoadsItsConfigurationAndLayers() throws Exception {
        app.drawer(5);
        assertTrue(app.activity.currentFragment instanceof MapFragment);
        MapSurfaceView map = app.activity.findViewById(R.id.map_view);
        ShellDriver.await(() -> map.getMapConfiguration() != null && map.getMapConfiguration().isValid());
        assertTrue(map.getMapConfiguration().isValid());
        assertFalse(map.getLayers().isEmpty());
    }
}
