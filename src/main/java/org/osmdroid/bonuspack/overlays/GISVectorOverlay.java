/*
 * Draws vector map data (areas, streets and points that the shared GIS object manager delivers in
 * blocks) onto the map canvas. Each block arrives through onNewGISObjects and is copied into
 * activeBlocks. The copy is turned into view objects whose paths are projected to screen pixels
 * when generated. Areas and lines also go into one list sorted by sort key, which
 * drawGISViewObjects walks each frame, while captions and points are drawn afterwards from their
 * own lists. Viewport callbacks (setSize, updateViewport, setMoving, layoutOccured) decide when
 * requestGISData asks the manager for a new area, and onActiveKeysUpdated drops blocks that have
 * left it. Lists are guarded by synchronizing on the list objects themselves, and isDrawingLocked
 * makes the draw loops return early while updateRotationOnObjects rebuilds paths.
 */
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.tooltip.TooltipListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.gis.Area;
import com.ixvatro.efa.gis.GISBlock;
import com.ixvatro.efa.gis.GISDash;
import com.ixvatro.efa.gis.GISHelper;
import com.ixvatro.efa.gis.GISObject;
import com.ixvatro.efa.gis.GISObjectManager;
import com.ixvatro.efa.gis.GISPoint;
import com.ixvatro.efa.gis.OrientatedPath;
import com.ixvatro.efa.gis.Street;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class GISVectorOverlay extends Overlay implements GISObjectManager.GISObjectUpdateListener {
    /**
     * Minimum street length, in the pixel units that fillPath measured when the street view was
     * generated, before drawLineCaptions will write the street's name along it.
     */
    private static final double MIN_STREET_LENGTH_FOR_CAPTION = 100.0;
    private final Paint areaBorderPaint;
    private final Paint areaPaint;
    private final Paint pointPaint;
    private final Paint pointBorderPaint;
    private final Paint bitmapPaint;
    /**
     * Areas and lines together. addBlock sorts this list by sort key, so drawGISViewObjects paints
     * lower keys first and later entries on top. Every reader and writer locks on this list
     * object. Points are never added here; they are drawn only by drawPoints.
     */
    private ArrayList<GISViewObject> gisViewObjectsArray = new ArrayList<>();
    /**
     * Views generated from each block, keyed by block key, so removeBlock can take exactly that
     * block's views out of the flat lists. A non-empty entry also makes the matching generate
     * method return without doing anything for that key.
     */
    private final HashMap<String, ArrayList<PointObject>> pointsMap = new HashMap<String, ArrayList<PointObject>>();
    private final HashMap<String, ArrayList<AreaObject>> areasMap = new HashMap<String, ArrayList<AreaObject>>();
    private final HashMap<String, ArrayList<LineObject>> linesMap = new HashMap<String, ArrayList<LineObject>>();
    /**
     * Copies of the blocks currently shown, keyed by block key. addBlock, removeBlock,
     * onActiveKeysUpdated and recreateObjectViews all lock on this map, so adding or removing one
     * block's views happens as one step.
     */
    private final ConcurrentHashMap<String, GISBlock> activeBlocks = new ConcurrentHashMap<>();
    private final ArrayList<AreaObject> areaViews = new ArrayList<AreaObject>();
    private final ArrayList<PointObject> pointViews = new ArrayList<PointObject>();
    private final Paint streetPaint;
    private final Paint streetShadowPaint;
    private final Paint debugPaint;
    private final Paint textPaint;
    private final Paint textShadowPaint;
    private final boolean drawAreaCaptions = true;
    private final boolean drawAreas = true;
    private final boolean drawPoints = true;
    private boolean drawStreetCaptions = true;
    private boolean drawStreets = true;
    private final MapView mapView;
    private final GISObjectManager gisManager = GISObjectManager.getInstance();
    private boolean isDataLocked = false;
    private final float screenDensity;
    private final boolean isShowingIndoor = true;
    private final boolean isShowingOutdoor = false;
    private final Context context;
    private final ArrayList<LineObject> streetViews = new ArrayList<LineObject>();
    private int screenWidth;
    private int screenHeight;
    private int layerWidth;
    private int layerHeight;
    /**
     * While true, each drawing loop returns at its next check. updateRotationOnObjects sets it for
     * the time it rewrites transformed paths.
     */
    private boolean isDrawingLocked;
    private final TooltipListener tooltipListener = null;
    /**
     * True during a map gesture. While it holds, draw leaves out captions and points, and
     * drawSpecialAreaCase leaves class "82" areas to the plain path drawing. setMoving requests
     * new data when it turns false.
     */
    private boolean isMoving;
    /**
     * deltaX and deltaY hold the pixel offset that updateViewport accumulates from center moves at
     * an unchanged zoom level; the rotated pair below is that offset turned by the map
     * orientation. setMoving resets all four to zero when a gesture ends.
     */
    private float deltaX;
    private float deltaY;
    private float rotatedDeltaX;
    private float rotatedDeltaY;
    private Bitmap liftIcon;
    /**
     * Projection cached by draw and updateViewport. drawSpecialAreaCase, drawSpecialLineCase,
     * drawPoints and drawLineCaptions read this cached copy instead of asking the map view again.
     */
    private Projection pj;
    private Paint streetBorderPaint;
    private double factorX;
    private double factorY;
    /**
     * Scale from the current zoom level configuration, set in requestGISData. A view is drawn only
     * while minScale <= scale <= maxScale. Borders and captions have their own upper limits,
     * borderMaxScale and textMaxScale.
     */
    private double scale;
    private Paint streetDashPaint;
    private Street selectedStreet;
    private boolean blink;
    private final ArrayList<Street> preferredStreets = null;
    /**
     * When not null, drawLineCaptions captions only streets whose label is in this list, and the
     * empty-label, duplicate-label and scale checks are bypassed for them.
     */
    private ArrayList<String> preferredStreetConnections;
    private boolean hasIndoorLevels = false;
    private DisplayMetrics displayMetrics;
    /**
     * Reusable output points for Projection.toPixels, so projecting a coordinate allocates no
     * Point. Each caller reads the result before the next projection into the same point.
     */
    private final Point mTempPoint1 = new Point();
    private final Point mTempPoint2 = new Point();
    /**
     * Built without a looper argument, so it posts to the looper of the thread that constructed
     * the overlay. refreshAvailableLevels and updateViewport use it to run updateAllOverlays when
     * they are called off the main thread.
     */
    Handler handler = new Handler();
    Handler uiHandler = new Handler(Looper.getMainLooper());
    protected final Point mReferencePoint = new Point();
    /**
     * Pivot, in screen pixels, about which updateRotationOnObjects rotates the stored paths. It
     * defaults to the top-left corner.
     */
    protected int rotationCenterX = 0;
    protected int rotationCenterY = 0;
    /**
     * Views already generated, keyed by zoom level and object ID joined with an underscore; for
     * example, zoom 17 and ID "42" give "17_42". A later block's copy of the same area or street
     * is skipped if it has fewer route points. removeBlock clears the whole map.
     */
    HashMap<String, AreaObject> genereatedUniqueAreasMap = new HashMap<>();
    HashMap<String, LineObject> genereatedUniqueLinesMap = new HashMap<>();
    /**
     * Stop icons keyed by GISPoint.getStopBitmapName. drawPoints draws a coloured circle for any
     * name that has no entry here.
     */
    HashMap<String, Bitmap> stopIcons = new HashMap<>();
    /**
     * Draw classes handled as plain streets. In drawGISViewObjects, a consecutive run of these in
     * the sorted list is painted twice: all borders first, then all fills. That puts every fill of
     * the run above every border, so crossing streets of the run join without border lines through
     * them.
     */
    String[] streetDrawClasses = {"1", "2", "3", "4", "5", "6", "9", "11", "13", "14"};
    private boolean needsRepaint;
    private long lastBlinkUpdateTime = -1;
    /**
     * Given in dp; the last statement of the constructor converts it to pixels.
     */
    private int gisPointRadius = 3;
    /**
     * Lowest zoom level at which data is requested, compared after the configured GIS zoom level
     * offset has been subtracted. It stays 0 until setMinGISZoomLevel is called.
     */
    private int minGISZoomLevel;

    public GISVectorOverlay(final Context context, MapView aMapView, MapConfiguration config) {
        super(context);
        this.context = context;
        this.config = config;
        this.mapView = aMapView;

        // displayMetrics must be set before spToPx is used, and every caption size goes through
        // spToPx.
        displayMetrics = context.getResources().getDisplayMetrics();
        screenDensity = displayMetrics.density;

        setHasIndoorLevels(true);

        // The configuration loads on its own thread. Views generated before it finishes get
        // whatever styles GISHelper returns at that moment.
        startLoadingDrawConfig();

        liftIcon = ImageHelper.getBitmap(context, "elevator_round");
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);

        generateStopIcons();

        debugPaint = new Paint();
        debugPaint.setStyle(Paint.Style.STROKE);
        debugPaint.setTextSize(18);
        debugPaint.setAntiAlias(true);
        debugPaint.setColor(Color.RED);

        textPaint = new Paint();
        textPaint.setTextSize(14);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.BLACK);

        // Each label is drawn twice, first with this white stroke 4 px wide and then with
        // textPaint on top, which gives it a light halo. The two paints therefore need the same
        // alignment and the same size, and the caption methods set both sizes together.
        textShadowPaint = new Paint();
        textShadowPaint.setStrokeWidth(4);
        textShadowPaint.setColor(Color.WHITE);
        textShadowPaint.setTextAlign(Paint.Align.CENTER);
        textShadowPaint.setTextSize(14);
        textShadowPaint.setStyle(Paint.Style.STROKE);

        // Fill paint for lines. Every line drawn sets its width and colour on it first.
        // drawSpecialLineCase temporarily changes its style, shadow and cap for arrows.
        streetPaint = new Paint();
        streetPaint.setStyle(Paint.Style.STROKE);
        streetPaint.setStrokeCap(Paint.Cap.ROUND);
        streetPaint.setColor(Color.RED);
        streetPaint.setAntiAlias(true);

        // Draws the dashed signature on top of a line's fill. Its path effect is replaced before
        // each use.
        streetDashPaint = new Paint();
        streetDashPaint.setStyle(Paint.Style.STROKE);
        streetDashPaint.setColor(Color.RED);
        streetDashPaint.setAntiAlias(true);

        // Used for line borders, and by drawAreas for area outlines. Its width and colour are set
        // per object before drawing.
        streetShadowPaint = new Paint();
        streetShadowPaint.setStyle(Paint.Style.STROKE);
        streetShadowPaint.setStrokeCap(Paint.Cap.ROUND);
        streetShadowPaint.setColor(Color.DKGRAY);
        streetShadowPaint.setAntiAlias(true);

        streetBorderPaint = new Paint();
        streetBorderPaint.setStyle(Paint.Style.STROKE);
        streetBorderPaint.setStrokeCap(Paint.Cap.ROUND);
        streetBorderPaint.setColor(Color.DKGRAY);
        streetBorderPaint.setAntiAlias(true);

        areaPaint = new Paint();
        areaPaint.setStyle(Paint.Style.FILL);
        areaPaint.setColor(Color.DKGRAY);
        areaPaint.setAntiAlias(true);

        areaBorderPaint = new Paint();
        areaBorderPaint.setStyle(Paint.Style.STROKE);
        areaBorderPaint.setStrokeCap(Paint.Cap.ROUND);
        areaBorderPaint.setColor(Color.DKGRAY);
        areaBorderPaint.setAntiAlias(true);

        pointPaint = new Paint();
        pointPaint.setStyle(Paint.Style.FILL);
        pointPaint.setColor(Color.RED);
        pointPaint.setAntiAlias(true);

        pointBorderPaint = new Paint();
        pointBorderPaint.setStyle(Paint.Style.FILL);
        pointBorderPaint.setColor(Color.RED);
        pointBorderPaint.setAntiAlias(true);

        // Example: 3 dp at density 2.0 gives 6 px. drawPoints then draws a 6 px circle inside an 8
        // px ring (6 + 6/3).
        gisPointRadius = UIHelper.convertDpToPixelAsInt(gisPointRadius, context);
    }

    /**
     * Treats 10 as the base text size and maps it to 14 sp, then converts that to pixels. A size
     * of 10 gives 14 sp and 15 gives 21 sp, which at a scaled density of 2 is 42 px.
     */
    private int getFontSizeBasedOnScreenDensity(int textSize) {
        return spToPx(14 * (textSize / 10.0f));
    }


    /**
     * The keys must equal the stop bitmap names carried by points. drawPoints looks them up
     * directly.
     */
    private void generateStopIcons() {
        stopIcons.put("S", ImageHelper.getBitmap(context, "gis_s"));
        stopIcons.put("U", ImageHelper.getBitmap(context, "gis_u"));
        stopIcons.put("US", ImageHelper.getBitmap(context, "gis_us"));
        stopIcons.put("ST", ImageHelper.getBitmap(context, "gis_st"));
        stopIcons.put("UST", ImageHelper.getBitmap(context, "gis_ust"));
        stopIcons.put("tl", ImageHelper.getBitmap(context, "gis_traffic_light"));
    }

    /**
     * removeBlock calls this while holding the areaViews lock, so the locks are taken in the order
     * areaViews, then the flat list. Any new code that takes both locks should keep that order.
     */
    private void removeAreaObjects(ArrayList<AreaObject> areaList) {
        synchronized (gisViewObjectsArray) {
            gisViewObjectsArray.removeAll(areaList);
        }
    }

    private void removeLineObjects(ArrayList<LineObject> lineList) {
        synchronized (gisViewObjectsArray) {
            gisViewObjectsArray.removeAll(lineList);
        }
    }

    /**
     * If a block with the same key is already active, the new one is used only when compareBlocks
     * finds it holds more objects; otherwise it is ignored. An accepted replacement first has the
     * old block's views removed. The views are generated from a copy, and that copy is what
     * activeBlocks keeps, so recreateObjectViews can rebuild from it later.
     */
    protected void addBlock(GISBlock block) {
        synchronized (activeBlocks) {
            boolean shouldUpdate = false;
            GISBlock oldBlock = activeBlocks.get(block.getKey());
            if (oldBlock != null) {
                shouldUpdate = compareBlocks(oldBlock, block);
            }
            if (oldBlock != null && !shouldUpdate) {
                return;
            }

            if (shouldUpdate) {
                removeBlock(block.getKey());
            }
            GISBlock copyOfBlock = new GISBlock(block);


            // The generators run in the order areas, lines, points. Each returns at once if its
            // map already has views under this block key, which removeBlock clears for a
            // replacement.
            generateAreaViews(copyOfBlock, getWidth(), getHeight());
            generateLineViews(copyOfBlock, getWidth(), getHeight());

            generatePointViews(copyOfBlock, getWidth(), getHeight());

            activeBlocks.put(copyOfBlock.getKey(), copyOfBlock);

            // Levels are recomputed after the block is stored, so the level list includes this
            // block's visible views.
            refreshAvailableLevels();
            synchronized (gisViewObjectsArray) {
                // Collections.sort is stable. Among equal sort keys, areas added just before lines
                // stay ahead of them, and views from earlier blocks stay ahead of later ones.
                Collections.sort(gisViewObjectsArray, new Comparator<GISViewObject>() {
                    @Override
                    public int compare(GISViewObject inO1, GISViewObject inO2) {
                        return inO1.getSortKey().compareTo(inO2.getSortKey());
                    }
                });
            }

            setNeedsRepaint();

            // postInvalidate may be called from any thread, whereas invalidate must run on the
            // main thread.
            if(mapView != null) {
                mapView.postInvalidate();
            }
        }
    }

    /**
     * Counts points, areas and streets in each block. For example, an old block with 10 points, 5
     * areas and 3 streets (18 objects) is replaced by one with 20 objects. An equal or smaller
     * count returns false, and addBlock keeps the old block.
     */
    private boolean compareBlocks(GISBlock oldBlock, GISBlock newBlock) {
        int oldBlockCount = oldBlock.getPoints().size() + oldBlock.getAreas().size() + oldBlock.getStreets().size();
        int newBlockCount = newBlock.getPoints().size() + newBlock.getAreas().size() + newBlock.getStreets().size();

        return newBlockCount > oldBlockCount;
    }

    /**
     * Builds one path from S to E, with an optional triangular head at each end. Each head is 5 px
     * to either side of the line and has its tip 5 px beyond the endpoint. The caller fills the
     * path, which turns the heads into solid arrows.
     */
    public Path createArrowPath(boolean startArrow, boolean endArrow, float Sx, float Sy, float Ex, float Ey) {
        float dx = Ex - Sx;
        float dy = Ey - Sy;

        // Example: S=(0,0) and E=(10,0) give the unit direction (1,0) and the perpendicular
        // (0,-1). The end head then runs through (10,-5), (15,0), (10,5) and back to (10,0).
        float mag = (float) Math.sqrt(dx * dx + dy * dy);

        dx = dx / mag;
        dy = dy / mag;

        // perpendicular to the line direction
        float pointyX = dy;
        float pointyY = -dx;

        float arrowWidth = 5f;
        float arrowLength = 5f;

        Path arrow = new Path();
        arrow.moveTo(Sx, Sy);
        // The start head's tip lies 5 px before S, against the direction of travel, so it points
        // away from E.
        if (startArrow) {
            // Draw the starting point's arrow first
            arrow.lineTo(Sx + pointyX * arrowWidth, Sy
                    + pointyY * arrowWidth);
            arrow.lineTo(Sx - dx * arrowLength, Sy
                    - dy * arrowLength);
            arrow.lineTo(Sx - pointyX * arrowWidth, Sy
                    - pointyY * arrowWidth);
            arrow.lineTo(Sx, Sy);
        }

        arrow.lineTo(Ex, Ey);

        if (endArrow) {
            // Now draw the ending point's arrow
            arrow.lineTo(Ex + pointyX * arrowWidth, Ey
                    + pointyY * arrowWidth);
            arrow.lineTo(Ex + dx * arrowLength, Ey
                    + dy * arrowLength);
            arrow.lineTo(Ex - pointyX * arrowWidth, Ey
                    - pointyY * arrowWidth);
            arrow.lineTo(Ex, Ey);
        }

        return arrow;
    }

    /**
     * Paints in layers: areas and lines from the sorted list first, then area captions, street
     * captions and points on top. Any early return skips the whole layer, including the grey level
     * background.
     */
    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {

        if (shadow) {
            return;
        }

        if (isDrawingLocked) {
            return;
        }
        

        long durTotal = System.currentTimeMillis();

        if (zoomlevel < getMinZoomLevelToAppear() || zoomlevel > getMaxZoomLevelToAppear()) {
            return;
        }

        canvas.save();
        pj = this.mapView.getProjection();

        // A concrete level filter greys the whole canvas before anything else is drawn. The filter
        // values 0, Integer.MAX_VALUE and NO_STRUCTURAL_LEVEL leave the base map visible.
        if (levelFilter != 0 && levelFilter != Integer.MAX_VALUE && levelFilter != Overlay.NO_STRUCTURAL_LEVEL) {
            canvas.drawColor(Color.GRAY);
        }

        drawGISViewObjects(canvas);

        if (!isMoving) {
            drawAreaCaptions(canvas);
        }

        if (!isMoving && drawStreetCaptions) {
            drawLineCaptions(canvas);
        }

        // Points need a zoom level above 17 as well as a still map.
        if (!isMoving && zoomlevel > 17) {
            drawPoints(canvas);
        }

        // Leaves streetPaint 20 px wide after each frame. Each line drawn sets its own width
        // first, so this only matters for code that draws with streetPaint without setting one.
        streetPaint.setStrokeWidth(20);

        setNeedsRepaint(false);

        canvas.restore();

        durTotal = System.currentTimeMillis() - durTotal;
        MDVLogger.v("GISVectorLayer", "durDrawLayer=" + durTotal + "ms " + "---------------------");
    }


    /**
     * Walks the sorted list once, except for runs of streetDrawClasses. At the first street of a
     * run, skipStart records its index, and borders are drawn for every street in the run. At the
     * first entry outside the run, the index jumps back to skipStart with skip set, and the run is
     * walked again drawing only fills. When that entry is reached a second time, skip is cleared
     * and it is drawn normally.
     */
    public void drawGISViewObjects(Canvas canvas) {
        List<String> skippedClasses = Arrays.asList(streetDrawClasses);
        ArrayList<String> filteredSkippedClasses = new ArrayList<>(skippedClasses);

        synchronized (gisViewObjectsArray) {
            int skipStart = -1;
            ArrayList<LineObject> lineSpecialObjects = new ArrayList<>();
            boolean skip = false;
            // The bound is inclusive, so the loop gets one extra step at i == size. That step lets
            // a run which reaches the end of the list go back for its fill pass before the loop
            // ends.
            for (int i = 0, size = gisViewObjectsArray.size(); i <= size; i++) {
                if (i == size) {
                    // A run that reaches the end of the list still needs its second pass.
                    if (skipStart == -1) {
                        break;
                    }
                    // Setting i to skipStart - 1 makes the loop increment land exactly on
                    // skipStart. Example: with [area, street "1", street "3", line "45"], indices
                    // 1 and 2 get borders, index 3 sends the loop back to 1, the fills of 1 and 2
                    // follow, and then index 3 is drawn.
                    i = skipStart - 1;
                    skipStart = -1;
                    skip = true;
                    continue;
                }
                GISViewObject gisViewObject = gisViewObjectsArray.get(i);
                if (isDrawingLocked) {
                    return;
                }

                // A run of street classes is walked twice: first for the borders, then for the streets
                if (filteredSkippedClasses.contains(gisViewObject.getDrawClass()) && skipStart == -1 && !skip) {
                    skipStart = i;
                } else if (!filteredSkippedClasses.contains(gisViewObject.getDrawClass()) && skipStart != -1) {
                    i = skipStart -1;
                    skipStart = -1;
                    skip = true;
                    continue;
                } else if (!filteredSkippedClasses.contains(gisViewObject.getDrawClass()) && skip) {
                    skip = false;
                }

                // Runs for every entry reached, including the second visit in a street run, before
                // the entry's bounds are tested.
                gisViewObject.transformedPath.onDrawCycle(mapView.getProjection());
                // The result is stored on the object because refreshAvailableLevels reads
                // isVisible later to collect levels.
                gisViewObject.isVisible = isGISObjectVisible(gisViewObject);

                if (!gisViewObject.isVisible) {
                    continue;
                }

                if (scale > gisViewObject.maxScale) {
                    continue;
                }
                if (scale < gisViewObject.minScale) {
                    continue;
                }

                if (gisViewObject instanceof AreaObject) {
                    // Without a structural level, only level-0 areas are drawn. With one, only
                    // areas on exactly that level are drawn.
                    if (((levelFilter == NO_STRUCTURAL_LEVEL) && (gisViewObject.getLevel()) != 0) ||
                            ((levelFilter != NO_STRUCTURAL_LEVEL) && (levelFilter != gisViewObject.getLevel()))) {
                        continue;
                    }

                    AreaObject areaObject = (AreaObject) gisViewObject;
                    areaPaint.setColor(areaObject.color);
                    if (!drawSpecialAreaCase(canvas, areaObject, true)) {
                        // EVEN_ODD leaves the hole rings that fillAreaPath appended unfilled, so
                        // holes show the map beneath.
                        areaObject.transformedPath.setFillType(Path.FillType.EVEN_ODD);
                        drawPath(canvas, areaObject.transformedPath, areaPaint);
                    }

                    // The outline is skipped once the scale is above borderMaxScale, but the fill
                    // is kept. Outlines are 2 px wide in borderColor.
                    if (scale > gisViewObject.borderMaxScale) {
                        continue;
                    }

                    areaBorderPaint.setStrokeWidth(2);
                    areaBorderPaint.setColor(areaObject.borderColor);
                    if (!drawSpecialAreaCase(canvas, areaObject, false)) {
                        drawPath(canvas, areaObject.transformedPath, areaBorderPaint);
                    }
                }

                if (gisViewObject instanceof LineObject) {
                    LineObject lineObject = (LineObject) gisViewObject;

                    // Without a structural level, a line is kept if its start or end level is 0.
                    // With one, a line is kept if either level equals the filter, so ramps between
                    // levels show on both.
                    if (((levelFilter == NO_STRUCTURAL_LEVEL) &&
                            (lineObject.street.getLevel() != 0) && (lineObject.street.getEndLevel() != 0)) ||
                            ((levelFilter != NO_STRUCTURAL_LEVEL) &&
                                    (levelFilter != lineObject.street.getLevel()) && (levelFilter != lineObject.street.getEndLevel()))) {
                        continue;
                    }

                    int strokeWidth;
                    if (scale <= gisViewObject.borderMaxScale) {
                        // The border stroke covers the width plus twice borderWidth, so half the
                        // extra shows on each side of the fill. Example: width 6 m and borderWidth
                        // 1 m give 8 m; at 2 px per metre that is a 16 px border under a 12 px
                        // fill, leaving 2 px visible on each side.
                        strokeWidth = (int) pj.metersToPixels(lineObject.width + lineObject.borderWidth * 2);
                        streetShadowPaint.setStrokeWidth(strokeWidth);
                        streetShadowPaint.setColor(lineObject.borderColor);
                        streetShadowPaint.setShader(null);

                        // In a run's border pass, drawStreets draws the border because skip is
                        // still false. Outside runs, the border is drawn with butt caps unless
                        // drawSpecialLineCase handled it. In a fill pass, neither branch draws, so
                        // borders are not repeated.
                        if(skipStart != -1) {
                            drawStreets(canvas, lineObject, true, skip);
                        } else {
                            if (!skip && !drawSpecialLineCase(canvas, lineObject, true, lineSpecialObjects)) {
                                streetShadowPaint.setStrokeCap(Paint.Cap.BUTT);
                                drawPath(canvas, lineObject.transformedPath, streetShadowPaint);
                            }
                        }
                    }

                    strokeWidth = (int) pj.metersToPixels(lineObject.width);
                    streetPaint.setStrokeWidth(strokeWidth);
                    streetPaint.setColor(lineObject.color);
                    streetPaint.setShader(null);

                    // For classes 45 and 46 with a dash and a positive dashOnSolid, and for class
                    // 10 with a dash, streetPaint keeps the path effect it already carries. Every
                    // other line clears it.
                    if (("46".equals(lineObject.getDrawClass()) || "45".equals(lineObject.getDrawClass())) &&
                            (lineObject.dash != null) && (lineObject.dashOnSolid > 0)) {
                        //Nothing to do - should not clear PathEffect
                    } else if ("10".equals(lineObject.getDrawClass()) && (lineObject.dash != null)) {
                        //Nothing to do - should not clear PathEffect
                    } else {
                        streetPaint.setPathEffect(null);
                    }

                    // Fills are drawn only outside a run's border pass. In the fill pass they go
                    // through drawStreets. Outside runs, lines of a street class are not drawn by
                    // this branch, and special classes are left to drawSpecialLineCase.
                    if(skipStart == -1) {
                        if(skip) {
                            drawStreets(canvas, lineObject, false, skip);
                        } else if (!filteredSkippedClasses.contains(gisViewObject.getDrawClass()) && !drawSpecialLineCase(canvas, lineObject, false, lineSpecialObjects)) {
                            streetPaint.setStrokeCap(Paint.Cap.ROUND);
                            drawPath(canvas, lineObject.transformedPath, streetPaint);
                            // When dashOnSolid is positive, the dash overlay is that many times
                            // the fill width; otherwise it matches the fill. Example: a 10 px fill
                            // with dashOnSolid 0.5 gives a 5 px dash line in signatureColor,
                            // centred on the fill.
                            if (lineObject.dash != null) {
                                if (lineObject.dashOnSolid > 0) {
                                    streetDashPaint.setStrokeWidth(strokeWidth * lineObject.dashOnSolid);
                                } else {
                                    streetDashPaint.setStrokeWidth(strokeWidth);
                                }
                                streetDashPaint.setColor(lineObject.signatureColor);
                                streetDashPaint.setPathEffect(new DashPathEffect(new float[]{pj.metersToPixels(lineObject.dash.getDashOn()), pj.metersToPixels(lineObject.dash.getDashOff())}, 0));
                                drawPath(canvas, lineObject.transformedPath, streetDashPaint);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes area names at area centres in areaViews order, not in sort order. Each name is drawn
     * at most once per frame, and long names are wrapped into several lines. Only areas on the
     * filtered level are captioned, unless the filter is Integer.MAX_VALUE.
     */
    public void drawAreaCaptions(Canvas canvas) {
        long durCalculate = System.currentTimeMillis();
        int visibleCountLabels = 0;

        String anAreaName = "";
        int labelHeight = (int) (-textPaint.ascent() + textPaint.descent());
        ArrayList<String> drawnLabels = new ArrayList<>();

        Projection pj = mapView.getProjection();

        synchronized (areaViews) {
            for (AreaObject anAreaView : areaViews) {
                double centerCoordX = anAreaView.area.getCenterCoordX();
                double centerCoordY = anAreaView.area.getCenterCoordY();

                if ((centerCoordX == -1) && (centerCoordY == -1)) {
                    return;
                }

                if (isDrawingLocked) {
                    return;
                }

                if (!isGISObjectVisible(anAreaView)) {
                    continue;
                }

                if ((levelFilter != Integer.MAX_VALUE) && (levelFilter != anAreaView.area.getLevel())) {
                    continue;
                }

                // Captions are skipped for an empty label, for a label already drawn this frame
                // even if it belongs to another area, and for a scale above textMaxScale.
                if (anAreaView.label.length() == 0 || drawnLabels.contains(anAreaView.label)) {
                    continue;
                }

                if (scale > anAreaView.textMaxScale) {
                    continue;
                }

                anAreaName = anAreaView.label;
                drawnLabels.add(anAreaName);

                visibleCountLabels++;

                textPaint.setTextSize(spToPx(anAreaView.textSize));
                textPaint.setColor(anAreaView.textColor);
                textShadowPaint.setTextSize(spToPx(anAreaView.textSize));

                try {
                    // Area centre coordinates are divided by 1e6 to get degrees, so a stored
                    // 11576000 becomes 11.576. Point centres in drawPoints are used without this
                    // division.
                    Point centerPoint = pj.toPixels(new GeoPoint(centerCoordY / 1e6, centerCoordX / 1e6), mTempPoint2);
                    ArrayList<String> lines = TextHelper.wrapText(anAreaName, textPaint, 100);

                    for (int j = 0; j < lines.size(); j++) {

                        // Save the canvas state before rotation
                        canvas.save();

                        // Counter-rotating by the map orientation keeps the text level on screen.
                        // Every line turns about the area centre, and line j sits j label heights
                        // lower.
                        float rotation = -mapView.getMapOrientation();
                        // Apply the rotation around the text's center point
                        canvas.rotate(rotation, centerPoint.x, centerPoint.y);

                        canvas.drawText(lines.get(j), centerPoint.x, centerPoint.y + j * labelHeight, textShadowPaint);
                        canvas.drawText(lines.get(j), centerPoint.x, centerPoint.y + j * labelHeight, textPaint);

                        canvas.restore();
                    }
                } catch (Exception e) {
                    MDVLogger.w("GIS", "Center coordinate invalid: " + centerCoordX + "," + centerCoordY);
                }
            }
        }

        durCalculate = System.currentTimeMillis() - durCalculate;
        MDVLogger.v("GISVectorLayer", "durDrawAreaCaptions=" + durCalculate + "ms for " + visibleCountLabels + " captions");
    }


    /**
     * Draws all fills in one pass and all outlines in a second, so no fill covers a neighbour's
     * outline. Outlines use streetShadowPaint at 2 px in borderColor, and class "82" areas go
     * through drawSpecialAreaCase in both passes.
     */
    public void drawAreas(Canvas canvas) {
        long durCalculate = System.currentTimeMillis();
        int visibleCountAreas = -1;
        Projection pj = mapView.getProjection();
        synchronized (areaViews) {
        durCalculate = System.currentTimeMillis();
        visibleCountAreas = 0;
        for (AreaObject aareaView : areaViews) {
            if (isDrawingLocked) {
                return;
            }
            aareaView.transformedPath.onDrawCycle(mapView.getProjection());
            if (!isGISObjectVisible(aareaView)) {
                continue;
            }
            if ((levelFilter != Integer.MAX_VALUE) && (levelFilter != aareaView.area.getLevel())) {
                continue;
            }
            visibleCountAreas++;
            try {
                areaPaint.setColor(aareaView.color);
                if (!drawSpecialAreaCase(canvas, aareaView, true)) {
                    aareaView.transformedPath.setFillType(Path.FillType.EVEN_ODD);
                    drawPath(canvas, aareaView.transformedPath, areaPaint);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (AreaObject aareaView : areaViews) {
            if (isDrawingLocked) {
                return;
            }
            aareaView.transformedPath.onDrawCycle(mapView.getProjection());
            if (!isGISObjectVisible(aareaView)) {
                continue;
            }
            if ((levelFilter != Integer.MAX_VALUE) && (levelFilter != aareaView.area.getLevel())) {
                continue;
            }
            streetShadowPaint.setStrokeWidth(2);
            streetShadowPaint.setColor(aareaView.borderColor);
            if (!drawSpecialAreaCase(canvas, aareaView, false)) {
                drawPath(canvas, aareaView.transformedPath, streetShadowPaint);
            }
        }
            durCalculate = System.currentTimeMillis() - durCalculate;
            MDVLogger.v("GISVectorLayer", "durDrawArea=" + durCalculate + "ms for " + visibleCountAreas + " areas");
        }
    }

    /**
     * Writes street names along their paths. Each label appears at most once per frame, and a
     * label counts as used even when its street turns out too short to carry it. The text is
     * placed on whichever path direction reads left to right on screen.
     */
    public void drawLineCaptions(Canvas canvas) {
        long durCalculate = System.currentTimeMillis();
        int visibleCountLabels = 0;
        ArrayList<String> drawnLabels = new ArrayList<String>();

        synchronized (streetViews) {
            for (LineObject lineObject : streetViews) {
                if (isDrawingLocked) {
                    return;
                }

                if (!lineObject.isVisible) {
                    continue;
                }

                // A street is skipped when a filter is set and matches neither its start level nor
                // its end level. A street whose end level is Integer.MAX_VALUE passes this check
                // under any filter.
                if ((levelFilter != Integer.MAX_VALUE) && (levelFilter != lineObject.street.getLevel()) && (lineObject.street.getEndLevel() != Integer.MAX_VALUE) && (levelFilter != lineObject.street.getEndLevel())) {
                    continue;
                }

                if (preferredStreetConnections != null) {
                    if (!preferredStreetConnections.contains(lineObject.label)) {
                        continue;
                    }
                } else if (lineObject.label.length() == 0 || drawnLabels.contains(lineObject.label)
                        || scale > lineObject.textMaxScale) {
                    continue;
                }

                drawnLabels.add(lineObject.label);
                textPaint.setTextSize(spToPx(lineObject.textSize));

                // The street must be longer than both 100 and the label width plus 20. Example: a
                // label 150 px wide needs a pathLength above 170, so a 160 px street stays
                // unlabelled.
                if (lineObject.pathLength <= MIN_STREET_LENGTH_FOR_CAPTION || lineObject.pathLength <= (textPaint.measureText(lineObject.label) + 20)) {
                    continue;
                }

                textPaint.setColor(lineObject.textColor);
                textShadowPaint.setTextSize(spToPx(lineObject.textSize));

                lineObject.reversedPath.onDrawCycle(pj);
                lineObject.path.onDrawCycle(pj);

                RoutePoint startRoutePoint = lineObject.street.getRoute().getPoint(0);
                RoutePoint endRoutePoint = lineObject.street.getRoute().getPoint(lineObject.street.getRoute().getNumRoutePoints() - 1);

                Point startPoint = pj.toPixels(new GeoPoint(startRoutePoint.y, startRoutePoint.x, true), mTempPoint1);
                Point endPoint = pj.toPixels(new GeoPoint(endRoutePoint.y, endRoutePoint.x, true), mTempPoint2);

                // Both endpoints are mapped through the same rotation. The pivot only shifts them
                // equally, so comparing their x values tells whether the street runs rightward on
                // the rotated screen.
                Matrix matrix = new Matrix();
                matrix.setRotate(mapView.getMapOrientation(), getWidth(), getHeight());

                float startPointX = startPoint.x;
                float startPointY = startPoint.y;

                float[] origin = new float[]{startPointX, startPointY};
                matrix.mapPoints(origin);

                float endPointX = endPoint.x;
                float endPointY = endPoint.y;

                float[] target = new float[]{endPointX, endPointY};
                matrix.mapPoints(target);

                // A positive vertical offset of 5 places the text slightly below the path line.
                // The shadow is drawn before the fill, as in the area captions.
                if (target[0] > origin[0]) {
                    canvas.drawTextOnPath(lineObject.label, lineObject.path, 0f, 5, textShadowPaint);
                    canvas.drawTextOnPath(lineObject.label, lineObject.path, 0f, 5, textPaint);
                } else {
                    canvas.drawTextOnPath(lineObject.label, lineObject.reversedPath, 0f, 5, textShadowPaint);
                    canvas.drawTextOnPath(lineObject.label, lineObject.reversedPath, 0f, 5, textPaint);
                }
            }
        }
        durCalculate = System.currentTimeMillis() - durCalculate;
        MDVLogger.v("GISVectorLayer", "durDrawLineCaption=" + durCalculate + "ms for " + visibleCountLabels + " captions");
    }

    /**
     * Draws all borders first and all fills second, so no border crosses a neighbouring fill. The
     * border is the fill width in pixels plus 4 px, which leaves 2 px on each side. Lines change
     * level through gradient shaders set by setShader.
     */
    public void drawLines(Canvas canvas) {
        long durCalculate = System.currentTimeMillis();
        int visibleCountLines = -1;
        synchronized (streetViews) {
            durCalculate = System.currentTimeMillis();
            for (LineObject lineObject : streetViews) {
                if (isDrawingLocked) {
                    return;
                }
                lineObject.transformedPath.onDrawCycle(mapView.getProjection());
                if (!isGISObjectVisible(lineObject)) {
                    continue;
                }
                if ((levelFilter != Integer.MAX_VALUE) && (levelFilter != lineObject.street.getLevel()) && (levelFilter != lineObject.street.getEndLevel())) {
                    continue;
                }

                int strokeWidth = (int) pj.metersToPixels(lineObject.width) + 4;
                streetShadowPaint.setStrokeWidth(strokeWidth);
                streetShadowPaint.setColor(lineObject.borderColor);
                setShader(lineObject, streetShadowPaint, lineObject.borderColor);
                if (!drawSpecialLineCase(canvas, lineObject, true, null)) {
                    drawPath(canvas, lineObject.transformedPath, streetShadowPaint);
                }
            }
            visibleCountLines = 0;
            for (LineObject lineObject : streetViews) {
                if (isDrawingLocked) {
                    return;
                }
                lineObject.transformedPath.onDrawCycle(mapView.getProjection());
                if (!isGISObjectVisible(lineObject)) {
                    continue;
                }
                if ((levelFilter != Integer.MAX_VALUE) && (levelFilter != lineObject.street.getLevel()) && (levelFilter != lineObject.street.getEndLevel())) {
                    continue;
                }
                int strokeWidth = (int) pj.metersToPixels(lineObject.width);
                visibleCountLines++;
                streetPaint.setStrokeWidth(strokeWidth);
                streetPaint.setColor(lineObject.color);
                // The dash effect is set only when a dash exists. Otherwise streetPaint keeps
                // whatever effect the previous line left on it.
                if (lineObject.dash != null) {
                    streetPaint.setPathEffect(new DashPathEffect(new float[]{
                            pj.metersToPixels(lineObject.dash.getDashOn()),
                            pj.metersToPixels(lineObject.dash.getDashOff())
                    }, 0));
                }
                setShader(lineObject, streetPaint, lineObject.color);
                if (!drawSpecialLineCase(canvas, lineObject, false, null)) {
                    drawPath(canvas, lineObject.transformedPath, streetPaint);
                }
            }
            durCalculate = System.currentTimeMillis() - durCalculate;
            MDVLogger.v("GISVectorLayer", "durDrawLines=" + durCalculate + "ms for " + visibleCountLines + " lines");
        }
    }

    /**
     * Points appear only when levelFilter equals the point's level exactly. A point whose stop
     * bitmap name has an entry in stopIcons is drawn as that icon, centred and counter-rotated to
     * stay upright. Any other point is drawn as a ring and a disc.
     */
    public void drawPoints(Canvas canvas) {
        synchronized (pointViews) {
            for (PointObject pointObject : pointViews) {
                if (isDrawingLocked) {
                    return; // early exit, should not be painted
                }

                if (!pointObject.point.getStopBitmapName().isEmpty() ||
                        !pointObject.point.getName().isEmpty()) {
                    if (levelFilter == pointObject.point.getLevel()) {
                        double centerCoordX = pointObject.point.getCenterCoordX();
                        double centerCoordY = pointObject.point.getCenterCoordY();
                        try {
                            // Point centres are taken as degrees directly, unlike area centres,
                            // which are divided by 1e6.
                            Point centerPoint = pj.toPixels(new GeoPoint(centerCoordY, centerCoordX, true), mTempPoint2);
                            Bitmap aBitmap = stopIcons.get(pointObject.point.getStopBitmapName());

                            if (aBitmap != null) {
                                canvas.save();

                                float rotation = -mapView.getMapOrientation();
                                canvas.rotate(rotation, centerPoint.x, centerPoint.y);
                                // Subtracting half the bitmap size centres the icon on the point.
                                canvas.drawBitmap(aBitmap, centerPoint.x - (aBitmap.getWidth() / 2), centerPoint.y - (aBitmap.getHeight() / 2), bitmapPaint);
                                canvas.restore();
                            } else {
                                pointPaint.setColor(pointObject.color);
                                pointBorderPaint.setColor(pointObject.borderColor);

                                int radius = gisPointRadius;
                                int strokeWidth = radius / 3;

                                // Only a point in the beacon-nearby state uses its configured
                                // colours. Every other state draws a light grey disc in a dark
                                // grey ring of the same size.
                                if (pointObject.point.getDynamicState() == GISObject.DynamicState.STATE_BEACON_NEARBY) {
                                    pointPaint.setColor(pointObject.color);
                                    pointBorderPaint.setColor(pointObject.borderColor);
                                    canvas.drawCircle(centerPoint.x, centerPoint.y, radius + strokeWidth, pointBorderPaint);
                                    canvas.drawCircle(centerPoint.x, centerPoint.y, radius, pointPaint);
                                } else {
                                    // No beacon nearby: draw the point in grey
                                    pointPaint.setColor(Color.LTGRAY);
                                    pointBorderPaint.setColor(Color.DKGRAY);
                                    canvas.drawCircle(centerPoint.x, centerPoint.y, radius + strokeWidth, pointBorderPaint);
                                    canvas.drawCircle(centerPoint.x, centerPoint.y, radius, pointPaint);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            MDVLogger.w("GIS", "Center coordinate invalid: " + centerCoordX + "," + centerCoordY);
                        }
                    }
                }
            }
        }
    }

    /**
     * All geometry reaches the canvas through this method, so a subclass can override it to change
     * how every area and line is drawn.
     */
    protected void drawPath(Canvas canvas, OrientatedPath path, Paint paint) {
        canvas.drawPath((Path) path, paint);
    }

    /**
     * Returns true when it has taken over drawing, so the caller must skip its plain path. Only
     * class "82" areas qualify, and only while the map is still. In the fill pass, the lift icon
     * is drawn upright at the area centre; in the outline pass, nothing is drawn, so these areas
     * get no outline.
     */
    private boolean drawSpecialAreaCase(Canvas canvas, AreaObject areaObject, boolean backgroundBoolean) {
        boolean handled = false;

        if (!isMoving) {
            if (areaObject.getDrawClass().equals("82") && isShowingIndoor) {
                if (backgroundBoolean == false) {
                    handled = true;
                } else {
                    canvas.save();

                    Point centerPoint = pj.toPixels(new GeoPoint(areaObject.area.getCenterCoordY(), areaObject.area.getCenterCoordX(), true), mTempPoint2);

                    float rotation = -mapView.getMapOrientation();
                    canvas.rotate(rotation, centerPoint.x, centerPoint.y);

                    canvas.drawBitmap(liftIcon, centerPoint.x - (liftIcon.getWidth() / 2), centerPoint.y - (liftIcon.getHeight() / 2), bitmapPaint);

                    canvas.restore();
                    handled = true;
                }
            }
        }

        return handled;
    }


    /**
     * Draws only two combinations: the border in the first pass of a run (border set, skip clear)
     * and the fill in the second (border clear, skip set). The other two combinations draw
     * nothing.
     */
    private void drawStreets(Canvas canvas, LineObject lineObject, boolean border, boolean skip) {
        if(border && !skip) {
            drawPath(canvas, lineObject.transformedPath, streetShadowPaint);
        } else if(!border && skip) {
            drawPath(canvas, lineObject.transformedPath, streetPaint);
        }
    }

    /**
     * Returns true for classes 45, 46, 10, 66, 65 and 49, which tells the caller not to draw the
     * path again. These classes expect a non-null dash whenever the fill pass runs. For classes
     * 10, 66, 65 and 49 the border pass draws nothing but still reports handled, so those lines
     * have no border.
     */
    private boolean drawSpecialLineCase(Canvas canvas, LineObject lineObject, boolean border, ArrayList<LineObject> deferredbridgesArray) {
        boolean handled = false;

        // Class 45 uses butt caps for both border and fill, so the line ends flush at its
        // endpoints. A dashed signature strip dashOnSolid times the fill width is drawn over the
        // fill.
        if (lineObject.getDrawClass().equals("45")) {
            if (border) {
                setShader(lineObject, streetShadowPaint, lineObject.borderColor);
                streetShadowPaint.setStrokeCap(Paint.Cap.BUTT);
                drawPath(canvas, lineObject.transformedPath, streetShadowPaint);
                streetShadowPaint.setStrokeCap(Paint.Cap.ROUND);
            } else {
                setShader(lineObject, streetPaint, lineObject.color);
                streetPaint.setStrokeCap(Paint.Cap.BUTT);
                drawPath(canvas, lineObject.transformedPath, streetPaint);
                streetPaint.setStrokeCap(Paint.Cap.ROUND);

                int strokeWidth = (int) pj.metersToPixels(lineObject.width);
                streetDashPaint.setStrokeWidth(strokeWidth * lineObject.dashOnSolid);
                streetDashPaint.setColor(lineObject.signatureColor);
                streetDashPaint.setPathEffect(new DashPathEffect(new float[]{pj.metersToPixels(lineObject.dash.getDashOn()), pj.metersToPixels(lineObject.dash.getDashOff())},
                        0));
                drawPath(canvas, lineObject.transformedPath, streetDashPaint);
            }
            handled = true;
        } else if (lineObject.getDrawClass().equals("10") || lineObject.getDrawClass().equals("66")) {
            if (!border) {
                int strokeWidth = (int) pj.metersToPixels(lineObject.width);
                streetDashPaint.setStrokeWidth(strokeWidth);
                streetDashPaint.setColor(lineObject.color);
                streetDashPaint.setPathEffect(new DashPathEffect(new float[]{pj.metersToPixels(lineObject.dash.getDashOn()), pj.metersToPixels(lineObject.dash.getDashOff())}, 0));
                drawPath(canvas, lineObject.transformedPath, streetDashPaint);
            }
            handled = true;
        } else if (lineObject.getDrawClass().equals("65") || lineObject.getDrawClass().equals("49")) {
            if (!border) {
                // Unlike classes 10 and 66, classes 65 and 49 use width and dash lengths as raw
                // pixels, without metersToPixels, so they keep the same screen size at every zoom
                // level.
                int strokeWidth = (int) lineObject.width;
                streetDashPaint.setStrokeWidth(strokeWidth);
                streetDashPaint.setColor(lineObject.color);
                streetDashPaint.setPathEffect(new DashPathEffect(new float[]{lineObject.dash.getDashOn(), lineObject.dash.getDashOff()}, 0));
                drawPath(canvas, lineObject.transformedPath, streetDashPaint);
            }
            handled = true;
        } else if (lineObject.getDrawClass().equals("46")) {
            if (border) {
                setShader(lineObject, streetShadowPaint, lineObject.borderColor);
                streetShadowPaint.setStrokeCap(Paint.Cap.BUTT);
                drawPath(canvas, lineObject.transformedPath, streetShadowPaint);
                streetShadowPaint.setStrokeCap(Paint.Cap.ROUND);
            } else {
                setShader(lineObject, streetPaint, lineObject.color);
                streetPaint.setStrokeCap(Paint.Cap.BUTT);
                drawPath(canvas, lineObject.transformedPath, streetPaint);

                int strokeWidth = (int) pj.metersToPixels(lineObject.width);
                streetDashPaint.setStrokeWidth(strokeWidth * lineObject.dashOnSolid);
                streetDashPaint.setColor(lineObject.signatureColor);
                streetDashPaint.setPathEffect(new DashPathEffect(new float[]{pj.metersToPixels(lineObject.dash.getDashOn()), pj.metersToPixels(lineObject.dash.getDashOff())}, 0));
                drawPath(canvas, lineObject.transformedPath, streetDashPaint);

                if (lineObject.street.getAttributes().containsKey("ALLOWED_MOT") ||
                        lineObject.street.getAttributes().containsKey("ALLOWED_MOT_FORWARD") ||
                        lineObject.street.getAttributes().containsKey("ALLOWED_MOT_BACKWARD")) {
                    // The arrow follows the straight chord between the path's first and last
                    // points, not the curve.
                    float centerX = (lineObject.transformedPath.getX0() + lineObject.transformedPath.getXLast()) / 2f;
                    float centerY = (lineObject.transformedPath.getY0() + lineObject.transformedPath.getYLast()) / 2f;

                    float deltaX = lineObject.transformedPath.getXLast() - lineObject.transformedPath.getX0();
                    float deltaY = lineObject.transformedPath.getYLast() - lineObject.transformedPath.getY0();
                    float length = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);

                    streetPaint.setShader(null);
                    streetPaint.setColor(Color.BLACK);
                    streetPaint.setShadowLayer(1.0f, 0.1f, 0.1f, Color.WHITE);
                    streetPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    streetPaint.setStrokeWidth(2);

                    streetPaint.setPathEffect(null);

                    // The arrow covers the middle half of the chord. Example: a chord from (0,0)
                    // to (100,0) has its centre at (50,0) and a length of 100, so the arrow runs
                    // from (25,0) to (75,0).
                    float centerAdjustedStartX = centerX - length / 4f * (deltaX / length);
                    float centerAdjustedStartY = centerY - length / 4f * (deltaY / length);

                    float centerAdjustedEndX = centerX + length / 4f * (deltaX / length);
                    float centerAdjustedEndY = centerY + length / 4f * (deltaY / length);

                    canvas.drawLine(centerAdjustedStartX, centerAdjustedStartY, centerAdjustedEndX, centerAdjustedEndY, streetPaint);

                    boolean startArrow;
                    boolean endArrow;

                    // The arrow is drawn in screen order along transformedPath. When that path was
                    // built reversed, the forward and backward attributes swap ends.
                    if (lineObject.usesReversedPath) {
                        startArrow = lineObject.street.getAttributes().containsKey("ALLOWED_MOT") || lineObject.street.getAttributes().containsKey("ALLOWED_MOT_FORWARD");
                        endArrow = lineObject.street.getAttributes().containsKey("ALLOWED_MOT") || lineObject.street.getAttributes().containsKey("ALLOWED_MOT_BACKWARD");
                    } else {
                        startArrow = lineObject.street.getAttributes().containsKey("ALLOWED_MOT") || lineObject.street.getAttributes().containsKey("ALLOWED_MOT_BACKWARD");
                        endArrow = lineObject.street.getAttributes().containsKey("ALLOWED_MOT") || lineObject.street.getAttributes().containsKey("ALLOWED_MOT_FORWARD");
                    }

                    canvas.drawPath(createArrowPath(startArrow, endArrow, centerAdjustedStartX, centerAdjustedStartY, centerAdjustedEndX, centerAdjustedEndY), streetPaint);

                    // A shadow radius of 0 removes the shadow layer again, and the style goes back
                    // to STROKE, so later lines drawn with streetPaint are not affected.
                    streetPaint.setShadowLayer(0f, 0f, 0f, Color.LTGRAY);
                    streetPaint.setStyle(Paint.Style.STROKE);
                }
                streetPaint.setStrokeCap(Paint.Cap.ROUND);
            }
            handled = true;
        }

        return handled;
    }

    /**
     * aLatitudeE6 carries pixel x values and aLongitudeE6 pixel y values, as filled by
     * fillPixelCoordinates. The outer ring is thinned, closed, and followed by one closed subpath
     * per hole. The return value is the summed length of the kept segments. Arrays of unequal
     * length return 0 and leave the path untouched.
     */
    protected int fillAreaPath(int[] aLatitudeE6, int[] aLongitudeE6, ArrayList<Route> holeRoutes, int toleranceInPixels, Path aPath, int mapWidth, int mapHeight) {
        int pathLen = 0;

        if (aLatitudeE6.length != aLongitudeE6.length) {
            return 0;
        }

        int lastX = 0;
        int lastY = 0;
        for (int coordinateIndex = 0; coordinateIndex >= 0 && coordinateIndex < aLatitudeE6.length;
             coordinateIndex++) {
            // A vertex is kept if it is the first or the last, or if it is more than
            // toleranceInPixels away from the last kept vertex in x or y. With the tolerance of 0
            // used by generateAreaViews, only exact repeats are dropped.
            if (coordinateIndex == 0 || coordinateIndex == 0 || coordinateIndex == aLatitudeE6.length - 1 || Math.abs(lastX - aLatitudeE6[coordinateIndex]) > toleranceInPixels ||
                    Math.abs(lastY - aLongitudeE6[coordinateIndex]) > toleranceInPixels) {
                if (coordinateIndex == 0) {
                    aPath.moveTo(aLatitudeE6[coordinateIndex], aLongitudeE6[coordinateIndex]);
                } else {
                    aPath.lineTo(aLatitudeE6[coordinateIndex], aLongitudeE6[coordinateIndex]);
                    // The compound assignment truncates the running sum to int after each segment.
                    // Example: two segments of 3.7 px give 3, then 6, not 7.
                    pathLen += Math.sqrt(Math.pow(aLatitudeE6[coordinateIndex] - lastX, 2) + Math.pow(aLongitudeE6[coordinateIndex] - lastY, 2));
                }
                lastX = aLatitudeE6[coordinateIndex];
                lastY = aLongitudeE6[coordinateIndex];
            }
        }
        aPath.close();


        // Hole routes are projected and appended unthinned. Their pixels do not count toward the
        // returned length. holeRoutes must not be null.
        if (holeRoutes.size() > 0) {
            for (Route aRoute : holeRoutes) {
                int[] aLatitudeE62 = new int[aRoute.getNumRoutePoints()];
                int[] aLongitudeE62 = new int[aRoute.getNumRoutePoints()];
                fillPixelCoordinates(aRoute, mapWidth, mapHeight, aLatitudeE62, aLongitudeE62);

                for (int coordinateIndex = 0; coordinateIndex < aLatitudeE62.length; coordinateIndex++) {
                    if (coordinateIndex == 0) {
                        aPath.moveTo(aLatitudeE62[coordinateIndex], aLongitudeE62[coordinateIndex]);
                    } else {
                        aPath.lineTo(aLatitudeE62[coordinateIndex], aLongitudeE62[coordinateIndex]);
                    }
                }
                aPath.close();
            }
        }

        return pathLen;
    }

    /**
     * Same thinning as fillAreaPath, but the path is left open, and the points can be walked
     * backwards so that reversedPath starts at the last vertex. Both endpoints are always kept.
     */
    protected int fillPath(int[] aLatitudeE6, int[] aLongitudeE6, boolean rightToLeftOrientation, int toleranceInPixels, Path aPath) {
        int pathLen = 0;
        if (aLatitudeE6.length != aLongitudeE6.length) {
            return 0;
        }
        int startIndex;
        int increment;
        if (rightToLeftOrientation) {
            startIndex = aLatitudeE6.length - 1;
            increment = -1;
        } else {
            startIndex = 0;
            increment = 1;
        }

        int lastX = 0;
        int lastY = 0;
        for (int coordinateIndex = startIndex; coordinateIndex >= 0 && coordinateIndex < aLatitudeE6.length; coordinateIndex += increment) {
            // Example with x values 0, 4, 12, 13 (y all 0) and tolerance 10: 0 starts the path, 4
            // is dropped (4 <= 10), 12 is kept (12 > 10), and 13 is kept as the last point, giving
            // a length of 13.
            if (coordinateIndex == startIndex || coordinateIndex == 0 || coordinateIndex == aLatitudeE6.length - 1
                    || Math.abs(lastX - aLatitudeE6[coordinateIndex]) > toleranceInPixels ||
                    Math.abs(lastY - aLongitudeE6[coordinateIndex]) > toleranceInPixels) {
                if (coordinateIndex == startIndex) {
                    aPath.moveTo(aLatitudeE6[coordinateIndex], aLongitudeE6[coordinateIndex]);
                } else {
                    aPath.lineTo(aLatitudeE6[coordinateIndex], aLongitudeE6[coordinateIndex]);
                    pathLen += Math.sqrt(Math.pow(aLatitudeE6[coordinateIndex] - lastX, 2) + Math.pow(aLongitudeE6[coordinateIndex] - lastY, 2));
                }
                lastX = aLatitudeE6[coordinateIndex];
                lastY = aLongitudeE6[coordinateIndex];
            }
        }

        return pathLen;
    }

    /**
     * Projects each route point with the current projection, reading y as latitude and x as
     * longitude, and writes screen x and y into the two arrays. Both arrays need at least
     * getNumRoutePoints entries. mTempPoint1 is reused, and each value is copied out before the
     * next projection.
     */
    protected void fillPixelCoordinates(Route aRoute, int mapWidth, int mapHeight, int[] aLatitudeE6, int[] aLongitudeE6) {
        Projection pj = mapView.getProjection();

        for (int coordinateIndex = 0; coordinateIndex < aRoute.getNumRoutePoints(); coordinateIndex++) {
            RoutePoint aRoutePoint = aRoute.getPoint(coordinateIndex);
            Point mapPoint = pj.toPixels(new GeoPoint(aRoutePoint.y, aRoutePoint.x, true), mTempPoint1);
            aLatitudeE6[coordinateIndex] = mapPoint.x;
            aLongitudeE6[coordinateIndex] = mapPoint.y;
        }
    }

    /**
     * Keeps only points that have a stop bitmap name or a name. Each one is recorded in pointViews
     * and under the block key. Points are not added to gisViewObjectsArray, so only drawPoints
     * paints them.
     */
    protected synchronized void generatePointViews(GISBlock block, int mapWidth, int mapHeight) {
        String blockKey = block.getKey();
        ArrayList<GISPoint> points = block.getPoints();
        if (pointViews == null || points == null) {
            return;
        }

        // A block key that already has point views is not generated twice, which keeps addBlock
        // and recreateObjectViews from duplicating points.
        if (pointsMap.containsKey(blockKey) && pointsMap.get(blockKey).size() > 0) return;

        synchronized (pointViews) {
            for (GISPoint aPoint : points) {
                if (aPoint.getStopBitmapName().isEmpty() && aPoint.getName().isEmpty()) {
                    continue;
                }

                PointObject aPointView = new PointObject();
                aPointView.point = aPoint;

                updateVisibility(aPointView);

                aPointView.color = GISHelper.getColor(aPoint);
                aPointView.borderColor = GISHelper.getBorderColor(aPoint);

                aPointView.width = GISHelper.getWidth(aPoint);
                aPointView.borderWidth = GISHelper.getBorderWidth(aPoint);

                pointViews.add(aPointView);

                ArrayList<PointObject> pointList = null;
                if (pointsMap.containsKey(blockKey)) {
                    pointList = pointsMap.get(blockKey);
                } else {
                    pointList = new ArrayList<>();
                    pointsMap.put(blockKey, pointList);
                }
                if (pointList != null && !pointList.contains(aPointView)) {
                    pointList.add(aPointView);
                }
            }
        }
    }

    /**
     * Turns each area with at least three route points into pixel geometry. The ring and its holes
     * are built into border, and transformedPath starts as a copy of it. Styling comes from
     * GISHelper. An area that GISHelper says not to draw is dropped after its path is built, and
     * is never added to any list.
     */
    protected synchronized void generateAreaViews(GISBlock block, int mapWidth, int mapHeight) {
        long durPixCalc = 0;
        long durPath = 0;
        String blockKey = block.getKey();
        ArrayList<Area> areas = block.getAreas();
        if (areaViews == null || areas == null) return;

        if (areasMap.containsKey(blockKey) && areasMap.get(blockKey).size() > 0) return;

        synchronized (areaViews) {
            for (Area aArea : areas) {
                Route aRoute = aArea.getRoute();
                // Fewer than three points cannot enclose a polygon.
                if (aRoute == null || aRoute.getNumRoutePoints() < 3) {
                    continue;
                }

                AreaObject anAreaView = new AreaObject();
                anAreaView.area = aArea;
                anAreaView.label = aArea.getName();
                anAreaView.border = new OrientatedPath();
                anAreaView.transformedPath = new OrientatedPath();
                String uniqueID = aArea.getID();
                // A copy of the same area is skipped only when the already generated one has
                // strictly more route points. Equal or larger copies are generated again.
                if (genereatedUniqueAreasMap.containsKey(zoomlevel + "_" + uniqueID)) {
                    int existNumberOfRoutePoints = genereatedUniqueAreasMap.get(zoomlevel + "_" + uniqueID).area.getRoute().getNumRoutePoints();
                    int newNumberOfRoutePoints = aRoute.getNumRoutePoints();
                    if (existNumberOfRoutePoints > newNumberOfRoutePoints) continue;
                }

                long start_durPixCalc = System.currentTimeMillis();
                int[] latitudeE6 = new int[aRoute.getNumRoutePoints()];
                int[] longitudeE6 = new int[aRoute.getNumRoutePoints()];
                fillPixelCoordinates(aRoute, mapWidth, mapHeight, latitudeE6, longitudeE6);
                durPixCalc += System.currentTimeMillis() - start_durPixCalc;

                long start_durPath = System.currentTimeMillis();

                fillAreaPath(latitudeE6, longitudeE6, anAreaView.area.getHoleRoutes(), 0, anAreaView.border, mapWidth, mapHeight);

                anAreaView.transformedPath.set(anAreaView.border);
                updateVisibility(anAreaView);

                if (!GISHelper.shouldDraw(aArea)) {
                    continue;
                }

                anAreaView.color = GISHelper.getColor(aArea);
                anAreaView.borderColor = GISHelper.getBorderColor(aArea);
                anAreaView.textColor = GISHelper.getTextColor(aArea);
                anAreaView.textSize = GISHelper.getTextSize(aArea);
                anAreaView.textMaxScale = GISHelper.getTextMaxScale(aArea);
                anAreaView.borderMaxScale = GISHelper.getBorderMaxScale(aArea);
                anAreaView.maxScale = GISHelper.getMaxScale(aArea);
                anAreaView.minScale = GISHelper.getMinScale(aArea);

                areaViews.add(anAreaView);
                synchronized (gisViewObjectsArray) {
                    gisViewObjectsArray.add(anAreaView);
                }

                genereatedUniqueAreasMap.put(zoomlevel + "_" + uniqueID, anAreaView);

                durPath += System.currentTimeMillis() - start_durPath;

                ArrayList<AreaObject> areaList = null;
                if (areasMap.containsKey(blockKey)) {
                    areaList = areasMap.get(blockKey);
                } else {
                    areaList = new ArrayList<>();
                    areasMap.put(blockKey, areaList);
                }
                if (areaList != null && !areaList.contains(anAreaView)) {
                    areaList.add(anAreaView);
                }
            }
        }
        MDVLogger.v("GISVectorLayer", "durCalculateAreaPixelsCoords=" + durPixCalc + "ms, durGeneratePath=" + durPath + "ms");
    }

    /**
     * Builds a forward path and a reversed path for each street, thinned with a 10 px tolerance,
     * and measures the forward length for the caption check. transformedPath is whichever of the
     * two runs from left to right on screen. Styling, width and dash come from GISHelper.
     */
    protected synchronized void generateLineViews(GISBlock block, int mapWidth, int mapHeight) {
        long durPixCalc = 0;
        long durPath = 0;
        String blockKey = block.getKey();
        ArrayList<Street> streets = block.getStreets();
        if (streetViews == null || streets == null) return;

        if (linesMap.containsKey(blockKey) && linesMap.get(blockKey).size() > 0) return;

        synchronized (streetViews) {
            for (Street aStreet : streets) {

                Route aRoute = aStreet.getRoute();
                String uniqueID = aStreet.getID();
                // Unlike areas, a street copy is skipped when the existing one has as many route
                // points or more. Only a strictly longer copy replaces it.
                if (genereatedUniqueLinesMap.containsKey(zoomlevel + "_" + uniqueID)) {
                    int existNumberOfRoutePoints = genereatedUniqueLinesMap.get(zoomlevel + "_" + uniqueID).street.getRoute().getNumRoutePoints();
                    int newNumberOfRoutePoints = aRoute.getNumRoutePoints();
                    if (existNumberOfRoutePoints >= newNumberOfRoutePoints) continue;
                }

                LineObject aLineView = new LineObject();
                aLineView.street = aStreet;
                aLineView.label = aStreet.getName();
                aLineView.path = new OrientatedPath();
                aLineView.reversedPath = new OrientatedPath();
                aLineView.transformedPath = new OrientatedPath();
                aLineView.pathLength = 0;

                long start_durPixCalc = System.currentTimeMillis();

                if (aRoute == null) {
                    continue;
                }
                int[] latitudeE6 = new int[aRoute.getNumRoutePoints()];
                int[] longitudeE6 = new int[aRoute.getNumRoutePoints()];
                fillPixelCoordinates(aRoute, mapWidth, mapHeight, latitudeE6, longitudeE6);

                durPixCalc += System.currentTimeMillis() - start_durPixCalc;

                long start_durPath = System.currentTimeMillis();

                // Compares the x values of the first and last points. A street whose start lies to
                // the right of its end is reversed.
                boolean rightToLeftOrientation = latitudeE6[0] > latitudeE6[latitudeE6.length - 1];

                aLineView.pathLength = fillPath(latitudeE6, longitudeE6, false, 10, aLineView.path);
                fillPath(latitudeE6, longitudeE6, true, 10, aLineView.reversedPath);

                if (rightToLeftOrientation) { // we always want left to right text; if text starts right-to left, i.e. the end pixel is left of the start
                    aLineView.transformedPath.set(aLineView.reversedPath);
                    aLineView.usesReversedPath = true;
                } else {
                    aLineView.transformedPath.set(aLineView.path);
                    aLineView.usesReversedPath = false;
                }

                durPath += System.currentTimeMillis() - start_durPath;

                updateVisibility(aLineView);

                aLineView.color = GISHelper.getColor(aStreet);
                aLineView.borderColor = GISHelper.getBorderColor(aStreet);
                aLineView.textColor = GISHelper.getTextColor(aStreet);
                aLineView.textSize = GISHelper.getTextSize(aStreet);
                aLineView.textMaxScale = GISHelper.getTextMaxScale(aStreet);
                aLineView.borderMaxScale = GISHelper.getBorderMaxScale(aStreet);
                aLineView.maxScale = GISHelper.getMaxScale(aStreet);
                aLineView.minScale = GISHelper.getMinScale(aStreet);

                aLineView.width = GISHelper.getWidth(aStreet);
                aLineView.effect = GISHelper.getEffect(aStreet);
                aLineView.dash = GISHelper.getDash(aStreet);
                aLineView.signatureColor = GISHelper.getSignatureColor(aStreet);
                aLineView.dashOnSolid = GISHelper.getDashOnSolid(aStreet);
                aLineView.borderWidth = GISHelper.getBorderWidth(aStreet);

                streetViews.add(aLineView);
                // A street that ends below its start level has its zIndex lowered by one on the
                // street object of the stored block copy.
                if(aStreet.getEndLevel() < aStreet.getLevel()) {
                    aLineView.street.setzIndex(aStreet.getzIndex() - 1);
                }
                synchronized (gisViewObjectsArray) {
                    gisViewObjectsArray.add(aLineView);
                }

                genereatedUniqueLinesMap.put(zoomlevel + "_" + uniqueID, aLineView);
                ArrayList<LineObject> linesList = null;
                if (linesMap.containsKey(blockKey)) {
                    linesList = linesMap.get(blockKey);
                } else {
                    linesList = new ArrayList<>();
                    linesMap.put(blockKey, linesList);
                }
                if (linesList != null && !linesList.contains(aLineView)) {
                    linesList.add(aLineView);
                }
            }
        }
        MDVLogger.v("GISVectorLayer", "durCalculateStreetPixelsCoords=" + durPixCalc + "ms, durGeneratePath=" + durPath + "ms");
    }

    private Odv getCenter() {
        return center;
    }

    protected double getFactorX() {
        return factorX;
    }

    protected double getFactorY() {
        return factorY;
    }

    private int getHeight() {
        return mapView.getHeight();
    }

    public int getLevelFilter() {
        return levelFilter;
    }

    /**
     * getRotatedX and getRotatedY rotate (x, y) by the negative of angleDegree. Example: 90
     * degrees turns (1,0) into about (0,-1). The angle passes through a float cast, so results
     * carry float precision.
     */
    public double getRotatedX(double x, double y, float angleDegree) {
        double angle = (float) (-angleDegree * Math.PI / 180);
        return x * Math.cos(angle) - y * Math.sin(angle);
    }

    public double getRotatedY(double x, double y, float angleDegree) {
        double angle = (float) (-angleDegree * Math.PI / 180);
        return x * Math.sin(angle) + y * Math.cos(angle);
    }

    private int getWidth() {
        return mapView.getWidth();
    }

    /**
     * Recomputes exact bounds from the current transformedPath into the object's own RectF and
     * tests them against the map view size.
     */
    protected boolean isGISObjectVisible(GISViewObject aView) {
        aView.transformedPath.computeBounds(aView.bounds, true);
        return isPathVisible(aView.bounds, getWidth(), getHeight());
    }

    /**
     * Visible means the bounds overlap the rectangle from (0,0) to (width, height). A box that
     * only touches an edge, such as right == 0, still counts as visible.
     */
    private boolean isPathVisible(RectF bound, int winWidth, int winHeight) {
        return !(bound.right < 0 || bound.left > winWidth || bound.bottom < 0 || bound.top > winHeight);
    }


    /**
     * Each incoming key must have at least three underscore-separated parts. The first part is
     * replaced with the current zoomlevel; for example, "15_42_7" at zoom 17 becomes "17_42_7".
     * Active blocks whose keys are not in the rebuilt list are removed.
     */
    @Override
    public void onActiveKeysUpdated(ArrayList<String> activeKeys) {
        synchronized (activeBlocks) {
            ArrayList<String> usableActiveKeys = new ArrayList<String>();
            for (String activeKey : activeKeys) {
                String[] split = activeKey.split("_");
                usableActiveKeys.add(zoomlevel + "_" + split[1] + "_" + split[2]);
            }

            ArrayList<String> blockKeysToRemove = new ArrayList<String>();
            // Keys to remove are collected first and removed afterwards, so the map is not changed
            // while its key set is being iterated.
            for (String actualKey : activeBlocks.keySet()) {
                if (!usableActiveKeys.contains(actualKey)) {
                    blockKeysToRemove.add(actualKey);
                }
            }

            for (String blockKeyToRemove : blockKeysToRemove) {
                removeBlock(blockKeyToRemove);
            }
        }
    }

    @Override
    public void onDetach(MapView mapview)
    {
        super.onDetach(mapview);
        // Stops outstanding data requests once the overlay leaves the map.
        gisManager.abortRequests();
    }

    @Override
    public void onNewGISObjects(GISBlock block) {
        if (block == null)
            return;
        addBlock(block);
    }

    @Override
    public void dataSetChange() {
        mapView.postInvalidate();
    }

    /**
     * Rebuilds every block's views with the current projection. Each block is removed first
     * because addBlock ignores a key that is still active. removeBlock also clears the unique-ID
     * maps, so the rebuilt views are not skipped as duplicates. The key set is copied to an array,
     * so changes during the loop are safe.
     */
    protected void recreateObjectViews() {
        long durRecreate = System.currentTimeMillis();
        synchronized (activeBlocks) {
            for (Object blockKey : activeBlocks.keySet().toArray()) {
                GISBlock blockToReset = activeBlocks.get((String) blockKey);
                if (blockToReset != null) {
                    removeBlock((String) blockKey);
                    addBlock(blockToReset);
                }
            }
        }
        MDVLogger.v("", "durRecreateObjectViews: " + (System.currentTimeMillis() - durRecreate) + "ms");
    }

    /**
     * Rebuilds the shared list of levels from the visible areas and streets, without duplicates
     * and in ascending order, then asks all overlays to update. Outside the overlay's zoom range,
     * the list is left empty.
     */
    protected void refreshAvailableLevels() {
        ArrayList<Integer> availableLevelsInViewport = getAvailableLevels();

        synchronized (availableLevelsInViewport) {
            availableLevelsInViewport.clear();


            if ((zoomlevel >= getMinZoomLevelToAppear()) && (zoomlevel <= getMaxZoomLevelToAppear())) {
                synchronized (areaViews) {
                    for (AreaObject anAreaView : areaViews) {
                        if (anAreaView.isVisible && !availableLevelsInViewport.contains(anAreaView.area.getLevel())) {
                            availableLevelsInViewport.add(anAreaView.area.getLevel());
                        }
                    }
                }

                synchronized (streetViews) {
                    for (LineObject aStreetView : streetViews) {
                        if (aStreetView.isVisible && !availableLevelsInViewport.contains(aStreetView.street.getLevel())) {
                            availableLevelsInViewport.add(aStreetView.street.getLevel());
                        }
                    }
                }

                Collections.sort(availableLevelsInViewport, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer l, Integer l2) {
                        return l - l2;
                    }
                });

                // On the main thread, the redraw and update happen at once. From another thread,
                // updateAllOverlays is posted to handler and the redraw goes through
                // postInvalidate.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    mapView.invalidate();
                    mapView.updateAllOverlays();
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mapView.updateAllOverlays();
                        }
                    });
                    mapView.postInvalidate();
                }
            }
        }
    }

    /**
     * Clears the area, street and combined view lists and the unique-ID maps. It leaves
     * activeBlocks, the per-block maps and pointViews as they are.
     */
    public void removeAll() {
        synchronized (areaViews) {
            areaViews.clear();
            genereatedUniqueAreasMap.clear();
        }

        synchronized (streetViews) {
            streetViews.clear();
            genereatedUniqueLinesMap.clear();
        }

        synchronized (gisViewObjectsArray) {
            gisViewObjectsArray.clear();
            genereatedUniqueLinesMap.clear();
        }
    }


    /**
     * Removes the block and every view recorded under its key from areaViews, streetViews,
     * gisViewObjectsArray and pointViews. Clearing the whole of both unique-ID maps, not only this
     * block's entries, lets a later block generate a shared ID again.
     */
    private void removeBlock(String key) {
        synchronized (activeBlocks) {
            GISBlock removeBlock = activeBlocks.get(key);
            if (removeBlock != null) {
                activeBlocks.remove(key);

                ArrayList<AreaObject> removeAreasList = areasMap.get(key);
                areasMap.remove(key);
                synchronized (areaViews) {
                    if (removeAreasList != null) {
                        areaViews.removeAll(removeAreasList);
                        genereatedUniqueAreasMap.clear();
                        removeAreaObjects(removeAreasList);
                    }
                }

                ArrayList<LineObject> removeLinesList = linesMap.get(key);
                linesMap.remove(key);
                synchronized (streetViews) {
                    if (removeLinesList != null) {
                        streetViews.removeAll(removeLinesList);
                        genereatedUniqueLinesMap.clear();
                        removeLineObjects(removeLinesList);
                    }
                }

                ArrayList<PointObject> removePointsList = pointsMap.remove(key);
                synchronized (pointViews) {
                    if (removePointsList != null) {
                        pointViews.removeAll(removePointsList);
                    }
                }
            }
        }
    }

    /**
     * Asks the manager for data around the current centre. The radius is half the diagonal of the
     * visible bounding box, in the box's E6 units. Nothing is requested without a projection or a
     * valid centre.
     */
    public void requestGISData() {
        if(mapView == null || mapView.getProjection() == null) return;

        if (getCenter() == null || !getCenter().hasValidCoordinates()) {
            MDVLogger.v("GISVectorLayer", "requestGISData: no center!");
            return;
        }

        // Example: a latitude span of 2000 and a longitude span of 3000 give half-lengths of 1000
        // and 1500, so the radius is sqrt(1000000 + 2250000), about 1802.
        int latLengthE6 = Math.abs(mapView.getProjection().getBoundingBox().getLatSouthE6() - mapView.getProjection().getBoundingBox().getLatNorthE6()) / 2;
        int lonLengthE6 = Math.abs(mapView.getProjection().getBoundingBox().getLonEastE6() - mapView.getProjection().getBoundingBox().getLonWestE6()) / 2;
        int radius = (int) Math.sqrt(latLengthE6 * latLengthE6 + lonLengthE6 * lonLengthE6);

        if (config != null)
        {
            // Configuration levels are the map zoom minus the GIS zoom level offset. The manager's
            // own scale is updated only for levels listed in GIS_Zoomlevel_ScaleUsingLevels, while
            // this overlay's scale follows every configured level.
            MapConfiguration.ZoomlevelConfiguration zoomlevelConfig = config.getZoomlevel(mapView.getZoomLevel() - AppConfig.getInstance().GIS_Zoomlevel_Offset);
            if (zoomlevelConfig != null) {
                if (AppConfig.getInstance().GIS_Zoomlevel_ScaleUsingLevels.contains(mapView.getZoomLevel() - AppConfig.getInstance().GIS_Zoomlevel_Offset)) {
                    gisManager.scale = zoomlevelConfig.scale;
                }

                scale = zoomlevelConfig.scale;
            }
        }

        gisManager.setActiveArea(center, (double) radius, (double) radius, zoomlevel - AppConfig.getInstance().GIS_Zoomlevel_Offset, this);
    }

    public void setDataLocked(boolean isLocked) {
        this.isDataLocked = isLocked;
    }

    public void setDrawStreetCaptions(boolean drawStreetCaptions) {
        this.drawStreetCaptions = drawStreetCaptions;
    }

    public void setDrawStreets(boolean drawStreets) {
        this.drawStreets = drawStreets;
    }

    public void setHasIndoorLevels(boolean hasIndoorLevels) {
        this.hasIndoorLevels = hasIndoorLevels;
    }

    public void setMinGISZoomLevel(int minGISZoomLevel) {
        this.minGISZoomLevel = minGISZoomLevel;
    }

    /**
     * Acts only when a gesture ends, meaning the value changes from true to false. The accumulated
     * offsets are reset, and data is requested if the zoom level, minus the offset, reaches
     * minGISZoomLevel.
     */
    @Override
    public void setMoving(boolean isMoving) {
        if (this.isMoving && !isMoving) // moving has just stopped
        {
            this.deltaX = 0;
            this.deltaY = 0;
            this.rotatedDeltaX = 0;
            this.rotatedDeltaY = 0;

            if (minGISZoomLevel <= (zoomlevel - AppConfig.getInstance().GIS_Zoomlevel_Offset)) {
                requestGISData();
            }
        }
        this.isMoving = isMoving;
    }

    protected void setNeedsRepaint(boolean needsRepaint) {
        this.needsRepaint = needsRepaint;
    }

    /**
     * Lines whose start and end levels differ get a two-colour gradient. The part on the filtered
     * level keeps its own colour, the part below the filter fades to black, and the part above
     * fades to white. Lines on one level, or without an end level (Integer.MAX_VALUE), get no
     * shader.
     */
    protected void setShader(LineObject aLineView, Paint aPaint, int color) {
        if (aLineView.street.getEndLevel() == Integer.MAX_VALUE || aLineView.street.getLevel() == aLineView.street.getEndLevel()) {
            aPaint.setShader(null);
        } else {
            int startColor = color;
            if (aLineView.street.getLevel() < levelFilter) {
                startColor = Color.BLACK;
            }
            if (aLineView.street.getLevel() > levelFilter) {
                startColor = Color.WHITE;
            }

            int endColor = color;
            if (aLineView.street.getEndLevel() > levelFilter) {
                endColor = Color.WHITE;
            }
            if (aLineView.street.getEndLevel() < levelFilter) {
                endColor = Color.BLACK;
            }

            // The start and end colours belong to the street's own direction. A line drawn along
            // reversedPath starts at the street's end, so the colours swap.
            if (aLineView.usesReversedPath) { // we have to swap the colours, if we are drawing the path in reverse
                int tempColor = startColor;
                startColor = endColor;
                endColor = tempColor;
            }

            // By default the gradient runs from the chord midpoint to the last point. When the
            // start end is black or white and the other end keeps the line colour, it runs from
            // the first point to the midpoint instead. Example: level 0 to 1 with filter 1 fades
            // from black at the start to full colour by the middle. CLAMP holds the end colours
            // beyond the gradient.
            float startX = (aLineView.transformedPath.getX0() + aLineView.transformedPath.getXLast()) / 2;
            float startY = (aLineView.transformedPath.getY0() + aLineView.transformedPath.getYLast()) / 2;
            float endX = aLineView.transformedPath.getXLast();
            float endY = aLineView.transformedPath.getYLast();

            if (startColor == Color.BLACK || startColor == Color.WHITE) {
                if (endColor == color) {
                    startX = aLineView.transformedPath.getX0();
                    startY = aLineView.transformedPath.getY0();
                    endX = (aLineView.transformedPath.getX0() + aLineView.transformedPath.getXLast()) / 2;
                    endY = (aLineView.transformedPath.getY0() + aLineView.transformedPath.getYLast()) / 2;
                }
            }

            Shader shader = new LinearGradient(startX, startY, // start
                    endX, endY, // end
                    startColor, // colors
                    endColor, Shader.TileMode.CLAMP); // tile mode

            aPaint.setShader(shader);
        }
    }

    /**
     * Zero or negative sizes are ignored. A real change of size rebuilds all views, because their
     * pixel paths depend on the view size and projection, then updates the viewport and requests
     * data if the zoom level allows it.
     */
    @Override
    public void setSize(int aWidth, int aHeight) {
        super.setSize(aWidth, aHeight);

        if (aWidth > 0 && aHeight > 0) {
            screenWidth = aWidth;
            screenHeight = aHeight;
            if (layerWidth != aWidth || layerHeight != aHeight) {
                layerWidth = aWidth;
                layerHeight = aHeight;
                recreateObjectViews();
                updateViewport(mapView.getMapCenterOdv(), mapView.getZoomLevel());

                if (minGISZoomLevel <= (zoomlevel - AppConfig.getInstance().GIS_Zoomlevel_Offset)) {
                    requestGISData();
                }
            }
        }
    }

    /**
     * Fetches the drawing configuration text from the configured URL on a new thread and hands it
     * to GISHelper. Any failure prints the error and falls back to the no-argument loadConfig. An
     * HTTP connection is disconnected in every case once the stream has been opened.
     */
    protected void startLoadingDrawConfig() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(AppConfig.getInstance().Map_GIS_MapConfigUrl);
                    URLConnection connection = url.openConnection();
                    try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream())) {
                        String content = TextHelper.readFully(in);

                        GISHelper.loadConfig(content);
                    } finally {
                        if (connection instanceof HttpURLConnection) {
                            ((HttpURLConnection) connection).disconnect();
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
     * Rewrites each line and area transformedPath from its stored pixel path through one matrix
     * built from the rotation centre, the map view rotation and the rotated pan offset, then
     * updates visibility. The drawing loops stay locked out while this runs.
     */
    protected synchronized void updateRotationOnObjects() {
        isDrawingLocked = true;
        long durDelta = System.currentTimeMillis();


        Matrix matrixCoordinate = new Matrix();
        // Moves the rotation centre to the origin, rotates by the negative of the view rotation,
        // then moves back and adds the rotated offset. Half of any difference between layer size
        // and screen size is subtracted as well.
        matrixCoordinate.preTranslate(-rotationCenterX, -rotationCenterY);
        matrixCoordinate.postRotate(-mapView.getRotation());
        matrixCoordinate.postTranslate(rotatedDeltaX + rotationCenterX - (layerWidth - screenWidth) / 2, rotatedDeltaY + rotationCenterY - (layerHeight - screenHeight) / 2);

        synchronized (streetViews) {
            for (LineObject aLineView : streetViews) {
                aLineView.path.transform(matrixCoordinate, (Path) aLineView.transformedPath);
                // If the transformed forward path reports right-to-left, it is overwritten from
                // reversedPath so that caption text stays left to right.
                if (aLineView.transformedPath.isRightToLeft()) {
                    aLineView.reversedPath.transform(matrixCoordinate, (Path) aLineView.transformedPath);
                }
                updateVisibility(aLineView);
            }
        }

        synchronized (areaViews) {
            for (AreaObject anAreaView : areaViews) {
                anAreaView.border.transform(matrixCoordinate, (Path) anAreaView.transformedPath);
                updateVisibility(anAreaView);
            }
        }

        isDrawingLocked = false;

        durDelta = System.currentTimeMillis() - durDelta;
        MDVLogger.v("GISVectorLayer", "durUpdateRotations=" + durDelta + "ms");
    }

    @Override
    public void layoutOccured(Odv inPosition) {
        super.layoutOccured(inPosition);
        // The centre is updated only when both coordinates are positive. Data is requested either
        // way if the zoom level allows it.
        if ((inPosition.getCoordX() > 0) && (inPosition.getCoordY() > 0)) {
            center.setCoords(inPosition.getCoordX(), inPosition.getCoordY());
        }

        if (minGISZoomLevel <= (zoomlevel - AppConfig.getInstance().GIS_Zoomlevel_Offset)) {
            requestGISData();
        }
    }

    /**
     * At an unchanged zoom level, it accumulates the pan offset from the centre move. At a new
     * zoom level, it recomputes the pixel factors and requests data. A global
     * "IsComingFromSetViewport" flag forces a request without a zoom change and is consumed here.
     * When the conditions fail, the level list is emptied.
     */
    @Override
    public void updateViewport(Odv inCenter, int inZoomLevel) {
        boolean zoomChanged = zoomlevel != inZoomLevel;
        if (zoomChanged) {
            // zoomlevel is updated before the configuration lookup, so it holds the new level even
            // when the early return below is taken.
            zoomlevel = inZoomLevel;
        }

        if (center != null && inCenter != null && inCenter.hasValidCoordinates() && config != null && (minGISZoomLevel <= (inZoomLevel - AppConfig.getInstance().GIS_Zoomlevel_Offset))) {

            pj = mapView.getProjection();

            double tileWidth;
            double tileHeight;
            MapConfiguration.ZoomlevelConfiguration zoomlevelConfig = config.getZoomlevel(inZoomLevel - AppConfig.getInstance().GIS_Zoomlevel_Offset);

            if (zoomlevelConfig == null) {
                GlobalDataManager.getInstance().removeGlobalValue("IsComingFromSetViewport");
                return;
            }

            if (!zoomChanged) {
                // Pixels per real unit. Example: tiles 256 px wide, 4 across, covering a real
                // width of 1000 give 1.024. Moving the centre 100 units in x then lowers deltaX by
                // 102.4.
                double factorInfoX = zoomlevelConfig.tilePixelWidth * zoomlevelConfig.numberOfTilesX / zoomlevelConfig.realWidth;
                double factorInfoY = zoomlevelConfig.tilePixelHeight * zoomlevelConfig.numberOfTilesY / zoomlevelConfig.realHeight;

                deltaX -= (inCenter.getCoordX() - center.getCoordX()) * factorInfoX;
                deltaY -= (inCenter.getCoordY() - center.getCoordY()) * factorInfoY;

                rotatedDeltaX = (float) getRotatedX(deltaX, deltaY, mapView.getMapOrientation());
                rotatedDeltaY = (float) getRotatedY(deltaX, deltaY, mapView.getMapOrientation());

                MDVLogger.v("GISVectorLayer", "Moving: (" + center.getCoordX() + "," + center.getCoordY() + ") -> (" + inCenter.getCoordX() + "," + inCenter.getCoordY() + ") = " + (deltaX) + "," + (deltaY));
            }

            // A coordinate of -1 on either axis leaves the stored centre unchanged.
            if ((inCenter.getCoordX() != -1) && (inCenter.getCoordY() != -1)) {
                center.setCoords(inCenter.getCoordX(), inCenter.getCoordY());
            }

            boolean isComingFromSetViewport = GlobalDataManager.getInstance().hasGlobalValue("IsComingFromSetViewport");

            if (zoomChanged) {
                // factorX and factorY are the full tile grid size in pixels divided by the real
                // extent it covers, the same ratio as factorInfoX and factorInfoY above.
                tileWidth = 1.0 * zoomlevelConfig.numberOfTilesX * zoomlevelConfig.tilePixelWidth;
                factorX = tileWidth / zoomlevelConfig.realWidth;
                tileHeight = 1.0 * zoomlevelConfig.numberOfTilesY * zoomlevelConfig.tilePixelHeight;
                factorY = tileHeight / zoomlevelConfig.realHeight;
                if (getWidth() > 0 && getHeight() > 0 && (minGISZoomLevel <= (zoomlevel - AppConfig.getInstance().GIS_Zoomlevel_Offset))) {
                    requestGISData();
                }
            } else if (isComingFromSetViewport) {
                GlobalDataManager.getInstance().removeGlobalValue("IsComingFromSetViewport");
                if (getWidth() > 0 && getHeight() > 0 && (minGISZoomLevel <= (zoomlevel - AppConfig.getInstance().GIS_Zoomlevel_Offset))) {
                    requestGISData();
                }
            }

            refreshAvailableLevels();

            setNeedsRepaint();
            mapView.invalidate();
        } else {
            // Outside the usable zoom range, or without a valid centre or configuration, the level
            // list is cleared and the overlays are told to update on the main thread.
            getAvailableLevels().clear();
            if (Looper.myLooper() == Looper.getMainLooper()) {
                mapView.updateAllOverlays();
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mapView.updateAllOverlays();
                    }
                });
            }

            GlobalDataManager.getInstance().removeGlobalValue("IsComingFromSetViewport");
        }
    }


    /**
     * Refreshes exact bounds from the current transformedPath and stores whether they overlap the
     * map view. generateAreaViews and updateRotationOnObjects call it after changing the path.
     */
    protected void updateVisibility(AreaObject aView) {
        aView.transformedPath.computeBounds(aView.bounds, true);
        aView.isVisible = isPathVisible(aView.bounds, getWidth(), getHeight());
    }

    /**
     * Point views carry no path to bound. drawPoints applies its own level and icon checks
     * instead.
     */
    protected void updateVisibility(PointObject aView) {
    }

    protected void updateVisibility(LineObject aView) {
        aView.transformedPath.computeBounds(aView.bounds, true);
        aView.isVisible = isPathVisible(aView.bounds, getWidth(), getHeight());
    }

    /**
     * Uses the scaled density, so the user's font size setting applies. Example: 14 sp at a scaled
     * density of 2 gives 28 px, truncated to int.
     */
    public int spToPx(float sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, displayMetrics);
    }

    /**
     * Drawing state shared by areas, lines and points. Pixel geometry lives in transformedPath,
     * and bounds is reused by every visibility test to avoid allocating a RectF per frame.
     */
    private abstract class GISViewObject {
        public OrientatedPath transformedPath;
        public RectF bounds;
        public int borderColor;
        public double borderMaxScale;
        public int color;
        public int signatureColor;
        public boolean isVisible;
        public String label;
        public double maxScale;
        public double minScale;
        public int textColor;
        public double textMaxScale;
        public int textSize;


        /**
         * A limit of 999999 works as no upper scale limit, and minScale 0 as no lower one. Text
         * size 10 is the base size that getFontSizeBasedOnScreenDensity maps to 14 sp.
         */
        public GISViewObject() {
            this.bounds = new RectF();
            this.transformedPath = null;
            this.label = "";
            this.isVisible = false;
            this.color = Color.RED;
            this.borderColor = Color.YELLOW;
            this.signatureColor = Color.WHITE;
            this.textColor = Color.BLACK;
            this.textSize = 10;
            this.textMaxScale = 999999;
            this.borderMaxScale = 999999;
            this.maxScale = 999999;
            this.minScale = 0;
        }

        public abstract String getDrawClass();

        public abstract int getLevel();

        public abstract String getID();

        public abstract Long getSortKey();

        public abstract int getZIndex();
    }

    /**
     * border keeps the pixel ring and holes built at generation. transformedPath is the copy that
     * is drawn and tested, and updateRotationOnObjects rewrites it from border.
     */
    private class AreaObject extends GISViewObject {

        public Area area;
        public OrientatedPath border;


        AreaObject() {
            super();
            this.area = null;
            this.border = null;
            this.transformedPath = null;
            this.borderColor = Color.DKGRAY;
            this.color = Color.DKGRAY;
        }

        @Override
        public String getDrawClass() {
            // The drawing class comes from the "DRAW_CLASS" attribute. Without that attribute it
            // is "UNKNOWN", which matches no special case.
            if (this.area.getAttributes().containsKey("DRAW_CLASS"))
                return this.area.getAttributes().get("DRAW_CLASS");
            return "UNKNOWN";
        }

        @Override
        public int getZIndex() {
            return this.area.getzIndex();
        }

        @Override
        public int getLevel() {
            return this.area.getLevel();
        }

        @Override
        public String getID() {
            return this.area.getID();
        }

        @Override
        public Long getSortKey() {
            return this.area.getSortKey();
        }
    }

    /**
     * path and reversedPath hold the two pixel directions built at generation, and transformedPath
     * is whichever one is drawn. width and borderWidth are in metres, converted per frame with
     * metersToPixels, except for classes 65 and 49, which use them as pixels. A dashOnSolid of -1
     * means no widened signature strip.
     */
    private class LineObject extends GISViewObject {
        public PathEffect effect;
        public GISDash dash;
        public OrientatedPath path;
        public int pathLength;
        public float width;
        public OrientatedPath reversedPath;
        public Street street;
        public float dashOnSolid;
        public boolean usesReversedPath;
        public float borderWidth;

        LineObject() {
            super();
            this.street = null;
            this.effect = null;
            this.dash = null;
            this.path = null;
            this.reversedPath = null;
            this.transformedPath = null;
            this.borderColor = Color.DKGRAY;
            this.width = 16f;
            this.borderWidth = 0f;
            this.color = Color.WHITE;
            this.dashOnSolid = -1f;
            this.usesReversedPath = false;
        }

        @Override
        public String getDrawClass() {
            if (this.street.getAttributes().containsKey("DRAW_CLASS"))
                return this.street.getAttributes().get("DRAW_CLASS");
            return "UNKNOWN";
        }

        @Override
        public int getZIndex() {
            return this.street.getzIndex();
        }

        @Override
        public int getLevel() {
            return this.street.getLevel();
        }

        @Override
        public String getID() {
            return this.street.getID();
        }

        @Override
        public Long getSortKey() {
            return this.street.getSortKey();
        }
    }

    /**
     * Points take no part in sorting or ID de-duplication. They return a sort key of 0 and a null
     * ID. Their colours and sizes come from GISHelper in generatePointViews.
     */
    private class PointObject extends GISViewObject {
        public float borderWidth;
        public boolean isVisible;
        public GISPoint point;
        public float width;

        private PointObject() {
            this.point = null;
            this.isVisible = false;
            this.width = 5;
            this.borderWidth = 10;
        }

        @Override
        public String getDrawClass() {
            if (this.point.getAttributes().containsKey("DRAW_CLASS"))
                return this.point.getAttributes().get("DRAW_CLASS");
            return "UNKNOWN";
        }

        @Override
        public int getZIndex() {
            return this.point.getzIndex();
        }

        @Override
        public int getLevel() {
            return this.point.getLevel();
        }

        @Override
        public String getID() {
            return null;
        }

        @Override
        public Long getSortKey() {
            return 0L;
        }
    }

}
