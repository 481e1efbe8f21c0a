/*
 * Keeps the center, zoom level and markers as plain fields, downloads tiles one at a time on a
 * background thread into an in-memory map and redraws on demand; every move of the center goes
 * through moveTo, so overlays and zoom listeners hear of each one.
 */
package org.osmdroid.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ixvatro.common.map.MapOverlay;
import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;

import org.osmdroid.ResourceProxy;
import org.osmdroid.bonuspack.overlays.BasicInfoWindow;
import org.osmdroid.bonuspack.overlays.CurrentPositionOverlay;
import org.osmdroid.bonuspack.overlays.MapEventsReceiver;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.MdvMRCVTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayManager;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the map view of the osmdroid fork this app was built against (served by no
 * registry). It shows the app's map coordinates at the zoom levels of its map configuration: the
 * tiles of the level from the tile server (named by the app's MRCV tile source), the selected trip,
 * the overlays and the points (markers) on top. Dragging moves the map, double tap zooms in, taps
 * and long presses go to the map events receiver and the markers.
 */
public class MapView extends View implements MainLoop.HeartbeatListener {

    private MapConfiguration config;
    private double centerX = -1;
    private double centerY = -1;
    private int zoomLevel;
    private float mapOrientation;
    private int structuralLevel = Overlay.NO_STRUCTURAL_LEVEL;
    private boolean running;
    private boolean automaticallyCleanUpOnDetach = true;
    private Trip trip;
    private final OverlayManager overlays = new OverlayManager();
    private final ArrayList<Marker> points = new ArrayList<>();
    private MapEventsReceiver mapEventsReceiver;
    private MapListener mapListener;
    private MapSurfaceView.MapActionListener mapActionListener;
    private BasicInfoWindow.OnInfoWindowsClickListener stopOnInfoWindowsClickListener;
    private Marker.OnMarkerClickListener stopOnMarkerClickListener;
    private Marker.OnMarkerClickListener pointOnMarkerClickListener;
    private MapOverlay mapOverlay;
    private final HashMap<String, Bitmap> tiles = new HashMap<>();
    private final ExecutorService tileLoader = Executors.newSingleThreadExecutor();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;

    public MapView(Context context, ResourceProxy resourceProxy) {
        this(context, (AttributeSet) null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                Projection pj = getProjection();
                GeoPoint moved = pj.fromPixels((int) (getWidth() / 2f + dx), (int) (getHeight() / 2f + dy));
                moveTo(moved.getLongitude(), moved.getLatitude(), zoomLevel);
                if (mapListener != null)
                    mapListener.onScroll(new ScrollEvent(MapView.this, (int) dx, (int) dy));
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                setViewport((int) centerX, (int) centerY, zoomLevel + 1);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return onTap((int) e.getX(), (int) e.getY());
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mapEventsReceiver != null)
                    mapEventsReceiver.longPressHelper(getProjection().fromPixels((int) e.getX(), (int) e.getY()));
            }
        });
    }

    // ---- configuration and listeners

    public void setMapConfig(MapConfiguration config) {
        this.config = config;
        if (config != null && config.getZoomlevel(zoomLevel) == null)
            zoomLevel = config.getMinZoomlevel();
        tiles.clear();
        overlays.onMapConfig(config);
        invalidate();
    }

    public MapConfiguration getMapConfig() {
        return config;
    }

    /**
     * Does nothing in this stub, while osmdroid's MapView turns on pinch-to-zoom here, so the stub
     * zooms only by double tap and through its viewport methods.
     */
    public void setMultiTouchControls(boolean on) {
    }

    /**
     * Ignored in this stub, while osmdroid scales tiles to the screen density here; the stub
     * always draws each tile at the zoom level's tilePixelWidth by tilePixelHeight pixels.
     */
    public void setTilesScaledToDpi(boolean on) {
    }

    public void setMapEventsReceiver(MapEventsReceiver receiver) {
        mapEventsReceiver = receiver;
    }

    public void setMapListener(MapListener listener) {
        mapListener = listener;
    }

    public void setMapActionListener(MapSurfaceView.MapActionListener listener) {
        mapActionListener = listener;
    }

    public void setStopOnInfoWindowsClickListener(BasicInfoWindow.OnInfoWindowsClickListener listener) {
        stopOnInfoWindowsClickListener = listener;
    }

    public void setStopOnMarkerClickListener(Marker.OnMarkerClickListener listener) {
        stopOnMarkerClickListener = listener;
    }

    public void setPointOnMarkerClickListener(Marker.OnMarkerClickListener listener) {
        pointOnMarkerClickListener = listener;
    }

    public void setMapOverlay(MapOverlay mapOverlay) {
        this.mapOverlay = mapOverlay;
    }

    public void setAutomaticallyCleanUpOnDetach(boolean cleanUp) {
        automaticallyCleanUpOnDetach = cleanUp;
    }

    // ---- lifecycle

    public void startMap() {
        if (!running)
            MainLoop.getInstance().addListener(this);
        running = true;
        invalidate();
    }

    public void startMap(GeoPoint center) {
        startMap(center, false);
    }

    /** Starts the map at center, or where it was when keepViewport is set and it has a position. */
    public void startMap(GeoPoint center, boolean keepViewport) {
        if (!keepViewport || centerX < 0)
            moveTo(center.getLongitude(), center.getLatitude(), zoomLevel);
        startMap();
    }

    public void pauseMap() {
        MainLoop.getInstance().removeListener(this);
        running = false;
    }

    public void onDetach() {
        pauseMap();
        for (Overlay overlay : new ArrayList<>(overlays))
            overlay.onDetach(this);
        overlays.clear();
        points.clear();
        tileLoader.shutdownNow();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (automaticallyCleanUpOnDetach)
            onDetach();
        super.onDetachedFromWindow();
    }

    @Override
    public void onHeartbeat(long timeSinceLastBeat) {
        if (overlays.onHeartbeat(timeSinceLastBeat))
            postInvalidate();
    }

    // ---- viewport

    public void setViewport(int x, int y) {
        moveTo(x, y, zoomLevel);
    }

    public void setViewport(int x, int y, int zoomLevel) {
        int zoom = zoomLevel;
        if (config != null)
            zoom = Math.max(config.getMinZoomlevel(), Math.min(config.getMaxZoomlevel(), zoomLevel));
        moveTo(x, y, zoom);
    }

    private void moveTo(double x, double y, int zoom) {
        boolean zoomed = zoom != zoomLevel;
        centerX = x;
        centerY = y;
        zoomLevel = zoom;
        overlays.onViewportChanged(getMapCenterOdv(), zoomLevel);
        if (zoomed) {
            if (mapListener != null)
                mapListener.onZoom(new ZoomEvent(this, zoomLevel));
            if (mapActionListener != null)
                mapActionListener.onZoomlevelChanged(null, zoomLevel);
        }
        invalidate();
    }

    public Odv getMapCenterOdv() {
        return new Odv(centerX, centerY);
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public Projection getProjection() {
        MapConfiguration.ZoomlevelConfiguration zl = config != null ? config.getZoomlevel(zoomLevel) : null;
        return new Projection(centerX, centerY, getWidth(), getHeight(), zoomLevel,
                zl != null ? zl.getPixelToWorldFactorX() : 1d, zl != null ? zl.getPixelToWorldFactorY() : 1d);
    }

    public float getMapOrientation() {
        return mapOrientation;
    }

    public void setMapOrientation(float degrees) {
        mapOrientation = degrees;
        invalidate();
    }

    public int getStructuralLevel() {
        return structuralLevel;
    }

    public void setStructuralLevel(int level) {
        structuralLevel = level;
        overlays.onStructuralLevel(level);
        updateAllOverlays();
    }

    public void updateAllOverlays() {
        overlays.onViewportChanged(getMapCenterOdv(), zoomLevel);
        postInvalidate();
    }

    /** Centres the map on the origin the user chose. */
    public void zoomToPoint() {
        Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
        if (origin != null)
            zoomToPoint(origin);
    }

    public void zoomToPoint(Odv point) {
        if (point != null && point.hasValidCoordinates())
            setViewport((int) point.getCoordX(), (int) point.getCoordY(), AppConfig.getInstance().Map_Surroundings_MinZoomlevel);
    }

    /** Centres the trip and takes the closest zoom level at which all of it fits. */
    public void zoomToRoute(Trip trip) {
        if (trip == null || config == null)
            return;
        Rect box = trip.getBoundingBox();
        int zoom = config.getMinZoomlevel();
        for (int z = config.getMinZoomlevel(); z <= config.getMaxZoomlevel(); z++) {
            MapConfiguration.ZoomlevelConfiguration zl = config.getZoomlevel(z);
            if (zl != null && Math.abs(box.right - box.left) * zl.getPixelToWorldFactorX() <= getWidth()
                    && Math.abs(box.top - box.bottom) * zl.getPixelToWorldFactorY() <= getHeight())
                zoom = z;
        }
        moveTo((box.left + box.right) / 2d, (box.top + box.bottom) / 2d, zoom);
    }

    /** Shows the selected trip and zooms to it. */
    public void setTrip() {
        setTrip(true);
    }

    public void setTrip(boolean zoomToTrip) {
        trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
        if (zoomToTrip)
            zoomToRoute(trip);
        invalidate();
    }

    // ---- points and overlays

    public List<Overlay> getOverlayManager() {
        return overlays;
    }

    public void removeCurrentPositionOverlay() {
        for (Overlay overlay : new ArrayList<>(overlays))
            if (overlay instanceof CurrentPositionOverlay)
                overlays.remove(overlay);
    }

    /** Shows a point; type 1 is a stop, whose taps go to the stop listener, others to the point listener. */
    public Marker addPoint(Odv odv, int type) {
        return addPoint(odv, type, true, type == 1 ? stopOnMarkerClickListener : pointOnMarkerClickListener);
    }

    public Marker addPoint(Odv odv, int type, boolean infoWindowOnTap) {
        return addPoint(odv, type, infoWindowOnTap, type == 1 ? stopOnMarkerClickListener : pointOnMarkerClickListener);
    }

    /** Shows a point; taps go to the listener, and open its info window when the listener leaves them. */
    public Marker addPoint(Odv odv, int type, boolean infoWindowOnTap, Marker.OnMarkerClickListener listener) {
        Marker marker = new Marker(getContext(), odv);
        marker.setzOrder(type);
        marker.setOnMarkerClickListener(listener);
        points.add(marker);
        postInvalidate();
        return marker;
    }

    public void removePoint(Marker marker) {
        points.remove(marker);
        postInvalidate();
    }

    public void removeAllPoints() {
        points.clear();
        postInvalidate();
    }

    public void removePointsWithOriginOverlay(String origin) {
        for (Marker marker : new ArrayList<>(points))
            if (origin != null && origin.equals(marker.getOverlayOrigin()))
                points.remove(marker);
        postInvalidate();
    }

    private boolean onTap(int x, int y) {
        for (int i = points.size() - 1; i >= 0; i--) {
            Marker marker = points.get(i);
            if (!marker.hitTest(x, y, this))
                continue;
            if (marker.isInfoWindowShown() && stopOnInfoWindowsClickListener != null
                    && stopOnInfoWindowsClickListener.onInfoWindowClick(marker, this))
                return true;
            Marker.OnMarkerClickListener listener = marker.getOnMarkerClickListener();
            if (listener != null && listener.onMarkerClick(marker, this))
                return true;
            marker.showInfoWindow();
            invalidate();
            return true;
        }
        return mapEventsReceiver != null && mapEventsReceiver.singleTapConfirmedHelper(getProjection().fromPixels(x, y));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Unlike osmdroid's MapView, the gesture listener handles no fling, so the map stops
        // moving as soon as the finger lifts.
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        for (Overlay overlay : new ArrayList<>(overlays))
            overlay.setSize(w, h);
    }

    // ---- drawing

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xee, 0xee, 0xe6));
        canvas.save();
        canvas.rotate(mapOrientation, getWidth() / 2f, getHeight() / 2f);
        drawTiles(canvas);
        drawTrip(canvas);
        overlays.onDraw(canvas, this);
        OverlayManager markers = new OverlayManager();
        markers.addAll(points);
        markers.onDraw(canvas, this);
        canvas.restore();
    }

    private void drawTiles(Canvas canvas) {
        MapConfiguration.ZoomlevelConfiguration zl = config != null ? config.getZoomlevel(zoomLevel) : null;
        String baseUrl = AppConfig.getInstance().Map_Layer1_BaseUrl;
        if (zl == null || baseUrl == null)
            return;
        MdvMRCVTileSource source = new MdvMRCVTileSource(null, ResourceProxy.string.mapnik, zl.tilePixelWidth, ".png");
        Projection pj = getProjection();
        GeoPoint topLeft = pj.fromPixels(0, 0);
        GeoPoint bottomRight = pj.fromPixels(getWidth(), getHeight());
        int firstColumn = Math.max(0, (int) ((topLeft.getLongitude() - zl.realOffsetX) / zl.getRealTileWidth()));
        int lastColumn = Math.min(zl.numberOfTilesX - 1, (int) ((bottomRight.getLongitude() - zl.realOffsetX) / zl.getRealTileWidth()));
        int firstRow = Math.max(0, (int) ((topLeft.getLatitude() - zl.realOffsetY) / zl.getRealTileHeight()));
        int lastRow = Math.min(zl.numberOfTilesY - 1, (int) ((bottomRight.getLatitude() - zl.realOffsetY) / zl.getRealTileHeight()));
        Point corner = new Point();
        for (int column = firstColumn; column <= lastColumn; column++) {
            for (int row = firstRow; row <= lastRow; row++) {
                final String url = source.getTileURLString(new MapTile(zl.zoomlevelIndex + AppConfig.getInstance().Map_OsmDroid_TileZoom_Offset, column, row));
                Bitmap tile;
                synchronized (tiles) {
                    tile = tiles.get(url);
                }
                pj.toPixels(new GeoPoint(zl.realOffsetY + row * zl.getRealTileHeight(), zl.realOffsetX + column * zl.getRealTileWidth(), true), corner);
                if (tile != null)
                    canvas.drawBitmap(tile, null, new Rect(corner.x, corner.y, corner.x + zl.tilePixelWidth, corner.y + zl.tilePixelHeight), paint);
                else
                    loadTile(url);
            }
        }
    }

    /**
     * Tiles live only in memory in this stub, unlike osmdroid's tile providers, which also cache
     * them on storage. A null entry marks a tile as requested, and a failed or undecodable
     * download leaves that null in place, so such a tile is not asked for again until setMapConfig
     * clears the map.
     */
    private void loadTile(final String url) {
        synchronized (tiles) {
            if (tiles.containsKey(url))
                return;
            tiles.put(url, null);
        }
        if (tileLoader.isShutdown())
            return;
        tileLoader.execute(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    Bitmap tile = BitmapFactory.decodeStream(in);
                    if (tile != null) {
                        synchronized (tiles) {
                            tiles.put(url, tile);
                        }
                        postInvalidate();
                    }
                } catch (Exception e) {
                    // the tile stays empty
                }
            }
        });
    }

    private void drawTrip(Canvas canvas) {
        if (trip == null)
            return;
        Projection pj = getProjection();
        paint.setColor(Color.rgb(0x1e, 0x5a, 0xc8));
        paint.setStrokeWidth(8);
        Point from = new Point();
        Point to = new Point();
        for (PartialTrip partialTrip : trip.getPartialTrips()) {
            RoutePoint last = null;
            for (RoutePoint point : partialTrip.getRoute().getPoints()) {
                if (last != null) {
                    pj.toPixels(new GeoPoint(last.y, last.x, true), from);
                    pj.toPixels(new GeoPoint(point.y, point.x, true), to);
                    canvas.drawLine(from.x, from.y, to.x, to.y, paint);
                }
                last = point;
            }
        }
    }
}
