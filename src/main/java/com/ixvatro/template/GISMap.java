/*
 * Shows a rotatable GIS map with vector, surrounding-POI and current-position layers, all tied to
 * the activity lifecycle. onCreate builds the map view and its layers from a shared or freshly
 * loaded map configuration. onResume and onPause start and stop drawing, the main-loop listener,
 * the orientation sensor listeners and a long-interval location listener as matching pairs.
 * Orientation events feed a running average that turns the map when auto-rotate is chosen from the
 * options menu, and the volume keys turn it in 10 degree steps. A broadcast receiver keeps the
 * external storage manager informed of mount and unmount events from onCreate until onDestroy.
 */
package com.ixvatro.template;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.layer.CurrentPositionLayer;
import com.ixvatro.common.map.layer.GISVectorLayer;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.SurroundingPointsLayer;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.RunningAverage;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

public class GISMap extends Activity implements SensorEventListener {
	
	/**
	 * ROTATE_ON serves both as a menu item id and as the group id of the single rotate item;
	 * ROTATE_OFF is only an item id.
	 */
	private final static int MENU_ITEM_ROTATE_ON = 0;
	private final static int MENU_ITEM_ROTATE_OFF = 1;
		
	/**
	 * One configuration object is shared by the map view and all three layers; it is either taken
	 * from the global data manager or loaded in onCreate.
	 */
	private MapConfiguration mapConfig;
	
	
	/**
	 * Holds compass headings in degrees within (-180, 180]; it is reset whenever a new heading
	 * lies on the other side of zero from the current average.
	 */
	final private RunningAverage rotation = new RunningAverage(10);

	/**
	 * Runs only as the callback of a configuration loaded in onCreate: it applies the
	 * configuration to the view and moves to a fixed starting viewport. A reused global
	 * configuration never reaches this method.
	 */
	protected void initMap(final Intent intent) {
		this.mapView.setMapConfiguration(this.mapConfig);
		this.mapView.setViewport(4471098.0, 827000.0, 8);
	}

	private CurrentPositionLayer positionLayer;
	private boolean isRotating;

	/**
	 * Looks up this package's info and reports whether the FLAG_DEBUGGABLE bit is set; any failure
	 * during the lookup is printed and yields false.
	 */
	public static boolean isDebugMode(Activity activity) {
		PackageInfo pi=null;
		try {
			pi=activity.getPackageManager().getPackageInfo(
					activity.getApplication().getPackageName(), PackageManager.GET_CONFIGURATIONS);
		} catch (Exception e) {
			e.printStackTrace();
			}
			
		if(pi!=null)
			return (pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE)!=0;
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// enable full log output in debuggable builds
		if(isDebugMode(this)) {
			MDVLogger.LOG_LEVEL = 0;
		}

		// init context provider
		ContextProvider.getInstance().setContext(this.getApplicationContext());
		
		// init profile manager
		ProfileManager.getInstance(getApplicationContext()).init();
		ExternalStorageManager.getInstance().init(getApplicationContext());
		// A failed registration is swallowed here; onDestroy copes with the receiver then being
		// unknown.
		try {
			// add listener for changes to the external storage
			final IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			// Media mount broadcasts carry a file: data URI, so without this scheme the filter
			// would match none of them.
			filter.addDataScheme("file");
			this.registerReceiver(sdInfoReceiver, filter);
		} catch (final Exception e) { }

		this.setContentView(R.layout.map_gis);
		
		this.mapView  = (MapSurfaceView)findViewById(R.id.map);
		this.mapView.setMapRotationEnabled(true );
		// Auto-rotate starts off, so onSensorChanged ignores orientation events until the menu
		// turns it on.
		this.autoRotateEnabled= false;
	    // Check if we can use map configuration from previous activity
		this.mapConfig = (MapConfiguration) GlobalDataManager.getInstance().getGlobalValue("Map.Layer1.Config");
		// With no shared configuration, one is created from the configured file; the Runnable
		// passed in is what later calls initMap.
		if (this.mapConfig == null) {
			final String mapConfigXml = AppConfig.getInstance().Map_Layer1_ConfigFile;
			this.mapConfig = new MapConfiguration(mapConfigXml, new Runnable() {

				@Override
				public void run() {
					initMap(getIntent());
				}
				
			});
			this.mapConfig.startLoading(getApplicationContext());
		}
		// Set in both branches so the view holds the same configuration object the layers below
		// receive.
		this.mapView.setMapConfiguration(this.mapConfig);

		// add vector layer
		final GISVectorLayer vectorLayer = new GISVectorLayer(this, this.mapView, this.mapConfig, R.style.TooltipView);
		this.mapView.getLayers().add(vectorLayer);
		
		// add POI layer
		final String poiDrawClasses = AppConfig.getInstance().Map_Surroundings_POIDrawClasses;
		final SurroundingPointsLayer poiLayer = new SurroundingPointsLayer(this, this.mapConfig, poiDrawClasses, null, R.style.TooltipView, false);
		this.mapView.addLayer(poiLayer);
		
		this.positionLayer = new CurrentPositionLayer(this.getApplicationContext(), this.mapConfig, 0x11FF0000, Color.RED, false);
		// The position marker turns with the bearing while the map stays fixed; the rotate menu
		// toggles this.
		this.positionLayer.setRotateToBearing(true);
		this.mapView.addLayer(this.positionLayer);
		
		final View rootView = this.findViewById(R.id.main_root);
		// We're using an action bar for the map
		this.actionBarController = new ActionBarController(rootView,
				R.id.action_bar_icon, R.id.action_bar_title_text, R.id.action_bar_action_container);
		
		this.myLocationAction = new ImageButton(this.getApplicationContext());
		this.myLocationAction.setImageResource(R.drawable.my_location);
		
		this.myLocationAction.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				final Odv odv = GlobalDataManager.getInstance().getCurrentOdv();
				// A value of -1 in either coordinate counts as no position, and a toast reports
				// that GPS is unavailable instead of moving the viewport.
				if(odv != null && odv.getCoordX() != -1 && odv.getCoordY() != -1)GISMap.this.mapView.setViewport(odv.getCoordX(),odv.getCoordY()); 
				else Toast.makeText(GISMap.this.getApplicationContext(),
						I18n.get("GPSnotAvailable"), Toast.LENGTH_SHORT).show();
				

			}
		});
		
		/* Our current position isn't used in this activity at the moment.
		 * Therefore we just request position updates (with a very long 
		 * interval - we don't need them often). */
		this.currentPositionListener = new GlobalDataManager.CurrentOdvListener() {

			@Override
			public void onNewCurrentOdv(final Odv odv) {
			}

			@Override
			public void onUpdatesStopped(final GlobalDataManager.CurrentOdvListener.LocationErrors err) {
			}
		};
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Volume up adds 350 modulo 360, turning the map back 10 degrees, so 5 becomes 355. Volume
		// down adds 10, so 355 becomes 5. Both keys are consumed.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			this.mapView.setMapRotation((this.mapView.getMapRotation() + 350) % 360);
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			this.mapView.setMapRotation((this.mapView.getMapRotation() + 10) % 360);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Turning auto-rotate on stops the marker from rotating to its bearing while the map
		// follows the sensor heading instead.
		if (item.getItemId() == MENU_ITEM_ROTATE_ON) {
			this.positionLayer.setRotateToBearing(false);
			this.autoRotateEnabled=true;
				return true;
		}
		if (item.getItemId() == MENU_ITEM_ROTATE_OFF) {
			// Turning auto-rotate off turns the map smoothly back to 0, and the marker resumes
			// rotating to its bearing.
			this.mapView.rotateSmoothlyTo(0);
			this.positionLayer.setRotateToBearing(true);
			this.autoRotateEnabled=false;

			return true;
		}
		return false;
	}

	@Override
	protected void onPause() {
		// release currentPositionListener
		super.onPause();
		// Undoes each registration made in onResume, so the sensors, main loop and location
		// updates stay idle while the activity is paused.
		GlobalDataManager.getInstance().removeLocationListener(this.currentPositionListener);

		// Stop listening for orientation events
		final SensorManager orientationSensorManager = (SensorManager)this.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		orientationSensorManager.unregisterListener(this);
		orientationSensorManager.unregisterListener(this.positionLayer);
		
		MainLoop.getInstance().removeListener(this.mapView);
		this.mapView.pauseDrawing();
	}

	@Override
	protected void onDestroy() {
		// The receiver is unknown when its registration failed; unregistering it then throws.
		try {
			this.unregisterReceiver(sdInfoReceiver);
		} catch (final Exception e) { }
		super.onDestroy();
	}


	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Both the old item (id 1) and group 0, which holds either item, are removed, so exactly
		// one rotate entry is added each time. With auto-rotate off it is item 0, "Rotate on";
		// selecting it enables rotation, so the next preparation shows item 1, "Rotate off".
		menu.removeItem(MENU_ITEM_ROTATE_OFF);
		menu.removeGroup(MENU_ITEM_ROTATE_ON);

		if (this.autoRotateEnabled)
			menu.add(MENU_ITEM_ROTATE_ON, MENU_ITEM_ROTATE_OFF, 199,
					I18n.get("Rotate off"));
		else
			menu.add(MENU_ITEM_ROTATE_ON, MENU_ITEM_ROTATE_ON, 199,
					I18n.get("Rotate on"));

		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.mapView.resumeDrawing();
		
		this.actionBarController.clear();
		this.actionBarController.addAction(this.myLocationAction);
		
		MainLoop.getInstance().addListener(this.mapView);

		// start listening for orientation events
		final SensorManager orientationSensorManager = (SensorManager)this.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		// The result is only logged; if no orientation listener is registered, onSensorChanged is
		// never called and the map never auto-rotates.
		final boolean sensorRegistered = orientationSensorManager.registerListener(this, 
				orientationSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_GAME);
		if(!sensorRegistered)Log.d("Map", "Could not register sensor listener!");
		
		// The position layer receives the same orientation events directly, so it must be a
		// SensorEventListener; this registration's result is not checked.
		orientationSensorManager.registerListener(this.positionLayer, 
				orientationSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_GAME);

		
		// (re)start currentPositionListener
		GlobalDataManager.getInstance().startLocationListeners(this.currentPositionListener, 
				2147483647L);
	}


	@Override
	public void onSensorChanged(final SensorEvent event) {
		// values[0] of the orientation sensor is the azimuth in degrees from 0 to 360, and it is
		// mapped into (-180, 180], so 350 becomes -10.
		if (this.autoRotateEnabled && event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			float newValue = event.values[0] ;
			if(newValue > 180) {
				newValue -= 360;
			}
			// if the angle flips the 0° direction, we need to reset the rotation value,
			// otherwise we generate a "garbage average"
			final boolean orientationFlipped = newValue < 0 && this.rotation.get() > 0 
					|| newValue > 0 && this.rotation.get() < 0; 
			// Example: with an average of 179, a new heading of -179 would pull the average
			// towards 0, the opposite direction; resetting discards the old values before -179 is
			// added.
			if(orientationFlipped) {
				this.rotation.reset();
			}
			this.rotation.addValue(newValue);
			this.mapView.setMapRotation((float)this.rotation.get());
		}
	}

	@Override
	public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
	}

	private ActionBarController actionBarController;
	private GlobalDataManager.CurrentOdvListener currentPositionListener;

	private ImageButton myLocationAction;

	private boolean autoRotateEnabled;
	protected MapSurfaceView mapView;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The activity's own handling runs first and its result is returned; the map view gets
		// every touch event regardless of that result.
		boolean ret = super.onTouchEvent(event);
		this.mapView.onTouchEvent(event);
		return ret;
	}
	/**
	 * Makes the same registration as onResume, with the same very long interval.
	 */
	protected void startPositionListener() {
		GlobalDataManager.getInstance().startLocationListeners(this.currentPositionListener, 
				2147483647L);
	}
	/**
	 *  Detect if external storage is in correct mode (read-write) and inform the storage manager
	 */
	private final BroadcastReceiver sdInfoReceiver = 
		new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					// A mounted volume flagged read-only in the extras counts as absent, and an
					// unmount always marks storage absent. Missing extras or a missing action
					// throw into the catch below and leave the storage state unchanged.
					if (intent.getAction().equals(
							android.content.Intent.ACTION_MEDIA_MOUNTED)) {
						boolean readonly = intent.getExtras().getBoolean("read-only");
						ExternalStorageManager.getInstance().setExternalStoragePresent(!readonly);
					}
					else if(intent.getAction().equals(
							android.content.Intent.ACTION_MEDIA_UNMOUNTED)) {
						ExternalStorageManager.getInstance().setExternalStoragePresent(false);					
					}
				}
				catch(Exception ex) {
					//  ignore
				}
			}
	};

}
