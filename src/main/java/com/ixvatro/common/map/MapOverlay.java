/*
 * Hosts two map implementations, a custom MapSurfaceView and an osmdroid MapView, inside one
 * overlay and shows only one of them, chosen by configuration. init inflates the layout, wires
 * every listener, builds a shared MapConfiguration and adds layers to the surface view in a fixed
 * order: tiles, optional indoor vectors, route lines, surroundings, disruption reports, current
 * position and interchange points. Callers fill the map through addRoute, setTrip and
 * setDeparture, each of which first clears the route and interchange layers. Level changes are
 * applied to both maps, and a long press on the osmdroid map starts a stop-finder request whose
 * result is forwarded to the map action listener as a context-menu request. onComingToFront
 * registers the position layer with the main loop and the orientation sensor and resumes drawing;
 * onGoingInBackground undoes these steps.
 */
package com.ixvatro.common.map;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.bar.MapBarView;
import com.ixvatro.common.map.layer.CurrentPositionLayer;
import com.ixvatro.common.map.layer.DisruptionReportLayer;
import com.ixvatro.common.map.layer.GISVectorLayer;
import com.ixvatro.common.map.layer.LineLayer;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.map.layer.RotatableLayer;
import com.ixvatro.common.map.layer.SurroundingPointsLayer;
import com.ixvatro.common.map.layer.TiledLayer;
import com.ixvatro.common.map.tiles.MapType;
import com.ixvatro.common.map.toolbar.MapToolbar;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.map.tooltip.TooltipListener;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.LineStopSequence;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.http.point.StopFinderRequest;

import java.util.ArrayList;
import java.util.Collections;

import org.osmdroid.bonuspack.overlays.BasicInfoWindow;
import org.osmdroid.bonuspack.overlays.MapEventsReceiver;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;

public class MapOverlay extends OverlayView implements GlobalDataManager.CurrentOdvListener, TooltipListener, MapToolbar.ToolbarActionListener, MapSurfaceView.MapActionListener,
		MapLevelControls.MapLevelControlListener, MapEventsReceiver, IHttpListener, MapListener, BasicInfoWindow.OnInfoWindowsClickListener {

	/**
	 * Key under which onTooltipClicked attaches the clicked tooltip's Odv to the
	 * COMMAND_TOOLTIP_CLICKED command sent to the overlay listener.
	 */
	public final static String PARAMETER_TOOLTIP_ODV = "PARAMETER_TOOLTIP_ODV";
	public final static String COMMAND_TOOLTIP_CLICKED = "COMMAND_TOOLTIP_CLICKED";

	/**
	 * When true, the next onNewCurrentOdv call centres the map on the current position and then
	 * clears this flag, so each time it is set the move happens once.
	 */
	public boolean moveToCurrentLocation = false;
	private MapSurfaceView mapView = null;
	private TextView zoomLevelText;
	private LineLayer routeLayer = null;
	/**
	 * Used by checkMapConfig to schedule a recheck 3000 ms later; created in init before any layer
	 * exists.
	 */
	private Handler mapConfigLoader = null;
	private TiledLayer tileLayer = null;
	private CurrentPositionLayer positionLayer = null;
	private SurroundingPointsLayer surroundingsLayer = null;
	private PointLayer interchangeLayer = null;
	private DisruptionReportLayer disruptionReportLayer = null;
	private MapToolbar mapToolbar = null;
	private MapLevelControls mapLevelControls = null;
	private MapBarView mapBar = null;
	private GestureDetector gestureDetector;
	/**
	 * Optional external listener; setMapActionListener hands it to the surface view, and
	 * showContextForOdv forwards context-menu requests to it only when it is non-null.
	 */
	private MapSurfaceView.MapActionListener mapActionListener;
	private ArrayList<MapType> availableMapTypes;
	/**
	 * Used by setViewportToCurrentPosition to centre the map once a location update with valid
	 * coordinates arrives.
	 */
	private GlobalDataManager.CurrentOdvListener currentLocationOnDemandListener;
	private org.osmdroid.views.MapView osmDroidMapView;
	/**
	 * Created only when no shared "Map.Config" global exists; its completion callback installs it
	 * on the osmdroid view once it has loaded.
	 */
	private MapConfiguration osmMapConfigruation;
	/**
	 * Bound to the thread that constructs the view; showContextForOdv posts through it so the
	 * listener call runs on that thread rather than on the caller's.
	 */
	private Handler uiThread = new Handler();
	/**
	 * Copied from Map_UseOsmDroidMap in init: true shows the osmdroid view and hides the surface
	 * view, false does the reverse and also allows the indoor vector layer.
	 */
	private boolean useNewMap = true;
	/**
	 * 1 by default and 2 on screens above 300 dpi; applied to the initial configuration and to
	 * every MapType configuration.
	 */
	private float tileScaleFactor;

	/**
	 * Main-looper handler for work that changes views, such as the level controls and the toast in
	 * setTrip.
	 */
	Handler uiHandler = new Handler(Looper.getMainLooper());

	/**
	 * All work is posted to the main looper because it changes the level controls. With more than
	 * one level, the levels are sorted, the controls get that range, and each map's level is
	 * clamped into it. For example, [2, -1, 0] sorts to [-1, 0, 2], and a map at level 3 is forced
	 * to 2. With zero or one level, the controls are hidden and both maps are reset.
	 */
	@Override
	public void onAvailableLevelsUpdated(View v, final ArrayList<Integer> levels) {
		Runnable updater = new Runnable() {
			public void run() {
				if (levels.size() > 1) { // multiple levels
					// Sorts the caller's list in place, so the caller also sees it in sorted order
					// afterwards.
					Collections.sort(levels);
					int level_min = levels.get(0);
					int level_max = levels.get(levels.size() - 1);

					mapLevelControls.setRange(level_min, level_max, osmDroidMapView);
					if (mapView.getStructuralLevel() < level_min) {
						MDVLogger.v("GISVectorLayer", "Forced level " + level_min + "," + level_max + ": " + mapView.getStructuralLevel() + " -> " + level_min);
						onLevelChanged(level_min);
						mapLevelControls.setLevel(level_min);
					} else if (mapView.getStructuralLevel() > level_max) {
						MDVLogger.v("GISVectorLayer", "Forced level " + level_min + "," + level_max + ": " + mapView.getStructuralLevel() + " -> " + level_max);
						onLevelChanged(level_max);
						mapLevelControls.setLevel(level_max);
					}

					// The osmdroid view is checked separately. Because onLevelChanged above sets
					// both maps, this clamp only fires when the surface view was already in range
					// but the osmdroid view was not.
					if (osmDroidMapView.getStructuralLevel() < level_min) {
						MDVLogger.v("GISVectorLayer", "Forced level " + level_min + "," + level_max + ": " + osmDroidMapView.getStructuralLevel() + " -> "
								+ level_min);
						onLevelChanged(level_min);
						mapLevelControls.setLevel(level_min, osmDroidMapView);
					} else if (osmDroidMapView.getStructuralLevel() > level_max) {
						MDVLogger.v("GISVectorLayer", "Forced level " + level_min + "," + level_max + ": " + osmDroidMapView.getStructuralLevel() + " -> "
								+ level_max);
						onLevelChanged(level_max);
						mapLevelControls.setLevel(level_max, osmDroidMapView);
					}

					mapLevelControls.setVisibility(View.VISIBLE);
				} else {
					// Without several levels there is nothing to switch: the surface view returns
					// to level 0 and the osmdroid view to NO_STRUCTURAL_LEVEL.
					mapLevelControls.setVisibility(View.INVISIBLE);
					mapView.setStructuralLevel(0);
					osmDroidMapView.setStructuralLevel(Overlay.NO_STRUCTURAL_LEVEL);
				}
			}
		};
		uiHandler.post(updater);
	}

	/**
	 * Every constructor ends in init with the same map_overlay layout, so all layers and listeners
	 * exist whichever way the view is created.
	 */
	public MapOverlay(Context context) {
		super(context);
		init(R.layout.map_overlay);
	}

	public MapOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(R.layout.map_overlay);
	}

	public MapOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(R.layout.map_overlay);
	}

	/**
	 * Replaces the map content with one route. The colour is taken from the resource
	 * "mot<mot>_<submot>" when submot is positive, then from "mot<mot>", then from the fallback
	 * literal. For mot 5 and submot 2 it tries mot5_2 first, then mot5.
	 */
	public void addRoute(Route route, int mot, int submot) {
		// Both layers are cleared so markers from an earlier trip or departure do not stay next to
		// the new route.
		routeLayer.removeAll();
		interchangeLayer.removeAll();

		int colorId = 0;
		if (submot > 0) {
			colorId = getContext().getResources().getIdentifier("mot" + mot + "_" + submot, "color", getContext().getPackageName());
		}
		if (colorId == 0) {
			colorId = getContext().getResources().getIdentifier("mot" + mot, "color", getContext().getPackageName());
		}
		int color;
		if (colorId == 0)
			color = 0xAAFF0000;
		else
			color = getContext().getResources().getColor(colorId);
		routeLayer.addPath(route, color, false);
	}

	/**
	 * Appends every partial trip's path and markers without clearing first. It returns false when
	 * any origin, or the last destination, lacks valid coordinates, and setTrip turns that result
	 * into a toast. Turn-instruction markers are not part of this check.
	 */
	protected boolean addTrip(Trip trip) {
		boolean hasAllPositions = true;
		for (int i = 0; i < trip.getPartialTripCount(); i++) {
			PartialTrip pt = trip.getPartialTrip(i);

			int colorId = 0;
			String lineName = pt.getLineName();
			// Spaces and hyphens become underscores so the name can form a resource identifier;
			// line "S-1 X" looks up "mot_S_1_X".
			lineName = lineName.replaceAll(" ", "_");
			lineName = lineName.replaceAll("-", "_");
			colorId = getContext().getResources().getIdentifier("mot_" + lineName, "color", getContext().getPackageName());
			// A positive submot lookup is only tried when no line-name colour exists, and falls
			// through to "mot<mot>" when it finds nothing.
			if (colorId == 0 && pt.getSubMot() > 0) {
				colorId = getContext().getResources().getIdentifier("mot" + pt.getMot() + "_" + pt.getSubMot(), "color", getContext().getPackageName());
			}
			if (colorId == 0) {
				colorId = getContext().getResources().getIdentifier("mot" + pt.getMot(), "color", getContext().getPackageName());
			}
			int color;
			if (colorId == 0)
				color = 0xAAFF0000;
			else
				color = getContext().getResources().getColor(colorId);
			routeLayer.addPath(pt.getRoute(), color, false);

			// add icon to origin
			if (i == 0 && !AppConfig.getInstance().Map_SupressOriginDestinationIcons) {
				pt.getOrigin().setIcon(ImageHelper.getBitmap(getContext().getApplicationContext(), "origin"));
			} else {
				pt.getOrigin().setIcon(ImageHelper.getLineIcon(getContext().getApplicationContext(), pt.getLineName(), pt.getLine().getNet(), pt.getMot(),
						pt.getSubMot()));
			}

			StringBuilder description = new StringBuilder();
			// Two independent tests build the text: mot below 96 adds the departure time, the
			// enter action, the line and the direction; mot 99 or 100 adds the walk action and the
			// destination name; any other mot leaves the description empty.
			if (pt.getMot() < 96) {
				description.append(DateTimeHelper.getTimeString(pt.getDepartureStamp(), getContext().getString(R.string.timeformat)));
				description.append(" ");
				description.append(I18n.getTripAction(TripEvent.Action.ENTER_VEHICLE));
				description.append(" ");
				description.append(pt.getLineName());
				description.append(" ");
				description.append(pt.getTowardsText());
			}
			if (pt.getMot() == 99 || pt.getMot() == 100) {
				description.append(I18n.getTripAction(TripEvent.Action.WALK));
				description.append(" ");
				description.append(pt.getDestination().getName());
			}

			pt.getOrigin().setDescription(description.toString());
			// Read once per partial trip and applied to the origin, turn-instruction and
			// destination markers added in this iteration.
			boolean activateTooltipOnStart = AppConfig.getInstance().Map_TripOpenTooltipOnStart;
			pt.getOrigin().addTag("TAG_INTERCHANGE_POINT");
			interchangeLayer.addPoint(pt.getOrigin(), activateTooltipOnStart);

			if (!pt.getOrigin().hasValidCoordinates()) {
				hasAllPositions = false;
			}

			
			// Turn markers are added only when the list exists and
			// Map_UseInteractiveTurnInstructions is on. Each one is a new Odv at the instruction's
			// coordinates with the "turninstruction_<action>" bitmap, or "mot100" when no such
			// bitmap exists.
			if(pt.getTurnInstructions() != null && AppConfig.getInstance().Map_UseInteractiveTurnInstructions){
				for(int y=0;y<pt.getTurnInstructions().size();y++){
					TurnInstruction ti = pt.getTurnInstructions().get(y);
				    Bitmap bmp =	ImageHelper.getBitmap(getContext(), "turninstruction_" + ti.getAction());
					if (bmp == null) {
						bmp = ImageHelper.getBitmap(getContext(), "mot100");
					}
					final Odv tip = new Odv();
					tip.setCoords(ti.getX(), ti.getY());
					tip.setIcon(bmp);
					tip.setName(I18n.getMot(100));
					tip.setDescription(ti.toString());
					
					interchangeLayer.addPoint(tip, activateTooltipOnStart);					
					
				}
			}
			
			
			// Only the last partial trip adds a destination marker. It uses the "destination"
			// bitmap unless icons are suppressed, and otherwise the mot or mot_submot bitmap.
			if (i == trip.getPartialTripCount() - 1) {
				if (!AppConfig.getInstance().Map_SupressOriginDestinationIcons) {
					pt.getDestination().setIcon(ImageHelper.getBitmap(getContext(), "destination"));
				} else {
					if (pt.getSubMot() > 0) {
						pt.getDestination().setIcon(ImageHelper.getBitmap(getContext(), "mot" + pt.getMot() + "_" + pt.getSubMot()));
					} else {
						pt.getDestination().setIcon(ImageHelper.getBitmap(getContext(), "mot" + pt.getMot()));
					}
				}
				pt.getDestination().addTag("TAG_INTERCHANGE_POINT");
				interchangeLayer.addPoint(pt.getDestination(), activateTooltipOnStart);
				if (!pt.getDestination().hasValidCoordinates()) {
					hasAllPositions = false;
				}
			}
		}

		return hasAllPositions;
	}

	/**
	 * Starts loading the surface view's configuration if that has not begun, then schedules this
	 * check again after 3000 ms. Once loading has started the call does nothing, so no further
	 * rechecks are posted. It runs from onComingToFront.
	 */
	protected void checkMapConfig() {
		if (!mapView.getMapConfiguration().hasStartedLoading()) {
			mapView.getMapConfiguration().startLoading(getContext());

			mapConfigLoader.postDelayed(new Runnable() {
				public void run() {
					checkMapConfig();
				}
			}, 3000);
		}
	}

	public MapBarView getMapBar() {
		return mapBar;
	}

	public MapSurfaceView getMapView() {
		return mapView;
	}

	public org.osmdroid.views.MapView getOsmDroidMapView() {
		return osmDroidMapView;
	}

	/**
	 * Runs from every constructor, and its order matters. The layout must be inflated before any
	 * findViewById, and the configuration must exist before the layers that take it. The order in
	 * which layers are added to mapView sets their position in its layer list.
	 */
	private void init(int layout) {

		useNewMap = AppConfig.getInstance().Map_UseOsmDroidMap;

		this.setLayoutParams(new android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.FILL_PARENT,
				android.widget.FrameLayout.LayoutParams.FILL_PARENT));

		LayoutInflater mInflater = null;
		mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.addView(mInflater.inflate(layout, null));

		this.mapBar = (MapBarView) this.findViewById(R.id.map_bar);
		// Touching the map bar closes the whole overlay on ACTION_DOWN; returning true consumes
		// every touch on the bar.
		mapBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (getOverlayListener() != null && event.getAction() == MotionEvent.ACTION_DOWN) {
					getOverlayListener().onCloseOverlay(MapOverlay.this);
				}
				return true;
			}
		});

		osmDroidMapView = (org.osmdroid.views.MapView) this.findViewById(R.id.map);
		osmDroidMapView.setMultiTouchControls(true);
		osmDroidMapView.setMapEventsReceiver(this);
		osmDroidMapView.setMapOverlay(this);
		osmDroidMapView.setStopOnInfoWindowsClickListener(this);
		osmDroidMapView.setTilesScaledToDpi(true);
		osmDroidMapView.setMapListener(this);
		if (mapActionListener == null){
			osmDroidMapView.setMapActionListener(this);
		}else{
			osmDroidMapView.setMapActionListener(mapActionListener);
		}
		

		mapView = (MapSurfaceView) this.findViewById(R.id.map_surface_view);
		if (mapActionListener == null){
			mapView.setMapActionListener(this);
		}else{
			mapView.setMapActionListener(mapActionListener);
		}
		mapLevelControls = (MapLevelControls) this.findViewById(R.id.map_level_controls);
		mapLevelControls.setLevel(0);
		mapLevelControls.setListener(this);

		zoomLevelText = (TextView) this.findViewById(R.id.map_overlay_zoomlevel);

		if (useNewMap) {
			osmDroidMapView.setVisibility(View.VISIBLE);
			mapView.setVisibility(View.GONE);
		} else {
			osmDroidMapView.setVisibility(View.GONE);
			mapView.setVisibility(View.VISIBLE);
		}

		mapConfigLoader = new Handler();

		// A configuration stored globally under "Map.Config" is reused. Otherwise the config-file
		// URL is the first non-null of three settings.
		MapConfiguration mapConfig = (MapConfiguration) GlobalDataManager.getInstance().getGlobalValue("Map.Config");
		if (mapConfig == null) {
			String baseUrl = AppConfig.getInstance().Map_Layer1_ConfigFile;

			if (baseUrl == null) {
				baseUrl = AppConfig.getInstance().Map_OSM_Layer1_ConfigFile;
			}
			if (baseUrl == null) {
				baseUrl = AppConfig.getInstance().Map_OSM_Inverse_Layer1_ConfigFile;
			}
			// With no stored configuration and none of the three settings present, init stops
			// here, before the scale factor, the layers, the toolbar and the gesture detector are
			// set up.
			if (baseUrl == null) {
				return;
			}

			// Two MapConfiguration objects come from the same URL. This one replaces the osmdroid
			// view's configuration when its loading completes. The second one, with an empty
			// callback, is shared with the surface view and every layer, and stays on the osmdroid
			// view until that callback runs.
			osmMapConfigruation = new MapConfiguration(baseUrl, new Runnable() {
				@Override
				public void run() {
					osmDroidMapView.setMapConfig(osmMapConfigruation);
				}
			});
			osmMapConfigruation.startLoading(getContext());

			mapConfig = new MapConfiguration(baseUrl, new Runnable() {
				@Override
				public void run() {
				}
			});
		}

		tileScaleFactor = 1;

		// For example, 320 dpi gives a scale factor of 2 and 240 dpi keeps it at 1.
		int densityDpi = getResources().getDisplayMetrics().densityDpi;
		if (densityDpi > 300) {
			tileScaleFactor = 2;
		}

		mapConfig.setTileScaleFactor(tileScaleFactor);

		mapView.setMapConfiguration(mapConfig);
		osmDroidMapView.setMapConfig(mapConfig);

		mapView.initTouchHandler();

		// Tile URLs fall back in the same order as the config file. layerGuid records which
		// setting supplied the URL ("map", "osm" or "osm_inverse") and is passed to TiledLayer.
		// The extension always comes from Map_Layer1_Extension.
		String baseUrl = AppConfig.getInstance().Map_Layer1_BaseUrl;
		String extension = AppConfig.getInstance().Map_Layer1_Extension;
		String layerGuid = "map";
		if (baseUrl == null) {
			baseUrl = AppConfig.getInstance().Map_OSM_Layer1_BaseUrl;
			layerGuid = "osm";
		}
		if (baseUrl == null) {
			baseUrl = AppConfig.getInstance().Map_OSM_Inverse_Layer1_BaseUrl;
			layerGuid = "osm_inverse";
		}

		// Added first, so it sits at index 0 of the layer list; switchMapType later puts its
		// replacement at the same index.
		tileLayer = new TiledLayer(getContext(), mapView, mapConfig, baseUrl, extension, true, layerGuid, true);
		mapView.getLayers().add(tileLayer);

		// The indoor vector layer exists only for the surface-view map. It starts filtered to
		// level 0 and is limited to the configured indoor zoom range.
		if (AppConfig.getInstance().Map_Vector_Enabled && !useNewMap) {
			GISVectorLayer indoorLayer = new GISVectorLayer(getContext(), mapView, mapConfig, R.style.TooltipView);
			indoorLayer.setLevelFilter(0);
			indoorLayer.setMinVisibleZoomlevel(AppConfig.getInstance().Map_Indoor_MinZoomlevel);
			indoorLayer.setMaxVisibleZoomlevel(AppConfig.getInstance().Map_Indoor_MaxZoomlevel);
			mapView.addLayer(indoorLayer);
		}

		routeLayer = new LineLayer(getContext(), mapConfig);
		mapView.getLayers().add(routeLayer);

		String gisClasses = AppConfig.getInstance().Map_Surroundings_POIDrawClasses;
		String gisPointClasses = AppConfig.getInstance().Map_Surroundings_GisPointDrawClasses;
		surroundingsLayer = new SurroundingPointsLayer(getContext(), mapConfig, gisClasses, gisPointClasses, R.style.TooltipView, false);

		surroundingsLayer.setTooltipListener(this);
		surroundingsLayer.setMyMapView(mapView);
		mapView.getLayers().add(surroundingsLayer);

		disruptionReportLayer = new DisruptionReportLayer(getContext(), mapConfig, R.style.TooltipView);
		mapView.getLayers().add(disruptionReportLayer);

		positionLayer = new CurrentPositionLayer(getContext(), mapConfig, 0x11FF0000, 0xFFFF0000, false);
		mapView.getLayers().add(positionLayer);

		interchangeLayer = new PointLayer(getContext(), mapConfig, R.style.TooltipView, false);
		interchangeLayer.setTooltipListener(this);
		interchangeLayer.setMyMapView(mapView);
		mapView.getLayers().add(interchangeLayer);

		initAvailableMapTypes();

		// wasSuccessful records whether any valid fix arrived, so onUpdatesStopped logs a warning
		// only when none did.
		this.currentLocationOnDemandListener = new GlobalDataManager.CurrentOdvListener() {
			private boolean wasSuccessful = false;

			@Override
			public void onNewCurrentOdv(Odv odv) {
				if (odv.hasValidCoordinates()) {
					wasSuccessful = true;
					setViewport(odv.getCoordX(), odv.getCoordY(), AppConfig.getInstance().Map_DefaultZoomlevelInterchange);
				}
			}

			@Override
			public void onUpdatesStopped(LocationErrors error) {
				if (!wasSuccessful) {
					Log.w("GPS", "No position found!");
				}
			}
		};

		mapToolbar = (MapToolbar) findViewById(R.id.map_toolbar);
		mapToolbar.setListener(this);
		mapToolbar.onOdvTypeSelectionChanged();

		// Gestures on the surface view go to the interchange layer's gesture listener, with long
		// press enabled.
		gestureDetector = new GestureDetector(this.getContext(), interchangeLayer.getGestureListener());
		gestureDetector.setIsLongpressEnabled(true);
		mapView.setGestureDetector(gestureDetector);

		TextView mapCopyrightTextView = (TextView) findViewById(R.id.map_overlay_copyright);		
		if(mapCopyrightTextView != null){			
			
			if("OSM".equalsIgnoreCase(AppConfig.getInstance().Map_Copyright) || "OSM".equalsIgnoreCase(AppConfig.getInstance().Map_MapTypes)){
				mapCopyrightTextView.setText(Html.fromHtml("\u00a9<a href=\"http://www.openstreetmap.org/copyright\">OpenStreetMap</a> contributors"));
				mapCopyrightTextView.setVisibility(View.VISIBLE);
				mapCopyrightTextView.setMovementMethod(LinkMovementMethod.getInstance());				
			}else if(AppConfig.getInstance().Map_Copyright != null){
				mapCopyrightTextView.setText(Html.fromHtml(AppConfig.getInstance().Map_Copyright));
				mapCopyrightTextView.setVisibility(View.VISIBLE);
			}
		}		
		
	}

	/**
	 * Builds the list only on the first call, one MapType per comma-separated entry in
	 * Map_MapTypes, or a single default MapType when the setting is null or empty. Every call
	 * restarts loading for every configuration and switches to index 0 without a progress dialog.
	 * For example, "a,b" yields two types, and "a" becomes active.
	 */
	protected void initAvailableMapTypes() {
		if (availableMapTypes == null) {
			availableMapTypes = new ArrayList<MapType>();

			String types = AppConfig.getInstance().Map_MapTypes;
			if (types != null && types.length() != 0) {
				String[] typesSplit = types.split(",");
				for (String def : typesSplit) {
					MapType mapType = MapType.create(def);
					mapType.getMapConfig().setTileScaleFactor(tileScaleFactor);
					availableMapTypes.add(mapType);
				}
			} else {
				MapType mapType = new MapType();
				mapType.getMapConfig().setTileScaleFactor(tileScaleFactor);
				availableMapTypes.add(mapType);
			}
		}

		for (MapType type : availableMapTypes) {
			type.getMapConfig().startLoading(getContext());
		}

		switchMapType(availableMapTypes.get(0), false);
	}

	@Override
	public void onComingToFront() {
		super.onComingToFront();

		checkMapConfig();

		if (positionLayer != null) {
			MainLoop.getInstance().addListener(positionLayer);

			SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
			sensorManager.registerListener(positionLayer, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
		}

		if (!mapView.isRunning()) {
			mapView.resumeDrawing();
		}
	}

	@Override
	public void onGoingInBackground() {
		// Mirrors onComingToFront in reverse: drawing pauses first, the position layer is removed
		// from the loop and the sensor, and super is called last.
		mapView.pauseDrawing();
		if (positionLayer != null) {
			MainLoop.getInstance().removeListener(positionLayer);

			// tell the sensor manager to stop listening to the hardware
			SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
			sensorManager.unregisterListener(positionLayer);
		}
		super.onGoingInBackground();
	}

	@Override
	public void onLevelChanged(int level) {
		// Both maps get the level, whichever one is visible.
		mapView.setStructuralLevel(level);
		osmDroidMapView.setStructuralLevel(level);
	}

	@Override
	public boolean onMapToolbarCurrentPositionClicked(boolean zoomToLastKnownPosition) {
		if (zoomToLastKnownPosition) {
			setViewportToCurrentPosition();
		}
		return false;
	}

	@Override
	public void onMapToolbarMapTypeClicked() {
		showMapTypeDialog();
	}

	@Override
	public void onNewCurrentOdv(Odv odv) {
		// The bar text changes only when the Odv has a name or a place name, so an unnamed
		// position keeps the previous text.
		if (odv.getName().length() > 0 || odv.getPlaceName().length() > 0) {
			mapBar.setText(odv.getFullName());
		}

		if (moveToCurrentLocation) {
			setViewportToCurrentPosition();
			moveToCurrentLocation = false;
		}
	}

	public void onNewCurrentOdv(String text) {
		mapBar.setText(text);
	}

	public void onTooltipClicked(Tooltip tooltip) {
		// The Odv is stored under "SelectedOdv" before any check for a listener, so it is saved
		// even when no command is sent.
		GlobalDataManager.getInstance().saveGlobalValue("SelectedOdv", tooltip.getOdv());
		if (getOverlayListener() != null) {
			Command command = new Command(COMMAND_TOOLTIP_CLICKED);
			command.setParameter(PARAMETER_TOOLTIP_ODV, tooltip.getOdv());
			getOverlayListener().onCommandTriggered(this, command);
		}
	}

	public void onTooltipOpened(Tooltip tooltip) {
		// Centring happens only when Map_CenterOnPOIClick is on, and only x and y are passed.
		if (AppConfig.getInstance().Map_CenterOnPOIClick) {
			mapView.setViewport(tooltip.getOdv().getCoordX(), tooltip.getOdv().getCoordY());
		}
	}

	public void openTooltip(Odv odv) {
		interchangeLayer.openTooltip(odv);
	}

	public void removeAllFromMap() {
		routeLayer.removeAll();
		interchangeLayer.removeAll();
	}

	public void setMapBar(MapBarView mapBar) {
		this.mapBar = mapBar;
	}

	/**
	 * Clears and redraws the trip. When addTrip reports a missing position, a long toast is posted
	 * on the main looper, but the markers that were added stay on the map.
	 */
	public void setTrip(final Trip trip) {
		routeLayer.removeAll();
		interchangeLayer.removeAll();

		if (!addTrip(trip)) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getContext(), I18n.get("MapRouteCouldNotBeDisplayed"), Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Clears the map. If the main stop sequence has stops and routes, it draws every route in one
	 * colour and marks the first and last stops. The colour lookup tries "mot_<line>" with spaces
	 * replaced (hyphens are kept, unlike addTrip), then "mot<mot>", then the fallback literal. The
	 * departure point is always added, with its tooltip opened.
	 */
	public void setDeparture(Departure departure) {
		routeLayer.removeAll();
		interchangeLayer.removeAll();

		LineStopSequence route = departure.getLine().getMainLineStopSequence();
		if (route != null && route.getStops().size() > 0 && route.getRoutes().size() > 0) {

			int colorId = 0;
			String lineName = departure.getLineName();
			lineName = lineName.replaceAll(" ", "_");
			colorId = getContext().getResources().getIdentifier("mot_" + lineName, "color", getContext().getPackageName());
			if (colorId == 0) {
				colorId = getContext().getResources().getIdentifier("mot" + departure.getMot(), "color", getContext().getPackageName());
			}
			int color;
			if (colorId == 0)
				color = 0xAAFF0000;
			else
				color = getContext().getResources().getColor(colorId);
			for (Route partialroute : route.getRoutes()) {
				routeLayer.addPath(partialroute, color, false);
			}

			Odv origin = route.getStops().get(0);
			// These stop Odvs are changed directly: platform cleared and type set to "stop". The
			// departure point below, by contrast, goes through copy().
			origin.setPlatformString("");
			origin.setType("stop");
			Odv destination = route.getStops().get(route.getStops().size() - 1);
			destination.setPlatformString("");
			destination.setType("stop");
			Bitmap lineIcon = ImageHelper.getLineIcon(getContext(), departure.getLine());
			if (lineIcon != null) {
				origin.setIcon(lineIcon);
				destination.setIcon(lineIcon);
			} else {
				origin.setIcon(ImageHelper.getBitmap(getContext(), "stop"));
				destination.setIcon(ImageHelper.getBitmap(getContext(), "stop"));
			}

			interchangeLayer.addPoint(origin, false);
			interchangeLayer.addPoint(destination, false);

			StringBuilder description = new StringBuilder();
			description.append(departure.getLineName() + " ");
			String directionText = departure.getLine().getMainLineStopSequence().getDescription();
			if (directionText != null && !"".equals(directionText)) {
				description.append(directionText);
			} else {
				description.append(origin.getNameWithoutPlatform() + " -> " + destination.getNameWithoutPlatform());
			}
		}

		final Odv stopover = departure.getDeparturePoint().copy();
		// Icon choice: the bitmap named by the point's type when
		// Map_Departures_ShowOnMap_UseOdvIcon is on; otherwise the line icon, or the mot or
		// mot_submot bitmap when there is no line icon.
		if (AppConfig.getInstance().Map_Departures_ShowOnMap_UseOdvIcon) {
			stopover.setIcon(ImageHelper.getBitmap(getContext(), stopover.getType()));
		} else {
			Bitmap lineIcon = ImageHelper.getLineIcon(getContext(), departure.getLine());
			if (lineIcon != null) {
				stopover.setIcon(lineIcon);
			} else {
				if (departure.getSubMot() > 0) {
					stopover.setIcon(ImageHelper.getBitmap(getContext(), "mot" + departure.getMot() + "_" + departure.getSubMot()));
				} else {
					stopover.setIcon(ImageHelper.getBitmap(getContext(), "mot" + departure.getMot()));
				}
			}
		}
		interchangeLayer.addPoint(stopover, true);
	}

	public void setViewport(double x, double y, int zoomlevel) {
		mapView.setViewport(x, y, zoomlevel);
	}

	/**
	 * Jumps at once to the last known position if its coordinates are valid, then starts location
	 * listeners with the on-demand listener and 30000, so a later valid fix recentres the map.
	 */
	public void setViewportToCurrentPosition() {
		Odv curPos = GlobalDataManager.getInstance().getCurrentOdv();
		if (curPos.hasValidCoordinates())
			setViewport(curPos.getCoordX(), curPos.getCoordY(), AppConfig.getInstance().Map_DefaultZoomlevelInterchange);

		GlobalDataManager.getInstance().startLocationListeners(currentLocationOnDemandListener, 30000);
	}

	/**
	 * Null or empty choices show nothing. The tapped index selects the id at the same position in
	 * choiceIds, so that list must be at least as long. Exceptions from a selection are printed
	 * and swallowed; exceptions on cancel are ignored.
	 */
	public void showDialogChoice(String title, ArrayList<String> choices, final ArrayList<String> choiceIds, final MdvTabActivity.DialogResponseListener listener) {
		if (choices == null || choices.size() == 0)
			return;

		CharSequence[] llocs = new CharSequence[choices.size()];
		for (int i = 0; i < choices.size(); i++) {
			llocs[i] = choices.get(i);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(title);
		builder.setItems(llocs, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					dialog.dismiss();
					if (listener != null) {
						listener.onItemSelected(choiceIds.get(which));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				try {
					dialog.dismiss();
					if (listener != null) {
						listener.onCancel();
					}
				} catch (Exception e) {

				}
			}
		});
		AlertDialog alert11 = builder.create();
		alert11.show();
	}

	public void showMapTypeDialog() {
		String title = I18n.get("ChooseWhichMap");
		ArrayList<String> choices = new ArrayList<String>();
		ArrayList<String> choiceIds = new ArrayList<String>();

		for (int i = 0; i < availableMapTypes.size(); i++) {
			MapType type = availableMapTypes.get(i);
			choices.add(this.getContext().getString(type.getLocalizedName()));
			// Ids encode the list index, and onItemSelected recovers it: "!!maptype_2" splits on
			// "_" into "!!maptype" and "2", which selects availableMapTypes.get(2).
			choiceIds.add("!!maptype_" + i);
		}

		showDialogChoice(title, choices, choiceIds, new MdvTabActivity.DialogResponseListener() {
			@Override
			public void onItemSelected(String response) {
				if (!response.equals("Map") && response.startsWith("!!maptype")) {
					String[] responseSplit = response.split("_");
					MapType type = availableMapTypes.get(Integer.parseInt(responseSplit[1]));
					switchMapType(type, true);
				}
			}

			@Override
			public void onCancel() {
			}
		});
	}

	/**
	 * onPreExecute shows an indeterminate progress dialog only when showProgress is true.
	 * doInBackground prepares a Looper for the worker thread if it has none. It then removes the
	 * old tile layer along with its caches and installs the new configuration and tile layer.
	 */
	protected void switchMapType(MapType mapType, boolean showProgress) {

		new AsyncTask<Void, Void, Void>() {
			ProgressDialog dialog = null;

			@Override
			protected Void doInBackground(Void... params) {

				if (Looper.myLooper() == null) {
					Looper.prepare();
				}

				// The toast is posted through mapView so it is shown on the view's thread instead
				// of the background thread.
				if (mapType.getMapConfig() == null || mapType.getMapConfig().getZoomlevels().size() == 0) {
					mapView.post(new Runnable() {
						public void run() {
							Toast.makeText(getContext(), "No valid map config!", Toast.LENGTH_SHORT).show();

						}
					});
				}

				if (tileLayer != null) {
					tileLayer.reset();
					tileLayer.removeCaches();
					mapView.removeLayer(tileLayer);
				}

				mapView.setMapConfiguration(mapType.getMapConfig());
				tileLayer = new TiledLayer(mapView.getContext(), mapView, mapType.getMapConfig(), mapType.getMapBaseUrl(), mapType.getMapExtension(), false, mapType.getCacheName(), true);
				// With other layers present, the new tile layer goes to index 0, ahead of them in
				// the list; otherwise it becomes the only layer.
				if (mapView.hasLayers()) {
					mapView.addLayer(0, tileLayer);
				} else {
					mapView.addLayer(tileLayer);
				}

				// Every layer, including the new tile layer, receives the new configuration; the
				// tile layer is then sized to the view and rotation is turned off before all
				// layers update.
				for (RotatableLayer layer : mapView.getLayers()) {
					layer.setMapConfig(mapType.getMapConfig());
				}
				tileLayer.setSize(mapView.getWidth(), mapView.getHeight());

				mapView.setMapRotationEnabled(false);
				mapView.updateAllLayers();

				return null;
			}

			protected void onPostExecute(Void result) {
				// dialog stays null when showProgress was false, so nothing is dismissed.
				if (dialog != null)
					dialog.dismiss();
			};

			@Override
			protected void onPreExecute() {
				if (!showProgress)
					return;

				String messageTop = getContext().getString(R.string.map_type_switching) + " " + getContext().getString(mapType.getLocalizedName());
				String messageBottom = messageTop + ". " + getContext().getString(R.string.please_wait_text);
				dialog = new ProgressDialog(getContext());
				dialog.setMessage(messageBottom);
				dialog.setIndeterminate(true);
				dialog.show();
			}
		}.execute();
	}

	public void updateMap() {
		mapView.updateAllLayers();
	}

	public void zoomToRoute(Trip trip) {
		mapView.zoomToRoute(trip);
	}

	public void zoomToRoute(Trip trip, int fromPartialTrip, int toPartialTrip) {
		mapView.zoomToRoute(trip, fromPartialTrip, toPartialTrip);
	}

	/**
	 * Ignored here; only the on-demand listener created in init reacts when updates stop.
	 */
	@Override
	public void onUpdatesStopped(LocationErrors error) {

	}

	@Override
	public String getLabel() {
		return I18n.get("Map");
	}

	@Override
	public void onMapToolbarPoiDrawingClassesChanged(String gisPointClasses, boolean gisMode) {
	}

	public MapSurfaceView.MapActionListener getMapActionListener() {
		return mapActionListener;
	}

	/**
	 * Only the surface view gets the new listener; the osmdroid view keeps the one set in init.
	 */
	public void setMapActionListener(MapSurfaceView.MapActionListener mapActionListener) {
		this.mapActionListener = mapActionListener;
		this.mapView.setMapActionListener(mapActionListener);
	}

	@Override
	public boolean onContextMenuShown(MapSurfaceView map, Odv odv, double latitude, double longitude) {
		return false;
	}

	@Override
	public boolean onScroll(ScrollEvent event) {
		return false;
	}

	@Override
	public boolean onZoom(ZoomEvent event) {
		// The text shows the osmdroid view's zoom level; false is returned so the event is not
		// marked as handled.
		if (zoomLevelText != null) {
			zoomLevelText.setText("Zoomlevel " + osmDroidMapView.getZoomLevel());
		}
		return false;
	}

	@Override
	public void onZoomlevelChanged(MapSurfaceView map, int zoomlevel) {

	}

	@Override
	public void onAborted(HttpRequest requestBase) {

	}

	@Override
	public void onContentUpdate(HttpRequest requestBase) {

	}

	@Override
	public void onResponseReceived(HttpRequest requestBase) {
		// The cast assumes a StopFinderRequest, the only request type this overlay starts. The
		// first match is shown; with no matches, a new Odv named unknown_point is shown instead.
		StopFinderRequest request = (StopFinderRequest) requestBase;
		if (request.getPossibleMatches() != null && request.getPossibleMatches().size() > 0) {
			final Odv odv = request.getPossibleMatches().get(0);
			showContextForOdv(odv);
		} else {
			Odv geopos = new Odv();
			geopos.setName(getContext().getString(R.string.unknown_point));
			showContextForOdv(geopos);
		}
	}

	public void fireStopFinderrequest(Context context, Odv odv) {
		// Built from the Odv's X, Y and level together with "MRCV" and true; this overlay receives
		// the result in onResponseReceived.
		StopFinderRequest request = new StopFinderRequest(odv.getCoordX(), odv.getCoordY(), odv.getLevel(), "MRCV", true, this);
		request.start();
	}

	public void showContextForOdv(final Odv odv) {
		// Nothing happens without an external listener. The call passes a null map and zero
		// latitude and longitude, so the location travels only in the Odv.
		if (mapActionListener != null) {
			uiThread.post(new Runnable() {
				@Override
				public void run() {
					mapActionListener.onContextMenuShown(null, odv, 0f, 0f);
				}
			});
		}
	}

	@Override
	public boolean singleTapConfirmedHelper(GeoPoint p) {
		return false;
	}

	@Override
	public boolean longPressHelper(GeoPoint p) {
		// Longitude is passed before latitude, and the level is taken from the osmdroid view
		// before the stop-finder request starts; false is returned.
		Odv odv = new Odv(p.getLongitude(), p.getLatitude());
		odv.setLevel(osmDroidMapView.getStructuralLevel());
		fireStopFinderrequest(getContext(), odv);
		return false;
	}

	@Override
	public boolean onInfoWindowClick(final Marker marker, final org.osmdroid.views.MapView mapView) {
		// For "any_stop" and "stop" markers, a wait text is shown, the Odv goes to the context
		// menu, the window closes and false is returned. Any other marker only closes its window
		// and returns true.
		if("any_stop".equals(marker.odv.getType()) || "stop".equals(marker.odv.getType())){
			marker.setSubDescription(getContext().getResources().getString(R.string.please_wait_with_dots));
			showContextForOdv(marker.odv);
			marker.mDefaultInfoWindow.close();
			return false;
		}else{
			marker.mDefaultInfoWindow.close();
		}
		return true;
	}

}
