/*
 * Draws routes as coloured polylines on a rotatable map layer, and lets the user bend a route's
 * line toward the finger with a long press. Each route is stored with its colour and a cache of
 * screen points. drawLayer rebuilds that cache through generatePath when the recalculation flag is
 * set or a path has no points yet, then strokes it. Changes to viewport, size, rotation, level
 * filter and map config set the flag. drawLayer clears it only when the map is not moving and the
 * width is at least 240. The paths list also serves as the lock for the recalculation flag.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.map.tooltip.TooltipListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;

import java.util.ArrayList;

/**
 * this layer is used to draw lines
 *
 */
public class LineLayer extends RotatableLayer {

    /**
     * Stroke width in pixels. initPaints reads it when a layer is built, so a change only affects
     * layers created afterwards; generatePath uses the resulting stroke width as its thinning
     * threshold.
     */
    public static int LINE_WIDTH = 8;
    /**
     * Half the side, in pixels, of the square around each cached point that routeTouched counts as
     * a hit.
     */
    private final static int DEFAULT_SNAP_RADIUS = 20;
    private static final String LOG_TAG = "LineLayer";

    private final Context context;
    private Odv center = new Odv();
    private int width;
    private int height;
    /**
     * Pixels per real-world unit at the current zoom level, derived from tile count times tile
     * pixel size divided by real size; while it is zero, updateViewport keeps trying to compute
     * it.
     */
    private double factorX;
    private double factorY;

    private int zoomlevel;
    /**
     * Only meaningful when Map_Indoor_Enabled is set; generatePath keeps points on this level and
     * the points right after them.
     */
    private int levelFilter;

    private boolean isMoving;
    private Paint paint;

    private final ArrayList<InteractablePath> paths = new ArrayList<InteractablePath>();
    /**
     * Set by any change that invalidates cached pixel points; read and written under the paths
     * lock.
     */
    private boolean requiresRecalculation = true;

    private TooltipListener tooltipListener = null;

    private MapSurfaceView mapView;
    /**
     * Elapsed-realtime of the last ACTION_DOWN, reset to -1 on release.
     */
    private long touchDownBegin;
    /**
     * True while a long press has grabbed a path; drawLayer then draws path touchedPathIndex bent
     * through touchDownX/touchDownY.
     */
    private boolean touchingMode;
    private float touchDownX;
    private float touchDownY;
    private int touchedPathIndex;

    /**
     * Set by any addPath call with enableMoving and cleared only by removeAll, so one movable
     * route turns on touch handling for every path.
     */
    private boolean movingOfRouteEnabled = false;

    /**
     * Pairs a route with its colour and the screen points cached for it, which generatePath
     * rebuilds.
     */
    private class InteractablePath {
        private final Route route;
        private final int color;
        private final ArrayList<Point> points = new ArrayList<>();
        private final Tooltip tooltip = null;

        public InteractablePath(Route route, int color) {
            this.route = route;
            this.color = color;
        }
    }

    public LineLayer(Context context, MapConfiguration config) {
        super(config);
        this.context = context;
        initPaints();
    }

    /**
     * Duplicates are allowed; the new entry has no points, so the next drawLayer generates them
     * even if the flag is clear.
     */
    public synchronized void addPath(Route route, int color, boolean enableMoving){
        if (enableMoving){
            movingOfRouteEnabled = true;
        }
        synchronized (paths) {
            paths.add(new InteractablePath(route, color));
        }
    }

    /**
     * Matches by reference identity, not equals.
     */
    protected boolean containsPath(Route route){
        synchronized (paths) {
            for (int i = paths.size() - 1; i >= 0; i--) {
                InteractablePath path = paths.get(i);
                if (path.route == route){
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void drawLayer(Canvas canvas) {
        // Nothing is drawn unless the inherited scaleFactor holds -1.
        if (scaleFactor != -1f) {
            return;
        }
        // Size is copied once so every path in this frame is projected with the same dimensions.
        int localWidth = this.width;
        int localHeight = this.height;

        synchronized (paths) {
            for (int pathIndex = 0; pathIndex < paths.size(); pathIndex++) {
                InteractablePath path = paths.get(pathIndex);
                try {
                    if (path.route != null) {
                        paint.setColor(path.color);
                        if (requiresRecalculation || path.points.size()==0){
                            generatePath(path, localWidth, localHeight);
                        }
                        // Only the first and last cached points are kept and everything between is
                        // replaced by the touch position; for example, first (0,0), last (100,0)
                        // and touch (50,40) give a V of two segments.
                        if (touchingMode && pathIndex==touchedPathIndex){
                            // draw path with user defined point
                            Path linePath = new Path();
                            Point first = path.points.get(0);
                            Point last = path.points.get(path.points.size() - 1);
                            linePath.moveTo(first.x, first.y);
                            linePath.lineTo(touchDownX, touchDownY);
                            linePath.lineTo(last.x, last.y);
                            canvas.drawPath(linePath, paint);
                        }
                        else {
                            // draw path
                            Path linePath = new Path();
                            for (int i = 0; i < path.points.size(); i++) {
                                Point pathPoint = path.points.get(i);
                                int x = pathPoint.x;
                                int y = pathPoint.y;
                                if (i > 0) {
                                    linePath.lineTo(x, y);
                                } else {
                                    linePath.moveTo(x, y);
                                }
                            }
                            canvas.drawPath(linePath, paint);
                        }
                    }
                } catch (Exception e) {
                    Log.w(LOG_TAG, "Exception: " + e.toString());
                }
            }
            // The flag stays set while the map moves, or when width is below 240, so every frame
            // reprojects all paths.
            if (!isMoving && localWidth >= 240) {
                setRequiresRecalculation(false);
            }
        }
        setNeedsRepaint(false);
    }

    /**
     * Projects each route point to pixels with toPixelX/toPixelY, rotates it about the rotation
     * centre by getRotation, then thins the points and filters them by level into path.points.
     */
    protected void generatePath(InteractablePath path, int localWidth, int localHeight) {
        Route route = path.route;
        if (route==null){
            return;
        }
        path.points.clear();
        int lastX = 0;
        int lastY = 0;
        short lastLevel = 0;
        for (int i = 0; i < route.getNumRoutePoints(); i++) {
            RoutePoint routePoint = route.getPoint(i);
            double deltaX = rotationCenterX - toPixelX(routePoint.x);
            double deltaY = rotationCenterY - toPixelY(routePoint.y);
            double rotatedDeltaX = RotatableLayer.getRotatedX(deltaX, deltaY, getRotation());
            double rotatedDeltaY = RotatableLayer.getRotatedY(deltaX, deltaY, getRotation());
            int pixelX = (int) (rotationCenterX - rotatedDeltaX);
            int pixelY = (int) (rotationCenterY - rotatedDeltaY);

            // Interior points within twice the stroke width (16 px with the default 8) of the
            // previous candidate on both axes are skipped. For example, after (100,100) the point
            // (110,112) is dropped. The first and last route points are never skipped here.
            if (i != 0 && i != route.getNumRoutePoints() - 1
                    && Math.abs(pixelX - lastX) <= paint.getStrokeWidth() * 2
                    && Math.abs(pixelY - lastY) <= paint.getStrokeWidth() * 2) {
                continue;
            }
            // points outside the level filter are not drawn, but still become the reference point
            if (!AppConfig.getInstance().Map_Indoor_Enabled
                    || routePoint.level == levelFilter || lastLevel == levelFilter) {
                Point p = new Point(pixelX, pixelY);
                path.points.add(p);
            }
            lastLevel = routePoint.level;
            lastX = pixelX;
            lastY = pixelY;
        }
    }

    @Override
    public void drawTooltips(Canvas canvas) {
    }

    @Override
    public Odv getCenter() {
        return center;
    }

    @Override
    protected double getFactorX() {
        return factorX;
    }

    @Override
    protected double getFactorY() {
        return factorY;
    }

    @Override
    public int getHeight() {
        return height;
    }

    public TooltipListener getTooltipListener() {
        return tooltipListener;
    }

    @Override
    public int getWidth() {
        return width;
    }

    /**
     * Stroke-only paint with round joins and caps, so the thick polyline has no sharp corners.
     */
    protected void initPaints() {
        paint = new Paint();
        paint.setStrokeWidth(LINE_WIDTH);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        paint.setAlpha(96);
    }

    protected boolean isMoving() {
        return isMoving;
    }

    @Override
    public void onHeartbeat(long heartbeatCounter) {
    }

    @Override
    void onNewMapConfig() {
        // Recomputes the scale factors for the current zoom level, then calls updateViewport with
        // the layer's own centre so the repaint request follows.
        MapConfiguration.ZoomlevelConfiguration zoom = config.getZoomlevel(zoomlevel);
        if (zoom != null) {
            factorX = 1.0 * zoom.numberOfTilesX * zoom.tilePixelWidth / zoom.realWidth;
            factorY = 1.0 * zoom.numberOfTilesY * zoom.tilePixelHeight / zoom.realHeight;
        }
        setRequiresRecalculation(true);
        updateViewport(getCenter(), zoomlevel);
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // Returning false leaves the event to other handlers.
        if (!movingOfRouteEnabled){
            return false;
        }
        // In touching mode, ACTION_UP ends the grab, releases the exclusive touch lock and
        // consumes the event. ACTION_MOVE only moves the bend point and falls through.
        if (touchingMode) {
            if (me.getAction()==MotionEvent.ACTION_UP){
                touchDownBegin = -1;
                touchingMode = false;
                if (mapView!=null) {
                    mapView.acquireExclusiveTouchEventLock(false, null);
                }
                return true;
            }
            if (me.getAction()==MotionEvent.ACTION_MOVE){
                touchDownX = me.getX();
                touchDownY = me.getY();
            }
        }

        if (me.getAction()==MotionEvent.ACTION_DOWN){
            touchDownBegin = SystemClock.elapsedRealtime();
            touchDownX = me.getX();
            touchDownY = me.getY();
        }
        // Long-press test: a move within 10 px of the down position on both axes, more than 250 ms
        // after the down. For example, down at (200,300) at t=0 and a move to (205,303) at t=300
        // calls routeTouched.
        if (!touchingMode && me.getAction()==MotionEvent.ACTION_MOVE) {
            float xdifference = Math.abs(touchDownX - me.getX());
            float ydifference = Math.abs(touchDownY - me.getY());
            float timeDiff = SystemClock.elapsedRealtime() - touchDownBegin;
            if (xdifference<10 && ydifference<10 && timeDiff>250) {
                routeTouched(me);
            }
        }
        // Release outside touching mode also resets state and drops the exclusive touch lock.
        if (me.getAction()==MotionEvent.ACTION_UP){
            touchDownBegin = -1;
            touchingMode = false;
            if (mapView!=null) {
                mapView.acquireExclusiveTouchEventLock(false, null);
            }
        }
        return false;
    }

    public void removeAll(){
        movingOfRouteEnabled = false;
        synchronized (paths) {
            paths.clear();
        }
    }

    public void removePath(Route route) {
        synchronized (paths) {
            // Iterating backwards keeps indices valid while removing; every entry for the route is
            // removed.
            for (int i = paths.size() - 1; i >= 0; i--) {
                InteractablePath storedPath = paths.get(i);
                if (storedPath.route == route) {
                    paths.remove(i);
                }
            }
        }
    }

    @Override
    public void reset() {
        // Also turns off route moving, because removeAll clears that flag.
        removeAll();
    }

    /**
     * Hit-tests only against the cached, thinned points, so a touch midway along a long straight
     * segment can miss. Higher indices, the ones added later, are checked first.
     */
    protected boolean routeTouched(MotionEvent motionEvent) {
        synchronized (paths) {
            Log.d(LOG_TAG, "paths size: " + paths.size());
            for (int i = paths.size() - 1; i >= 0; i--) {
                InteractablePath path = paths.get(i);
                Log.d(LOG_TAG, "points size: " + path.points.size());
                for (Point pathPoint : path.points) {
                    int deltaX = (int) Math.abs(motionEvent.getX() - pathPoint.x);
                    int deltaY = (int) Math.abs(motionEvent.getY() - pathPoint.y);
                    int radius = DEFAULT_SNAP_RADIUS;
                    if ((deltaX < radius) && (deltaY < radius)) {
                        touchingMode = true;
                        touchedPathIndex = i;
                        if (mapView!=null) {
                            mapView.acquireExclusiveTouchEventLock(true, this);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    protected void setCenter(Odv center) {
        this.center = center;
    }

    protected void setFactorX(double factorX) {
        this.factorX = factorX;
    }

    protected void setFactorY(double factorY) {
        this.factorY = factorY;
    }

    public void setMapView(MapSurfaceView mapView) {
        this.mapView = mapView;
    }
    @Override
    public void setMoving(boolean moving) {
        // Setting moving forces reprojection; the flag is not cleared again until drawLayer runs
        // with moving false.
        isMoving = moving;
        if (moving) {
            setRequiresRecalculation(true);
        }
    }

    public void setLevelFilter(int levelFilter) {
        this.levelFilter = levelFilter;
        setRequiresRecalculation(true);
    }

    private void setRequiresRecalculation(boolean requiresRecalc){
        // Guarded by the paths lock so drawLayer never sees the flag change mid-frame.
        synchronized (paths) {
            this.requiresRecalculation = requiresRecalc;
        }
    }

    @Override
    public void setRotation(float angle) {
        super.setRotation(angle);
        // Rotation changes every projected pixel, so the cached points are invalidated and a
        // repaint is requested.
        setRequiresRecalculation(true);
        setNeedsRepaint();
    }

    @Override
    public void setSize(int widthInPixels, int heightInPixels) {
        super.setSize(widthInPixels, heightInPixels);
        this.width = widthInPixels;
        this.height = heightInPixels;
        setRequiresRecalculation(true);
    }

    @Override
    public void setTooltipListener(TooltipListener tooltipListener) {
        this.tooltipListener = tooltipListener;
    }

    @Override
    public void updateViewport(Odv center, int zoomlevel) {
        // A null centre on either side leaves the viewport unchanged and requests no repaint.
        if (center == null || this.center == null) {
            return;
        }
        if (config == null) {
            return;
        }
        if (getCenter().getCoordX() != center.getCoordX() || getCenter().getCoordY() != center.getCoordY()) {
            // Coordinates are copied into the layer's own Odv instead of keeping the caller's
            // object.
            this.center.setCoords(center.getCoordX(), center.getCoordY());
            setRequiresRecalculation(true);
        }
        // A zero factor means no zoom configuration was found before, so it is retried even when
        // the zoom level has not changed.
        if (this.zoomlevel != zoomlevel || factorX == 0 || factorY == 0) {
            this.zoomlevel = zoomlevel;
            MapConfiguration.ZoomlevelConfiguration zoom = null;
            if (config != null) {
                zoom = config.getZoomlevel(zoomlevel);
            }
            if (zoom != null) {
                factorX = 1.0 * zoom.numberOfTilesX * zoom.tilePixelWidth / zoom.realWidth;
                factorY = 1.0 * zoom.numberOfTilesY * zoom.tilePixelHeight / zoom.realHeight;
                setRequiresRecalculation(true);
            }
        }
        setNeedsRepaint();
    }
}
