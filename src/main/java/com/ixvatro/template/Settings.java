/*
 * Shows the app's settings screen and moves each option between its preference widget and the
 * stored profile and app preferences. onCreate inflates the screen and looks up each widget by
 * key, leaving a field null when the screen lacks that key. onResume runs the load methods, which
 * copy stored values into the widgets and attach change listeners. onPause clears the active EFA
 * profile's preferences and then runs the save methods, so only what they write back survives in
 * that profile. Switching the active EFA through the list reloads every profile-bound widget, and
 * a secret-lock switch in the version group unlocks that list.
 */
package com.ixvatro.template;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.Window;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.common.util.SecretLockPreference;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.ICache;
import com.ixvatro.common.util.storage.MapTilesCache;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ui.dialog.EfaSignInDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The load, save and initUI methods are protected and are called from onCreate, onResume and
 * onPause in a fixed order, so a subclass that overrides one keeps that order.
 */
public class Settings extends PreferenceActivity  {

	/**
	 * Each widget field is null until onCreate looks it up and stays null when the inflated screen
	 * has no preference with that key; the load and save methods check for null before use, so a
	 * missing option is simply skipped.
	 */
	private ListPreference openingScreen;
	private ListPreference positioningMode;
	private CheckBoxPreference useRealtime;
	private ListPreference cycleType;
	private ListPreference cycleDuration;
	private EditTextPreference averageCyclingSpeed;
	
	private CheckBoxPreference preferLeastTrafficCyclePath;
	private CheckBoxPreference preferThemedCyclePath;
	private CheckBoxPreference preferPavedCyclePath;
	private CheckBoxPreference preferMainCyclePath;
	private CheckBoxPreference preferSenicCyclePath;
	private CheckBoxPreference preferFlatCyclePath;
	private ListPreference cyclePathType;
	
	private ListPreference routeType;
	private ListPreference lineRestriction;
	private CheckBoxPreference bikeTakeAlong;
	private ListPreference unitOfLength;
	private CheckBoxPreference googleAnalytics;
	private CheckBoxPreference useContacts;
	private CheckBoxPreference mapTileCache;
	private EditTextPreference clearHistory;
	
	private ListPreference walkSpeed;
	private ListPreference walkDuration;
	private CheckBoxPreference useProxFootSearch;
	
	private PreferenceCategory miscGroup;
	private PreferenceCategory versionGroup;
	
	private CheckBoxPreference motTrainAll;
	private CheckBoxPreference motTrainNoICE;
	private CheckBoxPreference motTrainOnlyRegional;
	private CheckBoxPreference motTrainNoSurcharge;
	private CheckBoxPreference motDubaiTaxi;
	private SecretLockPreference debugSwitch;
	private ListPreference efaSystems;
	
	/**
	 * Mobility boxes found on the screen, rebuilt by loadMobilityRestrictions and walked by
	 * saveMobilityRestrictions; it is cleared on each load so repeated loads do not add the same
	 * box twice.
	 */
	private final ArrayList<CheckBoxPreference> mobilityRestrictions = new ArrayList<CheckBoxPreference>();
	/**
	 * Boxes with keys exclMOT_0 to exclMOT_109 that exist on screen, rebuilt on each
	 * loadMOTOptions call and written back through an I18n key lookup in saveMOTOptions.
	 */
	private final ArrayList<CheckBoxPreference> motOptions = new ArrayList<CheckBoxPreference>();
	/**
	 * Boxes trITDepMOT_100 to trITDepMOT_109; together they choose a single stored value for the
	 * key trITDepMOT.
	 */
	private final ArrayList<CheckBoxPreference> feederOptions = new ArrayList<CheckBoxPreference>();
	/**
	 * Intermodal boxes found on the screen, rebuilt by loadIntermodalOptions;
	 * saveIntermodalOptions writes only these keys.
	 */
	private final ArrayList<CheckBoxPreference> intermodalOptions = new ArrayList<CheckBoxPreference>();
	/**
	 * Filled once in onCreate; these widgets are enabled only while the cycle path type is
	 * CUSTOM_ROUTE.
	 */
	private final List<Preference> customCyclePathOptions = new ArrayList<Preference>();
	/**
	 * Null unless ticketing is enabled and TicketingManager created categories; the ticketing load
	 * and save both skip when it is null.
	 */
	private List<PreferenceCategory> ticketingSystems;
	
	/**
	 * add custom cycle path preference for disabling when cycle path is default
	 * @param pref
	 */
	private void addCusomCyclePathPreference(Preference pref){
		// Skipping null here keeps the enable loops in loadCycleOptions free of null checks.
		if (pref != null)
			this.customCyclePathOptions.add(pref);
	}
	
	protected void initUI(){
		// Must run before any findPreference lookup in onCreate, because until the XML is inflated
		// the screen holds no preferences and every lookup returns null.
		addPreferencesFromResource(R.xml.settings);
	}
	
	
	protected void loadCycleOptions() {
		// Re-read on each call, so after a profile switch this reads the newly active EFA's
		// preferences.
		SharedPreferences prefs = ProfileManager.getInstance().getCurrentEfaPrefs();
		
		if (this.bikeTakeAlong != null) {
			boolean value = prefs.getBoolean("bikeTakeAlong",false);
			this.bikeTakeAlong.setChecked(value);
		}
		
		if (this.cycleType != null) {
			// The default from AppConfig is turned into a string because a ListPreference value is
			// a string.
			String value = prefs.getString("cycleType",""+AppConfig.getInstance().Settings_DefaultCycleType);
			
			this.cycleType.setValue(value);
			// getEntry gives the label that belongs to the current value, so the summary shows the
			// readable label rather than the stored code; it is null when the value matches no
			// entry.
			this.cycleType.setSummary(this.cycleType.getEntry());
			
			// Returning false tells the framework not to apply the new value itself, so the
			// handler sets the value and summary by hand; the value is stored only when onPause
			// runs the save methods. The other listeners in this class follow the same pattern.
			this.cycleType.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {
					cycleType.setValue((String)value);
					cycleType.setSummary(cycleType.getEntry());
					return false;
				}
			});
		}
		
		if (this.cycleDuration != null) {
			// Stored as an int but shown in a string list, so it is converted here and parsed back
			// in saveCycleOptions; for example 30 becomes "30" with the summary "30" plus the
			// translated word for minutes.
			int value = prefs.getInt("trITMOTvalue101", AppConfig.getInstance().Settings_DefaultMaxCycleTime);
			
			this.cycleDuration.setValue(""+value);
			this.cycleDuration.setSummary(""+value+" "+I18n.get("Minutes"));
			
			this.cycleDuration.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {
					cycleDuration.setValue((String)value);
					cycleDuration.setSummary(""+value+" "+I18n.get("Minutes"));
					return false;
				}
			});
		}
		if(this.cyclePathType != null){
			// Read through the app-level preference store rather than the profile preferences, and
			// written back the same way in saveCycleOptions; an unset value falls back to
			// EPIC_ROUTE.
			String value = ProfileManager.getInstance().getAppPreference("cyclePathType");
			if(value == null){
				value = "EPIC_ROUTE";
			}
			
			this.cyclePathType.setValue(value);
			this.cyclePathType.setSummary(this.cyclePathType.getEntry());
			
			this.cyclePathType.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {
					cyclePathType.setValue((String)value);
					cyclePathType.setSummary(cyclePathType.getEntry());
					String id = (String)value;
					for(Preference pref : customCyclePathOptions){
						// Enabled exactly when the new id equals CUSTOM_ROUTE ignoring case:
						// "custom_route" enables every custom option, "EPIC_ROUTE" disables them
						// all.
						pref.setEnabled(id.equalsIgnoreCase("CUSTOM_ROUTE"));
					}
					return false;
				}
			});
			// The same rule applied at load time, so the custom options start in the state that
			// matches the stored type.
			for(Preference pref : customCyclePathOptions){
				pref.setEnabled(this.cyclePathType.getValue().equalsIgnoreCase("CUSTOM_ROUTE"));
			}
		}
		//use hiking paths
		if(this.preferThemedCyclePath != null){
			// An absent key reads as false; saveCycleOptions only ever writes true for these
			// boxes.
			this.preferThemedCyclePath.setChecked(prefs.getBoolean("prefHikePath", false));
		}
		
		//use main cycle paths
		if(this.preferMainCyclePath != null){
			this.preferMainCyclePath.setChecked(prefs.getBoolean(this.preferMainCyclePath.getKey(), false));
		}
		
		//use cycle paths with least traffic
		if(this.preferLeastTrafficCyclePath != null){
			this.preferLeastTrafficCyclePath.setChecked(prefs.getBoolean(this.preferLeastTrafficCyclePath.getKey(), false));
		}
		
		//use cycle paths with paved surfaces
		if(this.preferPavedCyclePath != null){
			this.preferPavedCyclePath.setChecked(prefs.getBoolean(this.preferPavedCyclePath.getKey(), false));
		}
		//prefer paths nearer the green..
		if(this.preferSenicCyclePath != null){
			this.preferSenicCyclePath.setChecked(prefs.getBoolean(this.preferSenicCyclePath.getKey(), false));
		}
		
		//average cycling speed
		if(this.averageCyclingSpeed != null){
			// Kept as free text with default "15"; nothing here checks that it is a number, and
			// the summary just appends km/h.
			String value = prefs.getString(this.averageCyclingSpeed.getKey(), "15");
			this.averageCyclingSpeed.setText(value);
			this.averageCyclingSpeed.setSummary(value + " km/h");
			this.averageCyclingSpeed.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object value) {
					averageCyclingSpeed.setText((String)value);
					averageCyclingSpeed.setSummary((String)value + " km/h");
					return false;
				}
			});
		}
		//prefer flat cycle path
		if(this.preferFlatCyclePath != null){
			String value =  prefs.getString(this.preferFlatCyclePath.getKey(), "100");
			// Stored as a string: only "0" checks the box, and any other value, including the
			// default "100", leaves it unchecked.
			this.preferFlatCyclePath.setChecked(value.equals("0"));// 0 = flat riding 
		}

	}
	
	protected void loadEFAOptions() {
		ProfileManager.getInstance().getCurrentEfaPrefs();
		
		if (this.efaSystems != null) {
			// The list value is the active EFA key, so the summary shows that key's label when it
			// is one of the list entries.
			String value = ProfileManager.getInstance().getActiveEfaKey();
			
			this.efaSystems.setValue(value);
			this.efaSystems.setSummary(this.efaSystems.getEntry());
			
			this.efaSystems.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {
					efaSystems.setValue((String)value);
					efaSystems.setSummary(efaSystems.getEntry());
					
					String newEfaAlias = (String) value; 
					
					// Set before the reloads below, because each load method reads
					// getCurrentEfaPrefs and must see the newly chosen profile.
					ProfileManager.getInstance().setActiveEfaKey(newEfaAlias);
					// Reloads the profile widgets, so the next pause writes the new profile's own values.
					loadMOTOptions();
					loadWalkOptions();
					loadMobilityRestrictions();
					loadIntermodalOptions();
					loadJourneySearchOptions();
					loadCycleOptions();
					loadTicketingOptions();
					
					// A profile that requires basic HTTP authentication opens a sign-in dialog for
					// the new alias; the listener still returns false like the others.
					if(ProfileManager.getInstance().getActiveEfa().requiresBasicHTTPAuthentication){
						new EfaSignInDialog(Settings.this, newEfaAlias).show();
					}
					
					return false;
				}
			});
		}
	}
	
	protected void loadIntermodalOptions() {
		SharedPreferences prefs = ProfileManager.getInstance().getCurrentEfaPrefs(); 
		
		// Cleared first because this runs on every resume and on each profile switch; without it
		// the list would grow and the save would handle the same box more than once.
		this.intermodalOptions.clear();
		
		// The cast needs the preference under this key to be a CheckBoxPreference; another type
		// throws ClassCastException.
		final CheckBoxPreference car2go = (CheckBoxPreference) this.findPreference("car2go");
		
		if (car2go != null) {
			this.intermodalOptions.add(car2go);
			
			// Read as a boolean with default unchecked; saveIntermodalOptions writes true or
			// removes the key, so absent means unchecked.
			boolean result = prefs.getBoolean(car2go.getKey(), false);
			
			car2go.setChecked(result);
			
			// The blocks below repeat this pattern for the keys drivenow, nextbike, callabike,
			// car, bicycle and taxi, each only when its box exists.
			car2go.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {
					car2go.setChecked((Boolean)value);
					return false;
				}
			});
		}
		
		final CheckBoxPreference driveNow = (CheckBoxPreference) this.findPreference("drivenow");
		
		if (driveNow != null) {
			this.intermodalOptions.add(driveNow);
			
			boolean result = prefs.getBoolean(driveNow.getKey(), false);
			
			driveNow.setChecked(result);
			
			driveNow.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {
					driveNow.setChecked((Boolean)value);
					return false;
				}
			});
		}
		
		final CheckBoxPreference nextBike = (CheckBoxPreference) this.findPreference("nextbike");
		
		if (nextBike != null) {
			this.intermodalOptions.add(nextBike);
			
			boolean result = prefs.getBoolean(nextBike.getKey(), false);
			
			nextBike.setChecked(result);
			
			nextBike.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {
					nextBike.setChecked((Boolean)value);
					return false;
				}
			});
		}

		final CheckBoxPreference callABike = (CheckBoxPreference) this.findPreference("callabike");

		if (callABike != null) {
			this.intermodalOptions.add(callABike);

			boolean result = prefs.getBoolean(callABike.getKey(), false);

			callABike.setChecked(result);

			callABike.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {
					callABike.setChecked((Boolean)value);
					return false;
				}
			});
		}
		
		final CheckBoxPreference car = (CheckBoxPreference) this.findPreference("car");
		
		if (car != null) {
			this.intermodalOptions.add(car);
			
			boolean result = prefs.getBoolean(car.getKey(), false);
			
			car.setChecked(result);
			
			car.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {
					car.setChecked((Boolean)value);
					return false;
				}
			});
		}
		
		final CheckBoxPreference bike = (CheckBoxPreference) this.findPreference("bicycle");
		
		if (bike != null) {
			this.intermodalOptions.add(bike);
			
			boolean result = prefs.getBoolean(bike.getKey(), false);
			
			bike.setChecked(result);
			
			bike.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {
					bike.setChecked((Boolean)value);
					return false;
				}
			});
		}
		
		final CheckBoxPreference taxi = (CheckBoxPreference) this.findPreference("taxi");
		
		if (taxi != null) {
			this.intermodalOptions.add(taxi);
			
			boolean result = prefs.getBoolean(taxi.getKey(), false);
			
			taxi.setChecked(result);
			
			taxi.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {
					taxi.setChecked((Boolean)value);
					return false;
				}
			});
		}
		
	}
	
	protected void loadJourneySearchOptions() {
		SharedPreferences prefs = ProfileManager.getInstance().getCurrentEfaPrefs();
		
		if (this.routeType != null) {
			// The default comes from AppConfig when the profile has no routeType yet.
			String value = prefs.getString("routeType",AppConfig.getInstance().Settings_DefaultRouteType);
			
			this.routeType.setValue(value);
			this.routeType.setSummary(this.routeType.getEntry());
			
			this.routeType.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {
					routeType.setValue((String)value);
					routeType.setSummary(routeType.getEntry());
					return false;
				}
			});
		}
		
		if (this.lineRestriction != null) {
			// The same stored lineRestriction also decides which train box loadMOTOptions checks.
			String value = prefs.getString("lineRestriction",""+AppConfig.getInstance().Settings_DefaultLineRestriction);
			
			this.lineRestriction.setValue(value);
			this.lineRestriction.setSummary(this.lineRestriction.getEntry());
			
			this.lineRestriction.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {
					lineRestriction.setValue((String)value);
					lineRestriction.setSummary(lineRestriction.getEntry());
					return false;
				}
			});
		}
		
		if (this.useRealtime != null) {
			// only the first configured EFA provides the default
			for (AppConfig.EfaConfig cfg : AppConfig.getInstance().EfaConfigs.values()) {
				// Stored as an int, not a boolean: only 1 checks the box. If EfaConfigs is empty
				// the loop body never runs and the box keeps its current state.
				int value = prefs.getInt("useRealtime", (cfg.UseRealtime) ? 1 : 0);
				boolean result = (value == 1);
				this.useRealtime.setChecked(result);
				break;
			}
		}
	}
	
	protected void loadMiscPreferences() {
		if (this.unitOfLength != null) {
			// Read from the app-level preferences, not the profile, with "m" as the default;
			// saveMiscPreferences writes it back there.
			SharedPreferences prefs = ProfileManager.getInstance().getAppPreferences();
			String value = prefs.getString("UnitOfLength","m");
			this.unitOfLength.setValue(value);
			this.unitOfLength.setSummary(this.unitOfLength.getEntry());
			
			this.unitOfLength.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {
					unitOfLength.setValue((String)value);
					unitOfLength.setSummary(unitOfLength.getEntry());
					return false;
				}
			});
		}
		
		if (this.googleAnalytics != null){
			// Held as a string app preference: never set gives null and an unchecked box, and only
			// the exact text "true" checks it.
			String value = ProfileManager.getInstance().getAppPreference("GoogleAnalytics.Enabled");
			
			if (value == null){
				this.googleAnalytics.setChecked(false);
			}
			else{
				this.googleAnalytics.setChecked(value.equals("true"));
			}
			
		}
		
		
		if (this.clearHistory != null){
			// The text preference serves as a confirmation dialog with its own layout; its change
			// event fires when the dialog is confirmed, and the entered text is never read.
			this.clearHistory.setDialogLayoutResource(R.layout.delet_history_dialog);
			this.clearHistory.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Clears the history and shows a toast; unlike the other listeners this one
					// returns true, so the framework accepts the new value.
					ProfileManager.getInstance().clearHistory();
					
					runOnUiThread(new Runnable() {
						public void run() {
			    			Toast.makeText(getApplicationContext(), I18n.get("HistoryCleared"), Toast.LENGTH_LONG).show();
						}
					});
	    			
					return true;
				}
			});
		}
		
		if (this.mapTileCache != null){
			// A stored "true" marks the tile cache as enabled, and then its size is measured in
			// the background to fill the summary.
			String offlineQuery = ProfileManager.getInstance().getAppPreference("AppCache.Enabled");
			
			if (offlineQuery == null){
				this.mapTileCache.setChecked(false);
			}
			else{
				boolean checkboxVal = offlineQuery.equals("true");
				if(checkboxVal == true){
					// When a MapTilesCache is already registered, the no-argument task measures
					// through ExternalStorageManager; otherwise a new cache is created, registered
					// and measured on its own.
					if(ExternalStorageManager.getInstance().isCacheRegistered(MapTilesCache.class)){
						new CacheSizeTask().execute();
					}
					else{
						MapTilesCache mtc = new MapTilesCache();
						ExternalStorageManager.getInstance().initCache(mtc);
						new CacheSizeTask().execute(mtc);
					}
				}
				
				this.mapTileCache.setChecked(checkboxVal);
			}
			
			this.mapTileCache.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					
					// A fresh cache object each change; it is registered only when no
					// MapTilesCache is registered yet, and only the unregistered branches below
					// use it.
					final MapTilesCache mtc = new MapTilesCache();
					boolean isMapTileCacheRegistered = ExternalStorageManager.getInstance().isCacheRegistered(MapTilesCache.class);
					
					if(!isMapTileCacheRegistered){
						ExternalStorageManager.getInstance().initCache(mtc);
					}
					// delete cache
					if(!(Boolean)newValue){
						// Unchecking with a registered cache clears storage through
						// ExternalStorageManager and marks external storage absent when that clear
						// finishes; otherwise the new cache is force-cleaned on a background
						// thread, then storage is marked absent and the size re-measured so the
						// summary shows the emptied cache.
						if(isMapTileCacheRegistered){
							
							ExternalStorageManager.getInstance().clear(new IGenericProgressListener() {
								
								@Override
								public void onStarted() {
									
								}
								
								@Override
								public void onProgress(long total, long done) {
									
									
								}
								
								@Override
								public void onFinished(boolean hasErrors, String errorDescription) {
									ExternalStorageManager.getInstance().setExternalStoragePresent(false);
									
								}
							});
						}
						else{
							new AsyncTask<Void, Void, Void>() {
								protected Void doInBackground(Void... params) {
									mtc.forceCleanCache();
									return null;
								};
								protected void onPostExecute(Void result) {
									ExternalStorageManager.getInstance().setExternalStoragePresent(false);
									new CacheSizeTask().execute(mtc);
								};
								
							}.execute();
							
						}
						
					}
					else{
						// Checking marks external storage present and re-measures, by the manager
						// when a cache was registered or by the new cache otherwise.
						ExternalStorageManager.getInstance().setExternalStoragePresent(true);
						if(isMapTileCacheRegistered){
							new CacheSizeTask().execute();
						}
						else{
							new CacheSizeTask().execute(mtc);
						}
					}
					

					Boolean offline = (Boolean) newValue;
					// Only the widget changes here; AppCache.Enabled is written from its state in
					// saveMiscPreferences on the next pause.
					mapTileCache.setChecked(offline);
					return false;
				}
			});
		}
		
		if (this.useContacts != null){
			// Same string flag pattern as analytics: null or any text other than "true" leaves the
			// box unchecked.
			String offlineQuery = ProfileManager.getInstance().getAppPreference("UseContacts.Enabled");
			
			if (offlineQuery == null){
				this.useContacts.setChecked(false);
			}
			else{
				this.useContacts.setChecked(offlineQuery.equals("true"));
			}
			
		}
	}
	

	protected void loadMobilityRestrictions() {
		// Cleared first so repeated loads on resume and on profile switch leave each box in the
		// list once.
		this.mobilityRestrictions.clear();
		
		SharedPreferences prefs = ProfileManager.getInstance().getCurrentEfaPrefs();
		
		final CheckBoxPreference noStairs = (CheckBoxPreference) this.findPreference("noSolidStairs");
		
		if (noStairs != null) {
			this.mobilityRestrictions.add(noStairs);
			
			boolean value = prefs.getBoolean(noStairs.getKey(),false);
			
			noStairs.setChecked(value);
			
			// Each restriction has one summary string for the checked state and another for the
			// unchecked state, set here at load and again on every change.
			if (noStairs.isChecked()){
				noStairs.setSummary(R.string.restriction_no_solid_stairs_summary_checked);
			}
			else{
				noStairs.setSummary(R.string.restriction_no_solid_stairs_summary);
			}
			
			noStairs.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {
					noStairs.setChecked((Boolean) value);
					if (noStairs.isChecked()){
						noStairs.setSummary(R.string.restriction_no_solid_stairs_summary_checked);
					}
					else{
						noStairs.setSummary(R.string.restriction_no_solid_stairs_summary);
					}
					return false;
				}
				
			});
		}
		
		
		final CheckBoxPreference noEscalators = (CheckBoxPreference) this.findPreference("noEscalators");
		
		if (noEscalators != null) {
			this.mobilityRestrictions.add(noEscalators);
			
			boolean value = prefs.getBoolean(noEscalators.getKey(),false);
			
			noEscalators.setChecked(value);
			
			if (noEscalators.isChecked()){
				noEscalators.setSummary(R.string.restriction_no_escalators_summary_checked);
			}
			else{
				noEscalators.setSummary(R.string.restriction_no_escalators_summary);
			}
			
			noEscalators.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {
					noEscalators.setChecked((Boolean) value);
					if (noEscalators.isChecked()){
						noEscalators.setSummary(R.string.restriction_no_escalators_summary_checked);
					}
					else{
						noEscalators.setSummary(R.string.restriction_no_escalators_summary);
					}
					return false;
				}
			});
		}
		
		final CheckBoxPreference noElevators = (CheckBoxPreference) this.findPreference("noElevators");
		
		if (noElevators != null) {
			this.mobilityRestrictions.add(noElevators);
			boolean value = prefs.getBoolean(noElevators.getKey(),false);
			
			noElevators.setChecked(value);
			if (noElevators.isChecked()){
				noElevators.setSummary(R.string.restriction_no_elevators_summary_checked);
			}
			else{
				noElevators.setSummary(R.string.restriction_no_elevators_summary);
			}
			noElevators.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {
					noElevators.setChecked((Boolean) value);
					if (noElevators.isChecked()){
						noElevators.setSummary(R.string.restriction_no_elevators_summary_checked);
					}
					else{
						noElevators.setSummary(R.string.restriction_no_elevators_summary);
					}
					return false;
				}
			});
		}
		
		// The wheelchair box may sit under either of two keys; wheelchairImp is tried first and
		// wheelchair only when the first is missing, and the value is stored under whichever key
		// was found.
		CheckBoxPreference preference =(CheckBoxPreference) this.findPreference("wheelchairImp");
		
		if (preference == null) {
			preference = (CheckBoxPreference) this.findPreference("wheelchair");
		}
		
		if (preference != null) {
			
			this.mobilityRestrictions.add(preference);
			
			boolean value = prefs.getBoolean(preference.getKey(),false);
			
			preference.setChecked(value);
			if (preference.isChecked()){
				preference.setSummary(R.string.restriction_need_wheelchair_access_summary_checked);
			}
			else{
				preference.setSummary(R.string.restriction_need_wheelchair_access_summary);
			}
			// The listener works on its preference argument because the local variable is
			// reassigned above and so cannot be captured by the anonymous class.
			preference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {
					((CheckBoxPreference)preference).setChecked((Boolean)value);
					if (((CheckBoxPreference)preference).isChecked()){
						((CheckBoxPreference)preference).setSummary(R.string.restriction_need_wheelchair_access_summary_checked);
					}
					else{
						((CheckBoxPreference)preference).setSummary(R.string.restriction_need_wheelchair_access_summary);
					}
					return false;
				}
			});
		}
		
	}
	
	protected void loadMOTOptions() {
		this.motOptions.clear();
		SharedPreferences prefs = ProfileManager.getInstance().getCurrentEfaPrefs(); 
		// The stored lineRestriction code decides which of the four train boxes starts checked.
		String lineRes = prefs.getString("lineRestriction",""+AppConfig.getInstance().Settings_DefaultLineRestriction);
		
		// Fallback when the stored text is not a number, so such a value is treated as code 400
		// (all trains).
		int lineRestriction = 400;
		try{
			lineRestriction = Integer.parseInt(lineRes);
		}
		catch(Exception ex){
			
		}
		
		// The four train boxes act as one choice, each bound to a lineRestriction code: 400 all,
		// 401 noICE, 403 onlyRegional, 402 noSurcharge. For example, with exclMOT_0 absent and
		// lineRestriction "401", only the noICE box starts checked.
		motTrainAll = (CheckBoxPreference) this.findPreference("exclMOT_0_all");
		
		if (motTrainAll != null) {
			motTrainAll.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {
					boolean b = (Boolean) value;
					
					motTrainAll.setChecked(b);
					
					// Checking one train box unchecks the other three; unchecking leaves none
					// checked, which saveMOTOptions stores as exclMOT_0 = 1.
					if (b) {
						if (motTrainNoICE != null) {
							motTrainNoICE.setChecked(false);
						}
						
						if (motTrainOnlyRegional != null) {
							motTrainOnlyRegional.setChecked(false);
						}
						
						if (motTrainNoSurcharge != null) {
							motTrainNoSurcharge.setChecked(false);
						}
					}
					
					return false;
				}
			});
			
			try {
				// Checked only when exclMOT_0 is not 1 and the code is 400; with exclMOT_0 = 1
				// every train box starts unchecked. getInt throws ClassCastException when the key
				// holds another type, and the catch then checks the box.
				int b = prefs.getInt("exclMOT_0", 0);
				boolean checked = (b == 1) || lineRestriction != 400;
				motTrainAll.setChecked(!checked);
			} catch (Exception e) {
				motTrainAll.setChecked(true);
			}
		}
		
		motTrainNoICE = (CheckBoxPreference) this.findPreference("exclMOT_0_noICE");
		
		
		if (motTrainNoICE != null) {
			motTrainNoICE.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {
					boolean b = (Boolean) value;
					
					motTrainNoICE.setChecked(b);
					
					if (b) {
						if (motTrainOnlyRegional != null) {
							motTrainOnlyRegional.setChecked(false);
						}
						
						if (motTrainNoSurcharge != null) {
							motTrainNoSurcharge.setChecked(false);
						}

						if (motTrainAll != null) {
							motTrainAll.setChecked(false);
						}

					}
					return false;
				}
			});
			
			try {
				int b = prefs.getInt("exclMOT_0", 0);
				// Same rule as above, with code 401 for this box.
				boolean checked = (b == 1) || lineRestriction != 401;
				motTrainNoICE.setChecked(!checked);
			} catch (Exception e) {
				motTrainNoICE.setChecked(true);
			}
		}
		
		motTrainOnlyRegional = (CheckBoxPreference) this.findPreference("exclMOT_0_onlyRegional");
		
		if (motTrainOnlyRegional != null) {
			motTrainOnlyRegional.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {
					boolean b = (Boolean) value;
					
					motTrainOnlyRegional.setChecked(b);
					
					if (b) {
						if (motTrainNoSurcharge != null) {
							motTrainNoSurcharge.setChecked(false);
						}
						
						if (motTrainNoICE != null) {
							motTrainNoICE.setChecked(false);
						}

						if (motTrainAll != null) {
							motTrainAll.setChecked(false);
						}
					}
										
					return false;
				}
			});
			
			try {
				int b = prefs.getInt("exclMOT_0", 0);
				// Same rule as above, with code 403 for this box.
				boolean checked = (b == 1) || lineRestriction != 403;
				motTrainOnlyRegional.setChecked(!checked);
			} catch (Exception e) {
				motTrainOnlyRegional.setChecked(true);
			}
		}
		
		motTrainNoSurcharge = (CheckBoxPreference) this.findPreference("exclMOT_0_noSurcharge");
		
		if (motTrainNoSurcharge != null) {
			motTrainNoSurcharge.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {
					boolean b = (Boolean) value;
					
					motTrainNoSurcharge.setChecked(b);
					
					if (b) {
						
						if (motTrainNoICE != null) {
							motTrainNoICE.setChecked(false);
						}
						
						if (motTrainAll != null) {
							motTrainAll.setChecked(false);
						}
						
						if (motTrainOnlyRegional != null) {
							motTrainOnlyRegional.setChecked(false);
						}
					}
										
					return false;
				}
			});
			
			try {
				int b = prefs.getInt("exclMOT_0", 0);
				// Same rule as above, with code 402 for this box.
				boolean checked = (b == 1) || lineRestriction != 402;
				motTrainNoSurcharge.setChecked(!checked);
			} catch (Exception e) {
				motTrainNoSurcharge.setChecked(true);
			}
		}
		
		motDubaiTaxi = (CheckBoxPreference) this.findPreference("exclMOT_dubai_taxi");
		
		if (motDubaiTaxi != null) {
			motDubaiTaxi.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {
					boolean b = (Boolean) value;
					
					motDubaiTaxi.setChecked(b);
										
					return false;
				}
			});
			
			try {
				// Stored as the string "true" or "false", with "true" as the default, so a profile
				// that never set it shows the box checked.
				boolean checked = prefs.getString("dubaiEnableTaxiTrip","true").equals("true");
				motDubaiTaxi.setChecked(checked);
			} catch (Exception e) {
				motDubaiTaxi.setChecked(true);
			}
		}
		
		// Probes exclMOT_0 to exclMOT_109 and keeps the boxes that exist; the train boxes have
		// longer keys and are not matched here.
		for (int i=0;i<110;i++) {
			String key = "exclMOT_" + i;
			
			CheckBoxPreference pref = (CheckBoxPreference) this.findPreference(key);
			
			if (pref != null) {
				this.motOptions.add(pref);
				
				try {
					int b = prefs.getInt(key, 0);
					// A box is checked unless its stored int is 1: stored 1 gives unchecked,
					// absent reads as 0 and gives checked.
					pref.setChecked(b != 1);
				} catch (Exception e) {
					pref.setChecked(true);
				}	
			}
		}
		
		// Each feeder box is unchecked first and then checked only when the stored trITDepMOT
		// string equals its suffix; with nothing stored the default "100" checks trITDepMOT_100.
		for (int i=100;i<110;i++) {
			CheckBoxPreference pref = (CheckBoxPreference) this.findPreference("trITDepMOT_" + i);
			
			if (pref != null) {
				pref.setChecked(false);
				
				this.feederOptions.add(pref);
				
				try {
					// getString throws ClassCastException when the key holds another type, and the
					// catch leaves the box unchecked.
					String s = prefs.getString("trITDepMOT", "100");
					
					if (s != null) {
						if (s.equals(""+i)) {
							pref.setChecked(true);
						}
					}
				} catch (Exception e) {
					pref.setChecked(false);
				}
			}
		}
	}
	
	protected void loadPositioningOptions() {
		
		// Positioning lives in the app-level preferences, so loadEFAOptions does not reload it on
		// a profile switch.
		SharedPreferences prefs = ProfileManager.getInstance(getApplicationContext()).getAppPreferences();
		
		if (this.positioningMode != null) {
			String value = prefs.getString("positioningMode",AppConfig.getInstance().PositioningSetting_Default);
			
			this.positioningMode.setValue(value);
			this.positioningMode.setSummary(this.positioningMode.getEntry());
			
			this.positioningMode.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {
					positioningMode.setValue((String)value);
					positioningMode.setSummary(positioningMode.getEntry());
					return false;
				}
			});
		}
	}
	
	protected void loadAppBehaviourOptions() {
		SharedPreferences prefs = ProfileManager.getInstance(getApplicationContext()).getAppPreferences();
		
		if (this.openingScreen != null) {
			// Falls back to "Last_Used" when no opening screen has been stored.
			String value = prefs.getString("openingScreen","Last_Used");
			
			this.openingScreen.setValue(value);
			this.openingScreen.setSummary(this.openingScreen.getEntry());
			
			this.openingScreen.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {
					openingScreen.setValue((String)value);
					openingScreen.setSummary(openingScreen.getEntry());
					return false;
				}
			});
		}
	}
	
	private void loadTicketingOptions() {
		// TicketingManager fills the categories it created in onCreate; without ticketing there is
		// nothing to load.
		if(ticketingSystems != null){
			TicketingManager.getInstance().loadSettings(ticketingSystems);
		}
	}	
	
	protected void loadVersion() {
		if (this.versionGroup != null) {
			// removeAll drops every child, so after each resume the group holds only what this
			// method adds back: the debug switch, and the EFA list once unlocked.
			this.versionGroup.removeAll();
		}
		
		if (this.versionGroup != null) {
			
			// The version comes from GlobalDataManager; the title is that text prefixed with "v",
			// or "unknown" when it is not set.
			String version = (String)GlobalDataManager.getInstance().getGlobalValue("Version");
			if(version != null)
				this.versionGroup.setTitle("v"+version);
			else
				this.versionGroup.setTitle("unknown");
		}
				
		if (debugSwitch != null) {
			// Added back after the removeAll above so the switch stays on screen.
			this.versionGroup.addPreference(this.debugSwitch);
			
			this.debugSwitch.setListener(new SecretLockPreference.UnlockListener() {
				
				@Override
				public void onUnlocked() {
					// On unlock the EFA list is enabled and filled from every configured EFA,
					// label as entry and map key as value, in keySet order; both arrays are sized
					// to the map so each slot is filled once.
					efaSystems.setEnabled(true);
					
					String[] entries = new String[AppConfig.getInstance().EfaConfigs.size()];
					String[] entryValues = new String[AppConfig.getInstance().EfaConfigs.size()];
					
					int i = 0;
					
					for (String key : AppConfig.getInstance().EfaConfigs.keySet()) {
						entries[i] = AppConfig.getInstance().EfaConfigs.get(key).Label;
						entryValues[i] = key;
						
						i++;
					}
					
					efaSystems.setEntries(entries);
					efaSystems.setEntryValues(entryValues);
					
					// The list joins the version group, loadEFAOptions then binds it to the active
					// key and its change listener, and CLIENT_DEBUG_MODE is saved as "true".
					versionGroup.addPreference(efaSystems);
					
					loadEFAOptions();
					GlobalDataManager.getInstance().saveGlobalValue("CLIENT_DEBUG_MODE", "true");
				}

				@Override
				public void onError() {
					
				}
			});
		}
	}
	
	protected void loadWalkOptions() {
		SharedPreferences prefs = ProfileManager.getInstance().getCurrentEfaPrefs();
		
		if (this.walkSpeed != null) {
			// Walking speed defaults to "normal" when the profile has none.
			String value = prefs.getString("changeSpeed", "normal");
			
			this.walkSpeed.setValue(value);
			this.walkSpeed.setSummary(this.walkSpeed.getEntry());
			
			this.walkSpeed.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {
					walkSpeed.setValue((String)value);
					walkSpeed.setSummary(walkSpeed.getEntry());
					return false;
				}
			});
		}
		
		if (this.walkDuration != null) {
			// Stored as an int with default 10; shown as a string and parsed back in
			// saveWalkOptions.
			int value = prefs.getInt("trITMOTvalue100", 10);
			
			this.walkDuration.setValue(""+value);
			this.walkDuration.setSummary(""+value+" "+I18n.get("Minutes"));
			
			this.walkDuration.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {
					walkDuration.setValue((String)value);
					walkDuration.setSummary(""+value+" "+I18n.get("Minutes"));
					return false;
				}
			});
		}
		
		if (this.useProxFootSearch != null) {
			// The default for the proximity foot search comes from AppConfig.
			boolean value = prefs.getBoolean("useProxFootSearch", AppConfig.getInstance().Settings_DefaultUseProxFootSearch);
			this.useProxFootSearch.setChecked(value);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Must come before super.onCreate and the inflation, since a window feature can only be
		// requested before content is added; later it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		
		this.initUI();
		
	    // Each key must match the XML screen; a missing key leaves the field null and that option
	    // is skipped by its load and save methods.
	    this.positioningMode = (ListPreference) this.findPreference("positioningMode");
	    this.walkSpeed = (ListPreference) this.findPreference("changeSpeed");
	    this.walkDuration = (ListPreference) this.findPreference("trITMOTvalue100");
	    this.useProxFootSearch = (CheckBoxPreference) this.findPreference("useProxFootSearch");
	    this.openingScreen = (ListPreference) this.findPreference("openingScreen");
	    this.routeType = (ListPreference) this.findPreference("routeType");
	    this.lineRestriction = (ListPreference) this.findPreference("lineRestriction");
	    this.useRealtime = (CheckBoxPreference) this.findPreference("useRealtime");
	    this.bikeTakeAlong = (CheckBoxPreference) this.findPreference("bikeTakeAlong");
	    this.cyclePathType = (ListPreference) this.findPreference("cyclePathType");
	    
	    this.preferThemedCyclePath = (CheckBoxPreference) this.findPreference("prefHikePath");
	    addCusomCyclePathPreference(this.preferThemedCyclePath);
	    
	    this.preferMainCyclePath = (CheckBoxPreference) this.findPreference("useSignedRoute");
	    addCusomCyclePathPreference(this.preferMainCyclePath);
		
	    this.preferLeastTrafficCyclePath = (CheckBoxPreference) this.findPreference("usePseudoRouting");
	    addCusomCyclePathPreference(this.preferLeastTrafficCyclePath);
	    
	    this.preferPavedCyclePath = (CheckBoxPreference) this.findPreference("preferAsphaltTracks");
	    addCusomCyclePathPreference(this.preferPavedCyclePath);
	    
	    this.preferSenicCyclePath = (CheckBoxPreference) this.findPreference("preferGreenTracks");
	    addCusomCyclePathPreference(this.preferSenicCyclePath);
	    
	    this.averageCyclingSpeed = (EditTextPreference) this.findPreference("cycleSpeed");
	    addCusomCyclePathPreference(this.averageCyclingSpeed);
	    // Looks up the flat-path box, stores it in the field and registers it as a custom option
	    // in one step.
	    addCusomCyclePathPreference(this.preferFlatCyclePath = (CheckBoxPreference) this.findPreference("elevFac"));
	    
	    this.cycleType = (ListPreference) this.findPreference("cycleType");
	    this.cycleDuration = (ListPreference) this.findPreference("trITMOTvalue101");
		this.versionGroup = (PreferenceCategory) this.findPreference("versionGroup");
		this.googleAnalytics = (CheckBoxPreference) this.findPreference("googleAnalytics");
		this.useContacts = (CheckBoxPreference) this.findPreference("useContacts");
		this.clearHistory = (EditTextPreference) this.findPreference("clearHistory");
		this.unitOfLength = (ListPreference) this.findPreference("unitOfLength");
		this.mapTileCache = (CheckBoxPreference) this.findPreference("appCache");
		this.miscGroup = (PreferenceCategory) this.findPreference("miscGroup");
	    
	    this.efaSystems = (ListPreference) this.findPreference("efaKey");
	    
		this.debugSwitch = (SecretLockPreference) this.findPreference("debugSwitch");
		
		// Ticketing categories get orders from 50 upward, for example two systems get 50 and 51,
		// then the misc group 60 and the version group 100, placing ticketing before those groups;
		// more than ten systems would reach 60 and tie with misc.
		if (TicketingManager.getInstance().isTicketingEnabled()){
			List<PreferenceCategory> createdTicketings = TicketingManager.getInstance().createPreferenceCategories(this, getPreferenceScreen());
			this.ticketingSystems = createdTicketings;
			if (this.ticketingSystems != null) {
				for (int i=0;i<this.ticketingSystems.size();i++) {
					this.ticketingSystems.get(i).setOrder(50 + i);
				}
				
				if (miscGroup != null) {
					miscGroup.setOrder(60);
				}
				this.versionGroup.setOrder(100);
			}
		}
		
		String ua = AppConfig.getInstance().GoogleAnalytics_UA;
		// Analytics starts only with a non-empty tracking id; onDestroy stops it.
		if (ua != null && ua.length() > 0){
			StateManager.getInstance().startGoogleAnalytics(ua,getApplication());
		}
		
		// getIdentifier returns 0 when the app package has no drawable of that name, so the list
		// keeps its default selector and divider.
		int bgResourceId = getResources().getIdentifier("settings_listview_selector", "drawable", getPackageName());
		
		if (bgResourceId > 0) {
			getListView().setSelector(bgResourceId);
		}
		
		bgResourceId = getResources().getIdentifier("settings_listview_divider", "drawable", getPackageName());
		
		if (bgResourceId > 0) {
			getListView().setDivider(getResources().getDrawable(bgResourceId));
			// setDivider takes the drawable's own height, so the fixed height of 3 pixels has to
			// be set after it.
			getListView().setDividerHeight(3);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the analytics start in onCreate.
		StateManager.getInstance().stopGoogleAnalytics();
	}

	@Override
	protected void onPause() {
        // Clears the whole active profile first, so anything in it not written back by the save
        // methods below is dropped; the clear has to come before them or it would erase what they
        // write.
        ProfileManager.getInstance().getCurrentEfaPrefs().edit().clear().commit();
		savePositioningOptions();
		saveAppBehaviourOptions();
		saveMOTOptions();
		saveWalkOptions();
		saveMobilityRestrictions();
		saveIntermodalOptions();
		// Runs after saveMOTOptions, so when the lineRestriction list exists its value replaces
		// the code the train boxes wrote.
		saveJourneySearchOptions();
		saveCycleOptions();
		saveEFAOptions();
		saveMiscPreferences();
		saveTicketingOptions();
		
		// ProfileManager commits the profile changes before the activity finishes pausing.
		ProfileManager.getInstance().commitCurrentPreferences();
		
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	    
	    // Loads the widgets from storage on every resume; the EFA list is bound after the other
	    // loads and loadVersion runs last because it rebuilds the version group.
	    loadPositioningOptions();
	    loadAppBehaviourOptions();
	    loadMOTOptions();
	    loadWalkOptions();
	    loadMobilityRestrictions();
	    loadIntermodalOptions();
	    loadJourneySearchOptions();
	    loadCycleOptions();
	    loadMiscPreferences();
	    loadEFAOptions();
	    loadTicketingOptions();
	    
		loadVersion();
		
		// Reports the Settings state to StateManager each time the screen comes to the front.
		StateManager.getInstance().changeToState("Settings");
	}
	
	protected void saveCycleOptions() {
		SharedPreferences prefs = ProfileManager.getInstance().getCurrentEfaPrefs();
		
		if (this.bikeTakeAlong != null) {
			prefs.edit().putBoolean("bikeTakeAlong", this.bikeTakeAlong.isChecked()).commit();
		}
		
		if (this.cycleType != null) {
			prefs.edit().putString("cycleType", this.cycleType.getValue()).commit();
		}
		
		if (this.cycleDuration != null) {
			// The list values must be integers; parseInt throws NumberFormatException otherwise,
			// for example "45" becomes 45.
			int value = Integer.parseInt(this.cycleDuration.getValue());
			prefs.edit().putInt("trITMOTvalue101", value).commit();
		}
		

		if (cyclePathType != null) {
			// Written to the app-level preferences, matching where loadCycleOptions reads it.
			ProfileManager.getInstance().setAppPreference("cyclePathType", this.cyclePathType.getValue());
		}
		
		//prefer hiking paths
		if(this.preferThemedCyclePath != null){
			// Only true is written; because onPause cleared the profile before this runs, an
			// unchecked box ends with its key absent, which loadCycleOptions reads as false.
			if(this.preferThemedCyclePath.isChecked()){
				prefs.edit().putBoolean(this.preferThemedCyclePath.getKey(),true).commit();
			}
			else{
				prefs.edit().remove(this.preferThemedCyclePath.getKey());
			}
		}
		//prefer main cycle paths
		if(this.preferMainCyclePath != null){
			if(this.preferMainCyclePath.isChecked()){
				prefs.edit().putBoolean(this.preferMainCyclePath.getKey(),true).commit();
			}
			else{
				prefs.edit().remove(this.preferMainCyclePath.getKey());
			}
		}
		
		//prefer cycle paths with least traffic
		if(this.preferLeastTrafficCyclePath != null){
			if(this.preferLeastTrafficCyclePath.isChecked()){
				prefs.edit().putBoolean(this.preferLeastTrafficCyclePath.getKey(),true).commit();
			}
			else{
				prefs.edit().remove(this.preferLeastTrafficCyclePath.getKey());
			}
		}
		
		//prefer cycle paths with paved surface
		if(this.preferPavedCyclePath != null){
			if(this.preferPavedCyclePath.isChecked()){
				prefs.edit().putBoolean(this.preferPavedCyclePath.getKey(),true).commit();
			}
			else{
				prefs.edit().remove(this.preferPavedCyclePath.getKey());
			}
		}
		
		//prefer cycle paths with greener surrounding
		if(this.preferSenicCyclePath != null){
			if(this.preferSenicCyclePath.isChecked()){
				prefs.edit().putBoolean(this.preferSenicCyclePath.getKey(),true).commit();
			}
			else{
				prefs.edit().remove(this.preferSenicCyclePath.getKey());
			}
		}
		
		if(this.averageCyclingSpeed != null){
			prefs.edit().putString(this.averageCyclingSpeed.getKey(), averageCyclingSpeed.getText()).commit();
		}
		if(this.preferFlatCyclePath != null){
			// An unchecked box writes "100", the same as the load default, so an unchecked box and
			// a never-set key read the same way.
			String removePref = "100";
			String addPref = "0"; // terrain coefficient 0 = prefer flat route
			
			if(this.preferFlatCyclePath.isChecked()){
				prefs.edit().putString(this.preferFlatCyclePath.getKey(), addPref).commit();
			}
			else{
				prefs.edit().putString(this.preferFlatCyclePath.getKey(), removePref).commit();
			}
		}
	}
	
	protected void saveEFAOptions() {
		ProfileManager.getInstance().getCurrentEfaPrefs();
		
		if (this.efaSystems != null) {
			// The active EFA key is written from the list on every pause whenever the widget
			// exists.
			ProfileManager.getInstance().setActiveEfaKey(this.efaSystems.getValue());
		}
	}
	
	protected void saveIntermodalOptions() {
		// One editor for all intermodal boxes and a single commit at the end.
		SharedPreferences.Editor prefs = ProfileManager.getInstance().getCurrentEfaPrefs().edit();
		
		for (CheckBoxPreference pref : this.intermodalOptions) {
			if (pref.isChecked()) {
				prefs.putBoolean(pref.getKey(), true);
			}
			else {
				prefs.remove(pref.getKey());
			}
		}
		
		prefs.commit();
	}
	
	protected void saveJourneySearchOptions() {
		SharedPreferences prefs = ProfileManager.getInstance().getCurrentEfaPrefs();
		
		if (this.routeType != null) {
			prefs.edit().putString("routeType", this.routeType.getValue()).commit();
		}
		
		if (this.lineRestriction != null) {
			prefs.edit().putString("lineRestriction", this.lineRestriction.getValue()).commit();
		}
		
		if (this.useRealtime != null) {
			if (this.useRealtime.isChecked()) {
				prefs.edit().putInt("useRealtime",1).commit();
			}
			else {
				prefs.edit().putInt("useRealtime",0).commit();
			}
		}
	}
	
	protected void saveMiscPreferences() {
		SharedPreferences.Editor prefs = ProfileManager.getInstance().getCurrentEfaPrefs().edit();
		
		if (this.unitOfLength != null) {
			// The unit goes to the app preferences and is also handed to
			// ProfileManager.setUnitOfLength.
			ProfileManager.getInstance().getAppPreferences().edit().putString("UnitOfLength", this.unitOfLength.getValue()).commit();
			ProfileManager.getInstance().setUnitOfLength(this.unitOfLength.getValue());
		}
		
		if (this.googleAnalytics != null){
			if(this.googleAnalytics.isChecked()){
				// The analytics box also drives Offline.Departures.Enabled; both flags always get
				// the same value.
				ProfileManager.getInstance().setAppPreference("Offline.Departures.Enabled", "true");
				ProfileManager.getInstance().setAppPreference("GoogleAnalytics.Enabled", "true");
			}
			else{
				ProfileManager.getInstance().setAppPreference("Offline.Departures.Enabled", "false");
				ProfileManager.getInstance().setAppPreference("GoogleAnalytics.Enabled", "false");
			}
		}
		
		if(this.mapTileCache != null){
			if(this.mapTileCache.isChecked()){
				ProfileManager.getInstance().setAppPreference("AppCache.Enabled", "true");
			}
			else{
				ProfileManager.getInstance().setAppPreference("AppCache.Enabled", "false");
			}
		}
		if(this.useContacts != null){
			if(this.useContacts.isChecked()){
				ProfileManager.getInstance().setAppPreference("UseContacts.Enabled", "true");
			}
			else{
				ProfileManager.getInstance().setAppPreference("UseContacts.Enabled", "false");
			}
		}
		
		prefs.commit();
	}
	
	protected void saveMobilityRestrictions() {
		SharedPreferences.Editor prefs = ProfileManager.getInstance().getCurrentEfaPrefs().edit();
		
		for (CheckBoxPreference pref : this.mobilityRestrictions) {
			if (pref.isChecked()) {
				// isChecked is true in this branch, so this always writes true; an unchecked box
				// has its key removed.
				prefs.putBoolean(pref.getKey(), pref.isChecked());
			}
			else {
				prefs.remove(pref.getKey());
			}
		}
		
		prefs.commit();
	}
	
	protected void saveMOTOptions() {
		SharedPreferences.Editor prefs = ProfileManager.getInstance().getCurrentEfaPrefs().edit();
		
		// Handled only when at least one train box exists. The first checked box in the order all,
		// noICE, onlyRegional, noSurcharge wins: for example noICE checked removes exclMOT_0 and
		// writes "401". With none checked, exclMOT_0 = 1 is stored.
		if (motTrainAll != null || motTrainNoICE != null  || motTrainOnlyRegional != null  || motTrainNoSurcharge != null ) {
			if (motTrainAll != null && motTrainAll.isChecked()) {
				prefs.remove("exclMOT_0");
				prefs.putString("lineRestriction", "400");
			}
			else {
				if (motTrainNoICE != null  && motTrainNoICE.isChecked()) {
					prefs.remove("exclMOT_0");
					prefs.putString("lineRestriction", "401");
				}
				else {
					if (motTrainOnlyRegional != null && motTrainOnlyRegional.isChecked()) {
						prefs.remove("exclMOT_0");
						prefs.putString("lineRestriction", "403");
					}
					else {
						if (motTrainNoSurcharge != null && motTrainNoSurcharge.isChecked()) {
							prefs.remove("exclMOT_0");
							prefs.putString("lineRestriction", "402");
						}
						else {
							prefs.putInt("exclMOT_0", 1);
						}
					}
				}
			}
		}
		
		// The taxi flag is written as the string "true" or "false", matching how loadMOTOptions
		// reads it.
		if (motDubaiTaxi != null && motDubaiTaxi.isChecked()) {
			prefs.putString("dubaiEnableTaxiTrip","true");
		}
		else if (motDubaiTaxi != null && !motDubaiTaxi.isChecked()) {
			prefs.putString("dubaiEnableTaxiTrip","false");
		}
				
		for (CheckBoxPreference pref : this.motOptions) {
			// Each box key is passed through I18n and split at ';', so one box can control several
			// stored keys: an unchecked box writes 1 to each, a checked box removes each. A lookup
			// result of "a;b" affects both a and b.
			String[] keys = I18n.get(pref.getKey()).split(";");
			
			for (int i=0;i<keys.length;i++) {
				if (!pref.isChecked()) {
					prefs.putInt(keys[i], 1);
				}
				else {
					prefs.remove(keys[i]);
				}	
			}
		}
		
		boolean feederSet = false;
		for (CheckBoxPreference pref : this.feederOptions) {
			// Splits a key such as "trITDepMOT_105" into the stored key "trITDepMOT" and the value
			// "105". Keys without exactly one '_' are skipped. The shared key is removed until a
			// checked box sets it, so of several checked boxes the last one in the list wins.
			String[] keys = pref.getKey().split("_");
			
			if (keys.length == 2) {
				if (!feederSet) {
					prefs.remove(keys[0]);
				}
				
				if (pref.isChecked()) {
					feederSet = true;
					prefs.putString(keys[0], keys[1]); 	
				}
			}
		}
		
		prefs.commit();
	}
	
	protected void savePositioningOptions() {
		if (this.positioningMode != null) {
			// Written to the app-level preferences, where loadPositioningOptions reads it.
			ProfileManager.getInstance().getAppPreferences().edit().putString("positioningMode", this.positioningMode.getValue()).commit();
		}
	}
	
	protected void saveAppBehaviourOptions() {
		if (this.openingScreen != null) {
			// Written to the app-level preferences, where loadAppBehaviourOptions reads it.
			ProfileManager.getInstance().getAppPreferences().edit().putString("openingScreen", this.openingScreen.getValue()).commit();
		}
	}
	
	protected void saveTicketingOptions() {
		if (this.ticketingSystems != null) {
			SharedPreferences editedPrefs = ProfileManager.getInstance().getCurrentEfaPrefs();
			// TicketingManager writes the category values into the active profile preferences.
			TicketingManager.getInstance().saveSettings(ticketingSystems, editedPrefs);
		}
	}
	
	protected void saveWalkOptions() {
		SharedPreferences prefs = ProfileManager.getInstance().getCurrentEfaPrefs();
		
		if (this.walkSpeed != null) {
			prefs.edit().putString("changeSpeed", this.walkSpeed.getValue()).commit();
		}
		
		if (this.walkDuration != null) {
			// Like the cycle duration, the list values must be integers or parseInt throws
			// NumberFormatException.
			int value = Integer.parseInt(this.walkDuration.getValue());
			prefs.edit().putInt("trITMOTvalue100", value).commit();
		}
		
		if (this.useProxFootSearch != null) {
			prefs.edit().putBoolean("useProxFootSearch", this.useProxFootSearch.isChecked()).commit();
		}
	}	
	
	protected void enableDebugMenu() {

	}
	
	/**
	 * Measures a cache size off the UI thread and shows the result in the tile cache summary.
	 */
	private class CacheSizeTask extends AsyncTask<ICache, Void, Long> {
		@Override
		protected Long doInBackground(ICache... params) {
			if(params == null || params.length == 0){
				// Without an argument the size comes from ExternalStorageManager.size(true) and is
				// shown as returned.
				return ExternalStorageManager.getInstance().size(true) ;
			}
			else{
				// Only the first cache is measured; integer division truncates, so 2,500,000
				// becomes 2 and anything under 1,000,000 becomes 0.
				long size = params[0].size();
				// bytes ->MB
				return size / (1000 * 1000);
			}
		}
		
		protected void onPostExecute(Long result) {
			 // Runs on the UI thread after doInBackground, so it can set the summary, for example
			 // the cache summary text followed by " (2 MB)".
			 String value = getResources().getString(R.string.app_cache_summary) + " (" + result + " MB)";
			 mapTileCache.setSummary(value);

		};
	}
}
