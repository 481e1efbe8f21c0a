/*
 * Builds the settings screen. The layout is inflated, buttons are wired to open sub-fragments or
 * to confirm clearing the trip and stop histories, and a preview of the stored trip settings is
 * shown. A hidden debug control lets the user switch the active EFA configuration. If the push
 * servers differ, the switch is a chain of asynchronous calls: first every stop, line and
 * trip-monitoring subscription is dropped, then push is disabled on the old server, then the new
 * key is applied and the device is registered again. One listener, built in onCreate, drives each
 * step of this chain, counts pending requests in requestCount and restores prevEfaKey if a step
 * fails.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJob;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJourney;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.profile.push.SJPPushNotificationManager;
import com.ixvatro.stuttgartjourneyplanner.profile.push.SJPPushNotificationResponseListener;
import com.ixvatro.stuttgartjourneyplanner.utils.ErrorHelper;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPStateManager;
import com.ixvatro.stuttgartjourneyplanner.views.SJPSecretLockButton;
import com.ixvatro.stuttgartjourneyplanner.views.WhiteBackgroundButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public class SettingsFragment extends SJPFragment {

	private TextView settingsTitle;
	private WhiteBackgroundButton tripSettingsButton;
	private WhiteBackgroundButton permissionsButton;
	private WhiteBackgroundButton userReportsSettingsButton;
	private WhiteBackgroundButton pushNotificationsButton;
	private WhiteBackgroundButton myTicketsButton;
	private Button deleteTripHistoryButton;
	private Button deleteOdvHistoryButton;
	private TextView myTicketsInfoText;
	private TextView tripTypePreview;
	private TextView tripMotPreview;
	private TextView walkSpeedPreview;
	private TextView walkTimePreview;
	/**
	 * Read once when the fragment is constructed, so the preview shows the preferences of the
	 * profile that was current at that moment.
	 */
	private final SharedPreferences prefs = ProfileManager.getInstance().getCurrentEfaPrefs();
	private SJPSecretLockButton secreteDebugButton;
	private ScrollView rootView;
	private String version;
	/**
	 * Key picked in the EFA dialog; in the push branch it is applied only after the profile update
	 * response comes back with status 200.
	 */
	private String selectedEfaKey;
	private SJPPushNotificationResponseListener sjpPushNotificationResponseListener;
	/**
	 * Number of unsubscribe requests still waiting for a response; the listener sets it to -1 when
	 * a step fails.
	 */
	private int requestCount;
	/**
	 * Key that was active before the switch began; failed profile updates and registrations
	 * restore it.
	 */
	private String prevEfaKey;
	private HashMap<Line, Boolean> linesNotificationMap;

	/**
	 * Reads the JSON set stored under MotSettings in appPrefs. If nothing is stored or the value
	 * is empty, it returns a clone of the defaults, so callers can change the result without
	 * changing the shared default set.
	 */
	@Override
	public HashSet<String> getMotSettingsSet() {
		String settingsString = appPrefs.getString("MotSettings", null);
		if (settingsString == null || settingsString.isEmpty())
			return (HashSet<String>) StuttgartJourneyPlannerMainActivity.DEFAULT_MOT_SETTINGS.clone();
		else
			return new Gson().fromJson(settingsString, StuttgartJourneyPlannerMainActivity.MOT_SETTINGS_SET_TYPE);
	}

	/**
	 * Fills the inflated rootView, so onCreateView must assign rootView before calling it. Finds
	 * each control, sets its title and attaches a click handler.
	 */
	private void initLayout() {
		// If the package info cannot be read, the error is only logged and version stays null.
		try {

			version = "v"
					+ getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;

		} catch (Exception e) {
			Log.e("YourActivity", "Error getting version");
		}

		settingsTitle = (TextView) rootView.findViewById(R.id.trip_settings_preview_title);

		// set Trip Settings button texts and click listener
		tripSettingsButton = (WhiteBackgroundButton) rootView.findViewById(R.id.settings_trip_settings);
		tripSettingsButton.setBoldTitle(getResources().getString(R.string.settings_trip));
		tripSettingsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SettingsTripFragment selectStopFragment = new SettingsTripFragment();
				mainActivity.addFragment(selectStopFragment);
			}
		});

		// set Push Notification button texts and click listener
		pushNotificationsButton = (WhiteBackgroundButton) rootView.findViewById(R.id.settings_push_notification);
		pushNotificationsButton
				.setBoldTitle(getResources().getString(R.string.fragment_notification_service_notification_service));
		pushNotificationsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NotificationServiceFragment notificationServiceFragment = new NotificationServiceFragment();
				mainActivity.addFragment(notificationServiceFragment);
			}
		});

		// the debug controls only exist in layouts that define the secret button
		int res = getContext().getResources().getIdentifier("secret_debug_button", "id", context.getPackageName());
		// getIdentifier returns 0 when the id is not defined, so this block runs only when the
		// resource exists.
		if (res > 0) {
			secreteDebugButton = (SJPSecretLockButton) rootView.findViewById(R.id.secret_debug_button);
		
			// listen to secret button unlock
			secreteDebugButton.setListener(new SJPSecretLockButton.UnlockListener() {
				@Override
				public void onUnlocked() {
					String efaKey = ProfileManager.getInstance().getActiveEfaKey();
					WhiteBackgroundButton efaButton = (WhiteBackgroundButton) rootView
							.findViewById(R.id.select_efa_button);
					efaButton.setBoldTitle(efaKey);
					rootView.findViewById(R.id.select_efa_button).setVisibility(View.VISIBLE);
				}

				@Override
				public void onError() {

				}
			});

			// set select efa button texts and click listener
			rootView.findViewById(R.id.select_efa_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					AlertDialog.Builder efaSelectionDialog = new AlertDialog.Builder(context).setTitle("EFA"); //$NON-NLS-1$
					final ArrayAdapter<String> efaDialogAdapter = new ArrayAdapter<String>(context,
							android.R.layout.select_dialog_singlechoice);
					final LinkedHashMap<String, String> listEntries = new LinkedHashMap<>();
					// The adapter lists the keys in config iteration order, and the LinkedHashMap
					// keeps that same order, so a clicked index maps back to the correct key.
					for (Map.Entry<String, AppConfig.EfaConfig> efaEntry : AppConfig.getInstance().EfaConfigs.entrySet()) {
						// The label falls back to the key when the config label is empty.
						listEntries.put(efaEntry.getKey(),
								"".equals(efaEntry.getValue().Label) ? efaEntry.getKey() : efaEntry.getValue().Label); //$NON-NLS-1$
					}
					efaDialogAdapter.addAll(listEntries.keySet());
					efaSelectionDialog.setAdapter(efaDialogAdapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Uses the insertion order of the keySet: index 0 is the first config
							// entry the loop added.
							selectedEfaKey = (String) listEntries.keySet().toArray()[which];
							
							// The push unsubscribe path runs only when all of these hold: the
							// active config and the selected config both define a push base URL,
							// the two URLs differ, and the device has a deviceId. For example,
							// base URLs A and B with a registered device lead to the confirmation
							// dialog. A selected config without a URL leads straight to the else
							// branch.
							if (AppConfig.getInstance().EfaConfigs.get(ProfileManager.getInstance().getActiveEfaKey()).MDVPushNotification_BaseUrl != null
									&& AppConfig.getInstance().EfaConfigs.get(selectedEfaKey).MDVPushNotification_BaseUrl != null
									&& !AppConfig.getInstance()
									.EfaConfigs.get(ProfileManager.getInstance().getActiveEfaKey()).MDVPushNotification_BaseUrl
									.equals(AppConfig.getInstance().EfaConfigs.get(selectedEfaKey).MDVPushNotification_BaseUrl)
									&& SJPPushNotificationManager.getInstance().getProfile().deviceId != null) {

								AlertDialog deleteLinesAndStopsDialog = new AlertDialog.Builder(context)
										.setMessage(
												"Wollen Sie wirklich alle abonnierten Linien und Haltestellen verwerfen?")
										.setPositiveButton(R.string.yes,
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														mainActivity.showProgressDialog();
														// Marks every subscribed line as false in the map.
														// The unsubscribe call below still uses the key set
														// read fresh from ProfileManager.
														linesNotificationMap = ProfileManager.getInstance().getNotificationLines();
														if (linesNotificationMap == null)
															linesNotificationMap = new HashMap<>();
														for (Line selectedLine : linesNotificationMap.keySet()) {
															linesNotificationMap.put(selectedLine, false);
														}
														// Each unsubscribe call adds one to requestCount.
														// The listener subtracts one per successful
														// response, and the chain goes on when the count
														// reaches zero.
														requestCount = 0;
														if (ProfileManager.getInstance().getNotificationStops() != null) {
															requestCount++;

															SJPPushNotificationManager.getInstance()
																	.unsubscribeToStops(
																			ProfileManager.getInstance()
																					.getNotificationStops(),
																			sjpPushNotificationResponseListener);
															
														}
														if (ProfileManager.getInstance().getNotificationLines() != null) {
															requestCount++;
															SJPPushNotificationManager.getInstance()
																	.unsubscribeToLines(
																			new ArrayList<Line>(ProfileManager.getInstance()
																					.getNotificationLines().keySet()),
																			sjpPushNotificationResponseListener);
														}
														// Monitored trips are only unsubscribed when at
														// least one job exists; an empty list adds no
														// request.
														if (ProfileManager.getInstance().getTripMonitoringJobs() != null && ProfileManager.getInstance().getTripMonitoringJobs().size() > 0) {
															requestCount ++;
															ArrayList<String> monitoredLinesAndStops = new ArrayList<>();
															
															for (TripMonitoringJob job : ProfileManager.getInstance().getTripMonitoringJobs()) {
																for (TripMonitoringJourney jour : job.getJourneys()) {
																	// Builds the identifier net:branch+id:direction,
																	// with branch and id joined without a separator. The
																	// loop below appends :stopId for each stop of the
																	// journey.
																	String lineString = jour.getLine().getNet() + ":" + jour.getLine().getBranch()+jour.getLine().getId() + ":" + jour.getLine().getDirection();
																	for (Odv odv : jour.getStops()) {
																		monitoredLinesAndStops.add(lineString+":"+odv.getID());
																	}
																}
															}
															SJPPushNotificationManager.getInstance().unsubscribeToLinesByIdentifier(monitoredLinesAndStops, sjpPushNotificationResponseListener);
														}
														// With nothing to unsubscribe, no responses will
														// arrive, so the profile update starts here
														// directly. prevEfaKey is captured first so that a
														// failure can restore it.
														if (requestCount == 0) {
															GlobalDataManager.getInstance().saveGlobalValue("CLIENT_DEBUG_MODE", "true");
															prevEfaKey = ProfileManager.getInstance().getActiveEfaKey();
															SJPPushNotificationManager.getInstance().updatePushNotificationStatus(false, sjpPushNotificationResponseListener);
														}
														
													}
												})
										.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
											// Declining only dismisses the dialog and shows a
											// toast; the active key and all subscriptions stay as
											// they were.
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												Toast.makeText(getActivity(), "Der Vorgang wurde abgebrochen",
														Toast.LENGTH_LONG).show();
											}
										}).create();
								deleteLinesAndStopsDialog.show();
							} else {
								// No server change is needed, so the key is switched at once. It
								// is stored as the last session key, and the push manager
								// singleton is reset for the new config.
								GlobalDataManager.getInstance().saveGlobalValue("CLIENT_DEBUG_MODE", "true");
								ProfileManager.getInstance().setActiveEfaKey(selectedEfaKey);
								ProfileManager.getInstance().setAppPreference("LAST_SESSION_ACTIVE_EFA",
										selectedEfaKey);

								SJPPushNotificationManager.resetInstance(mainActivity,
										mainActivity.getApplicationContext());
								// Updates the button title through runOnUiThread so the view
								// change runs on the UI thread.
								mainActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										WhiteBackgroundButton efaButton = (WhiteBackgroundButton) rootView.findViewById(R.id.select_efa_button);
										efaButton.setBoldTitle(ProfileManager.getInstance().getActiveEfaKey());
									}
								});
								mainActivity.hideProgressDialog();
							}
						}
					});
					efaSelectionDialog.show();
				}
			});

			// After the flag is saved, the select button is shown with the active key as title
			// when the flag is present and the active key is not Efa1; otherwise it is hidden.
			GlobalDataManager.getInstance().saveGlobalValue("CLIENT_DEBUG_MODE", "true");

			if (GlobalDataManager.getInstance().getGlobalValue("CLIENT_DEBUG_MODE") != null
					&& !"Efa1".equals(ProfileManager.getInstance().getActiveEfaKey())) {
				((WhiteBackgroundButton) rootView.findViewById(R.id.select_efa_button)).setVisibility(View.VISIBLE);
				((WhiteBackgroundButton) rootView.findViewById(R.id.select_efa_button))
						.setBoldTitle(ProfileManager.getInstance().getActiveEfaKey());
			} else
				((WhiteBackgroundButton) rootView.findViewById(R.id.select_efa_button)).setVisibility(View.GONE);
		}
		// set permissions button texts and onClickListener
		permissionsButton = (WhiteBackgroundButton) rootView.findViewById(R.id.settings_permissions);
		permissionsButton.setBoldTitle(getResources().getString(R.string.settings_permissions));
		permissionsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				SettingsPermissionsFragment permissionsFragment = new SettingsPermissionsFragment();
				mainActivity.addFragment(permissionsFragment);
			}
		});

		// set user report button texts and onClickListener
		userReportsSettingsButton = (WhiteBackgroundButton) rootView.findViewById(R.id.settings_user_reports);
		userReportsSettingsButton.setBoldTitle(getResources().getString(R.string.settings_user_reports));
		userReportsSettingsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SettingsUserReportsFragment settingsUserReportsFragment = new SettingsUserReportsFragment();
				mainActivity.addFragment(settingsUserReportsFragment);
			}
		});

		// set delete trip history button text and onClickListener
		deleteTripHistoryButton = (Button) rootView.findViewById(R.id.settings_clean_trip_history);
		deleteTripHistoryButton.setText(getResources().getString(R.string.settings_delete_trip_history));
		deleteTripHistoryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both history buttons ask for confirmation first. Only OK clears the data in
				// ProfileManager and shows a short toast; Cancel just dismisses the dialog.
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.settings_delete_trip_history)
						.setMessage(getResources().getString(R.string.do_you_want_to_delete_trip_history))
						.setPositiveButton(getResources().getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										ProfileManager.getInstance().clearTripHistory();
										Toast.makeText(
												getActivity(),
												getResources().getString(
														R.string.connections_history_is_deleted),
												Toast.LENGTH_SHORT).show();
									}
								})
						.setNegativeButton(getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).show();
			}
		});
		deleteOdvHistoryButton = (Button) rootView.findViewById(R.id.settings_clean_odv_history);
		deleteOdvHistoryButton.setText(getResources().getString(R.string.settings_delete_odv_history));
		deleteOdvHistoryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.settings_delete_odv_history)
						.setMessage(getResources().getString(R.string.do_you_want_to_delete_odv_history))
						.setPositiveButton(getResources().getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										ProfileManager.getInstance().clearOdvHistory();
										Toast.makeText(getActivity(),
												getResources().getString(R.string.stops_history_is_deleted),
												Toast.LENGTH_SHORT).show();
									}
								})
						.setNegativeButton(getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).show();
			}
		});

		// These preview views are filled by refreshSettingsPreview on each onResume.
		tripTypePreview = (TextView) rootView.findViewById(R.id.trip_settings_preview_connection_text);
		tripMotPreview = (TextView) rootView.findViewById(R.id.trip_settings_preview_mot_text);
		walkSpeedPreview = (TextView) rootView.findViewById(R.id.trip_settings_preview_walking_speed_text);
		walkTimePreview = (TextView) rootView.findViewById(R.id.trip_settings_preview_walking_time_text);

	}

	/**
	 * Hides the progress dialog and opens the notification service page.
	 */
	protected void synchronizationFinished() {
		mainActivity.hideProgressDialog();
		NotificationServiceFragment notificationFragment = new NotificationServiceFragment();
		mainActivity.addFragment(notificationFragment);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The listener must exist before onCreateView runs initLayout, because the EFA dialogs
		// pass this field to the push manager.
		InitPushListener();
	}

	/**
	 * Creates the one listener that moves the EFA switch forward. Unsubscribe responses count down
	 * to the profile update. A successful profile update starts registration. The registration
	 * response ends the chain.
	 */
	private void InitPushListener() {
		sjpPushNotificationResponseListener = new SJPPushNotificationResponseListener() {
			@Override
			public void onResponse(String action, HttpResponse response, String jsonResult) {

				if (SJPPushNotificationManager.ACTION_PROFILE_UPDATE.equals(action)) {
					// The profile update failed or there was no response, so the previous key is
					// restored, saved again, shown on the button, and a server error dialog is
					// shown. A null response is reported with code 0.
					if (response == null || response.getStatusLine().getStatusCode() != 200) {
						ProfileManager.getInstance().setActiveEfaKey(prevEfaKey);
						ProfileManager.getInstance().setAppPreference("LAST_SESSION_ACTIVE_EFA", prevEfaKey);

						mainActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								WhiteBackgroundButton efaButton = (WhiteBackgroundButton) rootView.findViewById(R.id.select_efa_button);
								efaButton.setBoldTitle(prevEfaKey);
								mainActivity.hideProgressDialog();
							}
						});

						showServerErrorDialog(0, "ERROR_SERVER",
								ErrorHelper.getErrorMessage(getContext(),
										response != null ? response.getStatusLine().getStatusCode() : 0));

					} else {
						// The update succeeded, so the selected key is committed. The push manager
						// is reset for the new config and registration starts with this same
						// listener, so its response comes back to the branch below.
						ProfileManager.getInstance().setActiveEfaKey(selectedEfaKey);
						ProfileManager.getInstance().setAppPreference("LAST_SESSION_ACTIVE_EFA", selectedEfaKey);
						
						SJPPushNotificationManager.resetInstance(mainActivity, mainActivity.getApplicationContext());
						SJPPushNotificationManager.getInstance().registerForPushNotification(this, false);
					}
				} else if (SJPPushNotificationManager.ACTION_PROFILE_REGISTRATION.equals(action)) {
					// A failed registration restores prevEfaKey. In both outcomes the button shows
					// the key that is then active and the progress dialog is hidden.
					if (response == null || response.getStatusLine().getStatusCode() != 200) {
						ProfileManager.getInstance().setActiveEfaKey(prevEfaKey);
						ProfileManager.getInstance().setAppPreference("LAST_SESSION_ACTIVE_EFA", prevEfaKey);
						showServerErrorDialog(0, "ERROR_SERVER",
								ErrorHelper.getErrorMessage(getContext(),
										response != null ? response.getStatusLine().getStatusCode() : 0));
					}
					mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							WhiteBackgroundButton efaButton = (WhiteBackgroundButton) rootView.findViewById(R.id.select_efa_button);
							efaButton.setBoldTitle(ProfileManager.getInstance().getActiveEfaKey());
						}
					});
					
					mainActivity.hideProgressDialog();

				} else {
					// All other actions are handled here as unsubscribe responses. A null response
					// is ignored and leaves requestCount unchanged.
					if (response != null) {
						if (response.getStatusLine().getStatusCode() == 200) {
							if (SJPPushNotificationManager.ACTION_SERVICE_UNSUBSCRIBE.equals(action)) {
								// For example, with stops and lines subscribed and no trip jobs,
								// requestCount starts at 2. The first successful response brings
								// it to 1 and the second to 0, which clears the stored lines and
								// monitoring jobs.
								requestCount--;
								if (requestCount == 0){
									ProfileManager.getInstance().updateNotificationLines(new  HashMap<Line, Boolean>());
									ProfileManager.getInstance().removeAllTripMonitoringJobs();
								}
								if(SJPPushNotificationManager.ACTION_STOP_UNSUBSCRIBE.equals(action)){
									requestCount--;
									ProfileManager.getInstance().updateNotificationStops(new  ArrayList<Odv>());
								}
							}else {
								// A response with any other action, or a status other than 200,
								// sets the sentinel -1. This shows the error dialog below and
								// keeps the chain from reaching the profile update.
								requestCount = -1;
								mainActivity.hideProgressDialog();
							}
						} else {
							requestCount = -1;
							mainActivity.hideProgressDialog();
						}

						// Once all unsubscribes have succeeded, prevEfaKey is captured and push is
						// disabled on the old server. That response then comes back to the profile
						// update branch above.
						if (requestCount == 0) {

							GlobalDataManager.getInstance().saveGlobalValue("CLIENT_DEBUG_MODE", "true");
							prevEfaKey = ProfileManager.getInstance().getActiveEfaKey();
							SJPPushNotificationManager.getInstance().updatePushNotificationStatus(false, this);

						} else if (requestCount == -1) {
							showServerErrorDialog(0, "ERROR_SERVER",
									ErrorHelper.getErrorMessage(getContext(),
											response.getStatusLine().getStatusCode()));
						}
					}
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The layout is inflated without attaching it to the container; the fragment returns it so
		// it can be attached.
		rootView = (ScrollView) inflater.inflate(R.layout.fragment_settings, container, false);

		((StuttgartJourneyPlannerMainActivity) getActivity())
				.setActionBarTitle(getResources().getString(R.string.settings_routing_activity));

		// fill layout data (buttons,...)
		initLayout();

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshed on every resume so that values changed on a sub-page appear when the user
		// comes back.
		SJPStateManager.getInstance().changeToState(getResources().getString(R.string.state_manager_settings));

		refreshSettingsPreview();

		// if Settings which should be opened from outside set
		// open outside setting
		if (GlobalDataManager.getInstance().hasGlobalValue("CurrentSettingsSubPage")) {
			if ("journeyplanner"
					.equals((String) GlobalDataManager.getInstance().getGlobalValue(
							"CurrentSettingsSubPage"))) {
				SettingsTripFragment selectStopFragment = new SettingsTripFragment();
				mainActivity.addFragment(selectStopFragment);
			}
			GlobalDataManager.getInstance().removeGlobalValue(
					"CurrentSettingsSubPage");
		}
	}

	/**
	 * Fills the four preview texts from the stored preferences and sets the title to standard or
	 * custom.
	 */
	private void refreshSettingsPreview() {
		// set motType preview and text
		HashSet<String> motSettings = getMotSettingsSet();
		// Only the set sizes are compared, so a set as large as the default set is shown as the
		// default text.
		if (motSettings.size() == StuttgartJourneyPlannerMainActivity.DEFAULT_MOT_SETTINGS.size())
			tripMotPreview.setText(getString(R.string.settings_private_transport_mot_preview_default));
		else {
			// Selected modes are joined in the order of DEFAULT_MOT_SETTINGS_LIST, and the
			// trailing comma and space are cut off. For example, selected A and C give "A, C, ",
			// which becomes "A, C". No match leaves fewer than two characters and shows the
			// no-modes text.
			String settingsString = "";
			for (String setting : StuttgartJourneyPlannerMainActivity.DEFAULT_MOT_SETTINGS_LIST) {
				if (motSettings.contains(setting))
					settingsString += setting + ", ";
			}
			if (settingsString.length() < 2)
				tripMotPreview.setText(getString(R.string.settings_private_transport_mot_preview_no));
			else
				tripMotPreview.setText(settingsString.substring(0, settingsString.length() - 2));
		}

		// set walking speed preview and text
		String walkSpeedName = prefs.getString("changeSpeed", "normal");
		walkSpeedPreview.setText(getStringResourceByName(walkSpeedName));

		// set walking time preview and text
		int walkTime = prefs.getInt("trITMOTvalue100", AppConfig.getInstance().Settings_DefaultMaxWalkTime);
		walkTimePreview.setText(walkTime + " min");

		// set route type preview and text
		String routeTypeName = prefs.getString("routeType", AppConfig.getInstance().Settings_DefaultRouteType);
		tripTypePreview.setText(getStringResourceByName(routeTypeName));

		// The SettingsChanged flag in appPrefs decides between the standard and the custom title;
		// a missing flag counts as standard.
		if (!appPrefs.getBoolean("SettingsChanged", false))
			settingsTitle.setText(getResources().getString(R.string.settings_standart));
		else
			settingsTitle.setText(getResources().getString(R.string.settings_custom));
	}

}
