/*
 * Draws a stack of map layers onto a SurfaceView from a background thread and keeps one shared
 * viewport (center Odv, zoom level, rotation) that updateAllLayers pushes into every layer.
 * Viewport changes arrive through the setViewport overloads, the zoom helpers that search
 * configured levels for one where a bounding box or point fits, pixel pans from touch, fling,
 * d-pad and smooth scrolling, and current-location updates while in navigation mode. run() paints
 * only while resumeDrawing has set isRunning and needsRepaint is true, and onHeartbeat recomputes
 * needsRepaint from the layers. Touch events go to an exclusive layer if one holds the lock, else
 * the gesture detector, the layers from top to bottom, and the touch handler.
 */
package com.ixvatro.common.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Scroller;

import com.ixvatro.common.map.layer.GISVectorLayer;
import com.ixvatro.common.map.layer.ILayer;
import com.ixvatro.common.map.layer.LineLayer;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.MapConfiguration.ZoomlevelConfiguration;
import com.ixvatro.common.map.layer.RotatableLayer;
import com.ixvatro.common.map.layer.TiledLayer;
import com.ixvatro.common.map.touchHandler.MapViewTouchHandler;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.RunningAverage;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.Trip;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The heartbeat drives repaint flags, current-Odv updates feed navigation mode, Runnable is the
 * render loop started by resumeDrawing, and the SurfaceHolder callbacks are registered but do
 * nothing.
 */
public class MapSurfaceView extends SurfaceView implements IMapView, MainLoop.HeartbeatListener, GlobalDataManager.CurrentOdvListener, Runnable, SurfaceHolder.Callback {

    /**
     * Only changed through setHasMoved; no method here sets it on its own.
     */
    private boolean hasMoved;

    /**
     * Snapshot of the last requested viewport; setViewport(Odv) stores -1 as zoomLevel to mark
     * that no zoom level was given.
     */
    public static class MapViewPort {
        public Odv center;
        public int zoomLevel;

        public MapViewPort(Odv center, int zoomLevel){
            this.center = center;
            this.zoomLevel = zoomLevel;
        }
    }

    /**
     * Created by resumeDrawing and joined by pauseDrawing; a new thread is started on each resume.
     */
    private Thread updateThread = null;
    private SurfaceHolder surfaceHolder = null;
    /**
     * Shared, mutable center: moveView changes its coordinates in place, while setViewport
     * replaces the reference, so an Odv passed to setViewport is afterwards moved by pans.
     */
    private Odv center = new Odv();

    /**
     * The copy-on-write list lets the render thread iterate while the UI thread adds or removes
     * layers. Index 0 is drawn first, and touch and key events are offered from the last index
     * down, so the last layer is the top one.
     */
    private final List<RotatableLayer> layers = new CopyOnWriteArrayList<>();

    /**
     * Degrees; moveViewByPixels converts it to radians with PI/180.
     */
    private float rotation = 0;
    /**
     * With no rotation center set, onSizeChanged rotates layers around the middle of the view.
     */
    private final Point rotationCenter = null;

    private MapViewTouchHandler touchHandler = null;
    /**
     * Key into MapConfiguration's zoom levels; setViewport only accepts a new value that has a
     * configuration.
     */
    private int zoomlevel = AppConfig.getInstance().Map_InitZoomlevel;


    private GestureDetector gestureDetector = null;
    /**
     * Set by fling and scrollSmoothlyTo, cleared by every touch event, which makes their pending
     * steps stop.
     */
    private boolean inScrollingMode = false;

    private MapConfiguration config;
    /**
     * Pushed as level filter to GIS vector and line layers by setStructuralLevel.
     */
    private int structuralLevel = 0;
    /**
     * When true, onNewCurrentOdv recenters the map on each new current location.
     */
    private boolean navigationMode = false;
    /**
     * True from a touch until the reset runnable fires; while true, location follow and
     * zoomToPoint do nothing.
     */
    private boolean userIsInteracting = false;
    /**
     * Created only by constructors that install a touch handler; onTouchEvent checks it for null
     * before scheduling the reset.
     */
    public Handler interactionHandler = null;
    /**
     * Read by checkBorder as {minX, minY, maxX, maxY}; null leaves panning unbounded.
     */
    public double mapBorders[] = null;
    /**
     * Posted 2000 ms after each touch and rescheduled on every new event, so it only runs once
     * touching has stopped for two seconds.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            userIsInteracting = false;
            MDVLogger.d("MapSurfaceView","user is interacting=false");
        }
    };

    /**
     * True while a layer holds the exclusive touch lock; onTouchEvent then sends every event to
     * that layer only.
     */
    private boolean movingRoute;
    private ILayer exclusiveTouchEventsLayer;



    /**
     * Callback for the host; every call is made only when a listener has been set.
     */
    public interface MapActionListener {
        boolean onContextMenuShown(MapSurfaceView map, Odv center, double mapx, double mapy);
        void onAvailableLevelsUpdated(View map, ArrayList<Integer> newlevels);
        void onZoomlevelChanged(MapSurfaceView map, int newZoomlevel);
    }

    //optional, used for passing events
    private MapActionListener listener;

    /**
     * Last viewport passed to setViewport, or one set directly by setCurrentViewPort.
     */
    private MapViewPort currentViewPort;

    /**
     * Configured constructor; withTouchHandler controls both the multi-touch handler and the
     * interaction-reset Handler.
     */
    public MapSurfaceView(Context context, MapConfiguration config, boolean withTouchHandler){
        super(context);
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        this.config = config;
        isMapRotationEnabled = AppConfig.getInstance().Map_RotateToBearing;
        if(withTouchHandler){
            initTouchHandler();
            interactionHandler = new Handler();
        }
    }

    /**
     * Hides every layer; onResume makes every layer visible again regardless of its earlier state.
     */
    public void onPause(){
        for (ILayer l : layers) {
            l.setVisible(false);
        }
    }

   public void onResume(){
       for (ILayer l : layers) {
           l.setVisible(true);
       }
    }

    /**
     * Same as the Context-only constructor but also applies layout attributes.
     */
    public MapSurfaceView(Context context, AttributeSet set, MapConfiguration config, boolean withTouchHandler){
        super(context,set);
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        this.config = config;
        isMapRotationEnabled = AppConfig.getInstance().Map_RotateToBearing;
        if(withTouchHandler){
            initTouchHandler();
            interactionHandler = new Handler();
        }
    }

    /**
     * Layout-inflation constructor: always installs the touch handler, but config stays null until
     * setMapConfiguration, so the setViewport methods return early until then.
     */
    public MapSurfaceView(Context context, AttributeSet set){
        super(context,set);
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        isMapRotationEnabled = AppConfig.getInstance().Map_RotateToBearing;
        initTouchHandler();
        interactionHandler = new Handler();

    }

    public void setMapActionListener(MapActionListener listener){
        this.listener=listener;
    }

    @Override
    public List<RotatableLayer> getLayers(){
        return layers;
    }

    /**
     * The current rotation is copied into the layer only when rotation is enabled; size and
     * viewport reach the layer later through onSizeChanged and updateAllLayers.
     */
    public void addLayer(int index, RotatableLayer layer){
        if(isMapRotationEnabled) {
            layer.setRotation(rotation);
        }
        layers.add(index,layer);
    }

    public void addLayer(RotatableLayer layer){
        if(isMapRotationEnabled) {
            layer.setRotation(rotation);
        }
        layers.add(layer);
    }

    public void removeLayer(ILayer layer){
        layers.remove(layer);
    }

    /**
     * Checks the coordinate against the current zoom level's bounds and keeps that zoom level;
     * returns false without change when there is no config or the point is outside.
     */
    public boolean setViewport(double worldx, double worldy) {
        if(getConfig()==null){
            return false;
        }
        if(isValidCoordinate(worldx,worldy)){
            MDVLogger.d("MapView","Set center "+worldx+","+worldy);
            Odv center = new Odv();
            center.setCoords(worldx,worldy);
            center.setType("coord");
            setViewport(center);
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Validates against the target zoom level, so an unconfigured zoom level rejects any
     * coordinate and returns false.
     */
    public boolean setViewport(double worldx, double worldy, int zoomlevel) {
        if(getConfig()==null){
            return false;
        }
        if(isValidCoordinate(worldx,worldy,zoomlevel)){
            MDVLogger.d("MapView","Set center "+worldx+","+worldy);
            Odv center = new Odv();
            center.setCoords(worldx,worldy);
            center.setType("coord");
            setViewport(center, zoomlevel);
            return true;

        }
        else {
            MDVLogger.w("MapView","Coordinates invalid: "+worldx+","+worldy);
            return false;
        }
    }

    /**
     * Releasing clears the layer reference; acquiring stores it so onTouchEvent can forward events
     * to it.
     */
    public void acquireExclusiveTouchEventLock(boolean acquire, ILayer l){
        this.movingRoute=acquire;
        if(!acquire){
            this.exclusiveTouchEventsLayer =null;
        }
        else{
            this.exclusiveTouchEventsLayer = l;
        }
    }

    /**
     * Keeps the current zoom level and marks repaint; updateAllLayers then pushes the new center
     * to every layer.
     */
    public void setViewport(Odv center){
        if(getConfig() == null) return;
        this.needsRepaint = true;
        this.center = center;
        currentViewPort = new MapViewPort(center, -1);
        updateAllLayers();
        MDVLogger.d("MapView","Viewport updated.");
    }

    /**
     * The zoom level and the listener callback change only when the level is configured, while the
     * center is applied in any case; currentViewPort records the requested level even if it was
     * rejected.
     */
    public void setViewport(Odv center, int zoomlevel){
        if(getConfig() == null) return;
        this.needsRepaint = true;
        this.center = center;
        if(config.getZoomlevel(zoomlevel)!=null ) {
            this.zoomlevel = zoomlevel;
            if(listener!=null){
                listener.onZoomlevelChanged(this, zoomlevel);
            }
        }
        currentViewPort = new MapViewPort(center, zoomlevel);
        updateAllLayers();
        MDVLogger.d("MapView","Viewport updated.");
    }

    public boolean hasLayers() {
        return !layers.isEmpty();
    }

    /**
     * Loads the multi-touch handler by class name; if loading or instantiation throws, the
     * exception is printed and touchHandler keeps its previous value before setMapView is called
     * on it.
     */
    public void initTouchHandler(){
        //init touch handler
        try {
            touchHandler = (MapViewTouchHandler) Class.forName("com.ixvatro.common.map.touchHandler.MapViewMultiTouchHandler").newInstance();

        } catch (Exception e) {
            e.printStackTrace();
        }

        touchHandler.setMapView(this);
    }

    /**
     * Renders layers into a new off-screen bitmap of the view's size. Returns null when the view
     * has no size yet or the bitmap allocation runs out of memory; when the surface is invalid or
     * no repaint is pending, the bitmap is returned without layers after a 25 ms sleep.
     */
    public Bitmap getMapScreenshot(){
        if(getWidth()>0 && getHeight()>0) {
            Canvas c = new Canvas();
            Bitmap newbitmap = null;

            int bcolor = determineBackgroundColor();

            try {
                newbitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                c = new Canvas(newbitmap);
            } catch (OutOfMemoryError e) {

                return null;

            }

            // Uses the same condition as the render loop, so a screenshot only contains layers
            // while a repaint is pending.
            if (surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid() && needsRepaint) {
                try {
                    //add possibility to change background color
                    c.drawColor(bcolor);
                    Thread.sleep(10);

                    drawLayers(c);

                } catch (Exception e) {
                    // Any drawing failure here also stops the render loop, since isRunning is
                    // shared with run().
                    isRunning = false;
                }
            } else {
                try {
                    Thread.sleep(25);
                } catch (InterruptedException e) {

                }
            }

            return newbitmap;
        } else {
            return null;
        }
    }

    //used to decide whether screen needs to be repainted
    private boolean needsRepaint = false;

    /**
     * Marks the surface dirty so the render thread draws the next frame.
     */
    @Override
    public void invalidate(){
        needsRepaint =true;
        super.invalidate();
    }

    /**
     * Render loop on updateThread: draws a frame when the surface is valid and needsRepaint is
     * set, then sleeps 10 ms; otherwise sleeps 25 ms and checks again until isRunning turns false.
     */
    @Override
    public void run() {
        long lastFrameStart = 0;
        while (isRunning) {

            int bcolor = determineBackgroundColor();

            if (surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid() && needsRepaint) {
                // Time since the previous frame started; the first frame measures from 0 and so
                // gives a very large value.
                long frametime = System.currentTimeMillis()-lastFrameStart;
                lastFrameStart = System.currentTimeMillis();
                Canvas c=null;

                try {
                    // If lockCanvas returns null, drawColor throws and the catch below ends the
                    // loop.
                    c = surfaceHolder.lockCanvas();

                    //add possibility to change background color
                    synchronized (surfaceHolder) {
                        c.drawColor(bcolor);
                            drawLayers(c);

                    }

                    // Posting the canvas shows the frame; it is skipped when drawing throws first.
                    surfaceHolder.unlockCanvasAndPost(c);

                } catch (Exception e) {
                    // Any exception stops the loop; because isRunning is then false, resumeDrawing
                    // can start a fresh thread.
                    isRunning = false;
                }

                // Integer frames per second, e.g. a 16 ms frame gives 1000 / 16 = 62.
                if(frametime>0) fps.addValue(1000 / frametime);

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {

                }

            } else {
                try {
                    Thread.sleep(25);
                } catch (InterruptedException e) {

                }
            }

        }
    }


    /**
     * Starts from the default tiled background color; each TiledLayer of map type "sat" or "hyb"
     * overrides it, so the last such layer wins and any other type keeps the earlier value.
     */
    private int determineBackgroundColor(){
        int bcolor = AppConfig.getInstance().Map_TiledLayer_BackgroundColor;
        //set backgroundcolor if TiledLayer is present..
        for(ILayer l:layers) {
            if (l instanceof TiledLayer) {
                TiledLayer tl = (TiledLayer) l;

                String mapType = tl.getMapType();

                if (mapType.equals("sat")) {
                    bcolor = AppConfig.getInstance().Map_TiledLayer_Satellite_BackgroundColor;
                } else if (mapType.equals("hyb")) {
                    bcolor = AppConfig.getInstance().Map_TiledLayer_Hybrid_BackgroundColor;
                }
            }
        }

        return bcolor;
    }

    /**
     * Two passes: all visible layers draw their content first, then tooltips, so every tooltip
     * lies above every layer's content. A layer that throws is skipped so the remaining layers
     * still draw.
     */
    protected void drawLayers(Canvas c) {
        for (ILayer l : layers) {
            if (l.isVisible()) {
                if(c!=null) {
                    try {
                        l.drawLayer(c);
                    } catch (Exception e) {
                        //ignore, no way to keep this savely
                        e.printStackTrace();
                    }
                }
            }
        }

        //now draw tooltips in separate loop (layer order)
        for (ILayer l : layers) {
            if (l.isVisible()) {
                if(c!=null) {
                    try {
                        l.drawTooltips(c);
                    } catch (Exception e) {
                        //ignore, no way to keep this savely
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Surface lifecycle is not tracked here; run() instead checks surface validity on every loop.
     */
    @Override
    public void surfaceChanged(SurfaceHolder w, int format, int width,
                               int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder arg0) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {

    }

    /**
     * Uses the current zoom level's bounds.
     */
    protected boolean isValidCoordinate(double x,double y){
        return isValidCoordinate(x,y,zoomlevel);
    }


    /**
     * A missing config accepts any point, an unconfigured zoom level rejects every point, and
     * bounds are inclusive: with realOffsetX 100 and realWidth 50, x from 100 to 150 passes.
     */
    protected boolean isValidCoordinate(double x, double y, int zoomlevel ) {
        if(config==null)
            return true;

        ZoomlevelConfiguration c = config.getZoomlevel(zoomlevel);
        if(c==null){
            return false;
        }
        if((x<c.realOffsetX) || (x>(c.realOffsetX+c.realWidth))){
            return false;
        }
        if((y<c.realOffsetY) || (y>(c.realOffsetY+c.realHeight))){
            return false;
        }
        return true;

    }

    /**
     * Checks the Odv's coordinates against the current zoom level.
     */
    public boolean isValidCoordinate(Odv position){
        return isValidCoordinate(position.getCoordX(),position.getCoordY(),zoomlevel);
    }


    /**
     * Sends the union of layer levels to the listener; called when movement ends through
     * setMoving(false).
     */
    protected void checkAvailableLevels(){

        ArrayList<Integer> levels = getAvailableLevels();
        if(listener!=null){
            if(listener!=null) listener.onAvailableLevelsUpdated(this,levels);
        }
    }

    /**
     * Map_MinZoomLevel of -1 disables the limit; otherwise the next level must not exceed it, e.g.
     * limit 10 at level 10 returns since 11 > 10.
     */
    public void zoomIn() {

        if(config == null)
            return;

        if (AppConfig.getInstance().Map_MinZoomLevel != -1 && AppConfig.getInstance().Map_MinZoomLevel < zoomlevel + 1) {
            return;
        }

	    // Shadows the field so the field changes only through setViewport when the level is
	    // configured.
	    int zoomlevel=this.zoomlevel + 1;
	
	    if(config.getZoomlevel(zoomlevel)!=null) {
	        MDVLogger.v("MapView", "Zooming in...");
            setViewport(center,zoomlevel);
	        MDVLogger.d("MapView", "Zoom level is now: " + zoomlevel);
	    }
	    // Marks repaint even when the zoom level did not change.
	    this.needsRepaint = true;
	}
	
	/**
	 * Map_MaxZoomLevel of -1 disables the limit; otherwise the lower level must not fall below it,
	 * e.g. limit 3 at level 3 returns since 2 < 3.
	 */
	public void zoomOut() {

        if(config == null)
            return;

        if (AppConfig.getInstance().Map_MaxZoomLevel != -1 && AppConfig.getInstance().Map_MaxZoomLevel > zoomlevel - 1) {
            return;
        }

	    int zoomlevel = this.zoomlevel-1;
	
	    if(config.getZoomlevel(zoomlevel)!=null) {
	        MDVLogger.v("MapView", "Zooming out...");
            setViewport(center,zoomlevel);
	        MDVLogger.d("MapView", "Zoom level is now: " + zoomlevel);
	    }
	    this.needsRepaint = true;
	}


    /**
     * Zooms one level in and centers on the touched point. Pixels per world unit come from the
     * current level; the finger point is raised by 25 px, made relative to the view middle and
     * rotated back by the map rotation. Example: 1080x1920 view, touch (740, 985), rotation 0,
     * factorx 2 gives delta (200, 0) and moves the center 100 units in x. Without a configuration
     * for the current level it falls back to zoomIn.
     */
    public void zoomInToLocation(float mousex, float mousey){

        if(config == null) return;

        ZoomlevelConfiguration c = config.getZoomlevel(zoomlevel);
        if(c!=null) {

            if (AppConfig.getInstance().Map_MinZoomLevel != -1 && AppConfig.getInstance().Map_MinZoomLevel < zoomlevel + 1) {
                return;
            }
            // Pixels per world unit at the current level: total tile pixels divided by real width.
            double factorx = (c.numberOfTilesX * 1.0 * c.tilePixelWidth) / c.realWidth;
            double factory = (c.numberOfTilesY * 1.0 * c.tilePixelHeight) / c.realHeight;

            int fingerX = (int) mousex;
            int fingerY = (int) mousey - 25;

            int delta_x = fingerX - (getWidth()/2);
            int delta_y = fingerY - (getHeight()/2);

            // Rotates by the negative map rotation so the screen offset is expressed in unrotated
            // map axes; rotated_x is kept aside because delta_x is still needed for Y.
            int rotated_x = (int) RotatableLayer.getRotatedX(delta_x, delta_y, -getMapRotation());
            delta_y = (int) RotatableLayer.getRotatedY(delta_x, delta_y, -getMapRotation());
            delta_x = rotated_x;

            // Adding and then subtracting half the view size cancels out, leaving the rotated
            // offsets.
            int x = (getWidth()/2) + delta_x;
            int y = (getHeight()/2) + delta_y;

            x = x - (getWidth()/2);
            y = y - (getHeight()/2);

            // Validated at the new level, so an unconfigured or out-of-bounds target leaves the
            // view unchanged.
            setViewport(
                center.getCoordX()+(x*1.0/factorx),
                center.getCoordY()+(y*1.0/factory),
                zoomlevel+1
            );
        } else {
            zoomIn();
        }
    }


    /**
     * Mirror of zoomInToLocation one level out, with the Map_MaxZoomLevel limit; falls back to
     * zoomOut without a current level configuration.
     */
    public void zoomOutFromLocation(float mousex, float mousey){

        if(config == null) return;

        ZoomlevelConfiguration c = config.getZoomlevel(zoomlevel);
        if(c!=null) {
            if (AppConfig.getInstance().Map_MaxZoomLevel != -1 && AppConfig.getInstance().Map_MaxZoomLevel > zoomlevel - 1) {
                return;
            }
            double factorx = (c.numberOfTilesX * 1.0 * c.tilePixelWidth) / c.realWidth;
            double factory = (c.numberOfTilesY * 1.0 * c.tilePixelHeight) / c.realHeight;

            int fingerX = (int) mousex;
            int fingerY = (int) mousey - 25;

            int delta_x = fingerX - (getWidth() / 2);
            int delta_y = fingerY - (getHeight() / 2);

            int rotated_x = (int) RotatableLayer.getRotatedX(delta_x, delta_y, -getMapRotation());
            delta_y = (int) RotatableLayer.getRotatedY(delta_x, delta_y, -getMapRotation());
            delta_x = rotated_x;

            int x = (getWidth() / 2) + delta_x;
            int y = (getHeight() / 2) + delta_y;

            x = x - (getWidth() / 2);
            y = y - (getHeight() / 2);

            setViewport(
                    center.getCoordX() + (x * 1.0 / factorx),
                    center.getCoordY() + (y * 1.0 / factory),
                    zoomlevel - 1
            );
        } else {
            zoomOut();
        }
    }


    /**
     * Walks from the current zoom level down to 1 and picks the first configured level where the
     * point projects strictly inside the view. If that level is the current one nothing changes;
     * otherwise the center stays and only the zoom level switches. Skipped while the user is
     * touching; a null config throws inside the try and is only logged.
     */
    public void zoomToPoint(double worldx, double worldy) {

        if(userIsInteracting){
            return;
        }

        try {
            //calculate new zoomlevel
            double deltax =  worldx - getCenter().getCoordX();
            double deltay =  worldy - getCenter().getCoordY();


            int zoomlevel = getZoomlevel();

            // Level 0 is never tested, since the loop stops once the counter reaches 0.
            while (zoomlevel > 0) {
                ZoomlevelConfiguration c = config.getZoomlevel(zoomlevel);

                if (c != null) {
                    double factorx = (c.numberOfTilesX * 1.0d * c.tilePixelWidth) / c.realWidth;
                    double factory = (c.numberOfTilesY * 1.0d * c.tilePixelHeight) / c.realHeight;

                    double scaledX = deltax * factorx;
                    double scaledY = deltay * factory;


                    // Screen offsets are rotated by the map rotation so the projection matches
                    // what is drawn.
                    double rotatedX = RotatableLayer.getRotatedX(scaledX, scaledY, getMapRotation());
                    double rotatedY = RotatableLayer.getRotatedY(scaledX, scaledY, getMapRotation());

                    // Pixel 0 counts as outside, so a point exactly on the left or top edge is not
                    // visible.
                    int px = (int) (getWidth() / 2 + rotatedX);
                    int py = (int) (getHeight() / 2 + rotatedY);

                    boolean valid_x = px>0 && px < getWidth();
                    boolean valid_y = py>0 && py< getHeight();
                    boolean visible = valid_x && valid_y;

                    MDVLogger.v("MapView","Zooming to point: "+(visible && c.zoomlevelIndex != getZoomlevel())+" level: "+c.zoomlevelIndex+" pixelX: "+px +" pixelY"+py+" deltaX: "+rotatedX+" deltaY: "+rotatedY);

                    // The field zoomlevel is unchanged inside this loop, so this compares the
                    // tested level with the starting one.
                    if (visible && c.zoomlevelIndex == getZoomlevel()) {
                        break;
                    }

                    if(visible && c.zoomlevelIndex != getZoomlevel()) {
                        setViewport(getCenter(), c.zoomlevelIndex);

                        break;

                    }


                }
                zoomlevel--;
            }
        } catch (Exception e){
            e.printStackTrace();
            MDVLogger.e("MapView","zoomToRoute failed",e);
        }
    }

    /**
     * Fits the line into the view's current size.
     */
    public void zoomToLine(Line l) {
        zoomToLine(l,getWidth(),getHeight());
    }


    /**
     * Tests levels from the last zoom-level key down to the first; the first level where the
     * bounding box, scaled by the pixel factors, fits with 10 px horizontal and 50 px vertical
     * margin wins and becomes the new center and zoom. The center is the box midpoint in integer
     * math, e.g. left 100, right 301 gives 100 + 100 = 200. If no level fits, the view is left as
     * it is.
     */
    public void zoomToLine(Line l, int mapWidth, int mapHeight) {

        Rect bb = l.getBoundingBox();

        if(getMapConfiguration()!=null) {
            ArrayList<Integer> keys = new ArrayList<>(getMapConfiguration().getZoomlevels().keySet());

            for (int i = getMapConfiguration().getNumberOfZoomlevels() - 1; i >= 0; i--) {

                ZoomlevelConfiguration c = getMapConfiguration().getZoomlevel(keys.get(i));

                int bbWidth = (int) (Math.abs(bb.right - bb.left) * c.getPixelToWorldFactorX());
                int bbHeight = (int) (Math.abs(bb.bottom - bb.top) * c.getPixelToWorldFactorY());

                boolean pathFits = bbWidth < (mapWidth - 10) && bbHeight < (mapHeight - 50);

                if (pathFits) {

                    setViewport((bb.right - bb.left) / 2 + bb.left,
                            (bb.top - bb.bottom) / 2 + bb.bottom,
                            c.zoomlevelIndex);
                    updateAllLayers();
                    break;
                }
            }
        }
    }

    /**
     * Same fit search as zoomToLine using the view's size; if no level fits, it centers on the
     * path's first point at the current zoom.
     */
    public void zoomToPath(Route path) {

        if(getMapConfiguration()!=null) {

            Rect bb = path.getBoundingBox();

            ArrayList<Integer> keys = new ArrayList<>(getMapConfiguration().getZoomlevels().keySet());

            for (int i = getMapConfiguration().getNumberOfZoomlevels() -1; i >= 0; i--) {

                ZoomlevelConfiguration c = getMapConfiguration().getZoomlevel(keys.get(i));

                int bbWidth = (int) (Math.abs(bb.right - bb.left) * c.getPixelToWorldFactorX());
                int bbHeight = (int) (Math.abs(bb.bottom - bb.top) * c.getPixelToWorldFactorY());

                boolean pathFits = bbWidth < (getWidth() - 10) && bbHeight < (getHeight() - 50);

                if (pathFits) {
                    setViewport((bb.right - bb.left) / 2 + bb.left,
                            (bb.top - bb.bottom) / 2 + bb.bottom,
                            c.zoomlevelIndex);
                    updateAllLayers();
                    return;
                }
            }

            // setViewport(x, y) keeps the zoom level and ignores points outside its bounds.
            if(path.getPoint(0) != null)setViewport(path.getPoint(0).getX(), path.getPoint(0).getY());
        }
    }

    /**
     * Fits the trip into 40% of the view height minus 50 px, then offsets the center by 30% of the
     * view height in world units. Example: 2000 px height and factor 0.5 give 4000 world units, so
     * y shifts by 1200. Without a fit it centers on a valid origin at the current zoom.
     */
    public void zoomToRouteForAnchor(Trip r){

        if(getMapConfiguration()!=null) {

            Rect bb = r.getBoundingBox();

            ArrayList<Integer> keys = new ArrayList<>(getMapConfiguration().getZoomlevels().keySet());

            for (int i = getMapConfiguration().getNumberOfZoomlevels() -1; i >= 0; i--) {

                ZoomlevelConfiguration c = getMapConfiguration().getZoomlevel(keys.get(i));

                int bbWidth = (int) (Math.abs(bb.right - bb.left) * c.getPixelToWorldFactorX());
                int bbHeight = (int) (Math.abs(bb.bottom - bb.top) * c.getPixelToWorldFactorY());

                // View height converted to world units at this level, used only for the center
                // offset.
                int bbIntrinsicHeight = (int)(getHeight() / c.getPixelToWorldFactorY());

                boolean pathFits = bbWidth < (getWidth() - 10) && bbHeight < (getHeight() * 0.4 - 50.0);

                if(pathFits) {
                    setViewport((bb.right - bb.left) / 2 + bb.left, ((bb.top - bb.bottom) / 2 + bb.bottom + (int)(bbIntrinsicHeight * 0.3)), c.zoomlevelIndex);
                    updateAllLayers();
                    return;
                }
            }

            // no zoom level fits, fall back to origin
            if(r.getOrigin() != null && r.getOrigin().hasValidCoordinates()){
                Odv origin = r.getOrigin();
                setViewport(origin.getCoordX(), origin.getCoordY());
            }
        }
    }

    /**
     * Same as zoomToRouteForAnchor but the trip must fit within 60% of the height minus 50 px and
     * the center is offset by 18% of the view height in world units.
     */
    public void zoomToRouteForCollapsedBottomSheet(Trip r){

        if(getMapConfiguration()!=null) {
            int mapWidth = getWidth();
            int mapHeight = getHeight();
            Rect bb = r.getBoundingBox();

            ArrayList<Integer> keys = new ArrayList<>(getMapConfiguration().getZoomlevels().keySet());

            for (int i = getMapConfiguration().getNumberOfZoomlevels() -1; i >= 0; i--) {

                ZoomlevelConfiguration c = getMapConfiguration().getZoomlevel(keys.get(i));

                int bbWidth = (int) (Math.abs(bb.right - bb.left) * c.getPixelToWorldFactorX());
                int bbHeight = (int) (Math.abs(bb.bottom - bb.top) * c.getPixelToWorldFactorY());

                int bbIntrinsicHeight = (int)(getHeight() / c.getPixelToWorldFactorY());

                boolean pathFits = bbWidth < (mapWidth - 10) && bbHeight < (mapHeight * 0.6 - 50.0);


                if(pathFits) {
                    setViewport((bb.right - bb.left) / 2 + bb.left, ((bb.top - bb.bottom) / 2 + bb.bottom + (int)(bbIntrinsicHeight * 0.18)), c.zoomlevelIndex);
                    updateAllLayers();
                    return;
                }
            }

            // no zoom level fits, fall back to origin
            if(r.getOrigin() != null && r.getOrigin().hasValidCoordinates()){
                Odv origin = r.getOrigin();
                setViewport(origin.getCoordX(), origin.getCoordY());
            }
        }
    }

    /**
     * Fits the trip into the view's current size.
     */
    public void zoomToRoute(Trip r) {
        zoomToRoute(r, getWidth(), getHeight());
    }

    /**
     * Same fit search as zoomToLine with caller-supplied size; when nothing fits it falls back to
     * the trip's origin if its coordinates are valid.
     */
    public void zoomToRoute(Trip r, int mapWidth, int mapHeight) {

        if(getMapConfiguration()!=null) {

            Rect bb = r.getBoundingBox();

            ArrayList<Integer> keys = new ArrayList<>(getMapConfiguration().getZoomlevels().keySet());

            for (int i = getMapConfiguration().getNumberOfZoomlevels() -1; i >= 0 ; i--) {
                ZoomlevelConfiguration c = getMapConfiguration().getZoomlevel(keys.get(i));
                int bbWidth = (int) (Math.abs(bb.right - bb.left) * c.getPixelToWorldFactorX());
                int bbHeight = (int) (Math.abs(bb.bottom - bb.top) * c.getPixelToWorldFactorY());
                boolean pathFits = bbWidth < (mapWidth - 10) && bbHeight < (mapHeight - 50);

                if (pathFits) {
                    setViewport((bb.right - bb.left) / 2 + bb.left,
                            (bb.top - bb.bottom) / 2 + bb.bottom,
                            c.zoomlevelIndex);
                    updateAllLayers();
                    return;
                }
            }

            // no zoom level fits, fall back to origin
            if(r.getOrigin() != null && r.getOrigin().hasValidCoordinates()){
                Odv origin = r.getOrigin();
                setViewport(origin.getCoordX(), origin.getCoordY());
            }
        }
    }

    /**
     * Controls the render loop; set by resumeDrawing and cleared by pauseDrawing or by a drawing
     * exception in run() or getMapScreenshot.
     */
    private boolean isRunning = false;

    /**
     * Stops the loop and waits for the render thread to end, retrying the join after each
     * interrupt, so the caller blocks until the current frame and sleep finish.
     */
    public void pauseDrawing(){
        isRunning = false;
        if(updateThread!=null){
            boolean j = true;
            while(j){
                try {
                    updateThread.join();
                    j=false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A second call while running returns at once; otherwise a new render thread starts with a
     * repaint already pending.
     */
    public void resumeDrawing(){
        if(isRunning){
            return;
        }
        isRunning = true;
        updateThread = new Thread(MapSurfaceView.this);
        updateThread.start();
        needsRepaint = true;

    }

    public float getMapRotation() {
        return rotation;
    }

    /**
     * Ignored while rotation is disabled, and changes of 5 degrees or less are dropped: at 10
     * degrees, a request for 14 keeps 10. A larger change goes to every layer and repaints.
     */
    public void setMapRotation(float r){
        if(isMapRotationEnabled) {
            float diff = Math.abs(rotation - r);
            if(diff>5) {
                MDVLogger.v("MapView","Rotation="+r+", diff="+diff);
                rotation = r;
                for (ILayer l : layers) {
                    l.setRotation(rotation);
                }
                updateAllLayers();
                this.needsRepaint = true;
            }
        }
    }

    /**
     * Ending movement also reports the available levels to the listener.
     */
    public void setMoving(boolean b){
        for (ILayer l : getLayers()) {
            l.setMoving(b);
        }
        if(!b) {
            checkAvailableLevels();
        }
    }

    /**
     * The target center must pass checkBorder; a zero move is skipped. The center Odv is changed
     * in place, so every holder of that reference sees the move.
     */
    @Override
    public void moveView(double deltaX, double deltaY){

        if(checkBorder(getCenter().getCoordX() + deltaX, getCenter().getCoordY() + deltaY)){
            if(!(deltaX==0 && deltaY==0)) {
                center.setCoordX(center.getCoordX() + deltaX);
                center.setCoordY(center.getCoordY() + deltaY);
                updateAllLayers();
                this.needsRepaint = true;
            }
        }

    }

    /**
     * Inside test is strict on all four sides; with no borders set every point passes.
     */
    public boolean checkBorder(double x, double y){
        if(mapBorders!=null && x > mapBorders[0] && x <mapBorders[2] && y> mapBorders[1] && y< mapBorders[3]){
            return true;
        }
        return mapBorders == null;
    }

    /**
     * Converts a pixel delta to world units with the X scale for both axes, e.g. realWidth 1000
     * over 4 tiles of 256 px gives 1000 / 1024 ≈ 0.98. With rotation enabled the pixel vector is
     * first rotated by the map angle so the pan follows the rotated screen.
     */
    public void moveViewByPixels(double dx, double dy){
        if(getConfig()==null) return;
        ZoomlevelConfiguration c = getConfig().getZoomlevel(getZoomlevel());
        if(c!=null) {
            double scale = (c.realWidth / (((double) c.numberOfTilesX * (double) c.tilePixelWidth)));
            if(isMapRotationEnabled()){
                float rot = (float) (getMapRotation() * Math.PI / 180);
                double deltaX = (Math.cos(rot)*dx-Math.sin(rot)*dy);
                double deltaY = (dx * Math.sin(rot)+dy*Math.cos(rot));

                MDVLogger.v("MapRotation","rot="+getMapRotation()+"/"+rot+", dx="+deltaX+", dy="+deltaY);
                moveView(deltaX*scale, deltaY*scale);
            }
            else {
                moveView(dx * scale, dy * scale);
            }
        }
    }

    /**
     * Steps 6 degrees every 10 ms on the UI thread, which clears setMapRotation's 5-degree
     * threshold, then snaps exactly to r once within 6 degrees. From 0 to 20: 6, 12, 18, then snap
     * to 20. With rotation disabled the first step has no effect and is not rescheduled.
     */
    public void rotateSmoothlyTo(final float r){

        final Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                if(rotation < r-6) {
                    setMapRotation(rotation + 6);
                    if(isMapRotationEnabled) h.postDelayed(this, 10);
                }
                else if(rotation > r+6){
                    setMapRotation(rotation - 6);
                    if(isMapRotationEnabled) h.postDelayed(this, 10);
                }
                else{
                    rotation = r;
                    for (ILayer l : layers) {
                        l.setRotation(rotation);
                    }
                    needsRepaint=true;
                }
            }
        });
    }

    /**
     * Smoothly rotates the map back to north and then disables map rotation.
     */
    public void turnRotationOff(){

        // Each step of 6 degrees toward 0 runs only while rotation is still enabled; the final
        // branch resets every layer to 0 and then disables rotation.
        final Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                if(isMapRotationEnabled && rotation < -6) {
                    setMapRotation(rotation + 6);
                    h.postDelayed(this, 10);
                }
                else if(isMapRotationEnabled && rotation > 6){
                    setMapRotation(rotation - 6);
                    h.postDelayed(this, 10);
                }
                else{
                    rotation = 0;
                    for (ILayer l : layers) {
                        l.setRotation(rotation);
                    }
                    isMapRotationEnabled = false;
                    needsRepaint=true;
                }
            }
        });
    }

    /**
     * Only re-enables rotation; the angle stays as it is until the next setMapRotation.
     */
    public void turnRotationOn(){
        isMapRotationEnabled = true;
    }

    public int getStructuralLevel() {
        return structuralLevel;
    }

    /**
     * Only GIS vector and line layers receive the level filter; other layers ignore it.
     */
    public void setStructuralLevel(int structuralLevel) {
        this.structuralLevel = structuralLevel;

        for (RotatableLayer l:this.getLayers()) {
            if(l instanceof GISVectorLayer){
                GISVectorLayer vl = (GISVectorLayer)l;
                vl.setLevelFilter(structuralLevel);
            }
            if(l instanceof LineLayer){
                ((LineLayer) l).setLevelFilter(structuralLevel);
            }
        }
    }

    public final int getZoomlevel() {
        return zoomlevel;
    }

    /**
     * Does nothing without config or when the level is unchanged; otherwise setViewport applies it
     * if configured.
     */
    public void setZoomlevel(int newZomlevel) {
        if(getConfig()==null) {
            return;

        }
        else{

            if(getZoomlevel()!=newZomlevel){
                setViewport(center,newZomlevel);
            }
        }
    }

    public final Odv getCenter() {
        return center;
    }


    /**
     * A copy is used so later in-place pans do not change the Odv passed in by the location
     * source.
     */
    public void onNewCurrentOdv(Odv odv) {
        if(navigationMode && !userIsInteracting) {
            setViewport(odv.copy());
        }
    }

    /**
     * Each layer gets the heartbeat first; needsRepaint ends up true only when at least one layer
     * reports it needs a repaint afterwards.
     */
    @Override
    public void onHeartbeat(long timeMillis) {
        //the layers will need new repaints if they are animating (i.e. position marker)
        needsRepaint = true;

        boolean newRepaintNeeded = false;
        for(ILayer l : layers){
            l.onHeartbeat(timeMillis);
            if(l.needsRepaint()){
                newRepaintNeeded = true;
            }
        }

        if(!newRepaintNeeded){
            needsRepaint = false;
        }

    }

    /**
     * Returns false when no listener is set.
     */
    public boolean showContextMenu(Odv proj, double mapx, double mapy){
        if(listener!=null){
            return listener.onContextMenuShown(this, proj, mapx,mapy);
        }
        else{
            return false;
        }
    }

    /**
     * Set from AppConfig in every constructor; changed by turnRotationOn, turnRotationOff and
     * setMapRotationEnabled.
     */
    private boolean isMapRotationEnabled;

    /**
     * Only layers already added receive the new size and rotation center; a zero width or height
     * is skipped.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);
        if(getWidth()!=0 && getHeight()!=0) {
            for(ILayer l : layers){
                l.setSize(getWidth(), getHeight());

                if(rotationCenter==null){
                    l.setRotationCenter(getWidth()/2,getHeight()/2);

                }
                else{
                    l.setRotationCenter(rotationCenter.x, rotationCenter.y);
                }
            }
        }
    }

    public boolean hasMoved() {
        return hasMoved;
    }

    public void setHasMoved(boolean hasMoved) {
        this.hasMoved = hasMoved;
    }

    /**
     * Collects the zoom levels available in any of the layers.
     */
    private ArrayList<Integer> getAvailableLevels(){
        // Union of all layers' levels in first-seen order, with duplicates dropped.
        ArrayList<Integer> result = new ArrayList<Integer>();
        for(ILayer l : layers){
            ArrayList<Integer> levels = l.getAvailableLevels();
            for(int i=0; i<levels.size();i++){
                if(!result.contains(levels.get(i))){
                    result.add(levels.get(i));
                }
            }
        }
        return result;
    }

    /**
     * If the base view does not handle the key, d-pad keys pan by the world width of 3 pixels
     * (e.g. scale 0.98 gives about 2.93 units) and other keys are offered to layers from top to
     * bottom, stopping at the first that consumes it.
     */
    public boolean onKeyDown (int keyCode, final KeyEvent event ){
        boolean handled = super.onKeyDown(keyCode, event);
        if(!handled){
            ZoomlevelConfiguration c = config != null ? config.getZoomlevel(zoomlevel) : null;
            // A d-pad press pans by the world size of 3 pixels. Without a configuration for the
            // current zoom level it does not pan.
            double factor = c != null ? 3 * (c.realWidth / (((double) c.numberOfTilesX* (double) c.tilePixelWidth))) : 0;


            if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) moveView(factor, 0);
            else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) moveView(-factor,0);
            else if(keyCode == KeyEvent.KEYCODE_DPAD_UP) moveView(0,-factor);
            else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN) moveView(0,factor);
            else {
                boolean consumed = false;
                for (int i = layers.size() - 1; i >= 0; i--) {
                    ILayer l = layers.get(i);
                    consumed = l.onKeyDown(keyCode,event);
                    if(consumed){
                        return true;
                    }
                }
            }
        }
        return handled;
    }

    public MapViewTouchHandler getTouchHandler() {

        return touchHandler;
    }

    /**
     * Asks every layer to reset; the layers stay in the list.
     */
    public void freeMemory() {

        for (ILayer l : layers) {
            l.reset();
        }

    }

    /**
     * -1 marks that no previous fling position exists yet, so the first step only records the
     * position.
     */
    int prevFlingX = -1;
    int prevFlingY = -1;

    /**
     * Lets a Scroller compute the fling path within ±500 px, then posts duration / 30 + 1 steps up
     * front at 30 ms intervals, e.g. 900 ms gives 31 posts from 0 to 900 ms. Each step pans by the
     * negative scroller change in pixels. A touch clears inScrollingMode, after which the
     * remaining steps return early.
     */
    @Override
    public void fling(float vx, float vy) {
        prevFlingX = -1;
        prevFlingY = -1;
        inScrollingMode = true;

        final android.os.Handler h = new android.os.Handler();
        // given velocity
        final Scroller scroller = new Scroller(getContext());
        scroller.fling(0, 0, (int) vx, (int) vy, -500, 500, -500, 500);
        final int pixelRun = 30;
        final int flingRunTime = scroller.getDuration();
        int runnables = flingRunTime / pixelRun; // run this runnable every 30 ms


        class FlingRunnable implements Runnable {
            int i;

            public FlingRunnable(int i){
                this.i = i;
            }

            @Override
            public void run(){
                if(i==0){
                    setMoving(true);
                }

                if(!inScrollingMode){
                    // removeCallbacks only drops this instance; the other posted steps still run
                    // and stop through the same check.
                    h.removeCallbacks(this);
                    setMoving(false);
                    return;
                }

                if(scroller.computeScrollOffset()) {

                    if(prevFlingX!=-1){

                        int diffX = prevFlingX - scroller.getCurrX();
                        int diffY = prevFlingY - scroller.getCurrY();

                        if(Math.abs(diffX)>0 || Math.abs(diffY)>0){
                            moveViewByPixels(diffX, diffY);
                        }
                    }
                    prevFlingX=scroller.getCurrX();
                    prevFlingY=scroller.getCurrY();
                }
                else{
                    h.removeCallbacks(this);
                    prevFlingX = -1;
                    prevFlingY = -1;
                }

                // The last scheduled step ends the moving state, even if the scroller finished
                // earlier.
                if(i==runnables){
                    setMoving(false);
                }
            }
        }

        for (int i = 0; i <= runnables; i++) {
            h.postDelayed( new FlingRunnable(i), pixelRun*i);
        }
    }

    /**
     * A measuring failure is only printed, leaving the measured size unset.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            int width = measureWidth(widthMeasureSpec);
            int height = measureHeight(heightMeasureSpec, width);
            setMeasuredDimension(width, height);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * EXACTLY and AT_MOST use the spec size; UNSPECIFIED yields Integer.MAX_VALUE.
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(Integer.MAX_VALUE, specSize);
        } else {
            result = Integer.MAX_VALUE;
        }

        return result;
    }


    /**
     * Same rules as measureWidth applied to the height spec.
     */
    private int measureHeight(int measureSpec, int fallback) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(Integer.MAX_VALUE, specSize);
        } else {
            result = Integer.MAX_VALUE;
        }

        return result;
    }

    /**
     * Every event cancels flings and smooth scrolls and restarts the two-second interaction timer.
     * A layer holding the exclusive lock gets the event alone; otherwise the gesture detector can
     * consume it outright, then the top-most consuming layer stops the layer loop, and the touch
     * handler is still called afterwards.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        inScrollingMode = false;
        userIsInteracting = true;
        if(interactionHandler!=null) {
            interactionHandler.removeCallbacks(runnable);
            interactionHandler.postDelayed(runnable, 2000);
        }

        if(movingRoute){
            // movingRoute and this layer are set together by acquireExclusiveTouchEventLock.
            exclusiveTouchEventsLayer.onTouchEvent(event);
            updateAllLayers();
            return true;
        }

        boolean consumed = false;

        if(gestureDetector != null){
           consumed =  gestureDetector.onTouchEvent(event);
            if(consumed) return true;
        }

            for (int i = layers.size() - 1; i >= 0; i--) {
                ILayer l = layers.get(i);
                boolean b = l.onTouchEvent(event);
                if (b) {
                    consumed = true;
                    break;
                }
            }

        if(touchHandler!=null) {
            boolean b = touchHandler.onTouchEvent(event);
            if(b){
                consumed = true;
            }
        }

        //trigger repaint
        if(consumed){
            // Any consumer counts, so layers receive the changed viewport after each consumed
            // event.
            updateAllLayers();
        }

        // The base view always sees the event too.
        return super.onTouchEvent(event) || consumed;
    }

    /**
     * Passes the shared center reference and zoom level to each layer and marks it for repaint,
     * then sends the listener the union of levels on every call, including each pan step.
     */
    public void updateAllLayers() {
        for (ILayer l : layers) {
            l.updateViewport(center, zoomlevel);
            l.setNeedsRepaint();
        }
        if(listener!=null){
            listener.onAvailableLevelsUpdated(this,getAvailableLevels());
        }
    }

    @Override
    public MapConfiguration getConfig() {
        return config;
    }

    public MapConfiguration getMapConfiguration() {
        return config;
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    public MapViewPort getCurrentViewPort(){
        return currentViewPort;
    }

    /**
     * Moves toward (lon, lat) in at most 50 steps of about 10 world units. Example: deltas 300 and
     * 40 give 30 steps of 10 and 1.33 units. Delays are 25 ms in the first 30% and last 20% of
     * steps and 5 ms between, so it starts and ends slowly. If both deltas are below 10, steps is
     * 0 and nothing moves. A touch stops it.
     */
    public void scrollSmoothlyTo(double lon, double lat){


        inScrollingMode = true;

        final android.os.Handler h = new android.os.Handler();

        class Scroller implements Runnable {

            final int MAX_STEPS = 50;

            double deltaX;
            double deltaY;
            double metersPerStepX = 10;
            double metersPerStepY = 10;
            int steps=0;
            int i=0;


            public Scroller(){
                deltaX = Math.abs(lon - getCenter().getCoordX());
                deltaY = Math.abs(lat - getCenter().getCoordY());

                int s = (int) Math.max(deltaX / metersPerStepX, deltaY / metersPerStepY);
                steps = Math.min(s,MAX_STEPS);

                //recalculate step sizes
                metersPerStepX = (deltaX/steps);
                metersPerStepY = (deltaY/steps);

            }

            @Override
            public void run() {

                if(i<steps){

                    // Direction is chosen per step by comparing the current center with the target
                    // on each axis.
                    double lat_new = getCenter().getCoordX() < lon ? getCenter().getCoordX() + metersPerStepX : getCenter().getCoordX() - metersPerStepX;
                    double lon_new = getCenter().getCoordY() < lat ? getCenter().getCoordY() + metersPerStepY : getCenter().getCoordY() - metersPerStepY;

                    i++;

                    int a = 5;
                    if(i<steps*0.3  || i>steps*0.8){
                        a = 25;
                    }

                    setMoving(true);
                    // Steps outside the current level's bounds are dropped by setViewport but
                    // still count toward steps.
                    setViewport(lat_new,lon_new);

                    if(inScrollingMode) {
                        h.postDelayed(this, a);
                    } else {
                        h.removeCallbacks(this);
                        setMoving(false);
                    }

                } else {
                    h.removeCallbacks(this);
                    setMoving(false);
                }
            }
        }
        h.post( new Scroller() );
    }

    /**
     * A zoom center is set only when both x and y differ from -1.
     */
    @Override
    public void setScaleFactor(double scaleFactor, double x, double y) {

        for(ILayer l : layers){
            l.setScaleFactor((float)scaleFactor);
            if(x!=-1 && y!=-1) {
                l.setZoomCenter((int) x, (int) y);
            }
        }
    }

    /**
     * Filled by run() with per-frame frames-per-second values.
     */
    private final RunningAverage fps = new RunningAverage(25);

    @Override
    public void onUpdatesStopped(LocationErrors err) {

    }

    public void setTouchHandler(MapViewTouchHandler touchHandler) {
        this.touchHandler = touchHandler;
    }

    /**
     * Passes the new configuration to every layer but does not recompute the viewport.
     */
    public void setMapConfiguration(MapConfiguration config) {
        this.config = config;
        for (RotatableLayer rl:layers) {
            rl.setMapConfig(config);
        }
    }

    public void setMapRotationEnabled(boolean isMapRotationEnabled) {
        this.isMapRotationEnabled = isMapRotationEnabled;
    }

    public boolean isMapRotationEnabled() {
        return isMapRotationEnabled;
    }

    public void setCurrentViewPort(MapViewPort currentViewPort) {
        this.currentViewPort = currentViewPort;
    }

    public boolean isRunning(){
        return isRunning;
    }

    /**
     * Enabling registers this view as a location listener so onNewCurrentOdv receives positions;
     * disabling removes it.
     */
    public void setNavigationMode(boolean navigationMode) {
        this.navigationMode = navigationMode;

        if(navigationMode) {
            GlobalDataManager.getInstance().startLocationListeners(this,Long.MAX_VALUE);
        }
        else {
            GlobalDataManager.getInstance().removeLocationListener(this);
        }
    }

}
