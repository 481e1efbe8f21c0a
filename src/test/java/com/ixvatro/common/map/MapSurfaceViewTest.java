package com.ixvatro.common.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;

import com.ixvatro.VVSMobil.VVSMobilMainActivity;
import com.ixvatro.common.R;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.stuttgartjourneyplanner.ShellDriver;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerAppConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The live map of the drawer against the tile server stand-in (stubs/tileserver): the map takes
 * its zoom levels from the server's configuration and draws the server's tiles around the start
 * position.
 */
@RunWith(RobolectricTestRunner.class)
public class MapSurfaceViewTest {
    private Process tileServer;

    @After
    public void tearDown() {
        tileServer.destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveMapShowsTheServersZoomLevelsAndTiles() throws Exception {
        VVSMobilMainActivity activity = Robolectric.buildActivity(VVSMobilMainActivity.class).setup().get();
        tileServer = ShellDriver.startTiles();

        activity.changeForegroundStack(StuttgartJourneyPlannerAppConfig.getInstance().NavigationDrawerItems.indexOf("live_map"));
        idle();
        MapSurfaceView map = activity.findViewById(R.id.map_view);
        for (int i = 0; i < 100 && (map.getMapConfiguration() == null || !map.getMapConfiguration().isValid()); i++) {
            Thread.sleep(100);
            idle();
        }
        MapConfiguration levels = map.getMapConfiguration();
        assertEquals(8, levels.getNumberOfZoomlevels());
        assertEquals(4, levels.getZoomlevel(2).numberOfTilesX);
        assertEquals(0, map.getZoomlevel());

        // What the render thread does on a device: each frame asks for the missing tiles, later
        // frames draw the loaded ones.
        final List<Rect> drawn = new ArrayList<>();
        Canvas frame = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                drawn.add(new Rect(dst));
            }
        };
        for (int i = 0; i < 100 && drawn.isEmpty(); i++) {
            map.drawLayers(frame);
            Thread.sleep(100);
        }
        // Zoom level 0 is one tile of the server's grid.
        assertEquals(1, drawn.size());
        assertEquals(256 * levels.getTileScaleFactor(), drawn.get(0).width(), 0.5);
    }
}
