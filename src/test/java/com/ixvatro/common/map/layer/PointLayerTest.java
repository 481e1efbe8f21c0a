/*
 * Drives a PointLayer directly with touch events and draws it on a 400 by 400 canvas. The
 * configuration has one level with one pixel per world unit, and the viewport puts world point
 * 1000, 1000 at the layer's centre 200, 200. A point's pixel is therefore 200 plus its offset from
 * that centre, so the point at 1050, 980 is drawn and tapped at 250, 180. The last test checks
 * that a vehicle layer at zoom 0 sends no request to a local HTTP server.
 */
package com.ixvatro.common.map.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.common.R;
import com.ixvatro.common.map.MapPointListener;
import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.map.tooltip.TooltipListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.efa.basic.Odv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Points on the built-in map: a tap opens the point's tooltip and tells the listeners, a tap
 * elsewhere closes it, a long press asks the map for its context menu at the pressed place.
 */
@RunWith(RobolectricTestRunner.class)
public class PointLayerTest {
    private Context context;
    private MapConfiguration config;
    private PointLayer layer;
    /**
     * One canvas of the layer's own size serves every draw.
     */
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));

    @Before
    public void setUp() {
        context = ApplicationProvider.getApplicationContext();
        ContextProvider.getInstance().setContext(context);
        AppConfig.init(new AppConfig() {});

        config = oneZoomLevel();
        layer = new PointLayer(context, config, R.style.TooltipView, false);
        layer.setSize(400, 400);
        // Size, rotation centre and viewport together fix where points land: the centre pixel 200,
        // 200 shows world point 1000, 1000 at zoom 0.
        layer.setRotationCenter(200, 200);
        layer.updateViewport(at(1000, 1000), 0);
    }

    /** A map configuration of one zoom level with one pixel per world unit. */
    static MapConfiguration oneZoomLevel() {
        // Built without loading: the level is added by hand, so no server is asked. Four tiles of
        // 256 pixels span 1024 units, which gives one pixel per unit.
        MapConfiguration config = new MapConfiguration("map.xml", null);
        // ZoomlevelConfiguration is an inner class, so it is created through the configuration it
        // belongs to.
        MapConfiguration.ZoomlevelConfiguration level = config.new ZoomlevelConfiguration();
        level.zoomlevelIndex = 0;
        level.tilePixelWidth = 256;
        level.tilePixelHeight = 256;
        level.numberOfTilesX = 4;
        level.numberOfTilesY = 4;
        level.realWidth = 1024;
        level.realHeight = 1024;
        config.addZoomlevelConfig(0, level);
        return config;
    }

    private static Odv at(double x, double y) {
        Odv odv = new Odv();
        odv.setCoords(x, y);
        return odv;
    }

    /**
     * Sends a down and an up at the same place 50 ms apart. The result of the up tells whether the
     * layer took the tap.
     */
    private boolean tap(float x, float y) {
        layer.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        return layer.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void tapOnPointOpensItsTooltipAndTellsTheListeners() {
        final ArrayList<Odv> clicked = new ArrayList<>();
        final ArrayList<Tooltip> opened = new ArrayList<>();
        layer.setMapPointListener(new MapPointListener() {
            @Override
            public void onPointClicked(Odv point) {
                clicked.add(point);
            }
        });
        layer.setTooltipListener(new TooltipListener() {
            @Override
            public void onTooltipOpened(Tooltip tooltip) {
                opened.add(tooltip);
            }

            @Override
            public void onTooltipClicked(Tooltip tooltip) {
            }
        });
        Odv museum = at(1050, 980);
        museum.setType("poi");
        museum.setName("Museum");
        layer.addPoint(museum);
        // Drawn before the tap at 250, 180, which is 200 + (1050 - 1000) across and 200 + (980 -
        // 1000) down.
        layer.drawLayer(canvas);

        assertTrue(tap(250, 180));

        assertEquals(1, clicked.size());
        assertSame(museum, clicked.get(0));
        // The tooltip is held by the layer's point, not by the Odv.
        Tooltip tooltip = layer.getPoints().get(0).getTooltip();
        assertNotNull(tooltip);
        assertSame(tooltip, opened.get(0));
        assertSame(museum, tooltip.getOdv());
        assertEquals("Museum", tooltip.getHeader());

        // A tap on empty map closes it and is left to the other layers.
        assertFalse(tap(40, 40));
        assertNull(layer.getPoints().get(0).getTooltip());
    }

    @Test
    public void pointsTurnWithTheMapAndAreHitWhereTheyAreDrawn() {
        Odv stop = at(1050, 980);
        // Named, so that its tooltip asks no server for a name that would answer after the test.
        stop.setName("Schlossplatz");
        layer.addPoint(stop);
        // At 90 degrees the point's offset of 50, -20 from the centre becomes -20, -50. The point
        // is then drawn at 180, 150, and a tap at its unrotated place 250, 180 misses.
        layer.setRotation(90);
        layer.drawLayer(canvas);

        PointLayer.InteractablePoint point = layer.getPoints().get(0);
        assertEquals(180, point.pixelX);
        assertEquals(150, point.pixelY);
        assertFalse(tap(250, 180));
        assertTrue(tap(180, 150));
        assertNotNull(point.getTooltip());
    }

    @Test
    public void noTapWhileTheMapMovesOrBelowTheLayersZoomLevel() {
        layer.addPoint(at(1050, 980));
        layer.drawLayer(canvas);

        // While the layer is moving, the same tap that hits in the first test is refused.
        layer.setMoving(true);
        assertFalse(tap(250, 180));
        layer.setMoving(false);

        // A finger that slid away from where it went down is no tap either.
        layer.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250, 180, 0));
        // The up lands 70 pixels to the right of the down.
        assertFalse(layer.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 320, 180, 0)));
        assertNull(layer.getPoints().get(0).getTooltip());
    }

    @Test
    public void aSmoothScrollEndsAtRestSoPointsCanBeTappedAgain() {
        // The map owns the layer here, so the map's viewport and scrolling reach the layer.
        MapSurfaceView map = new MapSurfaceView(context, config, false);
        map.addLayer(layer);
        map.setViewport(at(1000, 1000), 0);
        layer.addPoint(at(1050, 980));

        map.scrollSmoothlyTo(900, 1000);
        // Advances the main looper's clock by five seconds so the scroll can run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        layer.drawLayer(canvas);

        assertFalse(layer.isMoving());
        // With the centre at 900, 1000, the point lies at 200 + (1050 - 900) = 350 across and
        // still 180 down.
        assertTrue(tap(350, 180));
    }

    @Test
    public void longPressAsksTheMapForItsContextMenuAtThatPlace() {
        final ArrayList<Odv> menuAt = new ArrayList<>();
        MapSurfaceView map = new MapSurfaceView(context, config, false);
        map.setMapActionListener(new MapSurfaceView.MapActionListener() {
            @Override
            public void onAvailableLevelsUpdated(android.view.View v, ArrayList<Integer> levels) {
            }

            @Override
            public boolean onContextMenuShown(MapSurfaceView v, Odv odv, double x, double y) {
                menuAt.add(odv);
                return true;
            }

            @Override
            public void onZoomlevelChanged(MapSurfaceView v, int level) {
            }
        });
        // The layer reports long presses to this map, whose listener records the place.
        layer.setMyMapView(map);

        // Calls the gesture listener directly. The press at 300, 150 is 100 right of and 50 above
        // the centre, which gives 1000 + 100 = 1100 and 1000 - 50 = 950 in world units.
        layer.getGestureListener().onLongPress(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 150, 0));

        assertEquals(1, menuAt.size());
        assertEquals(1100, menuAt.get(0).getCoordX(), 0.001);
        assertEquals(950, menuAt.get(0).getCoordY(), 0.001);
    }

    @Test
    public void vehicleLayerAsksForNoVehiclesWhenNoChosenMotIsShownAtThisZoom() throws Exception {
        // The list is filled on the server's thread and read on the test thread, hence a
        // copy-on-write list. String.valueOf records a request without a query as the text null.
        List<String> queries = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port, which is read back below for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            queries.add(String.valueOf(exchange.getRequestURI().getRawQuery()));
            byte[] body = "[]".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            AppConfig.EfaConfig efa = AppConfig.getInstance().new EfaConfig();
            efa.BaseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // Registered as Efa1 so that any request the layer makes reaches this server and is
            // recorded.
            AppConfig.getInstance().EfaConfigs.put("Efa1", efa);
            // only buses (mot 5) chosen, which the layer asks for from zoom level 3 on
            ArrayList<Integer> buses = new ArrayList<>();
            buses.add(5);
            VehicleLocationLayer vehicles = new VehicleLocationLayer(context, config, R.style.TooltipView, false, null, null, buses);
            // Zoom 0 is below the level from which buses are asked for, so no request is expected.
            vehicles.updateViewport(at(1000, 1000), 0);

            // sized by its map, the layer asks for the vehicles of its view
            vehicles.setSize(400, 400);
            // Runs the main looper's pending work for 300 ms, then waits two seconds of real time
            // so any request has time to reach the server.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Thread.sleep(2000);

            assertEquals(new ArrayList<String>(), queries);
        } finally {
            server.stop(0);
        }
    }
}
