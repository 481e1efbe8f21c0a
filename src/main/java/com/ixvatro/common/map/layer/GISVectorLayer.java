/*
 * Renders GIS vector data as filled area polygons and stroked street lines, built from blocks that
 * GISObjectManager delivers through onNewGISObjects. Each accepted block is copied, and each area
 * or street route is turned into pixel paths measured from the current center and scaled by
 * factorX/factorY. The resulting view objects go into areaViews/streetViews and into per-block
 * maps, so a block's views can later be removed by key. While panning, deltaX/deltaY only
 * translate the canvas in drawLayer; when movement stops, setMoving folds the offset into the
 * paths and requests new data. Rotation re-derives every drawn path from its unrotated base path,
 * and a bounds check after each change sets the isVisible flags that all draw loops honour.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.ixvatro.common.map.tooltip.TooltipListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.gis.Area;
import com.ixvatro.efa.gis.GISBlock;
import com.ixvatro.efa.gis.GISHelper;
import com.ixvatro.efa.gis.GISObjectManager;
import com.ixvatro.efa.gis.OrientatedPath;
import com.ixvatro.efa.gis.Street;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers as a GISObjectManager update listener, so new blocks arrive through onNewGISObjects
 * and dropped block keys through onActiveKeysUpdated.
 */
public class GISVectorLayer extends RotatableLayer implements ILayer, GISObjectManager.GISObjectUpdateListener {
    /**
     * Screen-space form of one Area. border holds the pixel polygon before rotation, and
     * transformedBorder is the copy actually drawn. centerX/centerY is the caption anchor, taken
     * as the mean of the border points. bounds and isVisible are refreshed by updateVisibility.
     */
    private class AreaObject {
        public Area area = null;
        public OrientatedPath border = null;
        public OrientatedPath transformedBorder = null;
        public int centerX = 0;
        public int centerY = 0;
        public int color = Color.DKGRAY;
        public int borderColor = Color.DKGRAY;
        public String label = "";
        public RectF bounds = new RectF();
        public boolean isVisible;
    }

    /**
     * Screen-space form of one Street. path and reversedPath hold the same thinned points in
     * opposite order. transformedPath is the drawn copy, derived from whichever of the two reads
     * left to right. pathLength is the approximate pixel length returned by fillPath.
     */
    private class LineObject {
        public Street street = null;
        public OrientatedPath path = null;
        public OrientatedPath reversedPath = null;
        public OrientatedPath transformedPath = null;
        public int pathLength = 0;
        public int color = Color.WHITE;
        public int borderColor = Color.DKGRAY;
        public float width = 16.0f;
        public PathEffect effect = null;
        public String label = "";
        public RectF bounds = new RectF();
        public boolean isVisible;
    }

    /**
     * Pixel length a street path must exceed before its label can count as a caption in
     * drawLineCaptions.
     */
    private static final double MIN_STREET_LENGTH_FOR_CAPTION = 100.0;
    /**
     * Pending pan offset in pixels. drawLayer applies it as a canvas translation, and setMoving
     * folds it into the paths and resets it to zero.
     */
    private float deltaX;
    private float deltaY;
    /**
     * Pixels per world unit for the current zoom level, set in updateViewport.
     * fillPixelCoordinates and requestGISData both depend on them.
     */
    private double factorX;
    private double factorY;
    private final Paint debugPaint;
    /**
     * Views created per block key, so removeBlock can take exactly one block's objects back out of
     * areaViews and streetViews.
     */
    private final HashMap<String, ArrayList<AreaObject>> areasMap;
    private final HashMap<String, ArrayList<LineObject>> linesMap;
    /**
     * Copies of the blocks currently shown, keyed by block key. Its monitor also guards the
     * compound check-then-act steps in addBlock, removeBlock and the street lookups.
     */
    private final ConcurrentHashMap<String, GISBlock> activeBlocks;
    private final ArrayList<AreaObject> areaViews;
    private final boolean drawAreaCaptions;
    private final boolean drawAreas;
    private boolean drawStreetCaptions;
    private boolean drawStreets;
    private final Paint areaPaint;
    private final GISObjectManager gisManager;
    /**
     * While true, reset keeps the current data instead of clearing it.
     */
    private boolean isDataLocked;
    /**
     * Raised while updateRotationOnObjects or updateTranslation rewrite the paths. Every draw loop
     * checks it on each iteration and returns as soon as it sees it set.
     */
    private boolean isDrawingLocked;
    /**
     * These decide which objects generateAreaViews and generateLineViews accept. With the defaults
     * below, only indoor objects become views.
     */
    private boolean isShowingIndoor;
    private boolean isShowingOutdoor;
    private boolean isMoving;
    /**
     * Set in setSize. Layer and screen size receive the same values there, and
     * updateRotationOnObjects offsets by half their difference.
     */
    private int layerHeight;
    private int layerWidth;
    /**
     * Integer.MAX_VALUE means every level is drawn. Any other value keeps only areas and streets
     * whose getLevel equals it.
     */
    private int levelFilter;
    private final Context context;
    private final ArrayList<LineObject> streetViews;
    private final Paint streetPaint;
    private final Paint streetShadowPaint;
    private final Paint textPaint;
    private final Paint textShadowPaint;
    /**
     * Pan offset rotated by the current rotation in updateViewport. It feeds the final translation
     * of the rotation matrix.
     */
    private float rotatedDeltaX;
    private float rotatedDeltaY;
    /**
     * World position shown at the middle of the layer; all pixel coordinates are measured from it.
     * updateViewport changes it in place through setCoords.
     */
    private Odv center;
    private int screenHeight;
    private int screenWidth;
    private TooltipListener tooltipListener;
    /**
     * When preferredStreetConnections is non-null, it replaces the normal label filter in
     * drawLineCaptions. It holds names of streets whose route points lie within 5 units of a
     * preferred street.
     */
    private ArrayList<Street> preferredStreets;
    private ArrayList<String> preferredStreetConnections;
    private final View parentView;
    private Street selectedStreet;
    /**
     * Outside the configured min/max visible range, drawLayer draws nothing and
     * refreshAvailableLevels leaves the level list empty.
     */
    private int zoomlevel;

    /**
     * The paints built here are shared by every object; the draw methods recolour and resize them
     * per object before each draw call.
     */
    public GISVectorLayer(Context context, View parentView, MapConfiguration config, int layerID) {
        super(config);
        areasMap = new HashMap<>();
        linesMap = new HashMap<>();
        activeBlocks = new ConcurrentHashMap<>();
        areaViews = new ArrayList<>();
        center = new Odv();
        drawAreaCaptions = true;
        drawAreas = true;
        drawStreetCaptions = true;
        drawStreets = true;
        // Process-wide manager. requestGISData passes this layer to it as the receiver of block
        // updates.
        gisManager = GISObjectManager.getInstance();
        isDataLocked = false;
        isShowingIndoor = true;
        isShowingOutdoor = false;
        levelFilter = Integer.MAX_VALUE;
        streetViews = new ArrayList<>();
        tooltipListener = null;
        preferredStreets = null;
        this.context = context;
        this.parentView = parentView;
        setHasIndoorLevels(true);
        // The draw configuration downloads on its own thread, so the constructor returns without
        // waiting for it.
        startLoadingDrawConfig();
        debugPaint = new Paint();
        debugPaint.setStyle(Paint.Style.STROKE);
        debugPaint.setTextSize(14.0f);
        debugPaint.setAntiAlias(true);
        debugPaint.setColor(Color.RED);
        textPaint = new Paint();
        textPaint.setTextSize(14.0f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.BLACK);
        textShadowPaint = new Paint();
        textShadowPaint.setStrokeWidth(4.0f);
        textShadowPaint.setColor(Color.WHITE);
        textShadowPaint.setTextAlign(Paint.Align.CENTER);
        textShadowPaint.setTextSize(14.0f);
        textShadowPaint.setStyle(Paint.Style.STROKE);
        streetPaint = new Paint();
        streetPaint.setStyle(Paint.Style.STROKE);
        streetPaint.setStrokeCap(Paint.Cap.ROUND);
        streetPaint.setColor(Color.RED);
        streetPaint.setAntiAlias(true);
        streetShadowPaint = new Paint();
        streetShadowPaint.setStyle(Paint.Style.STROKE);
        streetShadowPaint.setStrokeCap(Paint.Cap.ROUND);
        streetShadowPaint.setColor(Color.DKGRAY);
        streetShadowPaint.setAntiAlias(true);
        areaPaint = new Paint();
        areaPaint.setStyle(Paint.Style.FILL);
        areaPaint.setColor(Color.DKGRAY);
        areaPaint.setAntiAlias(true);
        return;
    }

    /**
     * A block whose key is already active is ignored, so repeated deliveries build nothing twice.
     * Views are generated at the current layer size. updateRotationOnObjects then re-derives all
     * transformed paths, giving the new views the current rotation and pan. postInvalidate is used
     * because it may be called from any thread.
     */
    protected void addBlock(GISBlock block) {
        synchronized (activeBlocks) {
            if (activeBlocks.containsKey(block.getKey())) {
                return;
            }
            // The stored object is a new GISBlock built from the delivered one, not the delivered
            // instance itself.
            GISBlock blockCopy = new GISBlock(block);
            generateAreaViews(blockCopy, getWidth(), getHeight());
            generateLineViews(blockCopy, getWidth(), getHeight());
            activeBlocks.put(blockCopy.getKey(), blockCopy);
            updateRotationOnObjects();
            // The set of visible objects has changed, so the level list offered by the base class
            // is rebuilt.
            refreshAvailableLevels();
            setNeedsRepaint();
            if (parentView != null) {
                parentView.postInvalidate();
            }
            return;
        }
    }

    /**
     * Null is ignored and the lists are created lazily. For each active street with a different
     * name, the loop checks whether any of its route points lies closer than 5 units to the
     * preferred street's route. If so, its name is recorded once. Example: street B has a point 3
     * units from route A, so "B" is added; a second match for B is not added again.
     */
    public void addPreferredStreet(Street stre) {
        if (stre == null) {
            return;
        }
        if (preferredStreets == null) {
            preferredStreets = new ArrayList<>();
        }
        if (preferredStreetConnections == null) {
            preferredStreetConnections = new ArrayList<>();
        }
        preferredStreets.add(stre);
        synchronized (activeBlocks) {
            for (GISBlock block : activeBlocks.values()) {
                for (Street st : block.getStreets()) {
                    if (stre.getName().equals(st.getName())) {
                        continue;
                    }
                    boolean isClose = false;
                    for (RoutePoint rp : st.getRoute().getPoints()) {
                        if (stre.getRoute().getDistanceTo(rp.x, rp.y) < 5.0) {
                            isClose = true;
                            break;
                        }
                    }
                    if (isClose) {
                        if (!preferredStreetConnections.contains(st.getName())) {
                            preferredStreetConnections.add(st.getName());
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * Setting both lists to null returns drawLineCaptions to its default filter of unique
     * non-empty labels.
     */
    public void clearPreferredStreets() {
        preferredStreets = null;
        preferredStreetConnections = null;
    }

    /**
     * Each distinct label is drawn once, at the first visible area carrying it in areaViews order.
     * The label is wrapped to rows of at most 100 pixels, and rows are stacked downward from the
     * area center. textHeight is measured before the size is set to 16, so it reflects textPaint's
     * size at entry: 14 on the first call, 16 afterwards. Example: row 2 is placed at centerY + 2
     * * textHeight.
     */
    public void drawAreaCaptions(Canvas canvas) {
        int textHeight = (int) ((-textPaint.ascent()) + textPaint.descent());
        int numCaptions = 0;
        long startTime = System.currentTimeMillis();
        ArrayList<String> usedLabels = new ArrayList<>();
        synchronized (areaViews) {
            for (AreaObject av : areaViews) {
                // Returning here also skips the timing log, so an aborted pass logs nothing.
                if (isDrawingLocked) {
                    return;
                }
                if (!av.isVisible) {
                    continue;
                }
                if ((levelFilter != Integer.MAX_VALUE)
                        && (levelFilter != av.area.getLevel())) {
                    continue;
                }
                if ((av.label.length() == 0)
                        || (usedLabels.contains(av.label))) {
                    continue;
                }
                usedLabels.add(av.label);
                numCaptions++;
                // The shared paints are set on every caption, because drawLineCaptions changes the
                // shadow colour per street.
                textPaint.setTextSize(16.0f);
                textShadowPaint.setTextSize(16.0f);
                textShadowPaint.setColor(0xffdddddd);
                int maxTextWidth = 100;
                ArrayList<String> textRows = TextHelper.wrapText(av.label, textPaint, maxTextWidth);
                for (int rowIndex = 0; rowIndex < textRows.size(); rowIndex++) {
                    String textRow = textRows.get(rowIndex);
                    // The stroked halo is drawn first so the filled text lands on top of it.
                    canvas.drawText(textRow, av.centerX, av.centerY + rowIndex * textHeight, textShadowPaint);
                    canvas.drawText(textRows.get(rowIndex), (float) av.centerX, (float) (av.centerY + rowIndex * textHeight), textPaint);
                }
            }
        }
        long durDrawAreaCaption = System.currentTimeMillis() - startTime;
        MDVLogger.v("GISVectorLayer", "durDrawAreaCaptions=" + durDrawAreaCaption + "ms for " + numCaptions + " captions");
    }

    /**
     * Two passes: every fill is painted before any outline, so a later area's fill cannot cover an
     * earlier area's border. Exceptions are caught per area so one failing path does not stop the
     * rest. numAreas counts the fill pass only.
     */
    public void drawAreas(Canvas canvas) {
        int numAreas = 0;
        synchronized (areaViews) {
            long start = System.currentTimeMillis();
            for (AreaObject av : areaViews) {
                if (isDrawingLocked) {
                    return;
                }
                if (!av.isVisible) {
                    continue;
                }
                if ((levelFilter != Integer.MAX_VALUE)
                        && (levelFilter != av.area.getLevel())) {
                    continue;
                }
                numAreas++;
                try {
                    areaPaint.setColor(av.color);
                    drawPath(canvas, av.transformedBorder, areaPaint);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            for (AreaObject av : areaViews) {
                if (isDrawingLocked) {
                    return;
                }
                if (!av.isVisible) {
                    continue;
                }
                if ((levelFilter != Integer.MAX_VALUE)
                        && (levelFilter != av.area.getLevel())) {
                    continue;
                }
                // The street shadow paint doubles as the area outline paint. drawLines sets its
                // width and colour again before its own use.
                streetShadowPaint.setStrokeWidth(2);
                streetShadowPaint.setColor(av.borderColor);
                drawPath(canvas, av.transformedBorder, streetShadowPaint);
            }
            long durDrawArea = System.currentTimeMillis() - start;
            MDVLogger.v("GISVectorLayer", "durDrawArea=" + durDrawArea + "ms for " + numAreas + " areas");
        }
    }

    /**
     * Synchronized on the layer, the same monitor held by generateAreaViews, generateLineViews,
     * updateRotationOnObjects and updateTranslation, so drawing never overlaps those rewrites.
     * setTranslate replaces whatever the canvas matrix held, so the layer draws with only its pan
     * offset. save/restore returns the canvas to its previous state for other layers. Captions are
     * left out while the map moves.
     */
    @Override
    public synchronized void drawLayer(Canvas canvas) {
        if (isDrawingLocked) {
            return;
        }
        long start = System.currentTimeMillis();
        if ((zoomlevel < getMinVisibleZoomlevel())
                || (zoomlevel > getMaxVisibleZoomlevel())) {
            return;
        }
        canvas.save();
        Matrix matrix = canvas.getMatrix();
        matrix.setTranslate(deltaX, deltaY);
        canvas.setMatrix(matrix);
        // A specific level other than 0 is selected, so the content below is covered with
        // translucent grey before this layer's objects are drawn.
        if ((levelFilter != 0)
                && (levelFilter != Integer.MAX_VALUE)) {
            canvas.drawColor(0xAA888888);
        }
        if (drawAreas) {
            drawAreas(canvas);
        }
        if (drawStreets) {
            drawLines(canvas);
        }
        // Captions follow areas and streets, so text lies above all geometry.
        if (!isMoving()
                && (drawAreaCaptions)) {
            drawAreaCaptions(canvas);
        }
        if (!isMoving()
                && (drawStreetCaptions)) {
            drawLineCaptions(canvas);
        }
        setNeedsRepaint(false);
        canvas.restore();
        long durDrawLayer = System.currentTimeMillis() - start;
        MDVLogger.v("GISVectorLayer", "durDrawLayer=" + durDrawLayer + "ms ---------------------");
        return;
    }

    /**
     * Without preferred connections, a label qualifies if it is non-empty and not yet used. With
     * them, a label qualifies only if it appears in that list, and repeats are allowed. A
     * qualifying street counts as captioned only if pathLength exceeds both 100 and the measured
     * label width plus 20. Example: a 60-pixel label needs more than 100 pixels of path, while a
     * 120-pixel label needs more than 140.
     */
    public void drawLineCaptions(Canvas canvas) {
        long startTime = System.currentTimeMillis();
        int numCaptions = 0;
        ArrayList<String> usedLabels = new ArrayList<>();
        synchronized (streetViews) {
            for (LineObject lv : streetViews) {
                if (isDrawingLocked) {
                    return;
                }
                if (!lv.isVisible) {
                    continue;
                }
                if ((levelFilter != Integer.MAX_VALUE)
                        && (levelFilter != lv.street.getLevel())) {
                    continue;
                }
                if (!(preferredStreetConnections != null ? preferredStreetConnections.contains(lv.label)
                        : (lv.label.length() > 0) && (!usedLabels.contains(lv.label)))) {
                    continue;
                }
                usedLabels.add(lv.label);
                if (lv.pathLength > MIN_STREET_LENGTH_FOR_CAPTION) {
                    // Measured with textPaint's size at this moment, which is 16 after any earlier
                    // caption call has set it.
                    float textWidth = textPaint.measureText(lv.label);
                    if (lv.pathLength > textWidth + 20.0f) {
                        textPaint.setTextSize(16.0f);
                        textShadowPaint.setTextSize(16.0f);
                        textShadowPaint.setColor(lv.color);
                        numCaptions++;
                    }
                }
            }
        }
        long durDrawCaptions = System.currentTimeMillis() - startTime;
        MDVLogger.v("GISVectorLayer", "durDrawLineCaption=" + durDrawCaptions + "ms for " + numCaptions + " captions");
        return;
    }

    /**
     * The first pass draws a casing 4 pixels wider than each street in its border colour; the
     * second pass draws the street colour on top. All casings therefore lie under all fills.
     * Example: width 16 gives a 20-pixel casing, leaving a 2-pixel border on each side. numLines
     * counts the second pass only.
     */
    public void drawLines(Canvas canvas) {
        int numLines = 0;
        synchronized (streetViews) {
            long start = System.currentTimeMillis();
            for (LineObject lv : streetViews) {
                if (isDrawingLocked) {
                    return;
                }
                if (!lv.isVisible) {
                    continue;
                }
                if (levelFilter == Integer.MAX_VALUE
                        || levelFilter == lv.street.getLevel()) {
                    float shadowWidth= lv.width + 4.0f;
                    streetShadowPaint.setStrokeWidth(shadowWidth);
                    streetShadowPaint.setColor(lv.borderColor);
                    drawPath(canvas, lv.transformedPath, streetShadowPaint);
                }
            }
            for (LineObject lv : streetViews) {
                if (isDrawingLocked) {
                    return;
                }
                if (!lv.isVisible) {
                    continue;
                }
                if ((levelFilter != Integer.MAX_VALUE)
                        && (levelFilter != lv.street.getLevel())) {
                    continue;
                }
                float width = lv.width;
                numLines++;
                streetPaint.setStrokeWidth(width);
                streetPaint.setColor(lv.color);
                // The paint is shared, so a null effect here clears the effect set for the
                // previous street.
                streetPaint.setPathEffect(lv.effect);
                drawPath(canvas, lv.transformedPath, streetPaint);
            }
            long durDrawLines = System.currentTimeMillis() - start;
            MDVLogger.v("GISVectorLayer", "durDrawLines=" + durDrawLines + "ms for " + numLines + " lines");
        }
    }

    /**
     * Every area and street path goes through this single call, so a subclass can change how paths
     * reach the canvas.
     */
    protected void drawPath(Canvas canvas, final OrientatedPath path, Paint paint) {
        canvas.drawPath(path, paint);
    }

    /**
     * Walks the point arrays forward, or backward when reversed. The start point always becomes
     * moveTo, and each kept later point becomes lineTo. A point is kept if it is at index 0, at
     * the last index, or differs from the last kept point by more than minDistanceForPoints in x
     * or y. The return value is the summed segment length, truncated to int after each addition.
     * Arrays of different lengths return 0 and leave the path empty. Example: x = 0, 5, 20 with y
     * = 0 and a minimum of 10 keeps 0 and 20, giving 20.
     */
    protected int fillPath(int[] pixelsX, int[] pixelsY, boolean reversed, int minDistanceForPoints, Path path) {
        int distance = 0;
        int startIndex = 0;
        int step = 1;
        int lastX = 0;
        int lastY = 0;
        if (pixelsX.length != pixelsY.length) {
            return 0;
        }
        if (reversed) {
            startIndex = pixelsX.length - 1;
            step = -1;
        }
        // The two bound checks end the loop for either direction. Empty arrays run no iteration
        // and return 0.
        for (int i = startIndex; (i >= 0) && (i < pixelsX.length); i += step) {
            if (!((i == startIndex) || (i == 0) || (i == pixelsX.length - 1)
                    || (Math.abs(lastX - pixelsX[i]) > minDistanceForPoints)
                    || (Math.abs(lastY - pixelsY[i]) > minDistanceForPoints))) {
                continue;
            }
            if (i == startIndex) {
                path.moveTo(pixelsX[i], pixelsY[i]);
            } else {
                path.lineTo(pixelsX[i], pixelsY[i]);
                double dx = pixelsX[i] - lastX;
                double dy = pixelsY[i] - lastY;
                // The fraction is dropped at every step. Example: two segments of 3.7 give 3, then
                // 6.
                distance = (int) ((double) distance + Math.sqrt((dx * dx) + (dy * dy)));
            }
            lastX = pixelsX[i];
            lastY = pixelsY[i];
        }
        return distance;
    }

    /**
     * Each point's offset from the center is scaled by the factor and added to half the layer
     * size. Example: width 800, a point 10 units right of center, factorX 2 gives 400 + 20 = 420.
     * width / 2 is integer division, so a width of 801 also starts from 400. Both arrays need at
     * least getNumRoutePoints entries.
     */
    protected void fillPixelCoordinates(Route route, int width, int height, int[] pixelsX, int[] pixelsY) {
        for (int i = 0; i < route.getNumRoutePoints(); i++) {
            RoutePoint rp = route.getPoint(i);
            double diffX = rp.getX() - center.getCoordX();
            double diffY = rp.getY() - center.getCoordY();
            double offsetX = diffX * factorX;
            double offsetY = diffY * factorY;
            pixelsX[i] = (int) ((double) (width / 2) + offsetX);
            pixelsY[i] = (int) ((double) (height / 2) + offsetY);
        }
    }

    /**
     * A block that already has area views is skipped. Routes with fewer than 3 points are skipped
     * because they cannot enclose an area. Each accepted area's view is added both to areaViews
     * and to the per-block list in areasMap. Areas for which GISHelper.shouldDraw is false are
     * computed but not stored.
     */
    protected synchronized void generateAreaViews(GISBlock block, int width, int height) {
        String blockKey = block.getKey();
        ArrayList<Area> areas = block.getAreas();
        if (areaViews == null) {
            return;
        }
        if (areas == null) {
            return;
        }
        if ((areasMap.containsKey(blockKey))
                && (areasMap.get(blockKey).size() > 0)) {
            return;
        }
        long durCalculateAreaPixelsCoords = 0;
        long durGeneratePath = 0;
        synchronized (areaViews) {

            for (Area area : areas) {
                Route route = area.getRoute();
                if (route == null) {
                    continue;
                }
                if (route.getNumRoutePoints() < 3) {
                    continue;
                }
                // An area passes when it is indoor and indoor is shown, or when it is outdoor and
                // outdoor is shown.
                if (((isShowingIndoor) || (!GISHelper.isIndoor(area)))
                        && ((isShowingOutdoor) || (GISHelper.isIndoor(area)))) {
                    AreaObject areaView = new AreaObject();
                    areaView.area = area;
                    areaView.label = area.getName();
                    areaView.border = new OrientatedPath();
                    areaView.transformedBorder = new OrientatedPath();
                    long start = System.currentTimeMillis();
                    int[] pixelsX = new int[route.getNumRoutePoints()];
                    int[] pixelsY = new int[route.getNumRoutePoints()];
                    fillPixelCoordinates(route, width, height, pixelsX, pixelsY);
                    // the caption is placed at the mean of the border points
                    for (int i = 0; i < pixelsX.length; i++) {
                        areaView.centerX = areaView.centerX + pixelsX[i];
                        areaView.centerY = areaView.centerY + pixelsY[i];
                    }
                    // Integer division. Example: x values 10, 20 and 31 give 61 / 3 = 20.
                    areaView.centerX = (areaView.centerX / pixelsX.length);
                    areaView.centerY = (areaView.centerY / pixelsY.length);
                    durCalculateAreaPixelsCoords += System.currentTimeMillis() - start;
                    start = System.currentTimeMillis();
                    // A minimum distance of 0 keeps every point except one identical to the
                    // previous kept point.
                    fillPath(pixelsX, pixelsY, false, 0, areaView.border);
                    // Starts as an unrotated copy; addBlock's call to updateRotationOnObjects then
                    // rebuilds it from border.
                    areaView.transformedBorder.set(areaView.border);
                    updateVisibility(areaView);
                    if (!GISHelper.shouldDraw(area)) {
                        continue;
                    }
                    areaView.color = GISHelper.getColor(area);
                    areaView.borderColor = GISHelper.getBorderColor(area);
                    areaViews.add(areaView);
                    ArrayList<AreaObject> areaViewsPerBlock = null;
                    if (areasMap.containsKey(blockKey)) {
                        areaViewsPerBlock = areasMap.get(blockKey);
                    } else {
                        areaViewsPerBlock = new ArrayList<>();
                        areasMap.put(blockKey, areaViewsPerBlock);
                    }
                    if ((areaViewsPerBlock != null)
                            && (!areaViewsPerBlock.contains(areaView))) {
                        areaViewsPerBlock.add(areaView);
                    }
                    durGeneratePath += System.currentTimeMillis() - start;
                }
            }
        }
        MDVLogger.v("GISVectorLayer", "durCalculateAreaPixelsCoords=" + durCalculateAreaPixelsCoords + "ms, durGeneratePath=" + durGeneratePath + "ms");
        return;
    }

    /**
     * Mirrors generateAreaViews for streets, but with no minimum point count and with point
     * thinning at 10 pixels. The drawn path starts at whichever end has the smaller x, so it runs
     * left to right on screen. Streets failing GISHelper.shouldDraw are built but not stored.
     */
    protected synchronized void generateLineViews(GISBlock block, int width, int height) {
        String blockKey = block.getKey();
        ArrayList<Street> streets = block.getStreets();
        if (streetViews == null) {
            return;
        }
        if (streets == null) {
            return;
        }
        if ((linesMap.containsKey(blockKey))
                && (linesMap.get(blockKey).size() > 0)) {
            return;
        }
        long durCalculateStreetPixelsCoords = 0;
        long durGeneratePath = 0;
        synchronized (streetViews) {
            for (Street street : streets) {
                Route route = street.getRoute();
                // A street is skipped when it is indoor and indoor is hidden, or when it is
                // outdoor and outdoor is hidden.
                if (((!isShowingIndoor) && (GISHelper.isIndoor(street)))
                        || ((!isShowingOutdoor) && (!GISHelper.isIndoor(street)))) {
                    continue;
                }
                LineObject streetView = new LineObject();
                streetView.street = street;
                streetView.label = street.getName();
                streetView.path = new OrientatedPath();
                streetView.reversedPath = new OrientatedPath();
                streetView.transformedPath = new OrientatedPath();
                streetView.pathLength = 0;
                boolean reverseRoute = false;
                long start = System.currentTimeMillis();
                if (route == null) {
                    continue;
                }
                int[] pixelsX = new int[route.getNumRoutePoints()];
                int[] pixelsY = new int[route.getNumRoutePoints()];
                fillPixelCoordinates(route, width, height, pixelsX, pixelsY);
                durCalculateStreetPixelsCoords += System.currentTimeMillis() - start;
                start = System.currentTimeMillis();
                // Example: a first point at x 300 and a last point at x 100 selects the reversed
                // path.
                if (pixelsX[0] > pixelsX[pixelsX.length - 1]) {
                    reverseRoute = true;
                }
                int minDistanceForPoints = 10;
                // pathLength comes from the forward pass. The reversed pass keeps the same points,
                // so its length is not stored.
                streetView.pathLength = fillPath(pixelsX, pixelsY, false, minDistanceForPoints, streetView.path);
                // The reversed path is kept so that updateRotationOnObjects can switch direction
                // after rotation.
                fillPath(pixelsX, pixelsY, true, minDistanceForPoints, streetView.reversedPath);
                if (reverseRoute) {
                    streetView.transformedPath.set(streetView.reversedPath);
                } else {
                    streetView.transformedPath.set(streetView.path);
                }
                updateVisibility(streetView);
                if (!GISHelper.shouldDraw(street)) {
                    continue;
                }
                streetView.color = GISHelper.getColor(street);
                streetView.borderColor = GISHelper.getBorderColor(street);
                streetView.width = GISHelper.getWidth(street);
                streetView.effect = GISHelper.getEffect(street);
                streetViews.add(streetView);
                ArrayList<LineObject> streetViewsPerBlock = null;
                if (linesMap.containsKey(blockKey)) {
                    streetViewsPerBlock = linesMap.get(blockKey);
                } else {
                    streetViewsPerBlock = new ArrayList<>();
                    linesMap.put(blockKey, streetViewsPerBlock);
                }
                if ((streetViewsPerBlock != null)
                        && (!streetViewsPerBlock.contains(streetView))) {
                    streetViewsPerBlock.add(streetView);
                }
                durGeneratePath += System.currentTimeMillis() - start;
            }
        }
        MDVLogger.v("GISVectorLayer", "durCalculateStreetPixelsCoords=" + durCalculateStreetPixelsCoords + "ms, durGeneratePath=" + durGeneratePath + "ms");
        return;
    }

    /**
     * Returns the same instance that updateViewport changes in place.
     */
    public Odv getCenter() {
        return center;
    }

    /**
     * The click is rotated back by the layer rotation and shifted by half the layer size before
     * conversion. The inputs are therefore handled as offsets from the layer's middle. Every
     * street of every active block is compared by route distance. The first street with the
     * smallest distance wins, and null is returned when no street exists.
     */
    public Street getClosestLine(int clickX, int clickY) {
        double selectedWorldX;
        double selectedWorldY;
        double clickXonLayer = getRotatedX(clickX, clickY, -getRotation());
        double clickYonLayer = getRotatedY(clickX, clickY, -getRotation());
        selectedWorldX = toWorldX((int) clickXonLayer + getWidth() / 2);
        selectedWorldY = toWorldY((int) clickYonLayer + getHeight() / 2);
        double closestDistance = Double.MAX_VALUE;
        Street closestStreet = null;
        synchronized (activeBlocks) {
            for (GISBlock block : activeBlocks.values()) {
                for (Street street : block.getStreets()) {
                    Route route = street.getRoute();
                    double distance = route.getDistanceTo(selectedWorldX, selectedWorldY);
                    if (distance < closestDistance) {
                        closestDistance = distance;
                        closestStreet = street;
                    }
                }
            }
            return closestStreet;
        }
    }

    protected Context getContext() {
        return context;
    }

    protected double getFactorX() {
        return factorX;
    }

    protected double getFactorY() {
        return factorY;
    }

    public int getHeight() {
        return layerHeight;
    }

    public int getLevelFilter() {
        return levelFilter;
    }

    /**
     * Uses exact, case-sensitive name equality across all active blocks. Returns an empty list
     * when none match.
     */
    protected ArrayList<Street> getStreetsByName(String name) {
        ArrayList<Street> streets = new ArrayList<>();
        synchronized (activeBlocks) {
            for (GISBlock block : activeBlocks.values()) {
                for (Street s : block.getStreets()) {
                    if (s.getName().equals(name)) {
                        streets.add(s);
                    }
                }
            }
            return streets;
        }
    }

    public TooltipListener getTooltipListener() {
        return tooltipListener;
    }

    public int getWidth() {
        return layerWidth;
    }

    public boolean isDataLocked() {
        return isDataLocked;
    }

    public boolean isDrawStreetCaptions() {
        return drawStreetCaptions;
    }

    public boolean isDrawStreetsEnabled() {
        return drawStreets;
    }

    /**
     * Never consumes touch input, so events pass on to other handlers.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    protected boolean isMoving() {
        return isMoving;
    }

    /**
     * Rectangle overlap test against 0..width and 0..height. Because the comparisons are strict,
     * bounds that only touch an edge still count as visible. Example: right = 0 is visible, right
     * = -0.5 is not.
     */
    private boolean isPathVisible(RectF bounds, int width, int height) {
        if (bounds.right < 0.0f) {
            return false;
        }
        if (bounds.left > width) {
            return false;
        }
        if (bounds.bottom < 0.0f) {
            return false;
        }
        if (bounds.top > height) {
            return false;
        }
        return true;
    }

    /**
     * Keys are collected first and removed afterwards, so the key set is not modified while being
     * walked. New keys are not added here; their blocks arrive through onNewGISObjects.
     */
    public void onActiveKeysUpdated(ArrayList<String> activeKeys) {
        synchronized (activeBlocks) {
            ArrayList<String> keysToRemove = new ArrayList<>();
            for (String key : activeBlocks.keySet()) {
                if (!activeKeys.contains(key)) {
                    keysToRemove.add(key);
                }
            }
            for (String key : keysToRemove) {
                removeBlock(key);
            }
        }
        return;
    }

    public void onHeartbeat(long timeElapsed) {
    }

    /**
     * Null deliveries are ignored.
     */
    public void onNewGISObjects(GISBlock block) {
        if (block == null) {
            return;
        }
        addBlock(block);
    }

    void onNewMapConfig() {
    }

    /**
     * Each active block is removed and added again so its views are rebuilt with the current size,
     * center and factors. The block reference is read before removeBlock drops the key, so
     * addBlock then finds the key absent and proceeds.
     */
    protected void recreateObjectViews() {

        long startTime = System.currentTimeMillis();
        synchronized (activeBlocks) {
            for (String key : activeBlocks.keySet()) {
                GISBlock blockCopy = activeBlocks.get(key);
                if (blockCopy == null) {
                    continue;
                }
                removeBlock(key);
                addBlock(blockCopy);
            }

        }
        long durRecreateObjectViews = System.currentTimeMillis() - startTime;
        MDVLogger.v("", "durRecreateObjectViews: " + durRecreateObjectViews + "ms");
    }

    /**
     * Rebuilds the base class's level list in place from the levels of visible areas and streets,
     * without duplicates and in ascending order. Outside the visible zoom range the list stays
     * empty. Example: visible levels 2, 0, 2, -1 give [-1, 0, 2].
     */
    protected void refreshAvailableLevels() {
        ArrayList<Integer> indoorLevels = getAvailableLevels();
        synchronized (indoorLevels) {
        indoorLevels.clear();
        if ((zoomlevel < getMinVisibleZoomlevel())
                || (zoomlevel > getMaxVisibleZoomlevel())) {
            return;
        }
        synchronized (areaViews) {
            for (AreaObject av : areaViews) {
                if (!av.isVisible) {
                    continue;
                }
                if (indoorLevels.contains(av.area.getLevel())) {
                    continue;
                }
                indoorLevels.add(av.area.getLevel());
            }
        }
        synchronized (streetViews) {
            for (LineObject lv : streetViews) {
                if (!lv.isVisible) {
                    continue;
                }
                if (indoorLevels.contains(lv.street.getLevel())) {
                    continue;
                }
                indoorLevels.add(lv.street.getLevel());
            }
        }
        Collections.sort(indoorLevels, new Comparator<Integer>() {
            public int compare(Integer o1, Integer o2) {
                return o1.intValue() - o2.intValue();
            }
        });
        }
    }

    /**
     * Locks are taken in the order activeBlocks, then each view list. No repaint is requested
     * here.
     */
    public void removeAll() {
        synchronized (activeBlocks) {
            activeBlocks.clear();
            synchronized (areaViews) {
                areaViews.clear();
                areasMap.clear();
            }
            synchronized (streetViews) {
                streetViews.clear();
                linesMap.clear();
            }
        }
    }

    /**
     * An unknown key is ignored. The block's own view objects are removed from the shared lists;
     * these classes do not override equals, so removeAll matches by identity.
     */
    private void removeBlock(String key) {
        synchronized (activeBlocks) {
            GISBlock block = activeBlocks.get(key);
            if (block == null) {
                return;
            }
            activeBlocks.remove(key);
            ArrayList<AreaObject> areaElements = areasMap.get(key);
            areasMap.remove(key);
            synchronized (areaViews) {
                if (areaElements != null) {
                    areaViews.removeAll(areaElements);
                }
            }
            ArrayList<LineObject> streetElements = linesMap.get(key);
            linesMap.remove(key);
            synchronized (streetViews) {
                if (streetElements != null) {
                    streetViews.removeAll(streetElements);
                }
            }
        }
    }

    /**
     * The requested radius is half the layer's diagonal in world units. Example: an 800x600 layer
     * with both factors at 2 gives diffX 200 and diffY 150, so the radius is 250.
     */
    public void requestGISData() {
        if (getCenter() == null) {
            MDVLogger.v("GISVectorLayer", "requestGISData: no center!");
            return;
        }
        int diffX = (int) (((double) getWidth()) / getFactorX() / 2.0d);
        int diffY = (int) (((double) getHeight()) / getFactorY() / 2.0d);
        int radius = (int) Math.sqrt((diffX * diffX) + (diffY * diffY));
        gisManager.setActiveArea(center, radius, radius, zoomlevel, this);
    }

    /**
     * Does nothing while data is locked; otherwise all blocks and views are dropped.
     */
    public void reset() {
        if (isDataLocked) {
            return;
        }
        removeAll();
    }

    protected void setCenter(Odv center) {
        this.center = center;
    }

    public void setDataLocked(boolean isDataLocked) {
        this.isDataLocked = isDataLocked;
    }

    public void dataSetChange() {
    }

    public void setDrawStreetCaptions(boolean drawStreetCaptions) {
        this.drawStreetCaptions = drawStreetCaptions;
    }

    public void setDrawStreets(boolean drawStreets) {
        this.drawStreets = drawStreets;
    }

    protected void setFactorX(double factorX) {
        this.factorX = factorX;
    }

    protected void setFactorY(double factorY) {
        this.factorY = factorY;
    }

    public void setLevelFilter(int levelFilter) {
        this.levelFilter = levelFilter;
    }

    /**
     * Acts only on the change from moving to stopped, and only at or above the GIS minimum zoom.
     * The pending offset is folded into the path coordinates and then zeroed, so drawLayer stops
     * translating, and data for the new center is requested. Below that zoom the offsets are kept.
     */
    public void setMoving(boolean isMoving) {
        if ((this.isMoving)
                && (!isMoving)) {
            if (AppConfig.getInstance().Map_GIS_MinZoomlevel <= zoomlevel) {
                updateTranslation((double) deltaX, (double)deltaY);
                deltaX = 0.0f;
                deltaY = 0.0f;
                rotatedDeltaX = 0.0f;
                rotatedDeltaY = 0.0f;
                requestGISData();
            }
        }
        this.isMoving = isMoving;
    }

    /**
     * If no active street has the name, the lists stay null and captions use the default filter.
     * Each match rescans every active block through addPreferredStreet.
     */
    public void setPreferredStreet(String name) {
        clearPreferredStreets();
        ArrayList<Street> foundStreets = getStreetsByName(name);
        MDVLogger.d("GIS", "Preferred streets: " + foundStreets.size() + " found for '" + name + "'.");
        for (int i = 0; i < foundStreets.size(); i++) {
            addPreferredStreet(foundStreets.get(i));
            MDVLogger.d("GIS", "Preferred streets: " + (i + 1) + "/" + foundStreets.size());
        }
    }

    /**
     * While moving, only the base rotation is stored; objects are re-transformed on a later call
     * made while not moving.
     */
    public void setRotation(float rotation) {
        super.setRotation(rotation);
        if (!isMoving) {
            updateRotationOnObjects();
            refreshAvailableLevels();
            setNeedsRepaint();
        }
    }

    /**
     * Non-positive sizes still reach the base class but change nothing here. An unchanged size
     * returns before the costly rebuild. Any real change rebuilds all views, because every pixel
     * coordinate is measured from half the layer size.
     */
    public void setSize(int width, int height) {
        super.setSize(width, height);
        if ((width <= 0)
                || (height <= 0)) {
            return;
        }
        screenWidth = width;
        screenHeight = height;
        if ((layerWidth == width)
                && (layerHeight == height)) {
            return;
        }
        layerWidth = width;
        layerHeight = height;
        recreateObjectViews();
        updateViewport(center, zoomlevel);
    }

    public void setTooltipListener(TooltipListener listener) {
        tooltipListener = listener;
    }

    /**
     * Downloads the configuration text from the configured URL and hands it to
     * GISHelper.loadConfig. On any exception it falls back to the no-argument loadConfig. The
     * stream is closed by try-with-resources, and HTTP connections are disconnected in finally.
     */
    protected void startLoadingDrawConfig() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    URL url = new URL(AppConfig.getInstance().Map_GIS_MapConfigUrl);
                    URLConnection ucon = url.openConnection();
                    try (BufferedInputStream in = new BufferedInputStream(ucon.getInputStream())) {
                        GISHelper.loadConfig(TextHelper.readFully(in));
                    } finally {
                        if (ucon instanceof HttpURLConnection) {
                            ((HttpURLConnection) ucon).disconnect();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    GISHelper.loadConfig();
                }
            }
        }).start();
    }

    /**
     * Builds one matrix for all objects: move the rotation center to the origin, rotate by the
     * negative rotation, then move back, adding the rotated pan offset and subtracting half the
     * layer-to-screen size difference. Each drawn path is rebuilt from its base path, so repeated
     * rotations do not compound. When the transformed forward path reports isRightToLeft, the
     * reversed path is transformed instead, so the drawn path keeps a left-to-right direction.
     */
    protected synchronized void updateRotationOnObjects() {
        isDrawingLocked = true;
        long start = System.currentTimeMillis();
        Matrix matrix = new Matrix();
        matrix.preTranslate(-rotationCenterX, -rotationCenterY);
        matrix.postRotate(-getRotation());
        // Integer division: a difference of 5 gives 2.
        float xScreen = (layerWidth - screenWidth) / 2;
        float yScreen = (layerHeight - screenHeight) / 2;
        matrix.postTranslate(rotatedDeltaX + rotationCenterX - xScreen, rotatedDeltaY + rotationCenterY - yScreen);
        synchronized (streetViews) {
            for (LineObject streetView : streetViews) {
                streetView.path.transform(matrix, streetView.transformedPath);
                if (streetView.transformedPath.isRightToLeft()) {
                    streetView.reversedPath.transform(matrix, streetView.transformedPath);
                }
                updateVisibility(streetView);
            }
        }
        synchronized (areaViews) {
            for (AreaObject areaView : areaViews) {
                areaView.border.transform(matrix, areaView.transformedBorder);
                updateVisibility(areaView);
            }
        }
        isDrawingLocked = false;
        MDVLogger.v("GISVectorLayer", "durUpdateRotations=" + (System.currentTimeMillis() - start) + "ms");
        return;
    }

    /**
     * Base paths move by the plain delta, while drawn paths and caption centers move by the delta
     * rotated through the current rotation. This keeps both consistent without rebuilding the
     * rotation matrix. Caption centers are truncated to int on each call, so repeated small moves
     * can drift by under a pixel each time.
     */
    protected synchronized void updateTranslation(double deltaX, double deltaY) {
        long start = System.currentTimeMillis();
        isDrawingLocked = true;
        Matrix matrix = new Matrix();
        matrix.setTranslate((float) deltaX, (float)deltaY);
        Matrix transformedMatrix = new Matrix();
        double transformedDeltaX = getRotatedX(deltaX, deltaY, getRotation());
        double transformedDeltaY = getRotatedY(deltaX, deltaY, getRotation());
        transformedMatrix.setTranslate((float) transformedDeltaX, (float)transformedDeltaY);
        synchronized (streetViews) {
            for (LineObject lv : streetViews) {
                lv.path.transform(matrix);
                lv.reversedPath.transform(matrix);
                lv.transformedPath.transform(transformedMatrix);
                updateVisibility(lv);
            }
        }
        synchronized (areaViews) {
            for (AreaObject av : areaViews) {
                av.border.transform(matrix);
                av.transformedBorder.transform(transformedMatrix);
                av.centerX = (int) ((double) av.centerX + transformedDeltaX);
                av.centerY = (int) ((double) av.centerY + transformedDeltaY);
                updateVisibility(av);
            }
        }
        isDrawingLocked = false;
        MDVLogger.v("GISVectorLayer", "durUpdateTranslation(" + deltaX + "," + deltaY + ")=" + (System.currentTimeMillis() - start) + "ms");
        return;
    }

    /**
     * Nothing happens unless a current center, a valid new center, a config and a zoom at or above
     * the GIS minimum are all present. At an unchanged zoom, the center change in world units is
     * converted to pixels and subtracted from the pan offset. Example: 3 pixels per unit and a
     * center moved 10 units right lower deltaX by 30. A zoom change instead recomputes the factors
     * and requests data once the layer has a size.
     */
    public void updateViewport(Odv center, int zoomlevel) {
        if ((this.center != null)
                && (center != null)
                && (center.hasValidCoordinates())
                && (config != null)
                && (AppConfig.getInstance().Map_GIS_MinZoomlevel <= zoomlevel)) {
            boolean zoomHasChanged = this.zoomlevel != zoomlevel;
            MapConfiguration.ZoomlevelConfiguration zc = config.getZoomlevel(zoomlevel);
            if (zc == null) {
                // An unconfigured zoom level returns before the center or zoom is updated.
                return;
            }
            if (!zoomHasChanged) {
                double tileWidthOnScreen = (zc.tilePixelWidth * zc.numberOfTilesX) / zc.realWidth;
                double tileHeightOnScreen = (zc.tilePixelHeight * zc.numberOfTilesY) / zc.realHeight;
                double diffMetersX = center.getCoordX() - this.center.getCoordX();
                double diffMetersY = center.getCoordY() - this.center.getCoordY();
                deltaX = (float) (deltaX - diffMetersX * tileWidthOnScreen);
                deltaY = (float) (deltaY - diffMetersY * tileHeightOnScreen);
                rotatedDeltaX = (float) getRotatedX((double) deltaX, (double) deltaY, getRotation());
                rotatedDeltaY = (float) getRotatedY((double) deltaX, (double) deltaY, getRotation());
                MDVLogger.v("GISVectorLayer", "Moving: (" + this.center.getCoordX() + "," + this.center.getCoordY() + ") -> (" + center.getCoordX() + "," + center.getCoordY() + ") = " + deltaX + "," + deltaY);
            }
            this.center.setCoords(center.getCoordX(), center.getCoordY());
            if (this.zoomlevel != zoomlevel) {
                this.zoomlevel = zoomlevel;
                // Example: 4 tiles of 256 pixels spanning 2048 world units give 0.5 pixels per
                // unit.
                factorX = (((double) (zc.numberOfTilesX * 1)) * ((double) zc.tilePixelWidth)) / zc.realWidth;
                factorY = (((double) (zc.numberOfTilesY * 1)) * ((double) zc.tilePixelHeight)) / zc.realHeight;
                if ((getWidth() > 0)
                        && (getHeight() > 0)) {
                    requestGISData();
                }
            }
            refreshAvailableLevels();
            setNeedsRepaint();
        }
    }

    /**
     * Bounds are computed exactly from the drawn path and tested against the layer size.
     */
    protected void updateVisibility(AreaObject av) {
        av.transformedBorder.computeBounds(av.bounds, true);
        av.isVisible = isPathVisible(av.bounds, getWidth(), getHeight());
    }

    /**
     * Same test as for areas, applied to the drawn street path.
     */
    protected void updateVisibility(LineObject lv) {
        lv.transformedPath.computeBounds(lv.bounds, true);
        lv.isVisible = isPathVisible(lv.bounds, getWidth(), getHeight());
    }

    public void drawTooltips(Canvas canvas) {
    }
}
