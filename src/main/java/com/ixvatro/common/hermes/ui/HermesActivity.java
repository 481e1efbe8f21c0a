/*
 * Runs the full-screen trip companion screen. onCreate reads the selected trip, the origin, the
 * destination and the departure-or-arrival mode from GlobalDataManager, builds a HermesController
 * over the container layout and hands it the trip, then binds HERMESService, registers a
 * minute-tick receiver and checks GPS, the clock offset and text-to-speech data. Setup problems
 * are raised through numbered dialogs that onCreateDialog builds, and the gpsEnabled and
 * correctTime flags decide whether the status button is shown; clicking it reopens the matching
 * dialog. Menu items and the back-press confirmation lead to the controller or to shutDown, which
 * releases the speech engine, unbinds the service and finishes with a slide-out animation, while
 * onDestroy unregisters both receivers and releases everything again.
 */
package com.ixvatro.common.hermes.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.PixelFormat;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.HERMESService;
import com.ixvatro.common.hermes.HermesSettings;
import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.speech.textToSpeech.TextToSpeechEngine;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;

/**
 * Hermes is a digital assistant that accompanies a user on public transit trips.
 * 
 * @deprecated Don't maintain this class anymore(!)
 * 
 * @see HermesController
 *
 */
@Deprecated
public class HermesActivity extends Activity {
	/**
	 * Dialog ids passed to showDialog, which onCreateDialog maps to their builder methods;
	 * DIALOG_PAST_TRIP is public, so code outside this class can request it too.
	 */
	private static final int DIALOG_DATE_SETTINGS=2;
	private static final int DIALOG_GPS_SETTINGS=1;
	private static final int DIALOG_TURN_OFF=3;
	private static final int DIALOG_TTS_MISSING_LANGUAGE = 4;
	public static final int DIALOG_PAST_TRIP=5;
	
	/**
	 * Menu item ids added in onCreateOptionsMenu and matched in onMenuItemSelected.
	 */
	private static final int MENU_ITEM_TURN_OFF = 0;
	private static final int MENU_ITEM_MARK_AS_DONE = 1;
	private static final int MENU_ITEM_SOUND_SETTINGS = 2;
	private static final int MENU_ITEM_UPLOAD_LOG = 3;
	
	/**
	 * Preference flag stored once the TTS data check has finished; while it is true, onCreate
	 * skips the check activity and treats voice data as present.
	 */
	private static final String KEY_PREFS_TTS_CHECKED = "HermesActivity.KeyPrefsTTSChecked";
	
	/**
	 * Request codes that onActivityResult uses to tell the results of the TTS check, location
	 * settings and date settings screens apart.
	 */
	private static final int REQUEST_CODE_TTS = 12;
	private static final int REQUEST_CODE_GPS = 13;
	private static final int REQUEST_CODE_DATE = 14;	
	
	private static final String LOG_TAG = "HermesActivity";
	
    /**
     * Filters built once in the static block; timeIntentFilter is registered only when the date
     * dialog is created, and minuteIntentFilter is registered in onCreate.
     */
    static IntentFilter timeIntentFilter;
    static IntentFilter minuteIntentFilter;
	
	static{
		timeIntentFilter = new IntentFilter();
		timeIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
		timeIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		
        minuteIntentFilter = new IntentFilter();
        minuteIntentFilter.addAction(Intent.ACTION_TIME_TICK);
	}
	/**
	 * Stores the GPS provider state in gpsEnabled, which hideStatusButton and the status button's
	 * click handler consult later.
	 */
	private void checkIfGPSIsEnabled() {
		LocationManager lm = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);    	
		
		if(!gpsEnabled)
			showDialog(DIALOG_GPS_SETTINGS);    	
	}
	/**
	 * ServerTimeDifference is read as a Long in milliseconds, and an absolute value under 180000
	 * (three minutes) counts as correct; for example, an offset of -200000 gives 200000, so
	 * correctTime becomes false and the date dialog opens.
	 */
	private void checkServerTimeDifference() {
		long serverTimeDiff = ((Long)GlobalDataManager.getInstance().getGlobalValue("ServerTimeDifference")).longValue();
		if (Math.abs(serverTimeDiff) < 180000){
			correctTime = true;
		} else{
			correctTime = false;
			showDialog(DIALOG_DATE_SETTINGS);
		} 
   	
	}
	/**
	 * Does not complete synchronously!
	 */
	public void checkTTSAvailable(){
		// The result arrives in onActivityResult under REQUEST_CODE_TTS, which passes it on to
		// checkTTSReturnCode.
		Intent checkIntent = new Intent();
        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        startActivityForResult(checkIntent, REQUEST_CODE_TTS);
	}
	/**
	 * Also called directly from onCreate with CHECK_VOICE_DATA_PASS once an earlier check has been
	 * recorded in preferences.
	 */
	public void checkTTSReturnCode(int resultCode){
		// Fallback used when the client_language resource cannot be read.
		String ttsLanguage = "en";
		
		if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
        	// success, create the TTS instance
           try{
        	   ttsLanguage = getResources().getString(R.string.client_language);   
           }catch(RuntimeException e){
        	   // The dialog only informs the user; the engine below is still created, using the
        	   // fallback "en".
        	   showDialog(DIALOG_TTS_MISSING_LANGUAGE);
           }
                     
           // The engine uses the chosen language plus the map locale from hermesSettings and is
           // handed to the controller.
           ttsEngine = new TextToSpeechEngine(getApplicationContext(), ttsLanguage, hermesSettings.mapLocale);   
           controller.setTTSEngine(ttsEngine);
           
        } else if(resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL){
        	// voice data check failed, request installation
        	Intent installIntent = new Intent();
            // Only CHECK_VOICE_DATA_FAIL opens the installer; any other non-pass code leaves
            // ttsEngine unset.
            installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
            startActivity(installIntent);
        }
		
		// The flag is stored whatever the result code was, so later launches go straight to the
		// pass branch without checking again.
		SharedPreferences preferences = ProfileManager.getInstance().getAppPreferences();
		Editor edit = preferences.edit();
		edit.putBoolean(KEY_PREFS_TTS_CHECKED, true);
		edit.commit();
	}
	
	/**
	 * serviceIsRunning is set when bindService is called rather than when the connection arrives,
	 * so an unbind can happen before onServiceConnected has run.
	 */
	public void doBindHermesService() {
		bindService(new Intent(getApplicationContext(), HERMESService.class), this.hermesConnection, Context.BIND_AUTO_CREATE);
		serviceIsRunning = true;
	}
	public void doUnbindHermesService() {
		// The guard means that, of shutDown, onTurnedOffAutomatically and onDestroy, only the
		// first caller actually unbinds.
		if(serviceIsRunning) {
			unbindService(this.hermesConnection);
			serviceIsRunning = false;
		}
	}
	protected void hideStatusButton() {
		// With either flag false, this method leaves the button as it is.
		if(correctTime && gpsEnabled){
			findViewById(R.id.hermes_status_button).setVisibility(View.GONE);
	   	    TextView currentPositionLabel = (TextView) findViewById(R.id.current_position_label);	   	    
	   	    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)currentPositionLabel.getLayoutParams();
	   	    // Re-anchors the position label to the options button so the label takes the space the
	   	    // hidden status button left.
	   	    params.addRule(RelativeLayout.LEFT_OF, findViewById(R.id.control_center_button).getId());
		}
	}
	/**
	 * Can be called off the UI thread, so the flag is set at once and the view change is posted to
	 * the UI thread.
	 */
	public void localTimeMatchesServerTime(boolean result){
		this.correctTime = result;
		runOnUiThread(new Runnable(){
			public void run() {
				if(correctTime){
					hideStatusButton();
				} else{
					showStatusButton();
				}
			}
			
		});
	}
	protected void markAsDoneButtonPressed() {
		this.controller.newCurrentByUser();
	}
	
	protected void showStatusButton() {
		final ImageButton iconButton = (ImageButton) findViewById(R.id.hermes_status_button);
   	    iconButton.setVisibility(View.VISIBLE);  	    
   	    TextView currentPositionLabel = (TextView) findViewById(R.id.current_position_label);
   	    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)currentPositionLabel.getLayoutParams();
   	    // The label now sits left of the status button, the reverse of hideStatusButton.
   	    params.addRule(RelativeLayout.LEFT_OF, iconButton.getId());
   	    iconButton.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				// Both checks run in turn, so with both flags false both dialogs are requested.
				if (!correctTime)
					showDialog(DIALOG_DATE_SETTINGS);
				if (!gpsEnabled)
					showDialog(DIALOG_GPS_SETTINGS);
				
				// The flags change only in the dialogs and in onActivityResult, so a click hides
				// the button only if both problems had already been resolved.
				if (correctTime && gpsEnabled){
					hideStatusButton();
				}
				
				
			}
   			
   		});
	}
	
	/**
	 * The speech engine is released and nulled first so that onDestroy, which repeats the release,
	 * skips it; then the service is unbound and the activity finishes.
	 */
	protected void shutDown(){
		if(ttsEngine != null){
			ttsEngine.shutdown();	
			ttsEngine = null;
		}		
		this.doUnbindHermesService();					
		finish();		
		// No enter animation; this screen slides out to the bottom.
		overridePendingTransition(0,R.anim.slide_out_to_bottom);
	}
	protected void soundSettingsButtonPressed() {
		// The dialog changes soundSettings on the same HermesSettings instance that was given to
		// the controller in onCreate.
		HermesSoundSettingsDialog soundSettingsDialog = new HermesSoundSettingsDialog(this, hermesSettings);
				
		soundSettingsDialog.show();
	}
	protected void turnOffButtonPressed() {
		
		// Progress is read before controller.onDestroy so it can be sent as the event label.
		int progress = controller.getProgress();
		
		StateManager.getInstance().trackEvent("Hermes", "TurnedOff", String.valueOf(progress), 1);
		
		// The controller is torn down before shutDown releases the engine and service; the
		// past-trip dialog passes true here instead of false.
		controller.onDestroy(false);
		shutDown();
		
	}
	/**
	 * Asks for confirmation first. The upload itself runs in LogUploadTask, off the UI thread.
	 */
	protected void uploadLogButtonPressed() {
		// Captured because inside the listener, this refers to the anonymous listener.
		final HermesActivity activity = this;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.information);
		builder.setMessage(R.string.upload_log_hint);
		builder.setPositiveButton(R.string.upload_log, new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				new LogUploadTask(activity).execute();
			}
		});
		builder.setNegativeButton(android.R.string.cancel , new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();			
			}
		});
		builder.create().show();
	}
	private AlertDialog.Builder initSetDateDialog(AlertDialog.Builder builder){
		
		
        return builder;
	}
	/**
	 * Back never leaves directly; it opens the confirmation dialog, whose positive button calls
	 * turnOffButtonPressed.
	 */
	public void onBackPressed(){		
		showDialog(DIALOG_TURN_OFF);
	}
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	// requestWindowFeature has to run before setContentView, or Android throws.
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);   		
        // The volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

       	getWindow().setFormat(PixelFormat.RGBA_8888);
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
    		        
        setContentView(R.layout.activity_hermes);

        Log.d(LOG_TAG, "onCreate");
        
        // Initialises the ProfileManager singleton with the application context before
        // getAppPreferences is used further down.
        ProfileManager.getInstance(getApplicationContext());
               
        hermesSettings = new HermesSettings();
        
        LinearLayout container = (LinearLayout) findViewById(R.id.container);
        controller = new HermesController(this, container);
        controller.setHermesSettings(hermesSettings);
        
        // SelectedTrip has to be stored before this screen starts; origin and destination are
        // copied so the controller gets its own objects.
        Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");     
        Odv tripOrigin = trip.getOrigin().copy();
        Odv tripDest = trip.getDestination().copy();
        // The reference time is one minute before departure; a departure stamp of 1000000 ms gives
        // 940000.
        long tripOrigTime = trip.getRealtimeDepartureStamp() - 60000;
        
        
        
        // The user's own origin and destination are only logged, and the try block keeps a null
        // value from stopping onCreate.
        Odv selOrigin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
        Odv selDest = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
        
        try{
        	Log.d(LOG_TAG, "trips's origin: " + tripOrigin.toString() + " selectedOrigin: " + selOrigin.toString());
        	Log.d(LOG_TAG, "trip's destin: " + tripDest.toString() + " selectedDest: " + selDest.toString());
        	
        }catch(Exception err){
        	err.printStackTrace();
        }
        String depOrArrOrNull = (String)GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
        // Only the exact string "arr" selects arrival mode; null or any other value means
        // departure.
        boolean isArrivalTime = depOrArrOrNull != null && depOrArrOrNull.equals("arr");
         
        if(isArrivalTime){
        	// In arrival mode the reference time is one minute before arrival instead.
        	tripOrigTime = trip.getRealtimeArrivalStamp() - 60000;
        }
		this.controller.initViewsWithTrip(trip, tripOrigin, tripDest, isArrivalTime, tripOrigTime);
       
        
        
        
        
        final ImageButton optionsButton = (ImageButton) findViewById(R.id.control_center_button);
        optionsButton.setOnClickListener(new View.OnClickListener(){
	 		    
			public void onClick(View v) {
				// Opens the same menu built in onCreateOptionsMenu.
				openOptionsMenu();
				
			}
        });
        
        SharedPreferences preferences = ProfileManager.getInstance().getAppPreferences();
        boolean ttsChecked = preferences.getBoolean(KEY_PREFS_TTS_CHECKED, false);
		// The first launch runs the asynchronous check; later launches assume a pass and build the
		// engine at once.
		if (!ttsChecked){
			checkTTSAvailable();	
			
		} else {
			checkTTSReturnCode(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		}   
		
		// listen for minutes change:        
        registerReceiver(minuteChangeReceiver, minuteIntentFilter);
		
		// check local settings:
        this.checkIfGPSIsEnabled();
        // Each check may request its own dialog, so with both failing the GPS dialog and then the
        // date dialog are requested.
        this.checkServerTimeDifference();
		
		// Unbound by shutDown, onTurnedOffAutomatically or onDestroy.
		this.doBindHermesService();
		
		// Tracking starts only for a non-empty configured id, and onDestroy stops it.
		String userId = AppConfig.getInstance().GoogleAnalytics_UA;
		if(userId != null && userId.length() > 0){
			StateManager.getInstance().startGoogleAnalytics(userId, this.getApplication());
		}
    }


	/**
	 * Set when the service connection arrives and cleared on disconnect, so it is null until then.
	 */
	protected HERMESService hermesService;      
    HermesController controller;           
    
    /** boolean indicating HermesService has been bound.*/
    private boolean serviceIsRunning;
    
    /**
     * Null until the TTS check passes, and again after shutDown or onDestroy.
     */
    TextToSpeechEngine ttsEngine;
       
    // these two flags track whether the local settings are configured properly.
    boolean gpsEnabled = false;
    boolean correctTime = false;
    
    HermesSettings hermesSettings;
    
	/**
	 * The binder is cast to HERMESService.LocalBinder, so this connection expects the in-process
	 * service; the service is then given this activity class, with null as the second argument.
	 */
	private final ServiceConnection hermesConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {

			hermesService = ((HERMESService.LocalBinder) service).getService();
			hermesService.setMainActivityClass(HermesActivity.class, null);
		}

		public void onServiceDisconnected(ComponentName className) {
			hermesService = null;			
		}
	};
	
	private Dialog createDateSettingsDialog(){
		
		// Managed dialogs are created once per id, so this registration happens on first creation;
		// Ignore, the return from date settings, and onDestroy unregister it.
		registerReceiver(changedTimeReceiver, timeIntentFilter);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.warning);		
		builder.setMessage(R.string.hermes_time_difference);
		builder.setPositiveButton(R.string.goto_settings, new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();								
				Intent intent = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
				// Returning from the settings screen lands in onActivityResult under
				// REQUEST_CODE_DATE.
				startActivityForResult(intent, REQUEST_CODE_DATE);
			}
		});
		builder.setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
				try{
					unregisterReceiver(changedTimeReceiver);					
				}catch(IllegalArgumentException e) {
					Log.e(LOG_TAG, e.getLocalizedMessage());
				}
				correctTime = false;
				dialog.dismiss();
				// Ignoring marks the clock as wrong and shows the status button, which can reopen
				// this dialog later.
				showStatusButton();
			}
		});
		return builder.create();
		
	}
	
    private Dialog createGPSSettingsDialog(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(R.string.hint);
    	builder.setMessage(R.string.gps_disabled);
    	builder.setPositiveButton(R.string.goto_settings, new DialogInterface.OnClickListener() {			
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();								
    			Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    			// On return, onActivityResult reads the GPS provider again and shows or hides the
    			// status button.
    			startActivityForResult(intent, REQUEST_CODE_GPS);
    		}
    	});
    	builder.setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {			
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();				
    			gpsEnabled = false;
    			// As with the date dialog, the status button stays as a way back to these
    			// settings.
    			showStatusButton();
    		}
    	});
    	return builder.create();
    }
    private Dialog createPastTripDialog(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(R.string.information);		
    	builder.setMessage(R.string.hermes_past_trip);
    	builder.setPositiveButton(R.string.hermes_plan_another_trip, new DialogInterface.OnClickListener() {			
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    			// The dialog cannot be cancelled, so this button is its only exit, and it passes
    			// true where turnOffButtonPressed passes false.
    			controller.onDestroy(true);
    		
    		}
    	});
    	builder.setCancelable(false);
    	return builder.create();
    }
    /** if language isn't supported by the android system, we report an error and fall back to English */
    private Dialog createTTSMissingLanguage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	
		builder.setTitle(R.string.hint);
		builder.setMessage(R.string.tts_language_not_available);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {			
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    			
    		}
    	});
		return builder.create();
	}
	
	private Dialog createTurnOffDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.hint);
		builder.setMessage(R.string.hermes_turn_off);
		
    	// Not cancellable, so only the two buttons close it.
    	builder.setCancelable(false);
    	builder.setPositiveButton(R.string.turn_off, new DialogInterface.OnClickListener() {			
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    			
    			// Confirming runs the same path as the Turn off menu item.
    			turnOffButtonPressed();
    		}
    	});
    	builder.setNegativeButton(R.string.oh_no, new DialogInterface.OnClickListener() {			
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    			
    		}
    	});
		return builder.create();
	}

	/** BroadcastReceiver that updates the clock every minute. */
    private final BroadcastReceiver minuteChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	Log.d(LOG_TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>   minute change receiver fired...");
        	long nowAt = SystemClock.elapsedRealtime();
        	String action = intent.getAction();
        	// Only ACTION_TIME_TICK reaches the controller; the timing uses elapsedRealtime, which
        	// is unaffected by changes to the wall clock, and is logged in milliseconds.
        	if (Intent.ACTION_TIME_TICK.equals(action)) {
        		controller.minuteChanged();
                
            }
        	Log.d(LOG_TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> BENCHMARK   done: " + ((SystemClock.elapsedRealtime() - nowAt)) + " [ms]");   
        }
    };
    /** BroadcastReceiver that catches when system time changes. */
    private final BroadcastReceiver changedTimeReceiver = new BroadcastReceiver() {
		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // Both a clock change and a time zone change make the controller refresh its times.
            if (Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
            	controller.updatedTime();
            }
        }
    
    };
    
    /** create menu that contains these entries:
     * 1) turn Hermes off
     * 2) mark trip event as done
     * 3) sound settings
     * 4) upload logfile to server (if enabled) */
    
    public boolean onCreateOptionsMenu(Menu menu){
    	
    	menu.add(Menu.NONE, MENU_ITEM_TURN_OFF, Menu.NONE , R.string.turn_off);
    	menu.add(Menu.NONE, MENU_ITEM_MARK_AS_DONE, Menu.NONE , R.string.mark_trip_event_as_done);
    	menu.add(Menu.NONE, MENU_ITEM_SOUND_SETTINGS, Menu.NONE, R.string.sound_settings);
    	// The upload entry appears only when log files are enabled in AppConfig.
    	if(AppConfig.getInstance().HERMES_LogFileIsEnabled){
    		menu.add(Menu.NONE, MENU_ITEM_UPLOAD_LOG, Menu.NONE, R.string.upload_log);
    	}
    	
    	
    	return super.onCreateOptionsMenu(menu);
    }
    
	/**
	 * Each id is checked in turn, and unknown ids go to the framework.
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == MENU_ITEM_TURN_OFF){
			turnOffButtonPressed();
			return true;
		}
		if (MENU_ITEM_MARK_AS_DONE == item.getItemId()){
			markAsDoneButtonPressed();
			return true;
		}
		if (MENU_ITEM_SOUND_SETTINGS == item.getItemId()){
			soundSettingsButtonPressed();
			return true;
		}
		if (MENU_ITEM_UPLOAD_LOG == item.getItemId()){
			uploadLogButtonPressed();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * Only the service is unbound; the activity stays open.
	 */
	public void onTurnedOffAutomatically(){
		
		doUnbindHermesService();
		
	}	
	public void replanTrip(Odv origin, Odv destination){
		
		GlobalDataManager globalData = GlobalDataManager.getInstance();
    	// Stores the new endpoints, with a start time one minute before now, for the screen that
    	// plans the trip; with now at 1000000 ms, 940000 is stored.
    	globalData.saveGlobalValue("Origin", origin);
        globalData.saveGlobalValue("Destination", destination);
        
        globalData.saveGlobalValue("DateTime", new Long(System.currentTimeMillis() - 1000*60));
        // Closes this screen once the values are stored.
        shutDown();
	}
	@Override
	protected void onDestroy() {

		
		super.onDestroy();
		// Each unregister is wrapped because the receiver may never have been registered
		// (changedTimeReceiver only is when the date dialog was created) or may already be
		// unregistered.
		try{
			unregisterReceiver(changedTimeReceiver);	
		}catch(IllegalArgumentException e){
			// do nothing, already unregistered...
		}
		try{
			unregisterReceiver(minuteChangeReceiver);
		}catch(IllegalArgumentException e){
			
		}
		// Releases the engine and the service again for the case where shutDown did not run, such
		// as when the system destroys the activity.
		if(ttsEngine != null){
			ttsEngine.shutdown();
			ttsEngine = null;
		}
		this.doUnbindHermesService();
		StateManager.getInstance().stopGoogleAnalytics();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Dispatches by request code; unknown codes go to the superclass.
		if (REQUEST_CODE_TTS == requestCode) {
               checkTTSReturnCode(resultCode);     		 
		} else if(REQUEST_CODE_GPS == requestCode) {
			// check if GPS setting has been activated or NOT.
			LocationManager lm = 
				    (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
			// Reads the provider again, since the user may or may not have switched GPS on.
			gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);  
			
			if(gpsEnabled){
				hideStatusButton();
			} else{
				showStatusButton();
			}
		} else if(REQUEST_CODE_DATE == requestCode) {
			try{
				// The date settings screen is closed, so clock changes no longer need watching.
				unregisterReceiver(changedTimeReceiver);
			}catch(IllegalArgumentException e){
				//do nothing...
			}
			
		} 
		else{
			super.onActivityResult(requestCode, resultCode, data);
		}
           
       
	}
        
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		// Unknown ids fall through to the superclass.
		if (DIALOG_DATE_SETTINGS == id){
			return createDateSettingsDialog();                 
       }else if (DIALOG_GPS_SETTINGS == id ){
    	   return createGPSSettingsDialog();
       } else if (DIALOG_TURN_OFF == id ){
    	   return createTurnOffDialog();
       } else if (DIALOG_TTS_MISSING_LANGUAGE == id ){
    	   return createTTSMissingLanguage();
       } else if (DIALOG_PAST_TRIP == id ){
    	   return createPastTripDialog();
       }
		return super.onCreateDialog(id);
	}
	
}
