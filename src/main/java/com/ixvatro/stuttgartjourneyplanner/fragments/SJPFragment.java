/*
 * Base fragment for the journey planner's screens: onCreate binds it to the host activity and
 * seeds app settings, and it offers shared helpers for dialogs, network and keyboard checks, and
 * resetting settings. getCurrentLocation stores the HTTP listener and starts location updates with
 * currentPositionListener. The first position stops those updates and fires a nearby-stop search
 * whose result goes to that stored listener. If updates stop without a position, a dialog appears;
 * cancelling the wait only removes the listener. The dialog helpers share errorDialog, and
 * subclasses react through the empty hook methods and by overriding the reset handlers.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.point.StopFinderRequest;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;

import java.util.HashSet;

/**
 * Implements OnCancelListener so it can be handed to the activity's progress dialog in
 * getCurrentLocation; cancelling that dialog stops location updates.
 */
public class SJPFragment extends Fragment implements StuttgartJourneyPlannerMainActivity.OnBackPressedListener, DialogInterface.OnCancelListener {
	public static final String ERROR = "ERROR";
	public static final String ERROR_NO_FIREBASE_TOKEN = "ERROR_NO_FIREBASE_TOKEN";
	public static final String ERROR_NO_GOOGLE_PLAY_SERVICES = "ERROR_NO_GOOGLE_PLAY_SERVICES";
	public static final String ERROR_NO_NETWORK = "ERROR_NO_NETWORK";
	public static final String ERROR_SERVER = "ERROR_SERVER";
	public static final String SETTINGS_AVOID_CLIMBING = "avoidClimbing";
	public static final String SETTINGS_BIKE_TAKE_ALONG = "bikeTakeAlong";
	public static final String SETTINGS_CHANGED = "SettingsChanged";
	public static final String SETTINGS_CHANGE_SPEED = "changeSpeed";
	public static final String SETTINGS_DISABILITY_ACCESS_ROUTING = "useDisabilityAccess";
	/**
	 * The same key string that fireStopFinderRequest sets directly on its request; the reset
	 * stores AppConfig's default max walk time under it as an int.
	 */
	public static final String SETTINGS_MAX_WALKING = "trITMOTvalue100";
	public static final String SETTINGS_ROUTE_TYPE = "routeType";
	public static final String SETTINGS_SHOW_DISABILITY_ACCESS_OPTIONS = "showDisabilityAccessOptions";
	public static final String SETTINGS_SHOW_INTERCHANGE_TIME = "showInterchangeTime";
	public static final String SETTINGS_USE_ELEVATION_DATA = "useElevationData";
	public static final String SETTINGS_USE_VISUALLY_IMPAIRED_STOPS = "useVisuallyImpairedStops";

	/**
	 * The main activity when hosted there, otherwise whichever activity hosts the fragment.
	 */
	protected Context context;
	protected Odv currentLocation;
	/**
	 * Shared by onUpdatesStopped and the dialog helpers; each new dialog replaces this reference,
	 * and the information and no-position dialogs open only while it is not showing.
	 */
	protected AlertDialog errorDialog;
	protected LayoutInflater inflater;
	protected ProgressDialog mProgressDialog;
	/**
	 * Null unless the host activity is a StuttgartJourneyPlannerMainActivity; set once in
	 * onCreate.
	 */
	protected StuttgartJourneyPlannerMainActivity mainActivity;
	protected Menu menu;
	protected Menu menu_2;
	protected String noCurrentPositionText;
	/**
	 * Both preference handles are fetched once, when the fragment object is constructed, and these
	 * fields are never reassigned afterwards.
	 */
	protected SharedPreferences appPrefs = ProfileManager.getInstance().getAppPreferences();
	protected SharedPreferences prefs = ProfileManager.getInstance().getCurrentEfaPrefs();
	protected View rootView;
	/**
	 * Receives the stop-finder response; set by getCurrentLocation before updates start and read
	 * when the first position arrives.
	 */
	private IHttpListener httpListener;
	private AlertDialog resetSettingsDialog;
	protected GlobalDataManager.CurrentOdvListener currentPositionListener = new GlobalDataManager.CurrentOdvListener() {
		@Override
		public void onNewCurrentOdv(Odv odv) {
			// Unregisters before anything else, so later position updates can't start a second
			// stop search; only the first fix per getCurrentLocation call is used.
			GlobalDataManager.getInstance().removeLocationListener(currentPositionListener, false);
			setCurrentLocation(odv);
			fireStopFinderRequest(odv);
		}

		@Override
		public void onUpdatesStopped(GlobalDataManager.CurrentOdvListener.LocationErrors errorCode) {
			// Updates ended without a usable position: hide the activity's progress dialog, then
			// show the no-position message.
			if (mainActivity != null) {
				mainActivity.hideProgressDialog();
			}
			if (getActivity() != null) {
				// The dialog is posted to the UI thread, and isAdded re-checks attachment when the
				// runnable runs, since the fragment can detach in between.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isAdded()) {
							if (errorDialog == null || !errorDialog.isShowing()) {
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

								builder.setMessage(noCurrentPositionText).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
										// Hook for subclasses; it is empty in this class.
										SJPFragment.this.noLocationDialogClosed();
									}
								});

								errorDialog = builder.create();
								errorDialog.show();
							}
						}
					}
				});

			}
		}
	};

	/**
	 * Reads the MOT selection saved as JSON under "MotSettings" and decodes it with the activity's
	 * set type; a missing or empty string falls back to the defaults.
	 */
	public HashSet<String> getMotSettingsSet() {
		String json = appPrefs.getString("MotSettings", null);

		if (json == null || json.isEmpty()) {
			// Returns a clone, so callers can change the returned set without altering the shared
			// default.
			return (HashSet<String>) StuttgartJourneyPlannerMainActivity.DEFAULT_MOT_SETTINGS.clone();
		}
		return new Gson().fromJson(json, StuttgartJourneyPlannerMainActivity.MOT_SETTINGS_SET_TYPE);
	}

	/**
	 * Resolves a string resource by its name at runtime; an unknown name yields id 0, for which
	 * getString throws Resources.NotFoundException.
	 */
	protected String getStringResourceByName(String aString) {
		String packageName = getActivity().getPackageName();
		int resId = getResources().getIdentifier(aString, "string", packageName);
		return getString(resId);
	}

	/**
	 * True when an active network exists and is connected or connecting; with no active network,
	 * netInfo is null and the result is false.
	 */
	protected boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Needs rootView to be set; onPause checks it before calling.
	 */
	protected void closeSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
	}

	@Override
	public void onPause() {
		super.onPause();

		if (rootView != null) {
			closeSoftKeyboard();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Registered as the progress dialog's cancel listener in getCurrentLocation, so cancelling
		// the wait stops location updates and no stop search is fired.
		GlobalDataManager.getInstance().removeLocationListener(currentPositionListener, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getActivity() instanceof StuttgartJourneyPlannerMainActivity) {
			mainActivity = (StuttgartJourneyPlannerMainActivity) getActivity();
			context = mainActivity;
		} else {
			context = getActivity();
		}
		// Starts as a built but unshown dialog, so isShowing checks return false until a real
		// dialog replaces it.
		errorDialog = new AlertDialog.Builder(getActivity()).create();
		noCurrentPositionText = getResources().getString(R.string.gps_status_no_current_position);

		initSJPAppSettings();
	}

	/**
	 * Writes the config default only when the key is absent, so a value the user already chose is
	 * kept.
	 */
	private void initSJPAppSettings() {
		if (!appPrefs.contains(SETTINGS_SHOW_INTERCHANGE_TIME)) {
			appPrefs.edit().putBoolean(SETTINGS_SHOW_INTERCHANGE_TIME, AppConfig.getInstance().TripSettings_showInterchangeTime).apply();
		}
	}

	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Keeps the drawer toggle icon in step with the drawer each time the fragment starts.
		if (mainActivity != null && mainActivity.actionBarDrawerToggle != null) {
			mainActivity.actionBarDrawerToggle.syncState();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Clears whatever items are already there; subclasses inflate their own menu after calling
		// super.
		menu.clear();
	}

	/**
	 * Scales by the screen's physical horizontal dpi over the 160 baseline, then rounds; for
	 * example, 10 dp at an xdpi of 240 gives 10 × 1.5 = 15 px.
	 */
	public int dpToPx(int dp) {
		float px = dp * (getActivity().getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT);
		return Math.round(px);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mainActivity != null) {
			// Any menu selection closes the navigation drawer first.
			mainActivity.closeDrawer();
		}
		return super.onOptionsItemSelected(item);
	}

	protected void onResetSettingsDialogNoClicked() {
		// resetSettings assigns resetSettingsDialog before showing it, so the field is set by the
		// time No can be clicked.
		resetSettingsDialog.dismiss();
	}

	/**
	 * Restores defaults. The MOT set JSON goes into appPrefs; the MOT flags, speed, walking time,
	 * route type and accessibility options go into the current profile prefs; then SettingsChanged
	 * is cleared and the profile is committed.
	 */
	protected void onResetSettingsDialogYesClicked() {
		appPrefs.edit().putString("MotSettings", new Gson().toJson(StuttgartJourneyPlannerMainActivity.DEFAULT_MOT_SETTINGS, StuttgartJourneyPlannerMainActivity.MOT_SETTINGS_SET_TYPE)).apply();

		// Every listed inclMOT_n flag is stored as the int 1.
		prefs.edit().putInt("inclMOT_0", 1).apply();
		prefs.edit().putInt("inclMOT_1", 1).apply();
		prefs.edit().putInt("inclMOT_3", 1).apply();
		prefs.edit().putInt("inclMOT_5", 1).apply();
		prefs.edit().putInt("inclMOT_10", 1).apply();
		prefs.edit().putInt("inclMOT_12", 1).apply();
		prefs.edit().putInt("inclMOT_13", 1).apply();
		prefs.edit().putInt("inclMOT_14", 1).apply();
		prefs.edit().putInt("inclMOT_15", 1).apply();
		prefs.edit().putInt("inclMOT_16", 1).apply();
		prefs.edit().putString(SJPFragment.SETTINGS_CHANGE_SPEED, "normal").apply();
		prefs.edit().putInt(SJPFragment.SETTINGS_MAX_WALKING, AppConfig.getInstance().Settings_DefaultMaxWalkTime).apply();
		prefs.edit().putString(SJPFragment.SETTINGS_ROUTE_TYPE, AppConfig.getInstance().Settings_DefaultRouteType).apply();

		appPrefs.edit().putBoolean(SJPFragment.SETTINGS_SHOW_INTERCHANGE_TIME, AppConfig.getInstance().TripSettings_showInterchangeTime).apply();

		prefs.edit().putBoolean(SETTINGS_DISABILITY_ACCESS_ROUTING, AppConfig.getInstance().TripCalculation_useDisabilityAccess).apply();
		prefs.edit().putBoolean(SETTINGS_USE_VISUALLY_IMPAIRED_STOPS, AppConfig.getInstance().TripCalculation_useVisuallyImpairedStops).apply();
		prefs.edit().putBoolean(SETTINGS_SHOW_DISABILITY_ACCESS_OPTIONS, AppConfig.getInstance().TripSettings_showDisabilityAccessOptions).apply();
		// Stored as an int, unlike the boolean options around it, so readers of this key must use
		// getInt.
		prefs.edit().putInt(SJPFragment.SETTINGS_USE_ELEVATION_DATA, 1).apply();
		prefs.edit().putBoolean(SETTINGS_AVOID_CLIMBING, AppConfig.getInstance().TripCalculation_avoidClimbing).apply();
		// Removed rather than reset, so readers fall back to their own default.
		prefs.edit().remove(SJPFragment.SETTINGS_BIKE_TAKE_ALONG).apply();

		appPrefs.edit().putBoolean(SJPFragment.SETTINGS_CHANGED, false).apply();

		// Called last, after every value above has been written.
		ProfileManager.getInstance().commitCurrentPreferences();
	}

	/**
	 * Asks before resetting: Yes calls the overridable onResetSettingsDialogYesClicked, and No
	 * dismisses the dialog.
	 */
	protected void resetSettings() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage(getResources().getString(R.string.settings_reset_message)).setPositiveButton("Ja", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				SJPFragment.this.onResetSettingsDialogYesClicked();
			}
		}).setNegativeButton("Nein", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				SJPFragment.this.onResetSettingsDialogNoClicked();
			}
		});

		resetSettingsDialog = builder.create();
		resetSettingsDialog.show();
	}

	public void setCurrentLocation(Odv currentLocation) {
		this.currentLocation = currentLocation;
	}

	/**
	 * Shows a non-cancelable retry/cancel dialog with message, and both buttons pass errorType to
	 * the subclass hooks. Unlike showInformationDialog, it doesn't check for a dialog already
	 * showing; it simply replaces errorDialog.
	 */
	protected void showServerErrorDialog(final int messageId, final String errorType, final String message) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(message).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							SJPFragment.this.onErrorDialogRetryClicked(errorType);
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							SJPFragment.this.onErrorDialogCancelClicked(errorType);
						}
					});
					errorDialog = builder.create();
					errorDialog.setCancelable(false);
					errorDialog.show();
				}
			}
		});
	}

	/**
	 * Offers the system location settings screen. The try/catch logs failures, for example a null
	 * activity once the fragment is detached, where the getActivity() call fails before anything
	 * is posted.
	 */
	protected void showLocationServiceDisabledDialog() {
		try {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isAdded()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage(R.string.location_server_disabled_text).setPositiveButton(R.string.location_server_disabled_options_button, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(intent);
								dialog.dismiss();
							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						errorDialog = builder.create();
						errorDialog.show();
					}
				}
			});
		} catch (Exception e) {
			if (e.getMessage() != null) {
				Log.e(ERROR, "showLocationServiceDisabledDialog() :" + e.getMessage());
			} else {
				Log.e(ERROR, "showLocationServiceDisabledDialog() : Something strange happened");
			}
		}
	}

	protected void showInformationDialog(final String message) {
		showInformationDialog(message, null);
	}

	/**
	 * Shows an OK dialog unless errorDialog is already showing, in which case this message is not
	 * shown; listener, if given, runs after OK.
	 */
	protected void showInformationDialog(final String message, final SJPFragmentInformationDialogListener listener) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					if (errorDialog == null || !errorDialog.isShowing()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								if (listener != null) {
									listener.onDialogDismissed();
								}
							}
						});
						errorDialog = builder.create();
						errorDialog.show();
					}
				}
			}
		});
	}

	protected void getCurrentLocation(IHttpListener aListener) {
		getCurrentLocation(aListener, true);
	}

	/**
	 * Stores aListener for the later stop search. It then either starts updates, optionally with
	 * the progress dialog, or, when location services are off, shows the settings dialog without
	 * starting updates.
	 */
	protected void getCurrentLocation(IHttpListener aListener, boolean showProgressDialog) {
		httpListener = aListener;

		if (GlobalDataManager.getInstance().locationServicesEnabled()) {
			if (showProgressDialog && mainActivity != null) {
				mainActivity.showProgressDialog(getResources().getString(R.string.no_gps), this);
			}
			// The second argument is 10 * 1000L = 10000, passed unchanged to GlobalDataManager.
			GlobalDataManager.getInstance().startLocationListeners(currentPositionListener, 10 * 1000L);
		} else {
			showLocationServiceDisabledDialog();
		}
	}

	/**
	 * Searches for stops near the position's coordinates and map name; the response goes to the
	 * httpListener stored by getCurrentLocation.
	 */
	private void fireStopFinderRequest(Odv aLocation) {
		StopFinderRequest stopFinderRequest = new StopFinderRequest(true, aLocation.getCoordX(), aLocation.getCoordY(), aLocation.getMapName(), httpListener);
		// A fixed value of 15 under the same key as SETTINGS_MAX_WALKING, independent of the
		// user's stored setting.
		stopFinderRequest.getAdditionalParameters().put("trITMOTvalue100", "15");
		stopFinderRequest.getAdditionalParameters().put("useProxFootSearch", "true");
		stopFinderRequest.start();
	}

	/**
	 * Empty hooks for subclasses, called after OK on the no-position dialog and after the server
	 * error dialog's buttons.
	 */
	protected void noLocationDialogClosed() {
	}

	protected void onErrorDialogCancelClicked(String errorType) {

	}

	protected void onErrorDialogRetryClicked(String errorType) {

	}

	/**
	 * show replaces mProgressDialog with a new loading dialog; hiding dismisses it and nulls it,
	 * so a second hide does nothing.
	 */
	protected void triggerProgressDialog(boolean show) {
		if (show) {
			mProgressDialog = ProgressDialog.show(getActivity(), getString(R.string.dialog_progress_wait_title), getString(R.string.loading_connections));
		} else {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}
	}

	/**
	 * Callback for showInformationDialog, run after the user taps OK.
	 */
	public interface SJPFragmentInformationDialogListener {
		void onDialogDismissed();
	}
}
