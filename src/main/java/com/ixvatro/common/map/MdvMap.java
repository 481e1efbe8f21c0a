/*
 * Wraps one of two map back ends: a MapSurfaceView that holds its own stack of layers, or an
 * osmdroid MapView. The back end is picked once per instance from AppConfig's map type. Public
 * calls for trips, departures, lines, points, viewports and lifecycle check that type and forward
 * to the matching private variant. Callers construct the object, call initializeMap, then pair
 * restartMap with stopMap and end with destroyMap. The last viewport, the selected trip and a flag
 * for the one-time jump to the user's position are shared through GlobalDataManager. Point clicks
 * and the stop lookup that follows a long press reach the registered MdvMapListener, posted
 * through a main-thread handler.
 */
package com.ixvatro.common.map;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.layer.CurrentPositionLayer;
import com.ixvatro.common.map.layer.DisruptionReportLayer;
import com.ixvatro.common.map.layer.LineLayer;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.map.layer.RotatableLayer;
import com.ixvatro.common.map.layer.SurroundingPointsLayer;
import com.ixvatro.common.map.layer.TiledLayer;
import com.ixvatro.common.map.layer.VehicleLocationLayer;
import com.ixvatro.common.map.tiles.MapType;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.map.tooltip.TooltipListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.LineStopSequence;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.http.point.StopFinderRequest;

import java.util.ArrayList;
import java.util.Collections;

import org.osmdroid.bonuspack.overlays.BasicInfoWindow;
import org.osmdroid.bonuspack.overlays.CurrentPositionOverlay;
import org.osmdroid.bonuspack.overlays.MapEventsReceiver;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.bonuspack.overlays.SurroundingPointsOverlay;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;

/**
 * One object takes map, tooltip, level control, heartbeat, sensor, HTTP and osmdroid events, so
 * each back end can register this same instance for every callback it offers.
 */
public class MdvMap implements View.OnTouchListener, IHttpListener, MapSurfaceView.MapActionListener, MapPointListener, TooltipListener, MapLevelControls.MapLevelControlListener, MainLoop.HeartbeatListener, SensorEventListener, MapListener, MapEventsReceiver, BasicInfoWindow.OnInfoWindowsClickListener, Marker.OnMarkerClickListener
{
    /**
     * Set by restartMap. Only STANDARD lets stopStandardMap save the viewport and lets onHeartbeat
     * jump to the current location.
     */
    private MdvMapPurposeType mapPurposeType = MdvMapPurposeType.STANDARD;
    /**
     * True from initializeMap or restartMap until stopMap. The config-loaded callback in
     * initStandardMap reads it before it moves the viewport.
     */
    private boolean isMapRunning = false;

    /**
     * DETAILS maps neither store their last viewport nor jump to the user's position on a
     * heartbeat.
     */
    public enum MdvMapPurposeType{
        STANDARD, DETAILS
    }


    /**
     * The type field is compared against these two constants. When it matches neither, every
     * dispatching method does nothing, and setTrip returns false.
     */
    public static String TYPE_STANDARD = "STANDARD";
    public static String TYPE_OSMDROID = "OSMDROID";
    /**
     * Bound to the main looper so that work started on a loader callback, the AsyncTask worker or
     * an HTTP response touches views only on the UI thread.
     */
    private Handler uiHandler = new Handler(android.os.Looper.getMainLooper());

    /**
     * destroyStandartMap sets this to null, so any later method that reads context would
     * dereference null.
     */
    public Context context;

    /**
     * Only one of the two view fields is set, by the constructor that matches type; the other
     * stays null.
     */
    protected MapSurfaceView mapSurfaceView;
    org.osmdroid.views.MapView osmDroidMapView;

    /**
     * All of these layers are built in initStandardMap and stay null in osmdroid mode and before
     * initializeMap.
     */
    protected TiledLayer tileLayer;
    protected SurroundingPointsLayer surroundingsLayer;
    protected PointLayer interchangeLayer;
    /**
     * Created only when Map_ShowVehicleLocationLayer is set, which is why the callers check it for
     * null.
     */
    protected VehicleLocationLayer vehicleLocationLayer;
    private DisruptionReportLayer disruptionReportLayer;
    protected CurrentPositionLayer positionLayer;

    protected GestureDetector gestureDetector;
    /**
     * Holds the drawn route paths. setTrip and setDeparture empty it before drawing, and clearMap
     * empties it too.
     */
    private LineLayer routeLayer;

    /**
     * In standard mode setMapConfig replaces this once the layer config has loaded. The layers
     * built in initStandardMap get whatever value it holds when they are created.
     */
    private MapConfiguration mapConfig;
    /**
     * Filled in by initOsmMap. Its load callback hands it to the osmdroid view once loading has
     * finished.
     */
    private MapConfiguration osmMapConfigruation;
    private MdvMapListener mdvMapListener;

    /**
     * Looked up only in initOsmMap, so the methods that use it work only in osmdroid mode after
     * initializeMap.
     */
    private MapLevelControls mapLevelControls;
    /**
     * A new overlay is created on each restartOsmDroidMap, and stopOsmDroidMap detaches it again.
     */
    private CurrentPositionOverlay currentLocationOverlay;
    private SurroundingPointsOverlay surroundingPointsOverlay;
    /**
     * Read once when the instance is built, so a later change to AppConfig does not affect an
     * existing map.
     */
    private String type = AppConfig.getInstance().MdvMapType;
    private final View rootView;

    /**
     * Binds an existing view in the layout by id, cast to the class that type selects; a view of
     * another class throws ClassCastException. No listeners or layers are set up here, so
     * initializeMap has to follow.
     */
    public MdvMap(View rootView, int mapViewId, Context context)
    {
        this.context = context;
        this.rootView = rootView;
        if(type == TYPE_STANDARD){
            mapSurfaceView = (MapSurfaceView) rootView.findViewById(mapViewId);
        }else if(type == TYPE_OSMDROID){
            osmDroidMapView = (org.osmdroid.views.MapView)rootView.findViewById(mapViewId);
        }
     }

    /**
     * Creates a MapSurfaceView and appends it to the group. In osmdroid mode no view is made and
     * osmDroidMapView stays null.
     */
    public MdvMap(ViewGroup rootView, Context context)
    {
        this.context = context;
        this.rootView = rootView;
        if(type == TYPE_STANDARD){
            mapSurfaceView = new MapSurfaceView(context, null, true);
            rootView.addView(mapSurfaceView);
        }
    }

    /**
     * For each partial trip it draws the route path, sets the origin's icon and description, and
     * adds interchange, via and turn-instruction points. The last leg also adds its destination.
     * Returns false when any origin or the final destination lacks valid coordinates, but it still
     * adds every point.
     */
    private boolean addTripStandartMap(Trip trip) {
        boolean success = true;
        for (int i = 0; i < trip.getPartialTripCount(); i++)
        {
            PartialTrip pt = trip.getPartialTrip(i);
            // Spaces and hyphens become underscores so the line name can form a resource name:
            // line "S-1 X" gives "mot_S_1_X".
            String ptLineName = pt.getLineName().replaceAll(" ", "_").replaceAll("-", "_");

            // Colors are looked up by name, most specific first: the line's own color, then mot
            // plus sub-mot (only when the sub-mot is above 0), then the plain mot. getIdentifier
            // returns 0 for a missing name. For mot 5 and sub-mot 2 the order is "mot_<line>",
            // "mot5_2", "mot5".
            int colorId = context.getResources().getIdentifier("mot_" + ptLineName, "color", context.getPackageName());
            if (colorId == 0 && pt.getSubMot() > 0)
                colorId = context.getResources().getIdentifier("mot" + pt.getMot() + "_" + pt.getSubMot(), "color", context.getPackageName());
            if (colorId == 0)
                colorId = context.getResources().getIdentifier("mot" + pt.getMot(), "color", context.getPackageName());

            // Used as is when none of the three color names exists.
            int color = -1426128896;
            if (colorId != 0)
                color = context.getResources().getColor(colorId);

            routeLayer.addPath(pt.getRoute(), color, false);
            // Only the first leg gets the "origin" icon, and only while origin and destination
            // icons are not suppressed. Every other origin, and the first one when they are
            // suppressed, gets the line icon.
            if (i == 0 && !AppConfig.getInstance().Map_SupressOriginDestinationIcons)
                pt.getOrigin().setIcon(ImageHelper.getBitmap(context.getApplicationContext(), "origin"));
            else
                pt.getOrigin().setIcon(ImageHelper.getLineIcon(context.getApplicationContext(), pt.getLineName(), pt.getLine().getNet(), pt.getMot(), pt.getSubMot()));

            StringBuilder description = new StringBuilder();
            // Mot values below 96 get time, boarding action, line and direction. 99 and 100 get a
            // walk action to the destination. Any other mot leaves the description empty.
            if (pt.getMot() < 96)
            {
                description.append(DateTimeHelper.getTimeString(pt.getDepartureStamp(), context.getString(R.string.timeformat)));
                description.append(" ");
                description.append(I18n.getTripAction(TripEvent.Action.ENTER_VEHICLE));
                description.append(" ");
                description.append(pt.getLineName());
                description.append(" ");
                description.append(pt.getTowardsText());
            }
            if (pt.getMot() == 99 || pt.getMot() == 100)
            {
                description.append(I18n.getTripAction(TripEvent.Action.WALK));
                description.append(" ");
                description.append(pt.getDestination().getName());
            }
            pt.getOrigin().setDescription(description.toString());
            // The tag is set on each origin before it is added, so the interchange layer can tell
            // trip points from the turn-instruction points added below.
            pt.getOrigin().addTag("TAG_INTERCHANGE_POINT");
            interchangeLayer.addPoint(pt.getOrigin(), false);
            if (!pt.getOrigin().hasValidCoordinates())
                success = false;

            // A leg whose index is in the via list has its origin added a second time after it
            // gains TAG_VIA.
            if (trip.getViaIndices() != null && trip.getViaIndices().size() > 0)
                if (trip.getViaIndices().contains(i))
                {
                    pt.getOrigin().addTag("TAG_VIA");
                    interchangeLayer.addPoint(pt.getOrigin(), false);
                }

            // Turn instructions are drawn only when the leg has a list and
            // Map_UseInteractiveTurnInstructions is on. Each instruction becomes a new Odv at its
            // own coordinates, and an action with no bitmap falls back to the mot100 icon.
            if (pt.getTurnInstructions() != null && AppConfig.getInstance().Map_UseInteractiveTurnInstructions)
                for (int j = 0; j < pt.getTurnInstructions().size(); j++)
                {
                    TurnInstruction tip = pt.getTurnInstructions().get(j);
                    Bitmap marker = ImageHelper.getBitmap(context, "turninstruction_" + tip.getAction());
                    if (marker == null)
                        marker = ImageHelper.getBitmap(context, "mot100");

                    Odv newPoint = new Odv();
                    newPoint.setCoords(tip.getX(), tip.getY());
                    newPoint.setIcon(marker);
                    newPoint.setName(I18n.getMot(100));
                    newPoint.setDescription(tip.toString());
                    interchangeLayer.addPoint(newPoint, false);
                }

            // Only the last leg adds its destination. The icon is "destination", or the mot icon
            // when origin and destination icons are suppressed, and the destination's coordinates
            // also decide the return value.
            if (i == trip.getPartialTripCount() - 1)
            {
                if (!AppConfig.getInstance().Map_SupressOriginDestinationIcons)
                    pt.getDestination().setIcon(ImageHelper.getBitmap(context, "destination"));
                else
                {
                    if (pt.getSubMot() > 0)
                        pt.getDestination().setIcon(ImageHelper.getBitmap(context, "mot" + pt.getMot() + "_" + pt.getSubMot()));
                    else
                        pt.getDestination().setIcon(ImageHelper.getBitmap(context, "mot" + pt.getMot()));
                }
                pt.getDestination().addTag("TAG_INTERCHANGE_POINT");
                interchangeLayer.addPoint(pt.getDestination(), false);
                if (!pt.getDestination().hasValidCoordinates())
                    success = false;
            }

        }
        return success;
    }


    /**
     * Standard mode only. surroundingsLayer exists only after initializeMap, so this must come
     * after it.
     */
    public void setPoiHieararchies (String hierarchies)
    {
        if(type == TYPE_STANDARD)
            surroundingsLayer.setPOIHierarchies(hierarchies, true);
    }

    public void setPoiDrawClasses (String classes)
    {
        if(type == TYPE_STANDARD)
            surroundingsLayer.setPoiDrawClasses(classes, true);
    }

    /**
     * In standard mode both layers are emptied first so a new trip replaces the old one, and the
     * result is the coordinate check of addTripStandartMap. osmdroid always reports true.
     */
    public boolean setTrip(Trip trip) {
        if(type == TYPE_STANDARD){
            routeLayer.removeAll();
            interchangeLayer.removeAll();

            return addTripStandartMap(trip);
        }else if(type == TYPE_OSMDROID){

            addTripOsmDroidMap(trip);
            return true;
        }
        return false;
    }

    /**
     * The trip is stored under the global key SelectedTrip before the view's setTrip, which takes
     * no argument, is called.
     */
    private void addTripOsmDroidMap(Trip trip) {
        // The osmdroid view shows the selected trip.
        GlobalDataManager.getInstance().saveGlobalValue("SelectedTrip", trip);
        osmDroidMapView.setTrip();
    }

    /**
     * Only the standard branch empties the route and interchange layers; in osmdroid mode the
     * departure point is added on top of what is shown.
     */
    public void setDeparture(Departure departure)
    {
        if(type == TYPE_STANDARD){
            routeLayer.removeAll();
            interchangeLayer.removeAll();

            setDepartureStandartMap(departure);
        }else if(type == TYPE_OSMDROID){

            setDepartureOsmDroidMap(departure);

        }
    }

    /**
     * Only the departure point is drawn here, with the same icon order as the standard variant.
     * The second argument of addPoint is passed as it stands.
     */
    private void setDepartureOsmDroidMap(Departure departure) {

        LineStopSequence routeStopSequence = departure.getLine().getMainLineStopSequence();
        if (routeStopSequence != null && routeStopSequence.getStops().size() > 0)
        {

            if (routeStopSequence.getRoutes().size() > 0)
            {}
        }

        Odv pt = departure.getDeparturePoint().copy();

        // always use the standard icons for odvs (origin, destination, stop) instead of line icons
        if (AppConfig.getInstance().Map_Departures_ShowOnMap_UseOdvIcon)
        {
            // With Map_Departures_ShowOnMap_UseOdvIcon set, the icon is looked up by the point's
            // type name. Otherwise the order is the mot-specific departure stop bitmap, the line
            // icon, then the mot icon.
            pt.setIcon(ImageHelper.getBitmap(context, pt.getType()));
        }
        else
        {
            Bitmap bmp = ImageHelper.getBitmap(context, "map_departure_stop_" + departure.getLine().getMotType());
            if (bmp == null)
                bmp = ImageHelper.getLineIcon(context, departure.getLine());

            if (bmp != null)
                pt.setIcon(bmp);
            else
            {
                if (departure.getSubMot() > 0)
                    pt.setIcon(ImageHelper.getBitmap(context, "mot" + departure.getMot() + "_" + departure.getSubMot()));
                else
                    pt.setIcon(ImageHelper.getBitmap(context, "mot" + departure.getMot()));
            }
        }
        osmDroidMapView.addPoint(pt, 4);


    }

    /**
     * When the line's main stop sequence has stops and routes, every route is drawn in the line
     * color and its first and last stops are marked. The departure point is added in every case.
     */
    public void setDepartureStandartMap(Departure departure) {
        LineStopSequence routeStopSequence = departure.getLine().getMainLineStopSequence();
        if (routeStopSequence != null && routeStopSequence.getStops().size() > 0)
        {
            if (routeStopSequence.getRoutes().size() > 0)
            {
                // Unlike the trip variant, only spaces are replaced here, so a hyphen in the line
                // name stays in the resource name.
                String departureLineName = departure.getLineName().replaceAll(" ", "_");

                int colorId = context.getResources().getIdentifier("mot_" + departureLineName, "color", context.getPackageName());
                if (colorId == 0 && departure.getSubMot() > 0)
                    colorId = context.getResources().getIdentifier("mot" + departure.getMot() + "_" + departure.getSubMot(), "color", context.getPackageName());
                if (colorId == 0)
                    colorId = context.getResources().getIdentifier("mot" + departure.getMot(), "color", context.getPackageName());

                int color = -1426128896;
                if (colorId != 0)
                    color = context.getResources().getColor(colorId);

                for (Route route : routeStopSequence.getRoutes())
                    routeLayer.addPath(route, color, false);

                // The first and last stops are the sequence's own list elements, so clearing the
                // platform and setting type "stop" changes those objects for every other user of
                // the sequence.
                Odv origin = routeStopSequence.getStops().get(0);
                origin.setPlatformString("");
                origin.setType("stop");
                Odv dest = routeStopSequence.getStops().get(routeStopSequence.getStops().size() - 1);
                dest.setPlatformString("");
                dest.setType("stop");
                Bitmap bmp = ImageHelper.getBitmap(context, "map_departure_stop_" + departure.getLine().getMotType());
                if (bmp == null)
                    bmp = ImageHelper.getLineIcon(context, departure.getLine());

                // Both end stops share one bitmap. When neither the departure stop bitmap nor the
                // line icon exists, the plain "stop" icon is used.
                if (bmp != null)
                {
                    origin.setIcon(bmp);
                    dest.setIcon(bmp);
                }
                else
                {
                    origin.setIcon(ImageHelper.getBitmap(context, "stop"));
                    dest.setIcon(ImageHelper.getBitmap(context, "stop"));
                }
                interchangeLayer.addPoint(origin, false);
                interchangeLayer.addPoint(dest, false);

                StringBuilder info = new StringBuilder();
                info.append(departure.getLineName());
                info.append(" ");
                String description = departure.getLine().getMainLineStopSequence().getDescription();
                if (description == null || "".equals(description))
                    info.append(origin.getNameWithoutPlatform() + " -> " + dest.getNameWithoutPlatform());
                else
                    info.append(description);
            }
        }

        // Added even when the sequence is missing or has no routes, so a departure always puts its
        // own stop on the map.
        Odv pt = departure.getDeparturePoint().copy();

        if (AppConfig.getInstance().Map_Departures_ShowOnMap_UseOdvIcon)
        {
            pt.setIcon(ImageHelper.getBitmap(context, pt.getType()));
        }
        else
        {
            Bitmap bmp = ImageHelper.getBitmap(context, "map_departure_stop_" + departure.getLine().getMotType());
            if (bmp == null)
                bmp = ImageHelper.getLineIcon(context, departure.getLine());

            if (bmp != null)
                pt.setIcon(bmp);
            else
            {
                if (departure.getSubMot() > 0)
                    pt.setIcon(ImageHelper.getBitmap(context, "mot" + departure.getMot() + "_" + departure.getSubMot()));
                else
                    pt.setIcon(ImageHelper.getBitmap(context, "mot" + departure.getMot()));
            }
        }
        interchangeLayer.addPoint(pt, false);
    }

    /**
     * Standard mode only. The layers are not emptied here, so this adds to whatever is already
     * drawn.
     */
    public void setLineStopSequence(Line line)
    {
        if(type == TYPE_STANDARD)
        setLineStopSequenceStandardMap(line);
    }

    /**
     * Draws every route of the line's main stop sequence and puts a marker on each stop. Nothing
     * is drawn unless the sequence has both stops and routes.
     */
    private void setLineStopSequenceStandardMap(Line line) {
        LineStopSequence routeStopSequence = line.getMainLineStopSequence();
        if (routeStopSequence != null && routeStopSequence.getStops().size() > 0)
        {
            if (routeStopSequence.getRoutes().size() > 0)
            {
                // The name is preferred, then the number. With neither, the first lookup uses the
                // bare "mot_" prefix and the mot lookups follow.
                String departureLineName = "";
                if (line.getName() != null)
                    departureLineName = line.getName().replaceAll(" ", "_");
                else if (line.getNumber() != null)
                    departureLineName = line.getNumber().replaceAll(" ", "_");

                int colorId = context.getResources().getIdentifier("mot_" + departureLineName, "color", context.getPackageName());
                if (colorId == 0 && line.getSubMot() > 0)
                    colorId = context.getResources().getIdentifier("mot" + line.getMotType() + "_" + line.getSubMot(), "color", context.getPackageName());
                if (colorId == 0)
                    colorId = context.getResources().getIdentifier("mot" + line.getMotType(), "color", context.getPackageName());

                int color = -1426128896;
                if (colorId != 0)
                    color = context.getResources().getColor(colorId);

                for (Route route : routeStopSequence.getRoutes())
                    routeLayer.addPath(route, color, false);

                // One bitmap is chosen for all stops: the departure stop icon for the mot, then
                // the line icon, then "stop". If all three are missing, the stops keep their own
                // icons.
                Bitmap bmp = ImageHelper.getBitmap(context, "map_departure_stop_" + line.getMotType());
                if (bmp == null)
                    bmp = ImageHelper.getLineIcon(context, line);
                if (bmp == null)
                    bmp = ImageHelper.getBitmap(context, "stop");
                for (Odv stop : routeStopSequence.getStops())
                {
                    stop.setPlatformString("");
                    stop.setType("stop");
                    if (bmp != null)
                        stop.setIcon(bmp);

                    interchangeLayer.addPoint(stop, false);
                }
            }
        }
    }

    public void addPoint(Odv stop)
    {
        if(type == TYPE_STANDARD)
        addPointStandardMap(stop);
    }

    /**
     * Standard mode only. The highlight flag is set on the object that the one-argument addPoint
     * returns.
     */
    public void addPointWithHighlight(Odv stop)
    {
        if(type == TYPE_STANDARD)
        addPointStandardMapWithHighlight(stop);
    }

    private void addPointStandardMapWithHighlight(Odv stop) {
        interchangeLayer.addPoint(stop).setShowHighlight(true);
    }

    private void addPointStandardMap(Odv stop) {
        interchangeLayer.addPoint(stop);
    }

    /**
     * Registers this object for every osmdroid callback, resets the level controls to level 0 and
     * picks the config file, first Map_Layer1, then OSM, then OSM inverse. With no file, it
     * returns before the configs and map types are set up.
     */
    private void initOsmMap(){
        osmDroidMapView.setMultiTouchControls(true);
        osmDroidMapView.setMapEventsReceiver(this);
        osmDroidMapView.setStopOnInfoWindowsClickListener(this);
        osmDroidMapView.setTilesScaledToDpi(true);
        osmDroidMapView.setMapListener(this);
        osmDroidMapView.setMapActionListener(this);
        osmDroidMapView.setStopOnMarkerClickListener(this);
        osmDroidMapView.setPointOnMarkerClickListener(this);

        mapLevelControls = rootView.findViewById(R.id.map_level_controls);
        mapLevelControls.setLevel(0);
        mapLevelControls.setListener(this);


        String layerConfigFile = AppConfig.getInstance().Map_Layer1_ConfigFile;
        if (layerConfigFile == null) layerConfigFile = AppConfig.getInstance().Map_OSM_Layer1_ConfigFile;
        if (layerConfigFile == null) layerConfigFile = AppConfig.getInstance().Map_OSM_Inverse_Layer1_ConfigFile;
        if (layerConfigFile == null) return;

        // Two configurations come from the same file. The first is loaded and set on the view only
        // when loading ends. The second is set at once without startLoading being called on it
        // here.
        osmMapConfigruation = new MapConfiguration(layerConfigFile, new Runnable()
        {
            public void run()
            {
                osmDroidMapView.setMapConfig(osmMapConfigruation);
            }
        });
        osmMapConfigruation.startLoading(context);

        mapConfig = new MapConfiguration(layerConfigFile, new Runnable()
        {
            public void run()
            {
            }
        });
        osmDroidMapView.setMapConfig(mapConfig);

        initAvailableMapTypes();
    }



    /**
     * Wires the surface view, builds a config from the first file that exists, appends every layer
     * and starts loading last. The load callback then installs the config and places the viewport.
     */
    private void initStandardMap()
    {
        mapSurfaceView.setMapActionListener(this);
        mapSurfaceView.setOnTouchListener(this);

        String layerConfigFile = AppConfig.getInstance().Map_Layer1_ConfigFile;
        if (layerConfigFile == null) layerConfigFile = AppConfig.getInstance().Map_OSM_Layer1_ConfigFile;
        if (layerConfigFile == null) layerConfigFile = AppConfig.getInstance().Map_OSM_Inverse_Layer1_ConfigFile;

        final MapConfiguration newMapConfig = new MapConfiguration(layerConfigFile, null);

        // 1 by default and 3 above 300 dpi. setMapConfig later sets the loaded config to 1 or 2,
        // so on a 420 dpi screen the factor goes from 3 to 2 once loading ends.
        tileScaleFactor = 1;
        if(context.getResources().getDisplayMetrics().densityDpi > 300)
            tileScaleFactor = 3;

        newMapConfig.setTileScaleFactor(tileScaleFactor);

        newMapConfig.setOnConfigLoaded(new Runnable()
        {
            public void run()
            {
                // Runs when loading has finished. setDefaultMapPosition applies the AppConfig
                // start point only when no last viewport is stored.
                setMapConfig(newMapConfig);
                // set default position
                setDefaultMapPosition();
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Skipped once stopMap has cleared isMapRunning. A stored start viewport
                        // wins over the last viewport, and with neither the default position set
                        // above stays.
                        if(isMapRunning){
                            MapSurfaceView.MapViewPort mapStartViewPort = getMapStartViewPort();
                            MapSurfaceView.MapViewPort lastViewport = getLastViewPort();
                            if (mapStartViewPort != null)
                            {
                                mapSurfaceView.setViewport(mapStartViewPort.center, mapStartViewPort.zoomLevel);
                            }
                            else if (lastViewport != null)
                                mapSurfaceView.setViewport(lastViewport.center, lastViewport.zoomLevel);
                        }
                    }
                });
            }
        });

        // On a first init mapConfig is still the initial field value unless setMapConfig ran
        // before, so the factor is applied only to an existing config.
        if (mapConfig != null)
            mapConfig.setTileScaleFactor(tileScaleFactor);

        mapSurfaceView.setMapConfiguration(mapConfig);

        // Tile source order: Map_Layer1 with cache "map", then OSM with "osm", then OSM inverse
        // with "osm_inverse". The inverse step sets no extension, so it keeps the OSM extension
        // value.
        String baseUrl = AppConfig.getInstance().Map_Layer1_BaseUrl;
        String extension = AppConfig.getInstance().Map_Layer1_Extension;
        String cacheName = "map";
        if (baseUrl == null)
        {
            baseUrl = AppConfig.getInstance().Map_OSM_Layer1_BaseUrl;
            extension = AppConfig.getInstance().Map_OSM_Layer1_Extension;
            cacheName = "osm";
        }
        if (baseUrl == null)
        {
            baseUrl = AppConfig.getInstance().Map_OSM_Inverse_Layer1_BaseUrl;
            cacheName = "osm_inverse";
        }



        if(AppConfig.getInstance().Map_Layer1_MapBorders != null)
            mapSurfaceView.mapBorders = AppConfig.getInstance().Map_Layer1_MapBorders;

        // Layers are appended in this order: tiles, routes, surroundings, disruption reports,
        // interchange points, the optional vehicle locations and then the position layer.
        tileLayer = new TiledLayer(context, mapSurfaceView, mapConfig, baseUrl, extension, true, cacheName, false);
        mapSurfaceView.getLayers().add(tileLayer);

        routeLayer = new LineLayer(context, mapConfig);
        mapSurfaceView.getLayers().add(routeLayer);

        String poiDrawClasses = AppConfig.getInstance().Map_Surroundings_POIDrawClasses;
        String gisPoiDrawClasses = AppConfig.getInstance().Map_Surroundings_GisPointDrawClasses;
        surroundingsLayer = new SurroundingPointsLayer(context, mapConfig, poiDrawClasses, gisPoiDrawClasses, R.style.TooltipView, false);
        surroundingsLayer.setTooltipListener(this);
        surroundingsLayer.setMapPointListener(this);
        surroundingsLayer.setMyMapView(mapSurfaceView);
        mapSurfaceView.getLayers().add(surroundingsLayer);

        disruptionReportLayer = new DisruptionReportLayer(context, mapConfig, R.style.TooltipView);
        disruptionReportLayer.setMapPointListener(this);
        mapSurfaceView.getLayers().add(disruptionReportLayer);

        interchangeLayer = new PointLayer(context, mapConfig, R.style.TooltipView, false);
        interchangeLayer.setTooltipListener(this);
        interchangeLayer.setMapPointListener(this);
        interchangeLayer.setMyMapView(mapSurfaceView);
        mapSurfaceView.getLayers().add(interchangeLayer);

        if (AppConfig.getInstance().Map_ShowVehicleLocationLayer)
        {
            vehicleLocationLayer = new VehicleLocationLayer(context, mapConfig, R.style.TooltipView, false, null, null, null);
            vehicleLocationLayer.setMapPointListener(this);
            vehicleLocationLayer.setTooltipListener(this);
            vehicleLocationLayer.setMyMapView(mapSurfaceView);
            mapSurfaceView.getLayers().add(vehicleLocationLayer);
        }

        initAvailableMapTypes();
        // Gestures on the surface go to the interchange layer's listener, with long press enabled.
        gestureDetector = new GestureDetector(context, interchangeLayer.getGestureListener());
        gestureDetector.setIsLongpressEnabled(true);
        mapSurfaceView.setGestureDetector(gestureDetector);

        positionLayer = new CurrentPositionLayer(context, mapConfig, 301924352, -65536, false);
        mapSurfaceView.getLayers().add(positionLayer);

        // Loading starts only after every layer is in place, so the loaded callback finds the
        // layers it configures.
        newMapConfig.startLoading(context);
    }

    /**
     * Stays 0 in osmdroid mode, so the map types made there get a factor of 0.
     */
    private float tileScaleFactor=0;

    /**
     * Null until the first initAvailableMapTypes and kept for the rest of the instance.
     */
    private ArrayList<MapType> availableMapTypes;

    /**
     * The list is built once, from the comma-separated Map_MapTypes or as one default MapType when
     * that is null or empty. Every call starts loading each type's config again. Tokens are not
     * trimmed: "a, b" passes "a" and " b" to MapType.create.
     */
    private void initAvailableMapTypes()
    {
        if (availableMapTypes == null)
        {
            availableMapTypes = new ArrayList<MapType>();
            String mapTypesString = AppConfig.getInstance().Map_MapTypes;

            if (mapTypesString == null || mapTypesString.length() == 0)
            {
                MapType mapType = new MapType();
                mapType.getMapConfig().setTileScaleFactor(tileScaleFactor);
                availableMapTypes.add(mapType);
            }
            else
            {
                String[] tokens = mapTypesString.split(",");
                for (String mapTypeName : tokens)
                {
                    MapType mapType = MapType.create(mapTypeName);
                    mapType.getMapConfig().setTileScaleFactor(tileScaleFactor);
                    availableMapTypes.add(mapType);
                }
            }
        }

        for (MapType mapType : availableMapTypes)
            mapType.getMapConfig().startLoading(context);
    }

    /**
     * Standard mode only; osmdroid ignores map type switches.
     */
    public void switchMapType(final MapType mapType, final boolean showProgress)
    {
        if(type == TYPE_STANDARD)
        switchMapTypeStandart(mapType, showProgress);
    }

    /**
     * The layer swap is posted from doInBackground to the main thread. Only the progress dialog is
     * touched in onPreExecute and onPostExecute.
     */
    private void switchMapTypeStandart(final MapType mapType, final boolean showProgress) {
        new AsyncTask<Void, Void, Void>()
        {
            ProgressDialog progress = null;

            @Override
            protected Void doInBackground(Void... params)
            {
                // The worker thread gets a Looper before anything that may expect one on the
                // current thread.
                if (Looper.myLooper() == null)
                    Looper.prepare();

                if (mapType.getMapConfig() == null || mapType.getMapConfig().getZoomlevels().size() == 0)
                {
                    mapSurfaceView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                        }
                    });
                }

                // The swap runs on the main thread. The old tile layer is reset, its caches are
                // dropped and it is removed. The new tile layer goes in at index 0 when other
                // layers exist, so it sits below them in the list. Every layer then gets the new
                // config before sizing and a full redraw.
                uiHandler.post(new Runnable()
                {
                @Override
                public void run()
                {
                if (tileLayer != null)
                {
                    tileLayer.reset();
                    tileLayer.removeCaches();
                    mapSurfaceView.removeLayer(tileLayer);
                }

                mapSurfaceView.setMapConfiguration(mapType.getMapConfig());

                tileLayer = new TiledLayer(mapSurfaceView.getContext(), mapSurfaceView, mapType.getMapConfig(), mapType.getMapBaseUrl(), mapType.getMapExtension(), false, mapType.getCacheName(), true);
                if (mapSurfaceView.hasLayers())
                    mapSurfaceView.addLayer(0, tileLayer);
                else
                    mapSurfaceView.addLayer(tileLayer);

                for (RotatableLayer layer : mapSurfaceView.getLayers())
                {
                    layer.setMapConfig(mapType.getMapConfig());
                }

                tileLayer.setSize(mapSurfaceView.getWidth(), mapSurfaceView.getHeight());

                mapSurfaceView.setMapRotationEnabled(false);

                mapSurfaceView.updateAllLayers();
                }
                });

                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
                if (progress != null)
                    progress.dismiss();
            }

            @Override
            protected void onPreExecute()
            {
                // Without showProgress no dialog is made, and onPostExecute finds progress null.
                if (!showProgress)
                    return;

                String message = context.getString(R.string.map_type_switching) + " " + context.getString(mapType.getLocalizedName());
                message = message + ". " + context.getString(R.string.please_wait_text);

                progress = new ProgressDialog(context);
                progress.setMessage(message);
                progress.setIndeterminate(true);
                progress.show();
            }
        }.execute();
    }

    /**
     * Returns the field itself, which is null before initializeMap.
     */
    public ArrayList<MapType> getAvailableMapTypes()
    {
        return availableMapTypes;
    }

    /**
     * Creates and initializes all map layers.
     */
    public void initializeMap(){
        // Set before init so the standard config callback may move the viewport once loading ends.
        isMapRunning = true;
        if(type == TYPE_STANDARD)
        {
            initStandardMap();
        }else if(type == TYPE_OSMDROID){
            initOsmMap();
        }
    }

     @Override
    public void onAvailableLevelsUpdated(View v, final ArrayList<Integer> levels) {
        if(type == TYPE_OSMDROID && osmDroidMapView != null && AppConfig.getInstance().Map_Indoor_Enabled) {
            Runnable setControlsVisibility = new Runnable()
            {
                public void run()
                {
                    // The levels are sorted in place, changing the caller's list. For levels [2,
                    // -1, 0] the range is -1 to 2, and a current level of 3 is forced down to 2.
                    // With zero or one level the controls are hidden and the view drops its
                    // structural level.
                    if (levels.size() > 1)
                    {
                        Collections.sort(levels);


                        int minLevel = levels.get(0);
                        int maxLevel = levels.get(levels.size() - 1);
                        mapLevelControls.setRange(minLevel, maxLevel, osmDroidMapView);

                        if (osmDroidMapView.getStructuralLevel() < minLevel)
                        {
                            MDVLogger.v("GISVectorLayer", "Forced level " + minLevel + "," + maxLevel + ": " + osmDroidMapView.getStructuralLevel() + " -> " + minLevel);
                            onLevelChanged(minLevel);
                            mapLevelControls.setLevel(minLevel, osmDroidMapView);
                        }
                        else if (osmDroidMapView.getStructuralLevel() > maxLevel)
                        {
                            MDVLogger.v("GISVectorLayer", "Forced level " + minLevel + "," + maxLevel + ": " + osmDroidMapView.getStructuralLevel() + " -> " + maxLevel);
                            onLevelChanged(maxLevel);
                            mapLevelControls.setLevel(maxLevel, osmDroidMapView);
                        }

                        mapLevelControls.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mapLevelControls.setVisibility(View.INVISIBLE);
                        osmDroidMapView.setStructuralLevel(Overlay.NO_STRUCTURAL_LEVEL);
                    }
                }
            };
            uiHandler.post(setControlsVisibility);


        }
    }

    @Override
    public boolean onContextMenuShown(MapSurfaceView view, final Odv selectedStop, double pX, double pY)
    {
        if(mdvMapListener != null) mdvMapListener.showContextView(selectedStop);
        return false;
    }

    @Override
    public void onZoomlevelChanged(MapSurfaceView view, final int zoomLevel)
    {
        if (vehicleLocationLayer != null)
            vehicleLocationLayer.updateVisibility(zoomLevel);
    }

    @Override
    public void onPointClicked(Odv stop)
    {
        if(mdvMapListener != null) mdvMapListener.onPointClicked(stop);
    }

    /**
     * Standard mode only; redraws every layer of the surface.
     */
    public void refreshMap(){
        if(type == TYPE_STANDARD)
        {
            mapSurfaceView.updateAllLayers();
        }
    }


    /**
     * Passes -1 in place of a zoom level, in standard mode only and only when the vehicle layer
     * exists.
     */
    public void refreshVehicleLocationLayer(){
        if(type == TYPE_STANDARD)
        {
            if (vehicleLocationLayer != null)
                vehicleLocationLayer.updateVisibility(-1);
    }
    }

    @Override
    public void onAborted(HttpRequest request) {

    }

    @Override
    public void onContentUpdate(HttpRequest request) {

    }

    /**
     * Registers each listener for the orientation sensor at game rate. A null array returns at
     * once, and a registration that fails is only logged.
     */
    protected void registerOrientationSensor(SensorEventListener... listeners)
    {
        if (listeners == null)
            return;

        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        for (SensorEventListener listener : listeners)
        {
            if (!sensorManager.registerListener(listener, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME))
                MDVLogger.d("Map", "Could not register a sensor listener! " + listener.toString());
        }
    }

    /**
     * Standard mode only; the point is removed from the interchange layer.
     */
    public void removePoint(Odv stop)
    {
        if(type == TYPE_STANDARD)
        removePointStandardMap(stop);
    }

    private void removePointStandardMap(Odv stop) {
        interchangeLayer.removePoint(stop);
    }

    public void enableHighlight(Odv point)
    {
        if(type == TYPE_STANDARD)
        {
            enableHighlightStandardMap(point);


        }
    }

    /**
     * Only points whose type contains "veloc" are highlighted, by setting the vehicle layer's
     * field directly; all other points are ignored.
     */
    private void enableHighlightStandardMap(Odv point) {
        if (point != null && point.getType() != null && point.getType().contains("veloc"))
            vehicleLocationLayer.highlightedPoint = point;

    }

    public void disableHighlight(Odv point)
    {
        if(type == TYPE_STANDARD) disableHighlightStandardMap(point);
    }

    /**
     * Picks the layer by point kind: "veloc" types go to the vehicle layer, points tagged
     * DisruptionReport to the disruption layer, and everything else, null included, to the
     * surroundings layer.
     */
    private void disableHighlightStandardMap(Odv point) {
        if (point != null && point.getType() != null && point.getType().contains("veloc"))
            vehicleLocationLayer.disableHighlight(point);
        else if (point != null && point.hasTag("DisruptionReport"))
            disruptionReportLayer.disableHighlight(point);
        else
            surroundingsLayer.disableHighlight(point);
    }

    /**
     * The purpose is stored before the back end restarts, so stopStandardMap and onHeartbeat see
     * the new value. Registering for heartbeats lets onHeartbeat jump once to the current
     * location.
     */
    public void restartMap(MdvMapPurposeType mapPurposeType){
        isMapRunning = true;
        this.mapPurposeType = mapPurposeType;

        if(type == TYPE_STANDARD)
            restartStandardMap();
        else if (type == TYPE_OSMDROID)
            restartOsmDroidMap();

        MainLoop.getInstance().addListener(this);

    }

    /**
     * Starts the view at the configured initial coordinates and attaches a fresh position overlay.
     * The overlay and this object both receive orientation events, and the overlay also gets
     * heartbeats. stopOsmDroidMap undoes each of these steps.
     */
    private void restartOsmDroidMap(){

        osmDroidMapView.startMap(new GeoPoint(AppConfig.getInstance().Map_InitY, AppConfig.getInstance().Map_InitX, true), false);
        currentLocationOverlay = new CurrentPositionOverlay(context, mapConfig, 301924352, -65536, false, osmDroidMapView);
        currentLocationOverlay.setzOrder(5);
        osmDroidMapView.getOverlayManager().add(currentLocationOverlay);
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(currentLocationOverlay, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
        MainLoop.getInstance().addListener(currentLocationOverlay);
    }

    /**
     * Undoes stopStandardMap: point icons are reset, vehicles are shown again, drawing resumes,
     * each layer's canvas is reset, heartbeats and the orientation sensor are registered, and the
     * last saved viewport is restored when one exists.
     */
    private void restartStandardMap() {
        if (surroundingsLayer != null)
            surroundingsLayer.resetPointIcons();

        if (vehicleLocationLayer != null)
            vehicleLocationLayer.setVisible(true);

        mapSurfaceView.resumeDrawing();

        for (RotatableLayer layer : mapSurfaceView.getLayers())
            layer.resetCanvas();

        MainLoop.getInstance().addListener(mapSurfaceView);

        registerOrientationSensor(positionLayer);

        if(isMapRunning){

            MapSurfaceView.MapViewPort startViewPort = getLastViewPort();
            if(startViewPort != null){
                mapSurfaceView.setViewport(startViewPort.center, startViewPort.zoomLevel);
            }
        }
    }

    /**
     * The start point and zoom come from AppConfig. In standard mode they are applied only when no
     * last viewport is stored, so a returning user keeps their view.
     */
    private void setDefaultMapPosition(){
        int defaultLon = AppConfig.getInstance().Map_InitX;
        int defaultLat = AppConfig.getInstance().Map_InitY;
        int defaultZoomLevel = AppConfig.getInstance().Map_InitZoomlevel;

        if(type.equals(TYPE_STANDARD)){
            if(getLastViewPort(
            ) == null)
                mapSurfaceView.setViewport(defaultLon, defaultLat, defaultZoomLevel);
        }else if (type.equals(TYPE_OSMDROID)){
        }
    }

    /**
     * Sets the tile scale to 2 above 300 dpi and to 1 otherwise before handing the config to the
     * surface. A 480 dpi screen therefore gets 2.
     */
    protected void setMapConfig(MapConfiguration mapConfig)
    {
        this.mapConfig = mapConfig;
        if(type == TYPE_STANDARD)
        {
            float zoom = 1;
            if(context.getResources().getDisplayMetrics().densityDpi > 300)
                zoom = 2;

            mapConfig.setTileScaleFactor(zoom);
            mapSurfaceView.setMapConfiguration(mapConfig);
        }
    }
    public void setMapVisibility(int visibility){
        if(type == TYPE_STANDARD)
        {
            mapSurfaceView.setVisibility(visibility);
        }

    }

    public void setMdvMapListener(MdvMapListener listener)
    {
        this.mdvMapListener = listener;
    }

    /**
     * Releases resources without saving the viewport or unregistering sensors, which stopMap does.
     * In osmdroid mode only the view reference is dropped.
     */
    public void destroyMap(){
        if(type == TYPE_STANDARD)
        {
            destroyStandartMap();
        }
        else if(type == TYPE_OSMDROID)
        {
            osmDroidMapView = null;
        }

        MainLoop.getInstance().removeListener(this);
    }

    /**
     * context is nulled first, then the surface is released and its memory freed, and the layers
     * lose their context. The instance cannot be restarted after this.
     */
    private void destroyStandartMap() {
        if (interchangeLayer != null)
            interchangeLayer.removeAll();

        this.context = null;
        mapSurfaceView.getHolder().getSurface().release();
        mapSurfaceView.freeMemory();
        interchangeLayer.setContext(null);
        surroundingsLayer.setContext(null);
        mapSurfaceView = null;
    }

    /**
     * Clears isMapRunning first so a pending config callback no longer moves the viewport, then
     * stops the back end and leaves the heartbeat.
     */
    public void stopMap() {
        isMapRunning = false;
        if(type == TYPE_STANDARD)
        {
            stopStandardMap();
        }
        else if(type == TYPE_OSMDROID)
        {
            stopOsmDroidMap();
        }

        MainLoop.getInstance().removeListener(this);
    }

    /**
     * In standard mode it wraps the surface's viewport and gives null when the surface has none;
     * in osmdroid mode it is always null.
     */
    public MdvMapViewPort getCurrentViewPort(){
        if(type == TYPE_STANDARD)
        {
            if(mapSurfaceView.getCurrentViewPort() == null) return null;

            return new MdvMapViewPort(mapSurfaceView.getCurrentViewPort());
        }
        return null;

    }

    /**
     * Reverses restartOsmDroidMap: sensors and heartbeat are unregistered, the overlay is removed
     * and the map is paused.
     */
    private void stopOsmDroidMap() {
        // Unregister sensor listener
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(this);
        sensorManager.unregisterListener(currentLocationOverlay);
        MainLoop.getInstance().removeListener(currentLocationOverlay);
        osmDroidMapView.getOverlayManager().remove(currentLocationOverlay);

        osmDroidMapView.pauseMap();
    }

    /**
     * Does nothing once destroyStandartMap has cleared the surface. The viewport is saved only for
     * STANDARD maps, and a null viewport leaves the earlier saved value in place.
     */
    private void stopStandardMap()
    {
        if(mapSurfaceView != null){
            clearStandartMapLayers();
            if (vehicleLocationLayer != null)
                vehicleLocationLayer.setVisible(false);

            mapSurfaceView.freeMemory();
            if(mapPurposeType == MdvMapPurposeType.STANDARD)
                setLastViewPort(mapSurfaceView.getCurrentViewPort());

            MainLoop.getInstance().removeListener(mapSurfaceView);

            mapSurfaceView.pauseDrawing();

            unRegisterOrientationSensor(positionLayer);
        }
    }

    /**
     * Standard mode only. Empties the surroundings, route and interchange layers, each only when
     * it exists.
     */
    public void clearMap(){
        if(type == TYPE_STANDARD)
        {
            clearStandartMapLayers();
            if(routeLayer != null) routeLayer.removeAll();
            if(interchangeLayer != null) interchangeLayer.removeAll();
        }
    }

    private void clearStandartMapLayers() {
        if (surroundingsLayer != null)
           surroundingsLayer.removeAll();
    }

    /**
     * Unregisters each listener from every sensor it was registered for; a null array returns at
     * once.
     */
    protected void unRegisterOrientationSensor(SensorEventListener... listeners)
    {
        if (listeners == null)
            return;

        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        for (SensorEventListener listener : listeners)
            sensorManager.unregisterListener(listener);
    }

    public void setViewport(Odv odv)
    {
        if(type == TYPE_STANDARD)
        {
            setViewportStandartMap(odv);
        }else if(type == TYPE_OSMDROID)
        {
            setViewportOsmDroidMap(odv);
        }
    }

    /**
     * The coordinates are cast to int, which cuts off the fraction: 7.98 becomes 7.
     */
    private void setViewportOsmDroidMap(Odv odv) {
        osmDroidMapView.setViewport((int)odv.getCoordX(), (int)odv.getCoordY());
    }

    public void setViewport(Odv odv, int scale)
    {
        if(type == TYPE_STANDARD)
        {
            setViewportStandartMap(odv, scale);
        }else if(type == TYPE_OSMDROID)
        {
            setViewportOsmDroidMap(odv, scale);
        }

    }

    /**
     * Also moves the level controls and the view's structural level to the point's level, so
     * mapLevelControls must already exist from initOsmMap.
     */
    private void setViewportOsmDroidMap(Odv odv, int scale) {
        osmDroidMapView.setViewport((int)odv.getCoordX(), (int)odv.getCoordY(), scale);
        mapLevelControls.setLevel(odv.getLevel());
        osmDroidMapView.setStructuralLevel(odv.getLevel());
    }

    private void setViewportStandartMap(Odv odv) {
        mapSurfaceView.setViewport(odv.getCoordX(), odv.getCoordY());
    }

    private void setViewportStandartMap(Odv odv, int scale) {
        mapSurfaceView.setViewport(odv.getCoordX(), odv.getCoordY(), scale);
    }

    /**
     * The standard map centers on the point at Map_Surroundings_MinZoomlevel; osmdroid uses its
     * own zoomToPoint.
     */
    public void zoomToPoint(Odv mapPoint){
        if(type == TYPE_STANDARD)
        {
            zoomToPointStandartMap(mapPoint);
        }else if(type == TYPE_OSMDROID)
        {
            zoomToPointOsmDroidMap(mapPoint);
        }

    }

    private void zoomToPointOsmDroidMap(Odv mapPoint) {
        osmDroidMapView.zoomToPoint(mapPoint);
    }

    /**
     * Standard mode only; osmdroid has no anchor variant here.
     */
    public void zoomToTripForAnchor(Trip trip){
        if(type == TYPE_STANDARD)
        {
            zoomtoTripForAnchorStandardMap(trip);
        }

    }

    private void zoomToPointStandartMap(Odv mapPoint) {
        mapSurfaceView.setViewport(mapPoint.getCoordX(), mapPoint.getCoordY(), AppConfig.getInstance().Map_Surroundings_MinZoomlevel);
    }

    private void zoomtoTripForAnchorStandardMap(Trip trip) {
        mapSurfaceView.zoomToRouteForAnchor(trip);
    }

    /**
     * The standard map fits the route for a collapsed bottom sheet; osmdroid fits the route with
     * its own zoomToRoute.
     */
    public void zoomToTrip(Trip trip){
        if(type == TYPE_STANDARD)
        {
            zoomtoTripStandardMap(trip);
        }
        else if(type == TYPE_OSMDROID)
        {
            zoomToTripOsmDroidMap(trip);
        }
    }

    private void zoomToTripOsmDroidMap(Trip trip) {
        osmDroidMapView.zoomToRoute(trip);
    }

    private void zoomtoTripStandardMap(Trip trip) {
        mapSurfaceView.zoomToRouteForCollapsedBottomSheet(trip);
    }

    /**
     * Standard mode only.
     */
    public void zoomToLine(Line line){
        if(type == TYPE_STANDARD)
        {
            zoomToLineStandardMap(line);
        }
    }

    private void zoomToLineStandardMap(Line line) {
        mapSurfaceView.zoomToLine(line);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public void onTooltipOpened(Tooltip tooltip) {

    }

    @Override
    public void onTooltipClicked(Tooltip tooltip) {

    }

    @Override
    public void onLevelChanged(int newLevel) {
        osmDroidMapView.setStructuralLevel(newLevel);
    }

    @Override
    public boolean onMarkerClick(org.osmdroid.bonuspack.overlays.Marker marker, org.osmdroid.views.MapView mapView) {
        if(mdvMapListener != null) mdvMapListener.onPointClicked(marker.odv);
        return true;
    }

    @Override
    public void onHeartbeat(long timeDiffInMillis) {

        Odv lastKnownCoordinates = GlobalDataManager.getInstance().getCurrentOdv();
        long now = System.currentTimeMillis();

        if (mapPurposeType == MdvMapPurposeType.STANDARD && !GlobalDataManager.getInstance().hasGlobalValue("JumpedToCurrentLocation") && lastKnownCoordinates != null && lastKnownCoordinates.hasValidCoordinates() && (DateTimeHelper.now() - lastKnownCoordinates.getRealTime()) < 60 * 1000)
        {
            GlobalDataManager.getInstance().saveGlobalValue("JumpedToCurrentLocation", "true");
            setViewport(lastKnownCoordinates);

            MainLoop.getInstance().removeListener(this);
        }
    }

    @Override
    public boolean singleTapConfirmedHelper(GeoPoint p) {
        return false;
    }

    @Override
    public boolean longPressHelper(GeoPoint p) {
        Odv longpressedPoint = new Odv(p.getLongitude(), p.getLatitude());
        longpressedPoint.setLevel(osmDroidMapView.getStructuralLevel());
        fireStopFinderrequest(context, longpressedPoint);
        return false;
    }

    @Override
    public boolean onInfoWindowClick(Marker marker, org.osmdroid.views.MapView mapView) {
        return false;
    }

    @Override
    public boolean onScroll(ScrollEvent scrollEvent) {
        return false;
    }

    @Override
    public boolean onZoom(ZoomEvent zoomEvent) {
        return false;
    }

    /**
     * This object is passed as the listener, so the answer to the request is handled by
     * onResponseReceived.
     */
    public void fireStopFinderrequest(Context context, Odv longPressedPoint){
        new StopFinderRequest(longPressedPoint.getCoordX(), longPressedPoint.getCoordY(), longPressedPoint.getLevel(), "MRCV", true, this).start();
    }

    @Override
    public void onResponseReceived(HttpRequest request) {
        // Only the first match is shown, via the main looper. With no matches, a placeholder named
        // with unknown_point is passed to the listener, also via the main looper.
        if(request instanceof StopFinderRequest){
            // The possible matches are checked for both null and emptiness before the first one is
            // read.
            StopFinderRequest stopFinderRequest = ((StopFinderRequest)request);
            if(stopFinderRequest.getPossibleMatches() != null && stopFinderRequest.getPossibleMatches().size()>0) {
                final Odv selectedStop = stopFinderRequest.getPossibleMatches().get(0);
                if(mdvMapListener != null){
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // display a context menu

                            mdvMapListener.showContextView(selectedStop);
                        }
                    });
                }

            }else{
                // The placeholder has only a name and no coordinates.
                final Odv selectedStop = new Odv();
                selectedStop.setName(ContextProvider.getInstance().getContext().getString(R.string.unknown_point));
                if(mdvMapListener != null) uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mdvMapListener.showContextView(selectedStop);
                    }
                });
            }
        }



    }

    /**
     * Returns null when nothing is stored. A value of another type under the key makes the cast
     * throw ClassCastException.
     */
    public MapSurfaceView.MapViewPort getLastViewPort()
    {
        return (MapSurfaceView.MapViewPort)GlobalDataManager.getInstance().getGlobalValue("LastMapLocation");
    }

    /**
     * This class only reads this key; the standard config callback prefers it over the last
     * viewport.
     */
    public MapSurfaceView.MapViewPort getMapStartViewPort(){
        return (MapSurfaceView.MapViewPort) GlobalDataManager.getInstance().getGlobalValue("MapStartViewPort");
    }

    /**
     * A null viewport is ignored so the earlier saved one stays.
     */
    public void setLastViewPort(MapSurfaceView.MapViewPort lastViewport)
    {
        if(lastViewport != null)
            GlobalDataManager.getInstance().saveGlobalValue("LastMapLocation", lastViewport);
    }

    /**
     * The boolean from showContextView is not read by any call in this class.
     */
    public interface MdvMapListener{
        boolean showContextView(Odv selectedStop);
        void onPointClicked(Odv stop);
    }

    /**
     * Standard mode only. The image view is found by resource name at runtime; when the id exists,
     * the view is shown and filled with a screenshot of the map surface.
     */
    public void hackMapSurfaceView(View rootview){
        if(type == TYPE_STANDARD){
            int screenShotId = context.getResources().getIdentifier("screeenshot", "id", context.getPackageName());
            if(screenShotId > 0){
                rootview.findViewById(screenShotId).setVisibility(View.VISIBLE);
                Bitmap mapScreenshot = mapSurfaceView.getMapScreenshot();
                ((ImageView)rootview.findViewById(screenShotId)).setImageBitmap(mapScreenshot);
            }

        }
    }
    /**
     * Shows the same view as a gray backdrop in standard mode, when the id exists.
     */
    public void showGrayBackgroundForMap(View rootview){
        if(type == TYPE_STANDARD){
            int screenShotId = context.getResources().getIdentifier("screeenshot", "id", context.getPackageName());
            if(screenShotId > 0){
                rootview.findViewById(screenShotId).setVisibility(View.VISIBLE);
                rootview.findViewById(screenShotId).setBackgroundColor(Color.parseColor("#cccccc"));
            }

        }
    }

    /**
     * Hides the view again and sets the same gray color as showGrayBackgroundForMap.
     */
    public void hideGrayBackgroundForMap(View rootview){
        if(type == TYPE_STANDARD){
            int screenShotId = context.getResources().getIdentifier("screeenshot", "id", context.getPackageName());
            if(screenShotId > 0){
                rootview.findViewById(screenShotId).setVisibility(View.GONE);
                rootview.findViewById(screenShotId).setBackgroundColor(Color.parseColor("#cccccc"));
            }

        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
