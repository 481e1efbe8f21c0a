/*
 * Builds one card of a trip-guidance flipper as an abstract RelativeLayout, and the static create
 * factory picks the concrete subclass from the trip event's action. The constructors store the
 * event and call init, which inflates the card layout and wires the header that switches between
 * text mode and map mode. A map can then be put into containerLayout in one of two ways: createMap
 * builds a private MapSurfaceView with its own layers, while createOsmdroidMap reuses one static
 * osmdroid MapView shared by all cards. On the shared map, resumeMap re-points the map's listeners
 * and position overlay at whichever card is showing. Orientation-sensor samples feed a running
 * average that rotates the map. Attach and detach register and unregister the sensor and MainLoop
 * listeners for the active path, and useNewMap selects which path that is.
 */
package com.ixvatro.common.hermes.ui.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.HermesControllerObserver;
import com.ixvatro.common.hermes.HermesListener;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.map.MapLevelControls;
import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.layer.CurrentPositionLayer;
import com.ixvatro.common.map.layer.GISVectorLayer;
import com.ixvatro.common.map.layer.LineLayer;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.map.layer.TiledLayer;
import com.ixvatro.common.ui.views.AdditionalInformationHeader;
import com.ixvatro.common.ui.views.tripevent.TripEventDetailView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.RunningAverage;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Collections;

import org.osmdroid.bonuspack.overlays.CurrentPositionOverlay;
import org.osmdroid.bonuspack.overlays.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.ResourceProxyImpl;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * The Class HermesBasicView describes one tile (HermesTripEvent) of the
 * HermesController
 */

public abstract class HermesBasicView extends RelativeLayout implements
        MapSurfaceView.MapActionListener, MapLevelControls.MapLevelControlListener,
        SensorEventListener, MapEventsReceiver, MapListener {

    /**
     * Key under which the auto-rotate mode is stored. init reads it from the app preferences,
     * defaulting to North, while onSensorChanged reads the global value stored under the same key
     * and compares it with Compass.
     */
    public static String HERMES_CONTROL_AUTO_ROTATE = "HermesControlAutoRotate";
    /**
     * North is the default mode; in it setAutoRotateStatus leaves the osmdroid map at orientation
     * 0 and sensor samples do not rotate it.
     */
    public static String ROTATION_STATUS_NORTH = "North";
    /**
     * In Walk mode, setAutoRotateStatus turns the map to the angle from
     * calculateAndRotateMapBasedOnRoute, but only when this card is a HermesWalkITView; the base
     * implementation returns 0.
     */
    public static String ROTATION_STATUS_WALK = "Walk";
    /**
     * In Compass mode, onSensorChanged applies the negated averaged heading to the shared osmdroid
     * map, again only for HermesWalkITView cards.
     */
    public static String ROTATION_STATUS_COMPASS = "Compass";
    /**
     * Static switch read by init and createOsmdroidMap. When true it adds a zoom-level label over
     * the map, colours the card and header for inspection, and makes a tap on the container play
     * showWarning.
     */
    public static boolean HERMES_DEBUGGING_ENABLED = false;
    public static final float PREFERRED_HEIGHT_DP = 111;
    // Reference to mapView
    protected static MapView osmDroidMapView;
    private ResourceProxyImpl mResourceProxy;
    /**
     * Strip showing the current step's instruction, inflated in createNextPrevViews; it stays null
     * until then, which is why currentTripEvent checks it before updating.
     */
    public LinearLayout currentActionView;
    /**
     * Controller that fills currentActionView; currentTripEvent calls displayContent on it
     * whenever the active child event changes.
     */
    public TripEventDetailView currentActionViewController;
    /**
     * Static, so the height is shared by every card. It is measured from the debug zoom label only
     * while still 0, and createOsmdroidMap uses it as the bottom margin of the level controls, so
     * without debugging that margin stays 0.
     */
    public static int measuredBottomTextHeight;

    /**
     * Arrow views exist only after createNextPrevViews ran with showNextPrev true;
     * updateNextPrevArrows null-checks them for that reason.
     */
    private ImageView prev, next;
    /**
     * Records whether the shared osmdroid map is currently a child of containerLayout.
     * removeCurrentViews resets it, so the next resumeMap adds the map back instead of skipping
     * it.
     */
    protected boolean isMapAdded = false;
    protected AdditionalInformationHeader additionalInformationHeader;
    protected HermesManualConfirmationView manualConfirmationView;
    protected MapLevelControls mapLevelControls;
    protected RelativeLayout containerLayout;
    protected RelativeLayout rootViewGroup;
    protected LinearLayout nextPrevEventView;
    // The associated HermesTripEvent
    protected HermesTripEvent hermesTripEvent;
    /**
     * Starts in TEXT. setMapViewport, setMapViewportOnTheSameLevel and onAvailableLevelsUpdated
     * return early unless the mode is MAP.
     */
    private HermesViewMode viewMode = HermesViewMode.TEXT;
    // Padding of the basic frame
    protected int viewPadding;
    // Default textColor
    protected int textColor = Color.BLACK;
    // Default locationColor
    protected int locationColor = Color.DKGRAY;
    // Default normalFontSize
    protected float normalFontSize = 14;
    // Default locationFontSize
    protected float locationFontSize = 14;
    // Point to the assosicated header image resource file
    protected final String eventHeaderImageName = "";
    Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
    Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
    /**
     * Set only by createMap. Several methods (onLevelChanged, onSensorChanged) treat a non-null
     * value as meaning this card uses the MapSurfaceView path rather than the shared osmdroid map.
     */
    private MapSurfaceView mapView;
    private LineLayer routeLayer;
    private PointLayer pointLayer;
    // The current location layer
    private CurrentPositionLayer positionLayer;
    /**
     * This card's position marker on the shared osmdroid map. It is registered with the
     * orientation sensor and MainLoop, and resumeMap unregisters and replaces it each time the map
     * is re-attached.
     */
    private CurrentPositionOverlay currentLocationOverlay;
    // Indicates if this view should be expanded (centered) in the
    // hermesViewFlipper
    private boolean expanded;
    /**
     * Read once per instance from the app preferences with a default of true; setAutoRotateEnabled
     * overwrites it and also resets the map orientation.
     */
    private boolean isAutoRotateEnabled = ProfileManager.getInstance().getAppPreferences().getBoolean("HermesControlAutoRotateEnabled", true);
    /**
     * Holds one of the ROTATION_STATUS_* strings, loaded in init and replaced by
     * setAutoRotateStatus.
     */
    protected String autoRotateStatus;
    private MapConfiguration mapConfig;
    /**
     * Set to 2 on screens above 300 dpi and to 1 otherwise, then handed to the MapConfiguration in
     * createMap.
     */
    private float tileScaleFactor;
    // Running average of the detected rotations
    private final RunningAverage rotation = new RunningAverage(10);

    /**
     * Index of the current child event of this HermesTripEvent
     */
    private int currentChildEventIndex;

    protected HermesEventHeader eventHeader;
    private TextView headerView;
    // Reference to the previous Trip event
    private HermesTripEvent previousTripEvent = null;

    private boolean isDebugMode = false;
    /**
     * At most one dialog is kept: showPleaseWait dismisses the previous one before creating a new
     * one.
     */
    private ProgressDialog progressDialog;
    /**
     * Receives the jump requests from the prev/next arrows. It may be null, so the click handlers
     * check it first.
     */
    private HermesControllerObserver controllerObserver;
    /**
     * Chooses between the shared osmdroid map (true) and the MapSurfaceView path (false) in
     * attach/detach, level handling and viewport updates.
     */
    protected boolean useNewMap = true;
    /**
     * The attribution label and the debug zoom label are created once per card and re-added to
     * containerLayout on each createOsmdroidMap call.
     */
    private TextView osmCopyrightText;
    private TextView zoomLevelTextView;

    /**
     * Inits the controler and layout
     *
     * @param context the context
     * @param attrs   the attrs
     * @param defStyle the def style
     */
    public HermesBasicView(Context context, AttributeSet attrs, int defStyle,HermesTripEvent hermesTripEvent) {
        // The event is stored before init() runs. init() is called from the constructor and may be
        // overridden, so an override can already read hermesTripEvent.
        super(context, attrs, defStyle);
        this.hermesTripEvent=hermesTripEvent;
        init();
    }

    /**
     * Inits the controler and layout
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public HermesBasicView(Context context, AttributeSet attrs,HermesTripEvent hermesTripEvent) {
        // Same order as the other constructors: store the event first, then build the layout in
        // init().
        super(context, attrs);
        this.hermesTripEvent=hermesTripEvent;
        init();
    }

    /**
     * Instantiates a new hermes basic view.
     *
     * @param context the context
     */
    public HermesBasicView(Context context,HermesTripEvent hermesTripEvent) {
        // Code-only constructor. It keeps the same order: the event is stored before init().
        super(context);
        this.hermesTripEvent=hermesTripEvent;
        init();
    }

    /**
     * Turns automatic cleanup back on before calling onDetach, because createOsmdroidMap disabled
     * it to keep the map alive across cards. It then clears the static field, so the next
     * createOsmdroidMap builds a fresh map.
     */
    public static void detachMapViewFromHermes() {
        if (osmDroidMapView != null) {
            osmDroidMapView.setAutomaticallyCleanUpOnDetach(true);
            osmDroidMapView.onDetach();
            osmDroidMapView = null;
        }
    }

    /**
     * Empties the card's container and resets isMapAdded, so a later resumeMap adds the shared map
     * to this container again.
     */
    protected void removeCurrentViews() {
        containerLayout.removeAllViews();
        isMapAdded = false;
    }

    /**
     * Maps the event's action to a concrete card. STARTING_AT yields null, so callers must handle
     * a missing card. The exit, enter and walk branches look up the partial trip by the event's
     * partial-trip index to get its route, and every non-null result gets previousEvent attached.
     */
    public static HermesBasicView create(Context context,
                                         HermesTripEvent event, HermesTripEvent previousEvent,
                                         HermesTripEvent checkpointEvent, Trip trip) {
        HermesBasicView v;
        TripEvent e = event.getTripEvent();
        TripEvent.Action action = e.getAction();
        if (action.equals(TripEvent.Action.STARTING_AT)) {
            return null;
        }
        if (action.equals(TripEvent.Action.REACHED_DESTINATION)) {
            v = new HermesDestinationView(context, event);
        } else if (action.equals(TripEvent.Action.EXIT_VEHICLE)) {
            PartialTrip pt = trip.getPartialTrip(event.getTripEvent()
                    .getPartialTripIndex());
            Route route = pt.getRoute();
            v = new HermesExitVehicleView(context, event, route);
        } else if (action.equals(TripEvent.Action.WALK_ARRIVE) || action.equals(TripEvent.Action.WALK)) {
            HermesWalkITView hermesWalkITView = new HermesWalkITView(context,event);
            PartialTrip pt = trip.getPartialTrip(event.getTripEvent().getPartialTripIndex());
            Route route_ = pt.getRoute();
            // The walking speed is the route length divided by the arrival-minus-departure stamp
            // difference; for example, a length of 1200 over a difference of 600000 gives 0.002
            // per stamp unit.
            long l = pt.getArrivalStamp() - pt.getDepartureStamp();
            float avspeed = route_.getRouteLength() /l;
            hermesWalkITView.setEstimatedWalkSpeed(avspeed);
            // The checkpoint and route are set before timerUpdate, so the first refresh with the
            // current wall-clock time already has the partial trip to draw.
            hermesWalkITView.setDisplayedPartialTrip(checkpointEvent,route_);
            hermesWalkITView.timerUpdate(System.currentTimeMillis());
            v = hermesWalkITView;

        } else if (action.equals(TripEvent.Action.ENTER_VEHICLE)) {
            PartialTrip pt = trip.getPartialTrip(event.getTripEvent()
                    .getPartialTripIndex());
            Route route = pt.getRoute();
            v = new HermesEnterVehicleView(context, event, route);
        } else {
            v = new HermesPublicTransportView(context, event);
        }
        v.setPreviousTripEvent(previousEvent);
        return v;
    }

    /* get EventHeader (Template) */
    public ViewGroup getEventHeader() {
        return eventHeader;
    }

    /* set the Event Header */
    public void setEventHeader(HermesEventHeader eventHeader) {
        this.eventHeader = eventHeader;
    }

    /**
     * Adds the current trip to map.
     */
    protected void addCurrentTripToMap() {
        // Only the osmdroid path draws the trip here; with useNewMap false this method does
        // nothing.
        if (useNewMap) {
            osmDroidMapView.setTrip(false);
        }
    }

    /**
     * Builds the private MapSurfaceView path: it loads the map configuration, creates the map,
     * adds tiled, vector, route-line, point and position layers in that order, places the level
     * controls at the bottom left and starts orientation updates.
     */
    protected void createMap(Runnable onLoadCompleted, int staticBottomView) {
        String mapDir = AppConfig.getInstance().Map_Layer1_BaseUrl;
        String configFile = AppConfig.getInstance().Map_Layer1_ConfigFile;
        String extension = AppConfig.getInstance().Map_Layer1_Extension;
        tileScaleFactor = 1.0f;
        // High-density screens get tiles scaled by 2; for example, a 420 dpi device uses 2.0 and a
        // 240 dpi device keeps 1.0.
        if (getResources().getDisplayMetrics().densityDpi > 300) {
            tileScaleFactor = 2.0f;
        }

        mapConfig = new MapConfiguration(configFile, onLoadCompleted);
        mapConfig.setTileScaleFactor(tileScaleFactor);
        // Loading starts here, and onLoadCompleted is handed to the configuration so the caller
        // learns when it has finished.
        mapConfig.startLoading(getContext());

        RelativeLayout.LayoutParams mapViewLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        this.mapView = new MapSurfaceView(getContext(), mapConfig, false);
        this.mapView.setMapActionListener(this);
        this.mapView.setMapRotationEnabled(false);
        // Picks an id not already used inside containerLayout, so RelativeLayout rules that refer
        // to ids stay unambiguous.
        this.mapView.setId(UIHelper.findUnusedId(containerLayout));
        this.mapView.setLayoutParams(mapViewLayout);
        this.mapView.initTouchHandler();
        this.mapView.resumeDrawing();

        TiledLayer tiledLayer = new TiledLayer(getContext(), containerLayout, mapConfig, mapDir, extension, false, "map", true);
        mapView.addLayer(tiledLayer);

        GISVectorLayer layer = new GISVectorLayer(getContext(), this.mapView, mapConfig, R.style.TooltipView);
        mapView.addLayer(layer);
        routeLayer = new LineLayer(getContext(), getMapConfig());
        getMapView().addLayer(routeLayer);

        // A layer with Point
        pointLayer = new PointLayer(getContext(), mapConfig, R.style.TooltipView, false, false);
        this.mapView.addLayer(pointLayer);

        positionLayer = new CurrentPositionLayer(getContext(), mapConfig, 0x11ff0000, 0xffff0000, true);
        this.mapView.addLayer(positionLayer);

        mapLevelControls = new MapLevelControls(getContext());
        RelativeLayout.LayoutParams mlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mapLevelControls.setLayoutParams(mlp);

        mapLevelControls.setLevel(0);
        mapLevelControls.setListener(this);
        // Registers this card and the position layer for orientation events at game rate and adds
        // the layer to MainLoop; onDetachedFromWindow removes these when useNewMap is false.
        SensorManager sensorMgr = (SensorManager) this.getContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor compassSensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        sensorMgr.registerListener(this, compassSensor, SensorManager.SENSOR_DELAY_GAME);
        sensorMgr.registerListener(this.positionLayer, compassSensor, SensorManager.SENSOR_DELAY_GAME);
        MainLoop.getInstance().addListener(this.positionLayer);
        // add MapView

        containerLayout.addView(mapView);
        containerLayout.addView(mapLevelControls);

    }

    /**
     * Builds the bottom strip: optional left arrow, the instruction view and an optional right
     * arrow, weighted 1:8:1 so the instruction takes most of the width. The strip gets a minimum
     * height of 48 dp and a translucent black background.
     */
    protected LinearLayout createNextPrevViews(boolean showNextPrev) {
        int defaultPadding = UIHelper.convertDpToPixelAsInt(16, getContext());

        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setMinimumHeight(UIHelper.convertDpToPixelAsInt(48, getContext()));
        container.setGravity(Gravity.CENTER_VERTICAL);
        container.setBackgroundColor(Color.parseColor("#59000000"));
        container.setId(UIHelper.findUnusedId(containerLayout));


        // The arrows are only created on request; otherwise prev and next keep their earlier
        // values, possibly null.
        if (showNextPrev) {
            prev = new ImageView(getContext());
            LinearLayout.LayoutParams prevViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            prevViewLayout.gravity = Gravity.CENTER_VERTICAL;
            prevViewLayout.weight = 1;
            prev.setId(UIHelper.findUnusedId(containerLayout));
            prev.setLayoutParams(prevViewLayout);
            prev.setPadding(defaultPadding, 0, 8, 0);
            prev.setImageResource(R.drawable.arrow_left);
            // A tap asks the observer to move to the previous event, passing false as its flag. If
            // no observer is set, nothing happens.
            prev.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (getHermesControllerObserver() != null) {
                        getHermesControllerObserver().onJumpToPreviousTripEvent(false);
                    }
                }
            });
            container.addView(prev);
        }


        LinearLayout.LayoutParams currentActionViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        currentActionViewLayout.weight = 8;
        // Inflated without a parent, so the layout params and padding are set by hand before the
        // view is added to the strip.
        currentActionView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.hermes_on_map_walk_instruction, null);
        currentActionView.setId(UIHelper.findUnusedId(containerLayout));
        currentActionView.setLayoutParams(currentActionViewLayout);
        currentActionView.setPadding(defaultPadding, 0, defaultPadding, 0);
        currentActionViewController = new TripEventDetailView();
        currentActionViewController.init(currentActionView, getContext());
        // The strip starts on the first child event. The event must have at least one child, or
        // get(0) throws.
        HermesTripEvent firstTripEvent = hermesTripEvent.getChilds().get(0);
        currentActionViewController.displayContent(firstTripEvent.getTripEvent());
        container.addView(currentActionView);


        if (showNextPrev) {
            next = new ImageView(getContext());
            LinearLayout.LayoutParams nextViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            nextViewLayout.weight = 1;
            nextViewLayout.gravity = Gravity.CENTER_VERTICAL;
            next.setId(UIHelper.findUnusedId(containerLayout));
            next.setLayoutParams(nextViewLayout);
            next.setPadding(8, 0, defaultPadding, 0);
            next.setImageResource(R.drawable.arrow_right);
            // Mirror of the left arrow; a tap requests the next trip event with the same false
            // flag.
            next.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (getHermesControllerObserver() != null) {
                        getHermesControllerObserver().onJumpToNextTripEvent(false);
                    }
                }
            });
            container.addView(next);
            // Requests a new layout pass once all three parts have been added.
            container.requestLayout();
        }

        return container;
    }

    /**
     * Hands the shared osmdroid map over to this card: it points its action, event and map
     * listeners at this card, lays it out above staticBottomView when that id is non-zero, and
     * swaps in a fresh position overlay.
     */
    private void resumeMap(int staticBottomView) {
        RelativeLayout.LayoutParams mapViewLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        if (staticBottomView != 0) {
            mapViewLayout.addRule(RelativeLayout.ABOVE, staticBottomView);
        }
        osmDroidMapView.setMapActionListener(this);
        osmDroidMapView.setLayoutParams(mapViewLayout);
        osmDroidMapView.setMapEventsReceiver(this);
        osmDroidMapView.setMapListener(this);
        // Removes the overlay the previous card left on the shared map before this card adds its
        // own.
        osmDroidMapView.removeCurrentPositionOverlay();
        // If this card already had an overlay, it is unregistered from the sensor manager and
        // MainLoop first, so the old instance stops receiving updates.
        if (currentLocationOverlay != null) {
            SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(currentLocationOverlay);
            MainLoop.getInstance().removeListener(currentLocationOverlay);
        }
        // The new overlay uses the shared map and this card's mapConfig; it is drawn at z order 5.
        currentLocationOverlay = new CurrentPositionOverlay(getContext(), mapConfig, 0x11ff0000, 0xffff0000, false, osmDroidMapView);
        currentLocationOverlay.setzOrder(5);
        osmDroidMapView.getOverlayManager().add(currentLocationOverlay);
        // The map is added only if it is not already in containerLayout; isMapAdded guards against
        // adding the same child twice.
        if (!isMapAdded) {
            containerLayout.addView(osmDroidMapView);
            isMapAdded = true;
        }
    }

    /**
     * Shows the shared osmdroid map in this card and adds the controls around it. It returns true
     * only when this call created the map. Either way, the map ends up facing north and the card
     * ends up registered for orientation updates.
     */
    protected boolean createOsmdroidMap(Runnable onLoadReadyRunnable, int staticBottomView, boolean showNextPrevButtons) {

        boolean wasNewMapAdded = false;
        // The first card to ask creates the static map; later cards take the else branch and reuse
        // it.
        if (osmDroidMapView == null) {
            String mapDir = AppConfig.getInstance().Map_Layer1_BaseUrl;
            String configFile = AppConfig.getInstance().Map_Layer1_ConfigFile;
            String extension = AppConfig.getInstance().Map_Layer1_Extension;
            mapConfig = new MapConfiguration(configFile, onLoadReadyRunnable);
            mapConfig.startLoading(getContext());

            RelativeLayout.LayoutParams mapViewLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            if (staticBottomView != 0) {
                mapViewLayout.addRule(RelativeLayout.ABOVE, staticBottomView);
            }
            mResourceProxy = new ResourceProxyImpl(getContext());
            osmDroidMapView = new MapView(getContext(), mResourceProxy);
            osmDroidMapView.setMultiTouchControls(true);
            osmDroidMapView.setMapActionListener(this);
            osmDroidMapView.setLayoutParams(mapViewLayout);
            osmDroidMapView.setMapEventsReceiver(this);
            // keep the map alive when it is detached so it can be reused
            osmDroidMapView.setAutomaticallyCleanUpOnDetach(false);
            osmDroidMapView.setTilesScaledToDpi(true);
            osmDroidMapView.setMapListener(this);
            osmDroidMapView.setMapConfig(mapConfig);
            osmDroidMapView.startMap();

            // add currentPositionOverlay
            currentLocationOverlay = new CurrentPositionOverlay(getContext(), mapConfig, 0x11ff0000, 0xffff0000, false, osmDroidMapView);
            currentLocationOverlay.setzOrder(5);
            osmDroidMapView.getOverlayManager().add(currentLocationOverlay);
            wasNewMapAdded = true;

        } else {
            // A reused map already has a loaded configuration, so the load callback runs at once
            // on the caller's thread.
            if (onLoadReadyRunnable != null) {
                onLoadReadyRunnable.run(); // simulate onLoadReadyRunnable
            }
        }

        if (wasNewMapAdded) {
            containerLayout.addView(osmDroidMapView);
            isMapAdded = true;
        } else {
            // On reuse, points drawn for the previous card are cleared before the map is re-bound
            // to this card.
            getOsmDroidMapView().removeAllPoints();
            resumeMap(staticBottomView);
        }

        // Every card starts with the map facing north, whatever rotation the previous card left.
        osmDroidMapView.setMapOrientation(0);

        // Debug-only label showing the current zoom level at the bottom left; onZoom keeps it up
        // to date.
        if (HERMES_DEBUGGING_ENABLED) {
            int zoomLevelTextViewId = UIHelper.findUnusedId(containerLayout);

            if (zoomLevelTextView == null) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                zoomLevelTextView = new TextView(getContext());
                zoomLevelTextView.setTextColor(Color.BLACK);
                zoomLevelTextView.setId(zoomLevelTextViewId);
                zoomLevelTextView.setBackgroundColor(Color.parseColor("#aaffffff"));
                zoomLevelTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                zoomLevelTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);

                // The label is measured once, while the static height is still 0, and that height
                // then serves as the level controls' bottom margin for all cards.
                if (measuredBottomTextHeight == 0) {
                    zoomLevelTextView.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    measuredBottomTextHeight = zoomLevelTextView.getMeasuredHeight();
                }
                containerLayout.addView(zoomLevelTextView, layoutParams);
            } else {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                containerLayout.addView(zoomLevelTextView, layoutParams);
            }


            // A zoom level of 0 is not shown, so the label stays blank until the map reports a
            // positive level.
            if (zoomLevelTextView != null && osmDroidMapView.getZoomLevel() > 0) {
                zoomLevelTextView.setText("Zoomlevel " + osmDroidMapView.getZoomLevel());
            }
        }

        // The next/prev strip is pinned to the bottom with an 8 dp margin, and the level controls
        // and attribution are then stacked above it by id.
        if (showNextPrevButtons) {
            nextPrevEventView = createNextPrevViews(true);
            int marginBottomEventView = UIHelper.convertDpToPixelAsInt(8, getContext());
            RelativeLayout.LayoutParams currentPositionViewLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            currentPositionViewLayout.addRule(ALIGN_PARENT_BOTTOM);
            currentPositionViewLayout.bottomMargin = marginBottomEventView;
            nextPrevEventView.setLayoutParams(currentPositionViewLayout);
            containerLayout.addView(nextPrevEventView);
        }


        // The level controls are created once per card, 60 dp wide on the left. They sit above the
        // strip when it exists, otherwise at the bottom.
        if (mapLevelControls == null) {
            mapLevelControls = new MapLevelControls(getContext());
            RelativeLayout.LayoutParams mlp = new RelativeLayout.LayoutParams(dpToPx(60), RelativeLayout.LayoutParams.WRAP_CONTENT);
            mlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            mlp.bottomMargin = HermesBasicView.measuredBottomTextHeight;
            if (showNextPrevButtons) {
                mlp.addRule(RelativeLayout.ABOVE, nextPrevEventView.getId());
            } else {
                mlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            mapLevelControls.setLayoutParams(mlp);
            mapLevelControls.setId(UIHelper.findUnusedId(containerLayout));
            mapLevelControls.setLevel(0, osmDroidMapView);
            mapLevelControls.setListener(this);
        }

        // The controls are added to the container on every call, including when they were created
        // by an earlier call.
        containerLayout.addView(mapLevelControls);

        // The map attribution goes to the right edge, above the strip when there is one.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        if (showNextPrevButtons) {
            layoutParams.addRule(RelativeLayout.ABOVE, nextPrevEventView.getId());
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        if (osmCopyrightText == null) {
            osmCopyrightText = new TextView(getContext());
            osmCopyrightText.setTextColor(Color.BLACK);
            int copyrightId = UIHelper.findUnusedId(containerLayout);
            osmCopyrightText.setId(copyrightId);
            osmCopyrightText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            osmCopyrightText.setBackgroundColor(Color.parseColor("#aaffffff"));
            osmCopyrightText.setText(Html.fromHtml("\u00a9" + "<a href=\"http://www.openstreetmap.org/copyright\">OpenStreetMap</a> contributors"));
            osmCopyrightText.setVisibility(VISIBLE);
            // LinkMovementMethod makes the link inside the attribution text respond to taps.
            osmCopyrightText.setMovementMethod(LinkMovementMethod.getInstance());
            containerLayout.addView(osmCopyrightText, layoutParams);
        } else {
            containerLayout.addView(osmCopyrightText, layoutParams);
        }

        // Starts orientation updates for this card and its overlay and adds the overlay to
        // MainLoop; onDetachedFromWindow removes them.
        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(currentLocationOverlay, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
        MainLoop.getInstance().addListener(currentLocationOverlay);

        return wasNewMapAdded;
    }

    /**
     * Updates the instruction strip for a new active event; it does nothing until
     * createNextPrevViews has created the strip.
     */
    public void currentTripEvent(HermesTripEvent tripEvent) {
        if (currentActionView != null) {
            currentActionViewController.displayContent(tripEvent.getTripEvent());
        }
    }

    /**
     * Converts dp using the horizontal physical dpi divided by the 160 dpi baseline, rounded; for
     * example, 60 dp at an xdpi of 320 gives 120 px.
     */
    public int dpToPx(int dp) {
        Resources r = getContext().getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        return Math.round(dp * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));

    }

    /**
     * Gets the index of the current childEvent
     *
     * @return the current childEvent
     */
    public int getCurrentChildEventIndex() {
        return currentChildEventIndex;
    }

    /**
     * Returns an reference to the customized Text Header
     *
     * @return reference to the customized View
     */
    public RelativeLayout getAdditionalInformationHeader() {
        return additionalInformationHeader;
    }

    /**
     * Sets the AdditionalInformationHeader of this View
     *
     * @param additionalInformationHeader the new additionalInformationHeader
     */
    public void setAdditionalInformationHeader(AdditionalInformationHeader additionalInformationHeader) {
        this.additionalInformationHeader = additionalInformationHeader;
    }

    public void setManualConfirmationView(HermesManualConfirmationView manualConfirmationView) {
        this.manualConfirmationView = manualConfirmationView;
    }

    /**
     * The estimated finish is simply the time stored on the wrapped trip event.
     */
    public long getEstimatedFinishedTime() {
        return this.hermesTripEvent.getTripEvent().getTime();

    }

    public HermesControllerObserver getHermesControllerObserver() {
        return controllerObserver;
    }

    /**
     * Gets the associated hermes trip event
     *
     * @return the hermes trip event
     */
    public HermesTripEvent getHermesTripEvent() {
        return hermesTripEvent;
    }

    protected HermesManualConfirmationView getManualConfirmationView() {
        return manualConfirmationView;
    }

    protected MapConfiguration getMapConfig() {
        return mapConfig;
    }

    protected MapLevelControls getMapLevelControls() {
        return mapLevelControls;
    }

    protected MapSurfaceView getMapView() {
        return mapView;
    }

    protected MapView getOsmDroidMapView() {
        return osmDroidMapView;
    }

    protected PointLayer getPointLayer() {
        return pointLayer;
    }

    protected CurrentPositionLayer getPositionLayer() {
        return positionLayer;
    }

    protected CurrentPositionOverlay getPositionOverlay() {
        return currentLocationOverlay;
    }

    protected HermesTripEvent getPreviousTripEvent() {
        return previousTripEvent;
    }

    protected LineLayer getRouteLayer() {
        return routeLayer;
    }

    public HermesViewMode getViewMode() {
        return viewMode;
    }

    /* hide Warning: restore the default background */
    public void hideWarning(HermesListener.MessageHeaders messageID, Object... objects) {
        containerLayout.setBackgroundResource(R.drawable.hermes_basic_view_background);
        int paddingAroundContainer = viewPadding;
        containerLayout.setPadding(paddingAroundContainer, paddingAroundContainer, paddingAroundContainer, paddingAroundContainer);
    }

    /**
     * Inits the view for default representation. Can be overriden by subclasses
     * for other behavior
     */
    protected void init() {
        // Builds the card's shell: it takes full size, inflates the basic layout and looks up the
        // container, the event header, the manual-confirmation view and the additional-information
        // header by id.
        this.setLayoutParams(new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        // Clears earlier children so calling init again leaves a single root layout.
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());

        viewPadding = UIHelper.convertDpToPixelAsInt(5, getContext());
        // The initial rotation mode comes from the app preferences and falls back to North.
        this.autoRotateStatus = ProfileManager.getInstance().getAppPreferences().getString(HERMES_CONTROL_AUTO_ROTATE,ROTATION_STATUS_NORTH);
        // Inflated with attachToRoot false and then added explicitly, so the root keeps its own
        // layout params inside this view.
        rootViewGroup = (RelativeLayout) inflater.inflate(R.layout.hermes_basic_view, this, false);
        this.addView(rootViewGroup);

        LinearLayout.LayoutParams emptyHeaderLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        containerLayout = (RelativeLayout) rootViewGroup.findViewById(R.id.container_layout);
        eventHeader = (HermesEventHeader) rootViewGroup.findViewById(R.id.hermes_event_header);
        manualConfirmationView = (HermesManualConfirmationView) rootViewGroup.findViewById(R.id.hermes_manual_confirmation_view);
        additionalInformationHeader = (AdditionalInformationHeader) rootViewGroup.findViewById(R.id.hermes_additional_information_header);
        // The header's two labels switch the card between its text and its map.
        additionalInformationHeader.setListener(new AdditionalInformationHeader.AdditionalInfoListener() {
            // Each label sets the mode and then re-applies the current expanded state. The base
            // setExpanded only stores the flag, so any rebuild for the new mode has to come from a
            // subclass override.
            public void onAdditionalMenuClicked() {
                setViewMode(HermesViewMode.TEXT);
                setExpanded(isExpanded());
            }

            public void onMapMenuClicked() {
                setViewMode(HermesViewMode.MAP);
                setExpanded(isExpanded());
            }

            // Touching the header itself does nothing in this class.
            public void onHeaderTouched() {
            }
        });
        headerView=new TextView(getContext());

        // In debug mode the card and header get marker colours, and tapping the container plays
        // the warning pulse.
        if (HERMES_DEBUGGING_ENABLED) {
            this.setBackgroundColor(Color.LTGRAY);
            headerView.setBackgroundColor(Color.YELLOW);
            containerLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showWarning(null);
                }
            });

        }

    }

    public boolean isDebugMode() {
        return isDebugMode;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Builds a point from the long-pressed position, longitude first, on the map's current
     * structural level. It returns false, so the long press is not consumed here.
     */
    public boolean longPressHelper(GeoPoint p) {
        Odv longClickPoint = new Odv(p.getLongitude(), p.getLatitude());
        longClickPoint.setLevel(osmDroidMapView.getStructuralLevel());
        return false;
    }

    /**
     * Only an expanded card subscribes to orientation updates when attached; which listeners are
     * registered depends on useNewMap.
     */
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(isExpanded()) {
            if (!useNewMap) {
                SensorManager sensorManager = (SensorManager) this.getContext().getSystemService(Context.SENSOR_SERVICE);
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
                sensorManager.registerListener(positionLayer, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
                MainLoop.getInstance().addListener(positionLayer);

            } else {
                SensorManager sensorManager = (SensorManager) this.getContext().getSystemService(Context.SENSOR_SERVICE);
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
                sensorManager.registerListener(currentLocationOverlay, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
                MainLoop.getInstance().addListener(currentLocationOverlay);
            }
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    // Map Level Control Listener Methods

    public void onAvailableLevelsUpdated(View view, ArrayList<Integer> list) {
        // Does nothing unless the card shows its map and the shared osmdroid map exists; this
        // check applies to the MapSurfaceView path as well.
        if (getViewMode() != HermesViewMode.MAP || osmDroidMapView == null) {
            return;
        }

        // With several levels, the list is sorted and the current level is clamped into range; for
        // example, the levels [2, -1, 0] give the range -1..2, and a current level of 3 is forced
        // to 2.
        if (list.size() > 1) {
            Collections.sort(list);
            int min = list.get(0);
            int max = list.get(list.size() - 1);

            if (!useNewMap) {
                mapLevelControls.setRange(min, max);
                if (mapView.getStructuralLevel() < min) {
                    MDVLogger.v("GISVectorLayer", "Forced level " + min + "," + max + ": " + mapView.getStructuralLevel() + " -> " + min);
                    mapView.setStructuralLevel(min);
                    mapLevelControls.setLevel(min);
                } else if (mapView.getStructuralLevel() > max) {
                    MDVLogger.v("GISVectorLayer", "Forced level " + min + "," + max + ": " + mapView.getStructuralLevel() + " -> " + max);
                    mapView.setStructuralLevel(max);
                    mapLevelControls.setLevel(max);
                }
            } else {
                mapLevelControls.setRange(min, max, osmDroidMapView);

                // On the osmdroid path a map without a structural level is left alone; only real
                // levels outside the range are moved.
                if (osmDroidMapView.getStructuralLevel() != Overlay.NO_STRUCTURAL_LEVEL && osmDroidMapView.getStructuralLevel() < min) {
                    MDVLogger.v("GISVectorLayer", "Forced level " + min + "," + max + ": " + osmDroidMapView.getStructuralLevel() + " -> " + min);
                    osmDroidMapView.setStructuralLevel(min);
                    mapLevelControls.setLevel(min, osmDroidMapView);
                } else if (osmDroidMapView.getStructuralLevel() != Overlay.NO_STRUCTURAL_LEVEL && osmDroidMapView.getStructuralLevel() > max) {
                    MDVLogger.v("GISVectorLayer", "Forced level " + min + "," + max + ": " + osmDroidMapView.getStructuralLevel() + " -> " + max);
                    osmDroidMapView.setStructuralLevel(max);
                    mapLevelControls.setLevel(max, osmDroidMapView);
                }
            }
            mapLevelControls.setVisibility(View.VISIBLE);
        } else {
            // With one level or none there is nothing to pick, so the controls are hidden and the
            // osmdroid map drops its level filter.
            mapLevelControls.setVisibility(View.INVISIBLE);
            if (useNewMap) {
                osmDroidMapView.setStructuralLevel(Overlay.NO_STRUCTURAL_LEVEL);
            }
        }
    }

    /**
     * Unregisters the listeners of the active map path on every detach, whether or not the card
     * was expanded.
     */
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!useNewMap) {
            SensorManager sensorManager = (SensorManager) this.getContext().getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(this);
            sensorManager.unregisterListener(positionLayer);
            MainLoop.getInstance().removeListener(positionLayer);
        } else {
            SensorManager sensorManager = (SensorManager) this.getContext().getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(this);
            sensorManager.unregisterListener(currentLocationOverlay);
            MainLoop.getInstance().removeListener(currentLocationOverlay);
        }
    }

    /**
     * When a private MapSurfaceView exists it takes the level; otherwise the shared osmdroid map
     * does. The controls are then synchronised with the matching setLevel overload.
     */
    public void onLevelChanged(int level) {
        if (mapView != null) {
            mapView.setStructuralLevel(level);
        } else {
            osmDroidMapView.setStructuralLevel(level);
        }
        if (mapView != null) {
            getMapLevelControls().setLevel(level);
        } else {
            getMapLevelControls().setLevel(level, osmDroidMapView);
        }
    }

    // Sensor change method of sensor eventlistener

    public void onSensorChanged(SensorEvent event) {
        // Only orientation events are handled; values[0] is the heading from 0 to 360, folded so
        // that 270 becomes -90.
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            // Adapt value to range (-180°,180°)
            float value = event.values[0];
            if (value > 180) {
                value = value - 360;
            }

            // If the signs differ, the samples are from different rotation
            // directions. Then, reset the rotation buffer.
            if ((value < 0 && rotation.get() > 0) || value > 0 && rotation.get() < 0) {
                rotation.reset();
            }

            rotation.addValue(value);
            if (mapView != null) {
                // The map is turned opposite to the heading so that the direction the device faces
                // points up.
                mapView.setMapRotation((float) -rotation.get());

            } else if (osmDroidMapView != null) {
                // On the shared map, only walking cards in Compass mode follow the sensor.
                if(this instanceof HermesWalkITView ) {
                    if(ROTATION_STATUS_COMPASS.equals(GlobalDataManager.getInstance().getGlobalValue(HERMES_CONTROL_AUTO_ROTATE))) {
                        osmDroidMapView.setMapOrientation((float) -rotation.get());
                    }
                }
            }
        }
    }



    // OSMdroid onZoom
    public boolean onZoom(ZoomEvent zoomEvent) {
        // Refreshes the debug label, if one exists, on every zoom change; it returns false so the
        // event is not marked consumed.
        if (zoomLevelTextView != null) {
            zoomLevelTextView.setText("Zoomlevel " + osmDroidMapView.getZoomLevel());
        }
        return false;
    }

    /**
     * Exceptions thrown by dismiss are swallowed so hiding the dialog cannot break the caller.
     */
    protected void hidePleaseWait() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Replaces any open dialog. The dialog can only be cancelled when a cancel listener is given;
     * without one it stays until hidePleaseWait.
     */
    protected void showPleaseWait(DialogInterface.OnCancelListener onCancelListener) {
        hidePleaseWait();
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getContext().getResources().getString(R.string.please_wait_with_dots));

        if (onCancelListener != null) {
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(onCancelListener);
        }
        progressDialog.show();
    }

    /**
     * set the current autorotation
     */
    public void setAutoRotateStatus(final String autoRotateStatus_) {
        // The orientation is reset to north first. Walk mode on a walking card then turns the map
        // to the route angle, so switching to any other mode leaves it at north.
        this.autoRotateStatus = autoRotateStatus_;
        if (osmDroidMapView != null) {
            // default
            osmDroidMapView.setMapOrientation(0);
            if (ROTATION_STATUS_WALK.equalsIgnoreCase(autoRotateStatus_) &&
                    this instanceof HermesWalkITView) {
                double calculatedAngle = calculateAndRotateMapBasedOnRoute();
                osmDroidMapView.setMapOrientation((float) calculatedAngle);

            }
        }
    }

    /**
     * Changing the flag also resets the shared map to north.
     */
    public void setAutoRotateEnabled(final boolean isAutoRotateEnabled_) {
        this.isAutoRotateEnabled = isAutoRotateEnabled_;
        if (osmDroidMapView != null) {
            // default
            osmDroidMapView.setMapOrientation(0);
        }
    }

    /**
     * Sets the index of the associated childEvent
     *
     * @param currentChildEventIndex the new current childEvent
     */

    public void setCurrentChildEventIndex(int currentChildEventIndex) {
        this.currentChildEventIndex = currentChildEventIndex;
    }

    /**
     * Sets the debug mode
     *
     * @param debugMode the new debug mode
     */
    public void setDebugMode(boolean debugMode) {
        // Re-applies the current expanded state after the debug flag changes, so an overriding
        // setExpanded can react to the new flag.
        isDebugMode = debugMode;
        setExpanded(expanded);
    }

    /**
     * Sets whether this view is expanded. This method can be called multiple
     * times.
     *
     * @param isExpanded the new expanded
     */
    public void setExpanded(boolean isExpanded) {
        this.expanded = isExpanded;
    }


    /**
     * Resolves the string resource and delegates to the text version.
     */
    public void setHeader(int resID){
        setHeader(getContext().getString(resID));
    }
    /**
     * Cross-fades the header: a 150 ms fade-out, then the text is set and a 150 ms fade-in starts
     * from the fade-out's end callback.
     */
    public void setHeader(final String header) {

        Animation fadeOut = new AlphaAnimation(1, 0f);
        fadeOut.setInterpolator(new AccelerateDecelerateInterpolator());
        fadeOut.setDuration(150);


        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                headerView.setText(header);
                Animation fadeIn = new AlphaAnimation(0f, 1);
                fadeIn.setDuration(150);
                fadeIn.setInterpolator(new AccelerateDecelerateInterpolator());
                headerView.startAnimation(fadeIn);
            }
            public void onAnimationRepeat(Animation animation) {}

            public void onAnimationStart(Animation animation) {}

        });

        // The animation runs only when the header already shows text that differs, ignoring case;
        // an empty header or the same text is set immediately.
        if (headerView.getText().length() != 0&& !headerView.getText().toString().equalsIgnoreCase(header)) {
            headerView.startAnimation(fadeOut);
        } else {
            headerView.setText(header);
        }
    }

    public void setHermesControllerObserver(HermesControllerObserver controllerObserver) {
        this.controllerObserver = controllerObserver;
    }

    /**
     * Centres the shared map without changing its zoom. This happens only in MAP mode with
     * useNewMap set, and it is posted to the main-thread handler so it can be called from other
     * threads.
     */
    protected void setMapViewportOnTheSameLevel(final double longitude, final double latitude) {
        if (getViewMode() != HermesViewMode.MAP) {
            return; // not needed/wanted to update mapviewport
        }

        if (useNewMap) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    try {

                        // Errors while moving the viewport are printed and swallowed, so a failing
                        // update does not end the posted task abruptly.
                        getOsmDroidMapView().setViewport((int) longitude, (int) latitude);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * Moves and zooms the map in MAP mode. The osmdroid path is posted to the main thread and adds
     * 3 to the zoom, so 15 becomes 18; the MapSurfaceView path is called directly with the level
     * unchanged.
     */
    protected void setMapViewport(final double longitude, final double latitude, final int zoomlevel) {
        if (getViewMode() != HermesViewMode.MAP) {
            return; // not needed/wanted to update mapviewport
        }

        if (useNewMap) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    try {

                        getOsmDroidMapView().setViewport((int) longitude, (int) latitude, zoomlevel + 3);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        } else {
            getMapView().setViewport(longitude, latitude, zoomlevel);
        }
    }

    /**
     * Sets the location layer
     *
     * @param positionLayer the current location layer
     */
    protected void setPositionLayer(CurrentPositionLayer positionLayer) {
        this.positionLayer = positionLayer;
    }

    /**
     * Sets the previous TripEvent
     *
     * @param previousTripEvent The previous TripEvent
     */
    public void setPreviousTripEvent(HermesTripEvent previousTripEvent) {
        this.previousTripEvent = previousTripEvent;
    }

    /**
     * Sets the viewMode.
     *
     * @see HermesViewMode
     */

    public void setViewMode(HermesViewMode viewMode) {
        this.viewMode = viewMode;
    }

    /* this will be ran to add a warning Message */
    public void showWarning(HermesListener.MessageHeaders messageID, Object... objects) {
        // Shows the warning background and then pulses the container around its centre in three
        // chained 40 ms steps: 1 to 0.9, 0.9 to 1.1, and 1.1 back to 1.
        containerLayout.setBackgroundResource(R.drawable.hermes_basic_view_background_warning);
        int paddingAroundContainer = viewPadding;
        containerLayout.setPadding(paddingAroundContainer, paddingAroundContainer, paddingAroundContainer, paddingAroundContainer);

        ScaleAnimation scaleAnimation = new ScaleAnimation(
                1f, 0.9f,
                1f, 0.9f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(40);

        scaleAnimation.setAnimationListener(new ScaleAnimation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The second step starts from the first step's end callback, so the steps play one
                // after another instead of overlapping.
                ScaleAnimation scaleAnimation2 = new ScaleAnimation(
                        0.9f, 1.1f,
                        0.9f, 1.1f,
                        ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                        ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation2.setDuration(40);
                scaleAnimation2.setAnimationListener(new ScaleAnimation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {

                        ScaleAnimation scaleAnimation3 = new ScaleAnimation(
                                1.1f, 1f,
                                1.1f, 1f,
                                ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                                ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                        scaleAnimation3.setDuration(40);

                        // The last step returns the container to its normal size and ends the
                        // pulse.
                        containerLayout.startAnimation(scaleAnimation3);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }
                });
                containerLayout.startAnimation(scaleAnimation2);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });

        containerLayout.startAnimation(scaleAnimation);

    }

    /* Handler for posting map updates to the main thread */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Timer update, refreshes the view
     */
    public void timerUpdate(final long simulatedTimeInMillis) {
        // Timer ticks are forwarded to refreshView, which subclasses override; the base version
        // does nothing.
        refreshView(simulatedTimeInMillis);
    }

    @Override
    public String toString() {
        // Produces the class name followed by the event identifier in brackets when an event is
        // set.
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().toString());
        if (hermesTripEvent != null)
            sb.append("[").append(hermesTripEvent.getIdentifier()).append("]");
        return sb.toString();
    }

    /**
     * Updates the visibilty of prev and next views
     *
     * @param prevenable
     * @param nextEnable
     */

    protected void updateNextPrevArrows(LinearLayout nextPrevEventView_, boolean prevenable, boolean nextEnable) {
        // The strip argument is only checked for null. INVISIBLE, rather than GONE, keeps the
        // arrows' weighted space, so the instruction view does not shift when an arrow hides.
        if (nextPrevEventView_ != null) {
            if (prev != null) {
                prev.setVisibility(prevenable ? View.VISIBLE : View.INVISIBLE);
            }
            if (this.next != null) {
                next.setVisibility(nextEnable ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Hook for subclasses that react to an approaching event; it does nothing here.
     */
    public void approachingTripEvent(HermesTripEvent approachingTripEvent) {

    }

    /**
     * Calculates the map rotation based on the route. Returns 0 by default.
     *
     * @return
     */
    protected double calculateAndRotateMapBasedOnRoute() {
        // The default angle of 0 means Walk mode leaves the map facing north unless a subclass
        // overrides this.
        return 0;
    }


    /**
     * Calculates the map rotation based on the route for the given tripEvent.
     * Returns 0 by default.
     * @param tripEvent
     * @return
     */
    protected double calculateAndRotateMapBasedOnRoute(final HermesTripEvent tripEvent) {
        // Per-event variant of the route angle; it also returns 0 unless overridden.
        return 0;
    }


    /**
     * Hook for the loss of GPS; it does nothing in the base card.
     */
    public void gpsNoLongerAvailable() {

    }


    /**
     * Hook for new position fixes; the base card ignores them.
     */
    public void newCurrentPosition(Odv odv) {

    }



    /**
     * Returning false leaves the map's context menu to its default handling.
     */
    public boolean onContextMenuShown(MapSurfaceView view, Odv odv, double x, double y) {
        return false;
    }

    /**
     * Scrolls are not consumed here.
     */
    @Override
    public boolean onScroll(ScrollEvent event) {
        return false;
    }

    /**
     * Zoom changes on the MapSurfaceView path are ignored by the base card.
     */
    @Override
    public void onZoomlevelChanged(MapSurfaceView view, int zoomlevel) {

    }


    /**
     * Per-tick refresh hook called by timerUpdate; subclasses redraw their time-dependent content
     * here.
     */
    public void refreshView(long simulatedTimeInMillis) {

    }


    /**
     * Single taps are not consumed by the base card.
     */
    public boolean singleTapConfirmedHelper(GeoPoint p) {
        return false;
    }

    /* The different ViewModes for the Android application */
    public enum HermesViewMode {
        TEXT,   /*  The mode if the view worked in text mode */
		MAP,    /*  The mode if the view displays a map  */
		AUGMENTED_REALITY /* ARView */
    }

    ;
}
