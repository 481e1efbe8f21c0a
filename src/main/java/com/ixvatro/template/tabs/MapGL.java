/*
 * Shows a map tab that draws map tiles through OpenGL. onCreateAsTab stores the hosting
 * MdvTabActivity and root layout. initMapGL builds the MapGLView from a MapConfiguration and a
 * TileGLRenderer, and switchToMapView then places that view and the zoom controls in the map
 * frame. The state string set by switchToMapView decides whether zoom buttons, key events and
 * touches go to the GL map or to the network plan view. setTrip and addTrip draw each leg of a
 * trip as a path and mark leg starts and the final destination with icons and text.
 * addNetworkToPointLayer turns the station entries of a JSON network into hidden points.
 */
package com.ixvatro.template.tabs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.MapView;
import com.ixvatro.common.map.layer.ILayer;
import com.ixvatro.common.map.layer.LineLayer;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.map.layer.SurroundingPointsLayer;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.map.tooltip.TooltipListener;
import com.ixvatro.common.mapGL.Grid;
import com.ixvatro.common.mapGL.MapGLView;
import com.ixvatro.common.mapGL.TileGLRenderer;
import com.ixvatro.common.ui.tabs.TabableActivity;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.content.MdvTabActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the TooltipListener for map tooltips, so tooltip clicks arrive in onTooltipClicked.
 */
public class MapGL extends TabableActivity implements TooltipListener {
	// Menu Identifiers
	private static final int MENU_ZOOMIN_ID = Menu.FIRST;
	/**
	 * The options menu ids follow Menu.FIRST, which keeps them clear of the platform's reserved
	 * ids.
	 */
	private static final int MENU_ZOOMOUT_ID = Menu.FIRST + 1;
	private static final int MENU_SATELLITE_ID = Menu.FIRST + 2;
	
	// State Identifiers
	private static final String STATE_NETWORK_PLAN = "Map.NetworkPlan";
	/**
	 * Both map states begin with "Map.Map", so the startsWith("Map.Map") checks below treat the
	 * satellite and normal map the same way.
	 */
	private static final String STATE_MAP_SATELLITE = "Map.Map.Satellite";
	private static final String STATE_MAP_MAP = "Map.Map.Normal";

	private ImageButton zoomIn, zoomOut, moreButton, myLocation;
	private PointLayer interchangeLayer;
	private LinearLayout rootView;
	private MapView networkPlan;
	private MapGLView mapView = null;
	private MdvTabActivity mainActivity;
	private GestureDetector gestureDetector;
	private ILayer networkPlanLayer;
	private PointLayer networkPlanStationsLayer;
	private LineLayer routeLayer;
	private RelativeLayout mapFrame;
	/**
	 * The state is set by switchToMapView, which onCreateAsTab calls, and the input handlers read
	 * it to pick a target view.
	 */
	private String state;
	private SurroundingPointsLayer surroundingsLayer;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void onResume() {
		super.onResume();
	}

	public void onPause() {
		super.onPause();
	}

	protected void addNetworkToPointLayer(JSONObject network, PointLayer layer) {
		try {

			// Each station entry is an array of [id, name, [x1, y1, x2, y2]], and the four ints
			// form a box.
			JSONArray stations = network.getJSONArray("stations");
			for (int i = 0; i < stations.length(); ++i) {
				JSONArray station = stations.getJSONArray(i);
				Odv odv = new Odv();
				odv.setType("any_stop");
				odv.setID(station.getString(0));
				odv.setName(station.getString(1));
				JSONArray coords = station.getJSONArray(2);
				final int x1 = coords.getInt(0);
				final int y1 = coords.getInt(1);
				final int x2 = coords.getInt(2);
				final int y2 = coords.getInt(3);
				// The point sits at the box centre with integer division. For example, [100, 200,
				// 140, 260] gives (120, 230), and x1=1, x2=4 gives 1 + 3/2 = 2.
				odv.setCoords(x1 + (x2 - x1) / 2, y1 + (y2 - y1) / 2);
				odv.setMapName("NETWORK");
				// The points are added hidden, so they can be looked up without being drawn.
				odv.setVisible(false);
				layer.addPoint(odv);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void addTrip(Trip trip) {
		for (int i = 0; i < trip.getPartialTripCount(); i++) {
			PartialTrip pt = trip.getPartialTrip(i);
			routeLayer.addPath(pt.getRoute(), 0xff00ffff, false);
			// The first leg's origin gets the "origin" icon. Later origins use "mot" plus the
			// transport number, so mot 5 loads "mot5".
			if (i == 0) {
				pt.getOrigin().setIcon(ImageHelper.getBitmap(mainActivity.getApplicationContext(), "origin"));
			} else {
				pt.getOrigin().setIcon(ImageHelper.getBitmap(mainActivity.getApplicationContext(), "mot" + pt.getMot()));
			}
			String description = "";
			// Numbers below 96 build "time enter-action line towards". 99 and 100 build
			// "walk-action destination". The values 96 to 98 leave the description empty.
			if (pt.getMot() < 96) { // Fahrzeug, kein Fussweg
				description += DateTimeHelper.getTimeString(pt.getDepartureStamp(), mainActivity.getString(R.string.timeformat))
						+ " ";
				description += I18n.getTripAction(TripEvent.Action.ENTER_VEHICLE) + " ";
				description += pt.getLineName();
				description += " " + pt.getTowardsText();
			}
			if (pt.getMot() == 99 || pt.getMot() == 100) { // Fussweg
				description += I18n.getTripAction(TripEvent.Action.WALK) + " ";
				description += pt.getDestination().getName();
			}

			pt.getOrigin().setDescription(description);

			interchangeLayer.addPoint(pt.getOrigin(), true);
			// Only the last leg also adds its destination, with the "destination" icon, so every
			// stop appears once.
			if (i == trip.getPartialTripCount() - 1) {
				pt.getDestination().setIcon(ImageHelper.getBitmap(mainActivity.getApplicationContext(), "destination"));
				interchangeLayer.addPoint(pt.getDestination());
			}
		}

	}

	protected void initMap(final Intent intent) {
		final int x = AppConfig.getInstance().Map_InitX;
		final int y = AppConfig.getInstance().Map_InitY;
		final int z = AppConfig.getInstance().Map_InitZoomlevel;

		// Places the GL map at the start x, y and zoom level from AppConfig.
		mapView.setViewport(x, y, z);

	}

	protected void initMapControls() {
		LayoutInflater inflater = mainActivity.getLayoutInflater();

		// The layout is inflated without a parent, so the RelativeLayout params below decide its
		// size and position.
		LinearLayout mapControls = (LinearLayout) inflater.inflate(R.layout.map_controls, null);

		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Pins the controls to the bottom edge, on top of the map view added before them.
		layoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mapFrame.addView(mapControls, layoutParam);

		// Zoom buttons
		zoomIn = (ImageButton) mapFrame.findViewById(R.id.zoom_in_button);
		zoomIn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Zoom goes to the GL map in either map state. The network plan is matched with
				// endsWith, and any other state ignores the click.
				if (state.startsWith("Map.Map")) {
					mapView.zoomIn();
				} else if (state.endsWith(STATE_NETWORK_PLAN)) {
					networkPlan.zoomIn();
				}
			}
		});

		zoomOut = (ImageButton) mapFrame.findViewById(R.id.zoom_out_button);
		zoomOut.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (state.startsWith("Map.Map")) {
					mapView.zoomOut();
				} else if (state.endsWith(STATE_NETWORK_PLAN)) {
					networkPlan.zoomOut();
				}
			}
		});

		// Copyright Textview
		TextView copyright = (TextView) mapFrame.findViewById(R.id.map_copyright);
		if (copyright != null) {
			copyright.setText(AppConfig.getInstance().Map_Copyright);
		}
	}

	protected void initMapGL() {
		// Check for MapConfiguration
		MapConfiguration mc = (MapConfiguration) GlobalDataManager.getInstance().getGlobalValue("Map.Layer1.Config");
		if (mc == null) {
			final String cfgFile = AppConfig.getInstance().Map_Layer1_ConfigFile;
			mc = new MapConfiguration(cfgFile, new Runnable() {

				public void run() {
					Log.d("MapConfig", "MapConfig finished loading.");
				}
			});
		}
		// Loading starts for both a reused and a new configuration before the view is created with
		// it.
		mc.startLoading(mainActivity.getApplicationContext());
		
		mapView = new MapGLView(mainActivity, mc);

		// create renderer
		TileGLRenderer renderer = new TileGLRenderer(mainActivity);
		
		// create main map tiles
		Grid tiles = new Grid(2, 2, false);
		tiles.set(0, 0, 0, 0, 0, 0, 1, null);
		tiles.set(1, 0, 256, 0, 0, 1, 1, null);
		tiles.set(0, 1, 0, 256, 0, 0, 0, null);
		tiles.set(1, 1, 256, 256, 0, 1, 0, null);
		
		List<Grid> sprites = new ArrayList<Grid>();
		sprites.add(tiles);
		// The renderer draws the list of sprite grids, which here holds only the main map grid.
		renderer.setSprites(sprites);
		renderer.setVertMode(true, true);

		mapView.setRenderer(renderer);
	}

	public void onCreateAsTab(MdvTabActivity activity, ViewGroup root, Bundle savedInstanceState) {
		mainActivity = activity;
		// The root must be a LinearLayout because of this cast, and its padding is cleared so the
		// map fills it.
		rootView = (LinearLayout) root;
		rootView.setPadding(0, 0, 0, 0);
		// The frame is looked up only once and kept for later calls.
		if (mapFrame == null) {
			mapFrame = (RelativeLayout) rootView.findViewById(R.id.map_frame);
		}
		// initMapGL must run before switchToMapView, which adds mapView and the controls to the frame.
		initMapGL();
		switchToMapView();
		setCreated(true);

	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are added here. Returning true still lets the menu be shown.
		return true;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		try {
			// Key events go to whichever view the state selects, and other states return false.
			if (state.startsWith("Map.Map")){
				ret = mapView.onKeyDown(keyCode, event);	
			}
			else if (state.startsWith(STATE_NETWORK_PLAN)) {
				ret = networkPlan.onKeyDown(keyCode, event);
			}

		} catch (Exception e) {
			Log.e("Map", "Exception onKeyDown(): " + e.toString());
		}
		return ret;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ZOOMIN_ID:
			mapView.zoomIn();
			return true;
		case MENU_ZOOMOUT_ID:
			mapView.zoomOut();
			return true;
		case MENU_SATELLITE_ID:
			// The satellite item is consumed without changing the map.
			return true;
		}
		return false;
	}

	public void onTooltipClicked(Tooltip tooltip) {
		Log.d("Map", tooltip.getOdv().getName() + " was clicked!");
		// The odv is stored under "SelectedOdv" before the main activity shows dialog 4, so that
		// dialog can read it.
		GlobalDataManager.getInstance().saveGlobalValue("SelectedOdv", tooltip.getOdv());
		mainActivity.showDialog(4);

	}

	public void onTooltipOpened(Tooltip tooltip) {

	}

	public boolean onTouchEvent(MotionEvent me) {
		// The superclass runs first. Its result is returned unless the gesture detector takes the
		// event in a map state.
		boolean consumed = super.onTouchEvent(me);

		// This check is skipped while gestureDetector is null, and the touch then goes straight to
		// the active view.
		if (state.startsWith("Map.Map") && gestureDetector != null && gestureDetector.onTouchEvent(me)) {
			return true;
		} else {

			if (state.startsWith("Map.Map")) {
				mapView.onTouchEvent(me);	
			}
			else if (state.startsWith(STATE_NETWORK_PLAN)) {
				networkPlan.onTouchEvent(me);
			}

			return consumed;
		}
	}

	protected void setTrip(Trip trip) {
		// Both layers are cleared first, so only the new trip's paths and markers remain.
		routeLayer.removeAll();
		interchangeLayer.removeAll();
		addTrip(trip);
	}

	protected void showMapOptionsDialog() {
		final CharSequence[] items = { "Red", "Green", "Blue" };

		AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
		// The dialog uses a localized title over three fixed colour items.
		builder.setTitle(I18n.get("MapOptions"));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {

			}
		});
		builder.create();
	}

	protected void switchToMapView() {
		state = STATE_MAP_MAP;
		// StateManager is told about the new state before the views are swapped.
		StateManager.getInstance().changeToState(state);
		if (networkPlan != null) {
			// The network plan, when it exists, releases its memory because it is no longer shown.
			networkPlan.freeMemory();
		}
		// removeAllViews also drops the controls, so they are attached again, as in Map.
		mapFrame.removeAllViews();
		mapFrame.addView(mapView);
		initMapControls();
	}
}
