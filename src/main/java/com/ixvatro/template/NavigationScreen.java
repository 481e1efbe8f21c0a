package com.ixvatro.template;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.MapView;
import com.ixvatro.common.map.layer.CurrentPositionLayer;
import com.ixvatro.common.map.layer.GISVectorLayer;
import com.ixvatro.common.map.layer.LineLayer;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.map.tooltip.TooltipListener;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.RunningAverage;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Map screen that rotates the map with the smoothed compass heading. Its map controls fade out 2 s
 * after the last touch.
 */
public class NavigationScreen extends Activity implements TooltipListener, SensorEventListener {
	
	public static final String STATE_Navigation = "Navigation.Running";

	private String state;
	private ActionBarController actionBarController;
	private MapView mapView = null;
	protected Timer controlFadeTimer;	
	private AlphaAnimation fadeOutAnimation;
	private LinearLayout mapControls;
	private RelativeLayout mapFrame;
	
	private GestureDetector gestureDetector;
	
	// Running average of the compass heading
	private final RunningAverage rotation = new RunningAverage(10);
	
	// Current route layer
	private LineLayer routeLayer;
	
	// Current position layer
	private CurrentPositionLayer positionLayer;
	
	
	// Set up map controls and their fade-out animation
	protected void initMapControls() {
		mapControls = (LinearLayout) getLayoutInflater().inflate(R.layout.map_controls, null);
			
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mapFrame.addView(mapControls, lp);
		
		// Init fade-out animation
		fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnimation.setDuration(2000);
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationEnd(Animation animation) {
				// An alpha animation does not keep its end state, so the controls are hidden
				// explicitly once the fade ends.
				mapControls.setVisibility(View.INVISIBLE);
			}
		});
		
		// Initialize copyright label
		TextView mapCopyright = (TextView)mapFrame.findViewById(R.id.map_copyright);
		if (mapCopyright != null)
			mapCopyright.setText(AppConfig.getInstance().Map_Copyright);
	}

	protected void initNavigation(Intent intent) {
		//get stuff from activity intent
		Odv odv = GlobalDataManager.getInstance().getCurrentOdv();
		
		double longitude = 4471098.00000000; double latitude = 827000.00000000;
				
		if (odv == null || !odv.hasValidCoordinates()) {
			// Try to find coordinates passed by activity parameters if there is no local odv set
			if (intent != null) {
				Trip trip = (Trip) intent.getSerializableExtra("Trip");
				
				if (trip != null) {
					longitude = trip.getOrigin().getCoordX();
					latitude = trip.getOrigin().getCoordY();
				}
			}
		} else {
			longitude = odv.getCoordX();
			latitude = odv.getCoordY();
		}	
		
		// Center on the found position, or on the fixed position if none was found
		mapView.setViewport(longitude, latitude, 8);
		
		// Update map
		mapView.updateAllLayers();
	}

	@Override 
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.navigation_screen);

		mapFrame = (RelativeLayout)findViewById(R.id.map_frame);

		// Map configuration
		MapConfiguration mapConfig = (MapConfiguration)GlobalDataManager.getInstance().getGlobalValue("Navigation.Map.ConfigFile");
		// Without a stored configuration, the map's configured one is loaded, as GISMap does, with a
		// callback that runs initNavigation again.
		if (mapConfig == null) {
			mapConfig = new MapConfiguration(AppConfig.getInstance().Map_Layer1_ConfigFile, 
					new Runnable() { public void run() { initNavigation(getIntent()); } });
		}
		
		// Initialize map view
		this.mapView = new MapView(this, mapConfig, true);
		this.mapView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
		        // Each touch shows the controls and restarts the 2 s countdown, so only the last
		        // touch leads to a fade.
		        // Clearing a running fade posts its end, which hides the controls, so showing them
		        // is posted after it.
		        mapControls.clearAnimation();
		        mapControls.post(new Runnable() { public void run() { mapControls.setVisibility(View.VISIBLE); } });
		        
				// Cancel running timer
				if (controlFadeTimer != null)
					controlFadeTimer.cancel();
		
				// Initialize timer
				controlFadeTimer = new Timer();
				controlFadeTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// TimerTask runs on the timer's own thread, so the animation is started on
						// the UI thread.
						runOnUiThread(new Runnable() { 
							@Override
							public void run() {  
								mapControls.startAnimation(fadeOutAnimation); 
						   }
						});	
					}
				}, 2000);
				
				// Continue
				return false;
			}
		});

		// ActionBar
		View root = findViewById(R.id.navigation_root);
		this.actionBarController = new ActionBarController(root, R.id.action_bar_icon, R.id.action_bar_title_text, R.id.action_bar_action_container);

		// Add GIS vector layer
		GISVectorLayer vectorLayer = new GISVectorLayer(this, this.mapView, mapConfig, R.style.EfaView);
		mapView.getLayers().add(vectorLayer);
		
		// Initialize navigation ODV/point
		initNavigation(getIntent());

		mapFrame.addView(mapView);
		// Added after the map view, so the controls are drawn on top of it.
		initMapControls();
		
		// Add map view to update loop
		MainLoop.getInstance().addListener(mapView);
	}

	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		
		// MDV MapView
		try {			 
			// Exceptions from the map are logged, and the key is then reported as unhandled.
			result = mapView.onKeyDown(keyCode, event);
		 }
		 catch(Exception e) {
			 Log.e("Map", "Exception onKeyDown(): " + e.toString());
		 }
		 return result || super.onKeyDown(keyCode, event);
	}
	
	@Override 
	public boolean onKeyUp(int keyCode, KeyEvent event) {	
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onDestroy() {
		// Stop the fade timer thread
		if (controlFadeTimer != null)
			controlFadeTimer.cancel();
		super.onDestroy();
	}
	
	/**
	 * MENU
	 */
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) { 
		switch (item.getItemId()) {
		}
	
		return false;
	}

	@Override 
	public void onPause() 
	{
		// Remove map view from update loop
		MainLoop.getInstance().removeListener(mapView);
		
		// Unregister sensor
		SensorManager sensorManager = (SensorManager)getApplicationContext().getSystemService(Activity.SENSOR_SERVICE);	
		sensorManager.unregisterListener(this);
		
		// Remove cached objects to prevent memory leaks
		GlobalDataManager.getInstance().removeGlobalValue("MapCenter");
		
		// Free up allocated map memory
		mapView.freeMemory();
		
		super.onPause();
	}

	@Override 
	public boolean onPrepareOptionsMenu(Menu menu) {
	    // Remove all existing options first
	    for (int i = 0; i < 100; i++) menu.removeItem(i);
	    
	    return true;
	}
	
	@Override 
	public void onResume() 
	{
		super.onResume();

		// Initialize action bar
		actionBarController.clear();
		
		// Add map view to update loop
		MainLoop.getInstance().addListener(mapView);
		
		// With no configuration or no zoom levels, the user is told and loading is restarted with
		// a fresh retry count.
		if (mapView.getConfig() == null || mapView.getConfig().getNumberOfZoomlevels() == 0) {
			runOnUiThread(new Runnable() { 
				public void run() { 
					Toast.makeText(getApplicationContext(), I18n.get("NoMapConfigLoaded"), Toast.LENGTH_LONG).show();
				}
			});	
			
			mapView.getConfig().resetRetryCount();
			mapView.getConfig().startLoading(getApplicationContext());
		}
		
		// Add this activity to the list of listeners for the compass sensor
		SensorManager sensorManager = (SensorManager)getApplicationContext().getSystemService(Activity.SENSOR_SERVICE);
		Sensor compass = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		
        // Registration fails, for example, when the device has no orientation sensor. The map then
        // simply does not rotate.
        if (sensorManager.registerListener(this, compass, SensorManager.SENSOR_DELAY_GAME) == false)
        {
        	Log.d("Map", "Could not register sensor listener!");
        }
	}

	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		if(event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			float value = event.values[0];
			
			// Translate value into the range -180..180 to match the map's rotation value
			if (value > 180)
				value -= 360.0f;
			
			// Reset running average on 0/360 degree ring translation
			if (value < 0 && rotation.get() > 0 || value > 0 && rotation.get() < 0) rotation.reset();
			rotation.addValue(value);        
			
			// Update map's rotation
			mapView.setMapRotation(((float)rotation.get()));
		}
	}
	
	@Override
	public void onTooltipClicked(Tooltip tooltip) {
		Log.d("Navigation", tooltip.getOdv().getName() + " was clicked!");
	}

	@Override
	public void onTooltipOpened(Tooltip tooltip) {}
	
	@Override
	public boolean onTouchEvent(MotionEvent gesture) {
		boolean result = super.onTouchEvent(gesture);
		
		// A gesture consumed by the detector does not reach the map. Otherwise the map gets the
		// event, and the activity's own result is returned.
		if (gestureDetector != null && gestureDetector.onTouchEvent(gesture))
			return true;
		
		mapView.onTouchEvent(gesture);
		
		return result; 
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {	
		
	}
}
