/*
 * Runs the map tab: a tiled map with route, surroundings, disruption, position and interchange
 * layers, or, in network-plan mode, a WebView showing a configured plan file in the same frame.
 * onCreateAsTab builds the views and layers once, onResume chooses the mode, viewport and trip and
 * registers orientation sensors, and onPause undoes the sensor and drawing work and saves the
 * viewport. Shared state passes through GlobalDataManager keys: SelectedTrip, MapState, MapCenter
 * and MapZoomlevel as one-shot requests, and LastMapCenter and LastMapZoomlevel saved on pause.
 * Orientation readings are averaged into map rotation, and the zoom controls fade out after two
 * seconds without a touch.
 */
package com.ixvatro.template.tabs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.layer.CurrentPositionLayer;
import com.ixvatro.common.map.layer.DisruptionReportLayer;
import com.ixvatro.common.map.layer.ILayer;
import com.ixvatro.common.map.layer.LineLayer;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.map.layer.RotatableLayer;
import com.ixvatro.common.map.layer.SurroundingEntrancesLayer;
import com.ixvatro.common.map.layer.SurroundingPointsLayer;
import com.ixvatro.common.map.layer.TiledLayer;
import com.ixvatro.common.map.tiles.MapType;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.map.tooltip.TooltipListener;
import com.ixvatro.common.ui.tabs.TabableActivity;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.RunningAverage;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.template.IHermesActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives tooltip callbacks from the interchange and surroundings layers and orientation events
 * from the sensor service.
 */
public class Map extends TabableActivity implements TooltipListener, SensorEventListener {
	
	/**
	 * Both map-mode constants share the "Map.Map" prefix, which the zoom buttons and the key
	 * handler test with startsWith, so either value counts as map mode there.
	 */
	public static final String STATE_MAP_MAP = "Map.Map.Normal";
	public static final String STATE_MAP_SATELLITE = "Map.Map.Satellite";
	public static final String STATE_NETWORK_PLAN = "Map.NetworkPlan";
	
	private static final int MENU_ZOOMIN_ID = 1;
	private static final int MENU_ZOOMOUT_ID = 2;
	private static final int MENU_SATELLITE_ID = 3;
	
	/**
	 * Holds one of the STATE_ constants; null until onResume or a switch method sets it, so
	 * handlers that read it before then throw.
	 */
	private String state;
	/**
	 * Name of the network plan to reopen; initNetworkPlan preselects the first valid configured
	 * plan and switchToNetworkPlan updates it.
	 */
	private String lastNetworkPlanName;
	private MapSurfaceView mapView = null;
	private MdvTabActivity mainActivity;
	private RelativeLayout mapFrame;
	private WebView webView;
	private RotatableLayer tileLayer;
	private LineLayer routeLayer;
	private SurroundingPointsLayer surroundingsLayer;
	private PointLayer interchangeLayer;
	private PointLayer networkPlanStationsLayer;
	private ILayer networkPlanLayer;
	private CurrentPositionLayer positionLayer;
	private DisruptionReportLayer disruptionReportLayer;
	/**
	 * Only one fade timer is kept; restartMapControlFadeTimer cancels the previous one before
	 * scheduling a new one.
	 */
	protected Timer controlFadeTimer;
	private LinearLayout rootView;
	private ImageButton changeMapTypeAction;
	private ImageButton myLocationAction;
	/**
	 * Maps a plan name to the URL or filename that the WebView loads; filled by initNetworkPlan
	 * from "name;file" config entries.
	 */
	private HashMap<String, String> networkNameToFilename;
	private GestureDetector gestureDetector;
	/**
	 * Smoothed compass heading that drives map rotation; reset whenever the sign of the readings
	 * flips.
	 */
	private final RunningAverage rotation = new RunningAverage(10);
	private ImageButton zoomIn;
	private ImageButton zoomOut;
	private LinearLayout mapControls;
	/**
	 * Built once from config and reused; indexes into this list are encoded in the map options
	 * dialog data.
	 */
	private List<MapType> availableMapTypes;
	private AlphaAnimation fadeOutAnimation;
	

	/**
	 * Turns each station of a network JSON object into a hidden any_stop point; each station is an
	 * array of id, name and a four-int bounding box.
	 */
	protected void addNetworkToPointLayer(JSONObject network, PointLayer layer) {
	    try {
	        JSONArray stations = network.getJSONArray("stations");
	        for (int i=0; i < stations.length(); i++) {
                JSONArray station = stations.getJSONArray(i);
                Odv odv = new Odv();
                odv.setType("any_stop");
                odv.setID(station.getString(0));
                odv.setName(station.getString(1));
                JSONArray box = station.getJSONArray(2);
                int x1 = box.getInt(0);
                int y1 = box.getInt(1);
                int x2 = box.getInt(2);
                int y2 = box.getInt(3);
                // The point sits at the box centre, using integer division: box 10,20,30,60 gives
                // x 10+(20/2)=20 and y 20+(40/2)=40.
                odv.setCoords(x1 + (x2-x1)/2, y1 + (y2-y1)/2);
                odv.setMapName("NETWORK");
                odv.setVisible(false);
                layer.addPoint(odv);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws every leg of the trip as a coloured path and adds the leg origins, optional turn
     * points and the final destination to the interchange layer; returns false if any origin or
     * the final destination lacks valid coordinates.
     */
    protected boolean addTrip(Trip trip) {
		boolean areCoordinatesValid = true;		// all points have coordinates? 
		for (int i=0; i < trip.getPartialTripCount(); i++) {
			PartialTrip partialTrip = trip.getPartialTrip(i);

			// get color for mot
			String motStringId = partialTrip.getLineName().replaceAll(" ", "_");
			// Spaces become underscores for the resource name, so line "S 1" looks up color
			// "mot_S_1".
			int colorId = mainActivity.getResources().getIdentifier("mot_"+motStringId, "color", mainActivity.getPackageName());

			// A sub-mode replaces the line-name colour even if one was found: mot 5 with subMot 2
			// looks up "mot5_2".
			if (partialTrip.getSubMot() > 0) {
				colorId = mainActivity.getResources().getIdentifier("mot"+partialTrip.getMot()+"_"+partialTrip.getSubMot(), "color", mainActivity.getPackageName());
			}
			// Falls back to the plain mode colour, for example "mot5", when no earlier lookup
			// matched.
			if (colorId == 0) {
				colorId = mainActivity.getResources().getIdentifier("mot"+partialTrip.getMot(), "color", mainActivity.getPackageName());
			}
			// If no resource matched at all, the path uses the literal ARGB colour 0xAAFF0000.
			int color = (colorId != 0) ? mainActivity.getResources().getColor(colorId) : 0xAAFF0000;
			
			//add route line
			routeLayer.addPath(partialTrip.getRoute(), color, false);

			// add origin point to interchange points
			if (i == 0 && !AppConfig.getInstance().Map_SupressOriginDestinationIcons) {
				// Only the first leg gets the origin flag, and only when origin and destination
				// icons are not suppressed; all other origins show the leg's line icon.
				partialTrip.getOrigin().setIcon(ImageHelper.getBitmap(mainActivity.getApplicationContext(), "origin"));
			}
			else  {
				partialTrip.getOrigin().setIcon(ImageHelper.getLineIcon(mainActivity.getApplicationContext(), partialTrip.getLineName(), partialTrip.getLine().getNet(), partialTrip.getMot(), partialTrip.getSubMot()));	
			}
			
			
			String tooltip = "";
			// Modes below 96 get a tooltip of departure time, enter-vehicle text, line name and
			// direction; modes 99 and 100 get the walk text plus the leg's destination name; other
			// modes get an empty description.
			if (partialTrip.getMot() < 96) {
				tooltip += DateTimeHelper.getTimeString(partialTrip.getDepartureStamp(), mainActivity.getString(R.string.timeformat));
				tooltip += " ";
				tooltip += I18n.getTripAction(TripEvent.Action.ENTER_VEHICLE);
				tooltip += " ";
				tooltip += partialTrip.getLineName();
				tooltip += " ";
				tooltip += partialTrip.getTowardsText();
			}
			if (partialTrip.getMot() == 99 || partialTrip.getMot() == 100)
			{
				tooltip += I18n.getTripAction(TripEvent.Action.WALK);
				tooltip += " ";
				tooltip += partialTrip.getDestination().getName();
			}
			partialTrip.getOrigin().setDescription(tooltip);
			
			// Origins of legs with mode 95 or higher are still added, but with the visibility flag
			// false.
			boolean isVisible = (partialTrip.getMot() < 95);
			partialTrip.getOrigin().addTag("TAG_INTERCHANGE_POINT");
			
			interchangeLayer.addPoint(partialTrip.getOrigin(), isVisible);
			if (!partialTrip.getOrigin().hasValidCoordinates())
				areCoordinatesValid = false;
			
			// Turn points need both a non-null list and the interactive-turn config flag; they
			// share the leg's visibility and are not checked for valid coordinates.
			if (partialTrip.getTurnInstructions() != null && AppConfig.getInstance().Map_UseInteractiveTurnInstructions) {
				for (int t = 0; t < partialTrip.getTurnInstructions().size(); t++) {
					TurnInstruction instruction = partialTrip.getTurnInstructions().get(t);
					// The icon name comes from the instruction action; if no bitmap exists, the
					// "mot100" icon is used.
					Bitmap turnBitmap = ImageHelper.getBitmap(getApplicationContext(), "turninstruction_" + instruction.getAction());
					if (turnBitmap == null) {
						turnBitmap = ImageHelper.getBitmap(mainActivity.getApplicationContext(), "mot100");
					}
					Odv turnPoint = new Odv();
					turnPoint.setCoords(instruction.getX(), instruction.getY());
					turnPoint.setIcon(turnBitmap);
					turnPoint.setName(I18n.get("Mot_100"));
					turnPoint.setDescription(instruction.toString());
					interchangeLayer.addPoint(turnPoint, isVisible);
				}
			}
			
			//if last one: add destination point to interchange points
			if ( i == trip.getPartialTripCount()-1) {
				// if origin/destination icons are not suppressed
				if (!AppConfig.getInstance().Map_SupressOriginDestinationIcons) {
						//show destination as flag
						partialTrip.getDestination().setIcon(ImageHelper.getBitmap(mainActivity.getApplicationContext(), "destination"));
				} 
				// otherwise show the mot icon as destination
				else {
					partialTrip.getDestination().setIcon(ImageHelper.getBitmap(mainActivity.getApplicationContext(), "mot"+partialTrip.getMot()));
				}
				 
				partialTrip.getDestination().addTag("TAG_INTERCHANGE_POINT");
				// Unlike the origins, the destination is added without a visibility argument.
				interchangeLayer.addPoint(partialTrip.getDestination());
				if (!partialTrip.getDestination().hasValidCoordinates())
					areCoordinatesValid = false;
				
			}
		}
		// A false result makes setTrip show a message that the route could not be displayed; the
		// layers still keep whatever was added.
		return areCoordinatesValid;
	}

	/**
	 * Builds the two action-bar buttons; onResume and switchToMapView add them to the bar, and
	 * they must exist before either runs.
	 */
	protected void initActionBarActions() {
		myLocationAction = new ImageButton(mainActivity.getApplicationContext());
		myLocationAction.setImageResource(R.drawable.my_location);
		myLocationAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A coordinate of -1 on either axis means the current position is unknown.
				Odv myOdv = GlobalDataManager.getInstance().getCurrentOdv();
				// check positioning mode first
				if (!ProfileManager.getInstance().getAppPreferences().getString("positioningMode", "POSITIONING_LOW_POWER")
						.equals("POSITIONING_EXACT"))
				{
					// Unless positioning mode is exactly "POSITIONING_EXACT" (the default is low
					// power), a single location request is started and the map jumps when it
					// answers.
					Toast.makeText(mainActivity.getApplicationContext(),I18n.get("DeterminingCurrentPosition"), Toast.LENGTH_SHORT).show();
					// not in exact positioning mode, request location once
					jumpToMyPositionOnce();
				}
				else if (myOdv != null && myOdv.getCoordX() != -1 && myOdv.getCoordY() != -1)
				{
					// In exact mode, the already known position is shown at the configured
					// interchange zoom level.
					int zoomLevelInterchange = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;			
					mapView.setViewport(myOdv.getCoordX(), myOdv.getCoordY(), zoomLevelInterchange);
				} 
				else {
					Toast.makeText(mainActivity.getApplicationContext(),I18n.get("GPSnotAvailable"), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		changeMapTypeAction = new ImageButton(mainActivity.getApplicationContext());
		changeMapTypeAction.setImageResource(R.drawable.map_options);
		changeMapTypeAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog offers the map types and the network plans.
				showMapOptionsDialog();
			}
		});
	}
	
	/**
	 * The list is created on the first call only; every call restarts loading of each type's
	 * configuration.
	 */
	protected void initAvailableMapTypes() {
		if (availableMapTypes == null) {
			availableMapTypes = new ArrayList<MapType>();
			String mapTiles = AppConfig.getInstance().Map_MapTypes;
			// An empty or missing Map_MapTypes gives a single default MapType; otherwise one type
			// is created per comma-separated name, duplicates included.
			if (mapTiles == null || mapTiles.length() == 0) {
				MapType standardMapType = new MapType();
				availableMapTypes.add(standardMapType);
			}
			else {
				String[] mapTilesArray = mapTiles.split(",");
				for (String maptiltString : mapTilesArray) {
					availableMapTypes.add(MapType.create(maptiltString));
				}
			}
		}
		for (MapType mapType : availableMapTypes) {
			MapConfiguration mapConfig = mapType.getMapConfig();
			mapConfig.startLoading(mainActivity.getApplicationContext());
		}
	}

	/**
	 * Resets the viewport to the configured start point and zoom level; the map configuration
	 * callbacks call it too, so it can run more than once.
	 */
	protected void initMap(Intent intent) {
		int initX = AppConfig.getInstance().Map_InitX;
		int initY = AppConfig.getInstance().Map_InitY;
		int initZoom = AppConfig.getInstance().Map_InitZoomlevel;
		
		//set Viewport
		mapView.setViewport(initX, initY, initZoom);
		
		
	}
	

	protected void initMapControls() {
		// The controls are added at the bottom of mapFrame; switchToMapView empties the frame
		// first and calls this again, so a fresh copy replaces the old one.
		mapControls = (LinearLayout)mainActivity.getLayoutInflater().inflate(R.layout.map_controls, null);
		// init global zoom in and out buttons
		RelativeLayout.LayoutParams layoutParam;
        layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
        		RelativeLayout.LayoutParams.WRAP_CONTENT);						
        layoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mapFrame.addView(mapControls, layoutParam);

		zoomIn = (ImageButton)mapFrame.findViewById(R.id.zoom_in_button);
		zoomIn.setVisibility(View.VISIBLE);
		zoomIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				restartMapControlFadeTimer();
				// Zoom is ignored while a network plan is shown, but any press still restarts the
				// fade timer.
				if (state.startsWith("Map.Map"))
					mapView.zoomIn();
			}
		});
		
		zoomOut = (ImageButton)mapFrame.findViewById(R.id.zoom_out_button);
		zoomOut.setVisibility(View.VISIBLE);
		zoomOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				restartMapControlFadeTimer();
				if (state.startsWith("Map.Map"))
					mapView.zoomOut();
			}
		});
		
		// One second fade from opaque to transparent, shared by both zoom buttons.
		fadeOutAnimation = new AlphaAnimation(1, 0);
		fadeOutAnimation.setDuration(1000); // in milliseconds

		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				mapControls.setVisibility(View.INVISIBLE);
			}
		});
		
		TextView copyrightCaption = (TextView)mapFrame.findViewById(R.id.map_copyright);
		if (copyrightCaption != null)
			copyrightCaption.setText(AppConfig.getInstance().Map_Copyright);
	}
	
	/**
	 * Rebuilds the plan-name map from config and forgets the previously chosen plan.
	 */
	protected void initNetworkPlan(Intent intent) {
		lastNetworkPlanName = null;
		networkNameToFilename = new HashMap<String, String>();
        String[] networkPlans = AppConfig.getInstance().Map_NetworkPlans;
        if (networkPlans != null) {
			for (String networkPlan : networkPlans) {
				String[] split = networkPlan.split(";");
				// Entries without exactly one ';' are skipped; a repeated name keeps the last
				// filename, while the default plan stays the first valid name.
				if (split.length == 2) {
					String filename = split[1];
					networkNameToFilename.put(split[0], filename);
					if (lastNetworkPlanName == null) {
						lastNetworkPlanName = split[0]; 
					}
				}
			}
		}
	}
	
	protected void jumpToMyPositionOnce() {
	// The listener centres the map on every fix that has coordinates and, when updates stop,
	// checks the last known position once more; 60000 is passed to startLocationListeners as its
	// final argument.
	GlobalDataManager.getInstance().startLocationListeners(new GlobalDataManager.CurrentOdvListener() {
			
			@Override
			public void onUpdatesStopped(LocationErrors error) {
				Odv myOdv = GlobalDataManager.getInstance().getCurrentOdv();
				if (myOdv != null && myOdv.getCoordX() != -1 && myOdv.getCoordY() != -1) {
					int zoomLevelInterchange = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;			
					// setViewport returns false here for a position the map cannot show, which
					// leads to the outside-of-map-area message.
					if (!mapView.setViewport(myOdv.getCoordX(), myOdv.getCoordY(), zoomLevelInterchange))
						Toast.makeText(mainActivity.getApplicationContext(),I18n.get("YouAreOutsideOfMapArea"), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mainActivity.getApplicationContext(),I18n.get("GPSnotAvailable"), Toast.LENGTH_SHORT).show();
				}			
			}
			
			@Override
			public void onNewCurrentOdv(Odv currentOdv) {
				if (currentOdv.getCoordX() != -1 && currentOdv.getCoordY() != -1) {
					int zoomLevelInterchange = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;			
					mapView.setViewport(currentOdv.getCoordX(), currentOdv.getCoordY(), zoomLevelInterchange);
				}		
			}
		}, 60000);
	}

	/**
	 * Stand-alone setup that builds its own RelativeLayout instead of using the tab frame; the
	 * viewport is set now and again by the configuration callback.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RelativeLayout frameLayout = new RelativeLayout(this);
		
		// map settings
		String mapPath = AppConfig.getInstance().Map_Layer1_BaseUrl;
		String configFile = AppConfig.getInstance().Map_Layer1_ConfigFile;
		String mapExtension = AppConfig.getInstance().Map_Layer1_Extension;

		
		// map configuration
		MapConfiguration mapConfig = new MapConfiguration(configFile, new Runnable() {
					@Override
					public void run() {
						initMap(getIntent());
					}
				});

		mapView = new MapSurfaceView(this, mapConfig, true);
		
		//tile Layer settings
		tileLayer = new TiledLayer(mainActivity, mapView, mapConfig, mapPath, mapExtension, true, "map", true);
		// The tile layer is added first, so it has index 0 in the layer list.
		mapView.getLayers().add(tileLayer);
		
		initMap(getIntent());
		frameLayout.addView(mapView);
		initMapControls();
		

		setContentView(frameLayout);
		// MainLoop drives the map view; onPause removes it again and onResume re-adds it.
		MainLoop.getInstance().addListener(mapView);	
		initAvailableMapTypes();
	}

    /**
     * Tab setup: keeps the host activity and root view, creates the action buttons, map view, all
     * layers, gesture handling and the network-plan WebView, then marks the tab as created.
     */
    @Override
	public void onCreateAsTab(MdvTabActivity mainActivity, ViewGroup rootView, Bundle savedInstanceState) {
		this.mainActivity = mainActivity;
		this.rootView = (LinearLayout)rootView;
		this.rootView.setPadding(0, 0, 0, 0);
		// The frame is looked up once and reused across later calls.
		if (mapFrame == null)
			mapFrame = (RelativeLayout)this.rootView.findViewById(R.id.map_frame);
		initActionBarActions();

		// Reuses a configuration stored globally under "Map.Layer1.Config" if present; otherwise
		// creates one that resets the viewport through initMap.
		MapConfiguration mapConfig = (MapConfiguration)GlobalDataManager.getInstance().getGlobalValue("Map.Layer1.Config");
		if (mapConfig == null) {
			// map settings
			String configFile = AppConfig.getInstance().Map_Layer1_ConfigFile;
			// map configuration
            mapConfig = new MapConfiguration(configFile, new Runnable() {
                @Override
                public void run() {
                    initMap(getIntent()); // invalidate to set viewport
                }
            });
		}
		
		mapView = new MapSurfaceView(mainActivity, mapConfig, true);
		// Any touch restarts the fade timer; returning false leaves the event to the map view's
		// own handling.
		mapView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				restartMapControlFadeTimer();
				return false;
			}
		});
		
		//tile Layer settings
		String mapPath = AppConfig.getInstance().Map_Layer1_BaseUrl;
		String mapExtension = AppConfig.getInstance().Map_Layer1_Extension;
		tileLayer = new TiledLayer(mainActivity, mapView, mapConfig, mapPath, mapExtension, true, "map", true);
		mapView.getLayers().add(tileLayer);
		
		// add all layers
		routeLayer = new LineLayer(mainActivity, mapConfig);
		// Layers are added in list order: tiles, route, surroundings, disruptions, position,
		// interchanges, then the entrances layer if present.
		mapView.getLayers().add(routeLayer);
		
		String checkinClasses = AppConfig.getInstance().Map_Surroundings_POIDrawClasses;
		String toiletClasses = AppConfig.getInstance().Map_Surroundings_GisPointDrawClasses;
		surroundingsLayer = new SurroundingPointsLayer(mainActivity.getApplicationContext(), mapConfig, checkinClasses, toiletClasses, R.style.TooltipView, false);
		surroundingsLayer.setTooltipListener(this);
		surroundingsLayer.setMyMapView(mapView);
		mapView.getLayers().add(surroundingsLayer);
		
		disruptionReportLayer = new DisruptionReportLayer(mainActivity.getApplicationContext(), mapConfig, R.style.TooltipView);
		mapView.getLayers().add(disruptionReportLayer);
		
		positionLayer = new CurrentPositionLayer(mainActivity.getApplicationContext(), mapConfig, 0x11FF0000, 0xFFFF0000, false);
		mapView.getLayers().add(positionLayer);
		
		interchangeLayer = new PointLayer(mainActivity, mapConfig, R.style.TooltipView, false);
		interchangeLayer.setTooltipListener(this);
		interchangeLayer.setMyMapView(mapView);
		mapView.getLayers().add(interchangeLayer);
		
		// The entrances layer exists only when the host activity implements IHermesActivity.
		if (this.mainActivity instanceof IHermesActivity) {
			SurroundingEntrancesLayer checkInLayer = new SurroundingEntrancesLayer(mainActivity.getApplicationContext(), mapConfig, checkinClasses, toiletClasses, R.style.TooltipView);
			mapView.getLayers().add(checkInLayer);
		}
		// Loading starts only once, so a shared configuration that is already loading is not
		// restarted.
		if (!mapConfig.hasStartedLoading()) {
			mapConfig.startLoading(mainActivity.getApplicationContext());
		}
		
		// Taps and long presses on the map are routed to the interchange layer's gesture listener.
		gestureDetector = new GestureDetector(this.mainActivity, interchangeLayer.getGestureListener());
		gestureDetector.setIsLongpressEnabled(true);
		mapView.setGestureDetector(gestureDetector);
		
		//init Webview
		webView = new WebView(this.mainActivity.getApplicationContext());
		// Built-in zoom and a wide viewport let large plan images be panned and zoomed in the
		// WebView.
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		webView.getSettings().setUseWideViewPort(true);
		
		//settings
		initNetworkPlan(this.getIntent());
		// initNetworkPlan must run before onResume, which reads networkNameToFilename.
		initMap(getIntent()); // sets the initial viewport

		// Marks the tab as created for TabableActivity.
		setCreated(true);
		initAvailableMapTypes();
	}
	
	/**
	 * Keys go to the map view only in map mode; a null state before onResume throws inside the try
	 * and is logged, returning false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			if (state.startsWith("Map.Map"))
				return mapView.onKeyDown(keyCode, event);			
		} catch (Exception ex) {
			Log.e("Map", "Exception onKeyDown(): " + ex.toString());
		} 
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Ids 1 to 3 come from the MENU_ constants; the satellite item is consumed without any action.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ZOOMIN_ID:
			mapView.zoomIn();
			return true;
		case MENU_ZOOMOUT_ID:
			mapView.zoomOut();
			return true;
		// Returns true so the item counts as handled, though nothing changes.
		case MENU_SATELLITE_ID:
			return true;
		}
		return false;
	}

    /**
     * Teardown mirrors onResume: drawing and MainLoop updates stop, both orientation listeners are
     * removed, the viewport is saved and trip layers are cleared.
     */
    @Override
	public void onPause() {
		mapView.pauseDrawing();
		MainLoop.getInstance().removeListener(mapView);	
		
		// Stop sensor listeners
		SensorManager sensorManager = (SensorManager) mainActivity.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		// Both listeners registered in onResume are removed, the tab and the position layer.
		sensorManager.unregisterListener(this);

		sensorManager.unregisterListener(positionLayer);
		
		// Things to remember
		GlobalDataManager.getInstance().saveGlobalValue("LastMapZoomlevel", new Integer(mapView.getZoomlevel()));
		// The saved centre and zoom are what onResume and switchToMapView restore on the next
		// visit.
		GlobalDataManager.getInstance().saveGlobalValue("LastMapCenter", mapView.getCenter());
		// MapCenter is a one-shot request, so removing it stops it from overriding the restored
		// viewport later.
		GlobalDataManager.getInstance().removeGlobalValue("MapCenter");
		
		// Clear layers
		interchangeLayer.removeAll();
		// Route and interchange points are rebuilt from SelectedTrip on resume, so clearing here
		// avoids duplicates.
		routeLayer.removeAll();
		
		// Free map resources
		mapView.freeMemory();
		// The superclass pause runs only after the map work is done.
		super.onPause();
	}

	/**
	 * Removes every item with id 0 to 100, which includes the three zoom and satellite ids.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		for (int i = 100; i >= 0; i--)
		{
			menu.removeItem(i);
		}

		return true;
	}

    /**
     * Resume order matters: buttons, main loop, mode switch, viewport, trip and origin points,
     * sensors, then drawing resumes last.
     */
    @Override
	public void onResume() {
		super.onResume();
		// clear first to avoid duplication
		mainActivity.getActionBarController().clear();
		// The location button appears only in map mode; switchToMapView adds it as well.
		if (state != null && state.startsWith("Map.Map"))
			mainActivity.getActionBarController().addAction(myLocationAction);
		// The map options button appears if any network plan is configured or more than one map
		// type exists.
		if (networkNameToFilename.size() > 0) {
			mainActivity.getActionBarController().addAction(changeMapTypeAction);
		} else if (availableMapTypes != null && availableMapTypes.size() > 1) {
			mainActivity.getActionBarController().addAction(changeMapTypeAction);
		}
		
		MainLoop.getInstance().addListener(mapView);	
		// With no configuration or zero zoom levels the user is told and loading is restarted with
		// a fresh retry count.
		if (mapView.getConfig() == null || mapView.getConfig().getNumberOfZoomlevels() == 0) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mainActivity.getApplicationContext(), I18n.get("NoMapConfigLoaded"), Toast.LENGTH_LONG).show();
				}
			});
			mapView.getConfig().resetRetryCount();
			mapView.getConfig().startLoading(mainActivity.getApplicationContext());		
		}
		// MapState is a one-shot request removed right after use; without it, or without any plan,
		// the map view is shown.
		state = (String)GlobalDataManager.getInstance().getGlobalValue("MapState");
		// A network plan is reopened only if the requested state starts with the plan state and a
		// plan name is known.
		if (state == null || !state.startsWith(STATE_NETWORK_PLAN) || lastNetworkPlanName == null) {
			switchToMapView();
		} else {
			switchToNetworkPlan(lastNetworkPlanName);
		}
		GlobalDataManager.getInstance().removeGlobalValue("MapState");
		
		// switchToMapView has already drawn this trip; setTrip below clears the layers first, so
		// the second call does not duplicate points.
		Trip trip = (Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");

		// MapZoomlevel and MapCenter are requests from elsewhere; LastMap values are what onPause
		// saved.
		Integer mapZoomlevel = (Integer)GlobalDataManager.getInstance().getGlobalValue("MapZoomlevel");
		Odv mapCenter = (Odv)GlobalDataManager.getInstance().getGlobalValue("MapCenter");

		Integer lastMapZoomlevel = (Integer)GlobalDataManager.getInstance().getGlobalValue("LastMapZoomlevel");
		Odv lastMapCenter = (Odv)GlobalDataManager.getInstance().getGlobalValue("LastMapCenter");

		// Priority: requested centre with zoom, then the last saved viewport, then the trip
		// origin, then the requested centre at requested or initial zoom, then the configured
		// start point.
		if (mapCenter != null && mapCenter.hasValidCoordinates() && mapZoomlevel.intValue() >= 0)
		{
			// center Odv and zoom level have highest priority
			mapView.setViewport(mapCenter.getCoordX(), mapCenter.getCoordY(), mapZoomlevel.intValue());
		}
		else if (lastMapCenter != null && lastMapZoomlevel.intValue() >= 0)
		{
			// restore last zoomlevel and center
			mapView.setViewport(((int)lastMapCenter.getCoordX()), ((int)lastMapCenter.getCoordY()), lastMapZoomlevel.intValue());			
		}
		else //no position and zoom specified, set viewport according to trip
		{
			// With a trip the view uses the interchange zoom level and centres on the trip origin
			// unless MapCenter is present.
			if (trip != null) 
			{
				// map center on origin
				int zoomlevel = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
				double lon = trip.getOrigin().getCoordX();
				double lat = trip.getOrigin().getCoordY();
				
				// MapCenter is read again here and replaces the origin whenever it is non-null,
				// even without valid coordinates.
				Odv myCenter = (Odv)GlobalDataManager.getInstance().getGlobalValue("MapCenter");
				if (myCenter != null) {
					lon = myCenter.getCoordX(); 
					lat = myCenter.getCoordY();
				}				
				mapView.setViewport(lon, lat, zoomlevel);				
			} else {
				// Without a trip, a requested zoom level is used if one was given, otherwise the
				// initial level.
				int zoomLevel = (mapZoomlevel != null) ? mapZoomlevel.intValue() : AppConfig.getInstance().Map_InitZoomlevel;
				if (mapCenter != null && mapCenter.hasValidCoordinates()) {
					mapView.setViewport(mapCenter.getCoordX(), mapCenter.getCoordY(), zoomLevel);
				}
				else 
				{
					int initX = AppConfig.getInstance().Map_InitX;
					int initY = AppConfig.getInstance().Map_InitY;

					mapView.setViewport(initX, initY, zoomLevel);
				}
			}
		}
		
		// Point icons are reset here because the layers were cleared and refilled while paused.
		interchangeLayer.reset();
		surroundingsLayer.resetPointIcons();
		if (networkPlanStationsLayer != null)
			networkPlanStationsLayer.resetPointIcons();
		//HACK to update POIs
		surroundingsLayer.setMoving(true);
		// Toggling moving on and off makes the surroundings layer refresh its points for the new
		// viewport.
		surroundingsLayer.setMoving(false);
		if (trip != null) {			
			setTrip(trip);
		}
		else {
			// Without a trip, only the stored origin is shown, with the origin flag unless icons
			// are suppressed.
			Odv origin = (Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
			if (origin != null && (trip == null)) {
				if (!AppConfig.getInstance().Map_SupressOriginDestinationIcons)
					origin.setIcon(ImageHelper.getBitmap(mainActivity.getApplicationContext(), "origin"));
				interchangeLayer.addPoint(origin);
			}
		}
		
		SensorManager sensorManager = (SensorManager) mainActivity.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		// SENSOR_DELAY_GAME gives frequent orientation updates; a failed registration is only
		// logged and the map stays unrotated.
		if (!sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME))
		{
			Log.d("Map", "Could not register sensor listener!");
		}
		// The position layer gets its own registration for the same orientation sensor.
		sensorManager.registerListener(positionLayer, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
		
		// Starting the fade requires the controls to exist; initMapControls creates them.
		if (mapControls != null)
			restartMapControlFadeTimer();
		mapView.resumeDrawing();
	}

	/**
	 * Accuracy changes are ignored.
	 */
	@Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Only orientation events change the rotation; other sensor types are ignored.
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			float value = event.values[0];
			// Azimuth values above 180 are folded into the negative range: 350 becomes -10.
			if (value > 180)
			{
				value -= 360;
			}
			// A sign flip between the new value and the average clears the history, so readings on
			// opposite sides are never averaged: 170 followed by -170 would otherwise average near
			// 0.
			if ((value < 0 && rotation.get() > 0) || (value > 0 && rotation.get() < 0))
			{
				rotation.reset();
			}
			rotation.addValue(value);
			// The smoothed heading is applied on every event.
			mapView.setMapRotation((float)rotation.get());
		}
	}

	/**
	 * Stores the tapped point as SelectedOdv, then asks the host activity to show dialog 4.
	 */
	@Override
	public void onTooltipClicked(Tooltip tooltip) {
		Log.d("Map", tooltip.getOdv().getName() + " was clicked!");
		GlobalDataManager.getInstance().saveGlobalValue("SelectedOdv", tooltip.getOdv());
		mainActivity.showDialog(4);
	}

    /**
     * With Map_CenterOnPOIClick set, the map recentres on the tooltip's point without changing
     * zoom.
     */
    @Override
    public void onTooltipOpened(Tooltip tooltip) {
        if (AppConfig.getInstance().Map_CenterOnPOIClick) {
            mapView.setViewport(tooltip.getOdv().getCoordX(), tooltip.getOdv().getCoordY());
        }
    }
	
	/**
	 * Touches reach the map view only in map mode; the superclass result is returned either way.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = super.onTouchEvent(event);
		if (state.startsWith("Map.Map"))
					mapView.onTouchEvent(event);
		return result;
	}

	/**
	 * Shows the controls and schedules their fade two seconds after the most recent call.
	 */
	protected void restartMapControlFadeTimer() {
		// Clearing a running fade posts its end, which hides the controls, so showing them is
		// posted after it.
		zoomIn.clearAnimation();
		zoomOut.clearAnimation();
		mapControls.post(new Runnable() { public void run() { mapControls.setVisibility(View.VISIBLE); } });
		// Cancelling the old timer keeps an earlier touch from fading the controls early.
		if (controlFadeTimer != null)
			controlFadeTimer.cancel();
		controlFadeTimer = new Timer();
		// Timer tasks run on a background thread, so the animation is started via runOnUiThread.
		controlFadeTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						zoomIn.startAnimation(fadeOutAnimation);
						zoomOut.startAnimation(fadeOutAnimation);
					}
				});
			}
		}, 2000);
	}
	
	/**
	 * Clears route and interchange points, then redraws the trip; repeated calls replace rather
	 * than add.
	 */
	protected void setTrip(Trip trip) {
		routeLayer.removeAll();
		interchangeLayer.removeAll();
		if (!addTrip(trip))
		{
			// The toast is posted to the UI thread because setTrip may be called from other
			// threads.
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mainActivity.getApplicationContext(), I18n.get("MapRouteCouldNotBeDisplayed"), Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	
	/**
	 * Each map type's data value is "!!maptype_" plus its list index; each network plan uses its
	 * own name.
	 */
	protected void showMapOptionsDialog() {
		String title = I18n.get("ChooseWhichMap");
		ArrayList<String> options = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		for (int i=0; i < availableMapTypes.size(); i++) {
			MapType mapType = availableMapTypes.get(i);
			options.add(mainActivity.getString(mapType.getLocalizedName()));
			data.add("!!maptype_" + i);
		}
        String[] networkPlans = AppConfig.getInstance().Map_NetworkPlans;
        if (networkPlans != null) {
			for (String networkPlan : networkPlans) {
				String[] split = networkPlan.split(";");
				// Plans with exactly two parts are offered, as is any entry named "Map", whose
				// selection returns to the tiled map.
				if (split.length == 2 || split[0].equals("Map")) {
					options.add(split[0]);
					data.add(split[0]);
				}
			}
		}
        mainActivity.showDialogChoice(title, options, data, new MdvTabActivity.DialogResponseListener() {
			@Override
			public void onCancel() {}
			@Override
			public void onItemSelected(String valueData) {
				if (valueData.equals("Map")) {
					switchToMapView();
				} 
				else if (valueData.startsWith("!!maptype")) {
					// "!!maptype_2" splits into "!!maptype" and "2", selecting the third entry of
					// availableMapTypes.
					String[] split = valueData.split("_");
					MapType mapType = availableMapTypes.get(Integer.parseInt(split[1]));
					switchMapType(mapType, true);
				}
				else {
					switchToNetworkPlan(valueData);
				}
			}
        });
		
	}

	/**
	 * Replaces the tile layer for a new map type in a background task; onPreExecute shows progress
	 * and forces map mode, onPostExecute dismisses the dialog.
	 */
	protected void switchMapType(final MapType mapType, final boolean showProgress) {
		new AsyncTask<Void, Void, Void>() {
			ProgressDialog dialog = null;

			@Override
			protected Void doInBackground(Void... params) {
				// An empty configuration only triggers a warning posted to the UI thread; the
				// switch still continues.
				if (mapType.getMapConfig() == null || mapType.getMapConfig().getZoomlevels().size() == 0) {
					mapView.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mapView.getContext(), "No valid map config!", Toast.LENGTH_SHORT).show();		
						}
					});
				}
				
				// The old tile layer's caches are removed before it leaves the map, so it stops
				// holding tiles.
				if (tileLayer != null) {
					tileLayer.reset();
					((TiledLayer)tileLayer).removeCaches();
					mapView.removeLayer(tileLayer);
				}
				
				//set new config
				mapView.setMapConfiguration(mapType.getMapConfig());
				
				// set new base url
				tileLayer = new TiledLayer(mapView.getContext(), mapView, mapType.getMapConfig(), 
						mapType.getMapBaseUrl(), mapType.getMapExtension(), false, mapType.getCacheName(), true);
				
				// re-add layer
				if (mapView.hasLayers())
					mapView.addLayer(0, tileLayer);
				else
					mapView.addLayer(tileLayer);
				// Every layer, the new tile layer included, gets the new configuration so
				// coordinates stay consistent.
				for (RotatableLayer layer : mapView.getLayers()) {
					layer.setMapConfig(mapType.getMapConfig());
				}
				// The new layer has not been measured yet, so it is sized from the current map
				// view.
				tileLayer.setSize(mapView.getWidth(), mapView.getHeight());
				
				// Rotation is switched off after a map type change.
				mapView.setMapRotationEnabled(false);
				mapView.updateAllLayers();
				return null;
			}
			
			@Override
			protected void onPreExecute() {
				// Without progress, the state check and switch to map view are skipped too.
				if (!showProgress)
					return;

				String message = rootView.getContext().getString(R.string.map_type_switching) + " " + rootView.getContext().getString(mapType.getLocalizedName());
				message += ". " + rootView.getContext().getString(R.string.please_wait_text);
				dialog = new ProgressDialog(mainActivity);

				dialog.setMessage(message);
				dialog.setIndeterminate(true);
				dialog.show();
				// A map type change from a network plan first brings the tiled map back.
				if (!state.equals(Map.STATE_MAP_MAP)) {
					switchToMapView();
				}
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// The dialog is null when progress was not requested.
				if (dialog != null)
					dialog.dismiss();
			}
			
			
		}.execute();
	}

	/**
	 * Enters map mode: puts the map view back in the frame, rebuilds controls and action buttons,
	 * redraws the selected trip and restores the last saved viewport.
	 */
	protected void switchToMapView() {
		state = STATE_MAP_MAP;
		StateManager.getInstance().changeToState(state);
		
		// The frame may hold the WebView or an older map view and controls, so it is emptied
		// first.
		mapFrame.removeAllViews();
		mapFrame.addView(mapView);
		mapView.resumeDrawing();
		
		// Controls were removed from the frame, so they are inflated and added again.
		initMapControls();
		mainActivity.getActionBarController().clear();
		mainActivity.getActionBarController().addAction(myLocationAction);
		// Same button rule as in onResume, since the action bar was cleared.
		if (networkNameToFilename.size() > 0) {
			mainActivity.getActionBarController().addAction(changeMapTypeAction);
		} else if (availableMapTypes != null && availableMapTypes.size() > 1) {
			mainActivity.getActionBarController().addAction(changeMapTypeAction);
		}
		
		Trip trip = (Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
		if (trip != null) {
			setTrip(trip);
		}
		
		int initZoom = AppConfig.getInstance().Map_InitZoomlevel;
		Integer lastMapZoomLevel = (Integer)GlobalDataManager.getInstance().getGlobalValue("LastMapZoomlevel");
		// Without a saved zoom the initial level is used, but the viewport changes only if a saved
		// centre exists.
		int zoomlevel = (lastMapZoomLevel != null) ? lastMapZoomLevel.intValue() : initZoom;

		Odv lastMapCenter = (Odv)GlobalDataManager.getInstance().getGlobalValue("LastMapCenter");
		if (lastMapCenter != null)
			mapView.setViewport(lastMapCenter.getCoordX(), lastMapCenter.getCoordY(), zoomlevel);
	}

	/**
	 * Enters network-plan mode: releases map memory, stops drawing and shows the plan's file in
	 * the WebView in place of the map and controls.
	 */
	protected void switchToNetworkPlan(String networkPlan) {
		lastNetworkPlanName = networkPlan;
		state = STATE_NETWORK_PLAN;
		StateManager.getInstance().changeToState(state);
				
		mapView.freeMemory();
		mapView.pauseDrawing();
		mapFrame.removeAllViews();
		// The name must be a key of networkNameToFilename, which holds the names from config.
		String url = networkNameToFilename.get(networkPlan);
		webView.loadUrl(url);
		// The listener zooms out until zoomOut returns false, but only on the first picture, so
		// later redraws keep the user's zoom.
		webView.setPictureListener(new WebView.PictureListener() {
			private boolean isFirstLoad = true;
			@Override
			public void onNewPicture(WebView view, Picture picture) {
				// zoom out fully after first load 
				if (isFirstLoad) {
					int w = picture.getWidth();
					int h = picture.getHeight();
					int offsetX = (w - view.getWidth()) / 2;
					int offsetY = (h - view.getHeight()) / 2;
					while (view.zoomOut());
				}
				isFirstLoad = false;
			}});
		mapFrame.addView(webView);
		// The zoom controls are taken out because the WebView has its own zoom controls.
		mapFrame.removeView(mapControls);
	}
}
