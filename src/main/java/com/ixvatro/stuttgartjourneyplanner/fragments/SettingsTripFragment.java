/*
 * Shows and edits the trip-calculation preferences: route type, modes of transport, bike
 * take-along, interchange time, accessibility options, walking speed, maximum walk time and
 * avoiding climbs. onCreateView inflates the layout, and initLayout binds every view and listener,
 * ending with refreshTripSettings, which reads each stored value back into its view and picks the
 * standard or custom title. Each checkbox click and dialog choice writes straight to prefs or
 * appPrefs and then calls ProfileManager's commitCurrentPreferences; the dialogs call
 * refreshTripSettings afterwards so the labels follow the stored values. The refreshTrip field
 * records whether a change that alters trip results happened, and onBackPressed turns it into the
 * "RefreshTrip" global value. CheckForChangedSettings runs on every refresh and on pause to
 * rebuild the "SettingsChanged" flag from scratch.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.views.WhiteBackgroundButton;

import java.util.HashSet;

public class SettingsTripFragment extends SJPFragment {
   
    /**
     * Shows the standard or the custom settings label, chosen in refreshTripSettings from the
     * recomputed "SettingsChanged" flag.
     */
    private TextView settingsTitle;
    /**
     * Its right-hand text holds the label of the current route type, and showTripSettingsDialog
     * reads that text back to preselect the matching dialog item.
     */
    private WhiteBackgroundButton tripTypeButton;
    private WhiteBackgroundButton tripMotButton;
    private CheckBox takeBikeCheckBox;
    private CheckBox showInterchangeTimeCheckBox;
    private CheckBox useDisabilityAccessCheckBox;
    private CheckBox showElevatorsCheckbox;
    private CheckBox useVisuallyImpairedStopsCheckbox;
    
    private ImageView disabilityHelpIcon;
    
    private WhiteBackgroundButton walkSpeedButton;
    private WhiteBackgroundButton walkTimeButton;
    private CheckBox avoidClimbingCheckBox;
    
    /**
     * Every findViewById in initLayout goes through this view, so it must be inflated in
     * onCreateView before initLayout runs.
     */
    private RelativeLayout rootView;
    
    /**
     * Set to true by the handlers whose change alters trip results; the interchange-time checkbox
     * leaves it alone, and nothing here sets it back to false.
     */
    private boolean refreshTrip = false;
    
    /**
     * Presets the five checkboxes of the modes dialog from the set returned by getMotSettingsSet;
     * a box is checked only when its exact label string, such as "S-Bahn", is in the set.
     */
    private void checkMotCheckBoxes(View dialogView) {
        HashSet<String> selectedTransportSettingsSet = new HashSet<String>();
        selectedTransportSettingsSet = getMotSettingsSet();
            
        CheckBox rBox = (CheckBox) dialogView.findViewById(R.id.dialog_mot_r_checkbox);
        rBox.setChecked(selectedTransportSettingsSet.contains("R-Bahn"));
        
        CheckBox sBox = (CheckBox) dialogView.findViewById(R.id.dialog_mot_s_checkbox);
        sBox.setChecked(selectedTransportSettingsSet.contains("S-Bahn"));
        
        CheckBox uBox = (CheckBox) dialogView.findViewById(R.id.dialog_mot_u_checkbox);
        uBox.setChecked(selectedTransportSettingsSet.contains("Stadt-/Zahnradbahn"));
        
        CheckBox busBox = (CheckBox) dialogView.findViewById(R.id.dialog_mot_bus_checkbox);
        busBox.setChecked(selectedTransportSettingsSet.contains("Bus"));
        
        CheckBox localTaxBox = (CheckBox) dialogView.findViewById(R.id.dialog_mot_lt_checkbox);
        localTaxBox.setChecked(selectedTransportSettingsSet.contains("Ruftaxi"));
        
    }
    
    /**
     * Checks whether the trip settings are manually changed
     * i. e. to other than the default settings. The result is stored in the appPrefs
     * with the key "SettingsChanged"
     */
    private void CheckForChangedSettings() {
        // Starts from false so the flag is rebuilt from scratch on each call; a true value written
        // earlier by a click handler survives only if some stored value still differs from its
        // configured default.
        appPrefs.edit().putBoolean("SettingsChanged", false).apply();
        
        String currentRouteType = prefs.getString("routeType",
                AppConfig.getInstance().Settings_DefaultRouteType);
        if (!currentRouteType.equals(AppConfig.getInstance().Settings_DefaultRouteType)) appPrefs.edit().putBoolean("SettingsChanged", true).apply();
        
        boolean currentBikeTakeAlong = prefs.getBoolean("bikeTakeAlong",
                AppConfig.getInstance().TripSettings_takeBikeAlong);
        if (currentBikeTakeAlong != AppConfig.getInstance().TripSettings_takeBikeAlong) appPrefs.edit().putBoolean("SettingsChanged", true).apply();
        
        // Unlike the other values, this one is read from appPrefs, the same store the
        // interchange-time checkbox writes to.
        boolean showInterchangeTime = appPrefs.getBoolean("showInterchangeTime",
                AppConfig.getInstance().TripSettings_showInterchangeTime);
        if (showInterchangeTime != AppConfig.getInstance().TripSettings_showInterchangeTime) appPrefs.edit().putBoolean("SettingsChanged", true).apply();
        
        boolean useDisabilityAccess = prefs.getBoolean("useDisabilityAccess",
                AppConfig.getInstance().TripCalculation_useDisabilityAccess);
        if (useDisabilityAccess != AppConfig.getInstance().TripCalculation_useDisabilityAccess) appPrefs.edit().putBoolean("SettingsChanged", true).apply();
        
        // The fallback here is the literal "normal" rather than a configured default, so a missing
        // key is judged by comparing "normal" with TripCalculation_walkSpeed.
        String changeSpeed = prefs.getString("changeSpeed", "normal");
        if (!changeSpeed.equals(AppConfig.getInstance().TripCalculation_walkSpeed)) appPrefs.edit().putBoolean("SettingsChanged", true).apply();
        
        int walkTime = prefs.getInt("trITMOTvalue100",
                AppConfig.getInstance().Settings_DefaultMaxWalkTime);
        if (walkTime != AppConfig.getInstance().Settings_DefaultMaxWalkTime) appPrefs.edit().putBoolean("SettingsChanged", true).apply();
        
        boolean avoidClimbing = prefs.getBoolean("avoidClimbing",
                AppConfig.getInstance().TripCalculation_avoidClimbing);
        if (avoidClimbing != AppConfig.getInstance().TripCalculation_avoidClimbing) appPrefs.edit().putBoolean("SettingsChanged", true).apply();
        
        // Modes count as default only while every listed key holds 1; a key that the modes dialog
        // removed reads back as 0 and marks the settings as changed. Keys 12 to 16 are written and
        // removed together with key 0 by the R-Bahn checkbox.
        if (prefs.getInt("inclMOT_0", 0) != 1) appPrefs.edit().putBoolean("SettingsChanged", true).apply(); //R-Bahn
        if (prefs.getInt("inclMOT_1", 0) != 1) appPrefs.edit().putBoolean("SettingsChanged", true).apply(); //S-Bahn
        if (prefs.getInt("inclMOT_3", 0) != 1) appPrefs.edit().putBoolean("SettingsChanged", true).apply(); //Stadt-/Zahnradbahn
        if (prefs.getInt("inclMOT_5", 0) != 1) appPrefs.edit().putBoolean("SettingsChanged", true).apply(); //Bus 
        if (prefs.getInt("inclMOT_10", 0) != 1) appPrefs.edit().putBoolean("SettingsChanged", true).apply(); //Ruftaxi
        if (prefs.getInt("inclMOT_12", 0) != 1) appPrefs.edit().putBoolean("SettingsChanged", true).apply();
        if (prefs.getInt("inclMOT_13", 0) != 1) appPrefs.edit().putBoolean("SettingsChanged", true).apply();
        if (prefs.getInt("inclMOT_14", 0) != 1) appPrefs.edit().putBoolean("SettingsChanged", true).apply();
        if (prefs.getInt("inclMOT_15", 0) != 1) appPrefs.edit().putBoolean("SettingsChanged", true).apply();
        if (prefs.getInt("inclMOT_16", 0) != 1) appPrefs.edit().putBoolean("SettingsChanged", true).apply();
    }
    
    /**
     * Initializes all layout elements, registers onClickListeners for elements like buttons
     * and fills them with the current settings
     */
    private void initLayout() {
        // Must run after rootView is inflated, since every lookup below uses it.
        settingsTitle = (TextView) rootView.findViewById(R.id.trip_settings_title);
        
        tripTypeButton = (WhiteBackgroundButton) rootView.findViewById(R.id.trip_settings_trip_type);
        tripTypeButton.setBackgroundLayout(getActivity(), R.layout.button_white_background_plain);
        tripTypeButton.setBoldTitle(getResources().getString(R.string.trip_settings_trip_type));
        tripTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTripSettingsDialog("TripType");
            }
        });
        tripMotButton = (WhiteBackgroundButton) rootView.findViewById(R.id.trip_settings_trip_mot);
        tripMotButton.setBackgroundLayout(getActivity(), R.layout.button_white_background_plain);
        tripMotButton.setBoldTitle(getResources().getString(R.string.trip_settings_trip_mot));
        // Placeholder preview only; refreshTripSettings at the end of this method replaces it with
        // the real list of modes.
        tripMotButton.setLightRightText(getString(R.string.settings_private_transport_mot_preview_no));
        tripMotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTripMotDialog();
            }
        });
        
        takeBikeCheckBox = (CheckBox) rootView.findViewById(R.id.trip_settings_bike_take_along_checkbox);
        takeBikeCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each checkbox stores its new state at once, with no confirm step, and commits
                // the profile right after.
                refreshTrip = true;
                prefs.edit().putBoolean("bikeTakeAlong", takeBikeCheckBox.isChecked()).apply();
                ProfileManager.getInstance().commitCurrentPreferences();
            }
        });
        
        showInterchangeTimeCheckBox = (CheckBox) rootView.findViewById(R.id.trip_settings_show_interchange_time_checkbox);
        showInterchangeTimeCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored in appPrefs rather than prefs and does not set refreshTrip, unlike the
                // other checkboxes.
                appPrefs.edit().putBoolean("showInterchangeTime", showInterchangeTimeCheckBox.isChecked()).apply();
                ProfileManager.getInstance().commitCurrentPreferences();
            }
        });
        disabilityHelpIcon = (ImageView) rootView.findViewById(R.id.disability_question_icon);
        disabilityHelpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.changeForegroundStack(9);
                
            }
        });
        
        useDisabilityAccessCheckBox = (CheckBox) rootView.findViewById(R.id.trip_settings_use_disability_access_checkbox);
        useDisabilityAccessCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshTrip = true;
                // Raises the flag early only when the new state differs from the configured
                // default; the next CheckForChangedSettings call recomputes it anyway.
                if (useDisabilityAccessCheckBox.isChecked() != AppConfig.getInstance().TripCalculation_useDisabilityAccess) appPrefs.edit().putBoolean("SettingsChanged", true).apply();
                
                // Checking the box forces the walk speed to "slow" and updates that button's label
                // directly; unchecking it leaves the stored walk speed as it is.
                if (useDisabilityAccessCheckBox.isChecked()) {
                    prefs.edit().putString("changeSpeed", "slow").apply();
                    walkSpeedButton.setLightRightText(getStringResourceByName("slow"));
                }
                
                prefs.edit().putBoolean("useDisabilityAccess", useDisabilityAccessCheckBox.isChecked()).apply();
                ProfileManager.getInstance().commitCurrentPreferences();
                
            }
        });
        
        showElevatorsCheckbox = (CheckBox) rootView.findViewById(R.id.trip_settings_show_escalators_elevators_checkbox);
        showElevatorsCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshTrip = true;
                prefs.edit().putBoolean("showDisabilityAccessOptions", showElevatorsCheckbox.isChecked()).apply();
                ProfileManager.getInstance().commitCurrentPreferences();
            }
        });
        
        useVisuallyImpairedStopsCheckbox = (CheckBox) rootView.findViewById(R.id.use_visually_impaired_stops_checkbox);
        useVisuallyImpairedStopsCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshTrip = true;
                prefs.edit().putBoolean("useVisuallyImpairedStops", useVisuallyImpairedStopsCheckbox.isChecked()).apply();
                ProfileManager.getInstance().commitCurrentPreferences();
            }
        });
        
        walkSpeedButton = (WhiteBackgroundButton) rootView.findViewById(R.id.trip_settings_walk_speed);
        walkSpeedButton.setBackgroundLayout(getActivity(), R.layout.button_white_background_plain);
        walkSpeedButton.setBoldTitle(getResources().getString(R.string.trip_settings_walk_speed));
        walkSpeedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTripSettingsDialog("WalkSpeed");
            }
        });
        walkTimeButton = (WhiteBackgroundButton) rootView.findViewById(R.id.trip_settings_walk_time);
        walkTimeButton.setBackgroundLayout(getActivity(), R.layout.button_white_background_plain);
        walkTimeButton.setBoldTitle(getResources().getString(R.string.trip_settings_walk_time));
        walkTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTripSettingsDialog("WalkTime");
            }
        });
        
        avoidClimbingCheckBox = (CheckBox) rootView.findViewById(R.id.trip_settings_avoid_climbing_checkbox);
        avoidClimbingCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshTrip = true;
                if (avoidClimbingCheckBox.isChecked() != AppConfig.getInstance().TripCalculation_avoidClimbing) appPrefs.edit().putBoolean("SettingsChanged", true).apply();
                prefs.edit().putBoolean("avoidClimbing", avoidClimbingCheckBox.isChecked()).apply();
                ProfileManager.getInstance().commitCurrentPreferences();
            }
        });
        
        // Must stay last, because it writes into every view field assigned above.
        refreshTripSettings();
        
    }
    
    @Override
    public boolean onBackPressed() {
        // RefreshTrip is overwritten with true only when refreshTrip is set and some value is
        // already stored under that key; in every other case the key is removed. Example:
        // refreshTrip true but no stored value leads to removal, not to a new entry.
        if (refreshTrip && GlobalDataManager.getInstance().getGlobalValue("RefreshTrip") != null) {
            GlobalDataManager.getInstance().saveGlobalValue("RefreshTrip", true);
                    
        } else
        {
            GlobalDataManager.getInstance().removeGlobalValue("RefreshTrip");
        }
        
        return super.onBackPressed();
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.settings_trip, menu);
        this.menu_2 = menu;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false, so the container only supplies layout parameters and the fragment
        // machinery adds the view itself.
        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_trip_settings,
                container,
                false);
        
        // Without this call onCreateOptionsMenu would not be invoked and the reset action would
        // never appear.
        setHasOptionsMenu(true);
        
        ((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(getResources()
                .getString(R.string.settings_trip));
        
        initLayout();
        return rootView;
    }
    
    @Override
    public void onPause() {
        // Rebuilds the "SettingsChanged" flag from the stored values before the fragment leaves
        // the screen.
        CheckForChangedSettings();
        super.onPause();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        // Only the reset item is handled here, and the item is still passed on to the base class
        // afterwards.
        if (item.getItemId() == R.id.action_reset_settings) resetSettings();
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onResetSettingsDialogYesClicked() {
        super.onResetSettingsDialogYesClicked();
        // A reset counts as a trip-relevant change; the views are then re-read from the stored
        // values so they show what the base class handling left behind.
        refreshTrip = true;
        refreshTripSettings(); 
        
    }
    
    /**
     * Copies every stored trip preference into its view, falling back to the AppConfig defaults
     * for missing keys, then rebuilds the "SettingsChanged" flag and sets the title from it. It is
     * called from initLayout, after each dialog choice and after a reset.
     */
    protected void refreshTripSettings() {
        HashSet<String> selectedTransportSettingsSet = new HashSet<String>();
        selectedTransportSettingsSet = getMotSettingsSet();
        
        // Only the sizes are compared, so any selection with as many entries as the default set
        // shows the default preview text.
        if (selectedTransportSettingsSet.size() == StuttgartJourneyPlannerMainActivity.DEFAULT_MOT_SETTINGS.size()) {
            tripMotButton.setLightRightText(getString(R.string.settings_private_transport_mot_preview_default));
        } else {
            // Builds a comma list in the order of DEFAULT_MOT_SETTINGS_LIST, not the set's order.
            // Example: with "S-Bahn" and "Bus" selected the loop gives "S-Bahn, Bus, " and the
            // trailing two characters are cut, leaving "S-Bahn, Bus".
            String motTransportString = "";
            for (String entry : StuttgartJourneyPlannerMainActivity.DEFAULT_MOT_SETTINGS_LIST) {
                if (selectedTransportSettingsSet.contains(entry)) {
                    motTransportString += entry;
                    motTransportString += ", ";
                }
            }
            // An empty selection leaves the string empty, length 0, so the fixed literal is shown
            // instead of cutting characters.
            if (motTransportString.length() < 2) {
                tripMotButton.setLightRightText("keine");
            }
            else tripMotButton.setLightRightText(motTransportString.substring(0,
                    motTransportString.length() - 2));
        }
        
        String currentRouteType = prefs.getString("routeType",
                AppConfig.getInstance().Settings_DefaultRouteType);
        // The stored key such as "LEASTTIME" is turned into its display label by resource name;
        // that label must equal one of the tripTypeSettingsArray items for the dialog to preselect
        // it.
        tripTypeButton.setLightRightText(getStringResourceByName(currentRouteType));
        
        boolean currentBikeTakeAlong = prefs.getBoolean("bikeTakeAlong",
                AppConfig.getInstance().TripSettings_takeBikeAlong);
        takeBikeCheckBox.setChecked(currentBikeTakeAlong);
        
        boolean showInterchangeTime = appPrefs.getBoolean("showInterchangeTime",
                AppConfig.getInstance().TripSettings_showInterchangeTime);
        showInterchangeTimeCheckBox.setChecked(showInterchangeTime);
        
        boolean useDisabilityAccess = prefs.getBoolean("useDisabilityAccess",
                AppConfig.getInstance().TripCalculation_useDisabilityAccess);
        useDisabilityAccessCheckBox.setChecked(useDisabilityAccess);
        
        boolean showElevatorsChecked = prefs.getBoolean("showDisabilityAccessOptions",
                AppConfig.getInstance().TripCalculation_DoNotShowTripsBeforeCalcTime);
        showElevatorsCheckbox.setChecked(showElevatorsChecked);
        
        boolean useVisuallyImpairedStops = prefs.getBoolean("useVisuallyImpairedStops",
                AppConfig.getInstance().TripCalculation_useVisuallyImpairedStops);
        useVisuallyImpairedStopsCheckbox.setChecked(useVisuallyImpairedStops);
        
        String changeSpeed = prefs.getString("changeSpeed", "normal");
        walkSpeedButton.setLightRightText(getStringResourceByName(changeSpeed));
        
        int walkTime = prefs.getInt("trITMOTvalue100",
                AppConfig.getInstance().Settings_DefaultMaxWalkTime);
        // Shown as the number plus " min", for example 15 becomes "15 min"; the dialog preselects
        // a walktime item only when its text matches this exactly, ignoring case.
        walkTimeButton.setLightRightText(walkTime + " min");
        
        boolean avoidClimbing = prefs.getBoolean("avoidClimbing",
                AppConfig.getInstance().TripCalculation_avoidClimbing);
        avoidClimbingCheckBox.setChecked(avoidClimbing);
        
        // Must run after the reads above so the title below reflects the values just shown.
        CheckForChangedSettings();
        if (!appPrefs.getBoolean("SettingsChanged", false))
            settingsTitle.setText(getResources().getString(R.string.settings_standart));
                else settingsTitle.setText(getResources().getString(R.string.settings_custom));
    }
    
    /**
     * Opens the modes dialog with its checkboxes preset; only the confirm button stores anything.
     */
    protected void showTripMotDialog() {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_mot_settings,
                null);
        checkMotCheckBoxes(dialogView);
        
        new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.trip_settings_trip_mot))
                .setView(dialogView)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cast is needed to look up the checkboxes inside the dialog's own
                        // view.
                        AlertDialog dg = (AlertDialog) dialog;
                        HashSet<String> selectedTransportSettingsSet = new HashSet<String>();
                        // The selection as it was before this confirm; each branch below compares
                        // a box against it to decide whether refreshTrip must be set, then updates
                        // it.
                        selectedTransportSettingsSet = getMotSettingsSet();
                        
                        CheckBox rBox = (CheckBox) dg.findViewById(R.id.dialog_mot_r_checkbox);
                        CheckBox sBox = (CheckBox) dg.findViewById(R.id.dialog_mot_s_checkbox);
                        CheckBox uBox = (CheckBox) dg.findViewById(R.id.dialog_mot_u_checkbox);
                        CheckBox busBox = (CheckBox) dg.findViewById(R.id.dialog_mot_bus_checkbox);
                        
                        // The R-Bahn box alone drives six preference keys, 0 and 12 to 16, all set
                        // to 1 together.
                        if (rBox.isChecked()) {
                            if (!selectedTransportSettingsSet.contains("R-Bahn")) {
                                refreshTrip = true;
                            }
                            
                            selectedTransportSettingsSet.add("R-Bahn");
                            prefs.edit().putInt("inclMOT_0", 1).apply();
                            prefs.edit().putInt("inclMOT_12", 1).apply();
                            prefs.edit().putInt("inclMOT_13", 1).apply();
                            prefs.edit().putInt("inclMOT_14", 1).apply();
                            prefs.edit().putInt("inclMOT_15", 1).apply();
                            prefs.edit().putInt("inclMOT_16", 1).apply();
                        } else {
                            if (selectedTransportSettingsSet.contains("R-Bahn")) {
                                refreshTrip = true;
                            }
                            selectedTransportSettingsSet.remove("R-Bahn");
                            // Unchecking any box raises the flag even if that mode was already
                            // deselected; CheckForChangedSettings later rebuilds it from the
                            // stored keys anyway.
                            appPrefs.edit().putBoolean("SettingsChanged", true).apply();
                            // The keys are removed rather than set to 0; reads elsewhere fall back
                            // to 0 and so treat the mode as excluded.
                            prefs.edit().remove("inclMOT_0").apply();
                            prefs.edit().remove("inclMOT_12").apply();
                            prefs.edit().remove("inclMOT_13").apply();
                            prefs.edit().remove("inclMOT_14").apply();
                            prefs.edit().remove("inclMOT_15").apply();
                            prefs.edit().remove("inclMOT_16").apply();
                        }
                        if (sBox.isChecked()) {
                            if (!selectedTransportSettingsSet.contains("S-Bahn")) {
                                refreshTrip = true;
                            }
                            selectedTransportSettingsSet.add("S-Bahn");
                            prefs.edit().putInt("inclMOT_1", 1).apply();
                        } else {
                            if (selectedTransportSettingsSet.contains("S-Bahn")) {
                                refreshTrip = true;
                            }
                            selectedTransportSettingsSet.remove("S-Bahn");
                            appPrefs.edit().putBoolean("SettingsChanged", true).apply();
                            prefs.edit().remove("inclMOT_1").apply();
                        }
                        if (uBox.isChecked()) {
                            if (!selectedTransportSettingsSet.contains("Stadt-/Zahnradbahn")) {
                                refreshTrip = true;
                            }
                            selectedTransportSettingsSet.add("Stadt-/Zahnradbahn");
                            prefs.edit().putInt("inclMOT_3", 1).apply();
                        } else {
                            if (selectedTransportSettingsSet.contains("Stadt-/Zahnradbahn")) {
                                refreshTrip = true;
                            }
                            selectedTransportSettingsSet.remove("Stadt-/Zahnradbahn");
                            appPrefs.edit().putBoolean("SettingsChanged", true).apply();
                            prefs.edit().remove("inclMOT_3").apply();
                        }
                        if (busBox.isChecked()) {
                            if (!selectedTransportSettingsSet.contains("Bus")) {
                                refreshTrip = true;
                            }
                            selectedTransportSettingsSet.add("Bus");
                            prefs.edit().putInt("inclMOT_5", 1).apply();
                        } else {
                            if (selectedTransportSettingsSet.contains("Bus")) {
                                refreshTrip = true;
                            }
                            selectedTransportSettingsSet.remove("Bus");
                            appPrefs.edit().putBoolean("SettingsChanged", true).apply();
                            prefs.edit().remove("inclMOT_5").apply();
                        }
                        CheckBox ltBox = (CheckBox) dg.findViewById(R.id.dialog_mot_lt_checkbox);
                        if (ltBox.isChecked()) {
                            if (!selectedTransportSettingsSet.contains("Ruftaxi")) {
                                refreshTrip = true;
                            }
                            selectedTransportSettingsSet.add("Ruftaxi");
                            prefs.edit().putInt("inclMOT_10", 1).apply();
                        } else {
                            
                            if (selectedTransportSettingsSet.contains("Ruftaxi")) {
                                refreshTrip = true;
                            }
                            selectedTransportSettingsSet.remove("Ruftaxi");
                            appPrefs.edit().putBoolean("SettingsChanged", true).apply();
                            prefs.edit().remove("inclMOT_10").apply();
                        }
                        // The whole updated set is stored as JSON under "MotSettings" in appPrefs,
                        // using MOT_SETTINGS_SET_TYPE so Gson writes it as a set of strings.
                        String settingsMotString = new Gson().toJson(selectedTransportSettingsSet,
                                StuttgartJourneyPlannerMainActivity.MOT_SETTINGS_SET_TYPE);
                        appPrefs.edit().putString("MotSettings", settingsMotString).apply();
                        ProfileManager.getInstance().commitCurrentPreferences();
                        // The dialog is closed before the refresh so the list preview and title
                        // are rebuilt from the values just stored.
                        dialog.dismiss();
                        
                        refreshTripSettings();
                        
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling stores nothing, so the preferences and refreshTrip stay as
                        // they were.
                        dialog.dismiss();
                    }
                })
                .show();
    }
    
    /**
     * settings ("TripType" / "WalkSpeed" / "WalkTime") indicates which data to display in
     * the dialog
     */
    protected void showTripSettingsDialog(final String settings) {
        // Shared single-choice dialog for route type, walk speed and walk time; the chosen item is
        // stored as soon as it is tapped, without a confirm button.
        String currentSetting = null;
        String singleChoiceItems[] = null;
        String dialogTitle = null;
        
        // Matching ignores case; any value other than "TripType" or "WalkSpeed" falls through to
        // the walk-time branch.
        if ("TripType".equalsIgnoreCase(settings)) {
            currentSetting = tripTypeButton.getLightRightText();
            singleChoiceItems = getResources().getStringArray(R.array.tripTypeSettingsArray);
            dialogTitle = getResources().getString(R.string.trip_settings_trip_type);
        } else if ("WalkSpeed".equalsIgnoreCase(settings)) {
            currentSetting = walkSpeedButton.getLightRightText();
            singleChoiceItems = getResources().getStringArray(R.array.walkSpeedSettingsArray);
            dialogTitle = getResources().getString(R.string.trip_settings_walk_speed);
        } else {
            currentSetting = walkTimeButton.getLightRightText();
            dialogTitle = getResources().getString(R.string.trip_settings_walk_time_dialog_title);
            singleChoiceItems = getResources().getStringArray(R.array.walktimeSettingsArray);
        }
        // Preselects the item whose text equals the button's current label; when none matches, the
        // first item stays selected.
        int itemToCheck = 0;
        for (int i = 0; i < singleChoiceItems.length; i++) {
            if (currentSetting.equalsIgnoreCase(singleChoiceItems[i])) {
                itemToCheck = i;
                break;
            }
        }
        // Final copies so the anonymous listener below can read the item list and the label shown
        // when the dialog opened.
        final String[] items = singleChoiceItems;
        final String setChoice = currentSetting;
        
        new AlertDialog.Builder(getActivity())
                .setTitle(dialogTitle)
                .setSingleChoiceItems(singleChoiceItems, itemToCheck,
                        new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String selectedData = items[which];
                                
                                // A tap on the already selected item does not set refreshTrip; any
                                // other item does, even before its value is stored.
                                if (!selectedData.equalsIgnoreCase(setChoice)) refreshTrip = true;
                                // Each display label is mapped back to its stored key by comparing
                                // with the string resources. Choosing LEASTTIME does not raise the
                                // flag early, and a label matching none of the four writes
                                // nothing.
                                if ("TripType".equalsIgnoreCase(settings)) {
                                    if (getResources().getString(R.string.LEASTTIME)
                                            .equals(selectedData)) {
                                        prefs.edit().putString("routeType", "LEASTTIME").apply();
                                    } else if (getResources().getString(R.string.LEASTINTERCHANGE)
                                            .equals(selectedData)) {
                                        appPrefs.edit().putBoolean("SettingsChanged", true).apply();
                                        prefs.edit()
                                                .putString("routeType", "LEASTINTERCHANGE")
                                                .apply();
                                    } else if (getResources().getString(R.string.LEASTWALKING)
                                            .equals(selectedData)) {
                                        appPrefs.edit().putBoolean("SettingsChanged", true).apply();
                                        prefs.edit().putString("routeType", "LEASTWALKING").apply();
                                    } else if (getResources().getString(R.string.LEASTCOSTEX)
                                            .equals(selectedData)) {
                                        appPrefs.edit().putBoolean("SettingsChanged", true).apply();
                                        prefs.edit().putString("routeType", "LEASTCOSTEX").apply();
                                    }
                                } else if ("WalkSpeed".equalsIgnoreCase(settings)) {
                                    // Only "normal" and "fast" are matched explicitly; every other
                                    // item of the walk-speed array is stored as "slow".
                                    if (getResources().getString(R.string.normal).equals(selectedData)) {
                                        prefs.edit().putString("changeSpeed", "normal").apply();
                                    } else if (getResources().getString(R.string.fast)
                                            .equals(selectedData)) {
                                        appPrefs.edit().putBoolean("SettingsChanged", true).apply();
                                        prefs.edit().putString("changeSpeed", "fast").apply();
                                    } else {
                                        appPrefs.edit().putBoolean("SettingsChanged", true).apply();
                                        prefs.edit().putString("changeSpeed", "slow").apply();
                                    }
                                    
                                } else {
                                    // Strips all non-digit characters before parsing. Example: "20
                                    // min" becomes "20", stored as 20. An item with no digits
                                    // would leave an empty string, which parseInt rejects with a
                                    // NumberFormatException.
                                    int selectedIntData = Integer.parseInt(selectedData.replaceAll("[\\D]",
                                            ""));
                                    appPrefs.edit().putBoolean("SettingsChanged", true).apply();
                                    prefs.edit().putInt("trITMOTvalue100", selectedIntData).apply();
                                }
                                
                                // Commits the profile, closes the dialog, then re-reads all values
                                // so the button labels and title follow the new choice.
                                ProfileManager.getInstance().commitCurrentPreferences();
                                dialog.dismiss();
                                refreshTripSettings();
                               
                            }
                        })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling closes the dialog without storing anything or touching
                        // refreshTrip.
                        dialog.dismiss();
                        
                        int selectedPosition = ((AlertDialog) dialog).getListView()
                                .getCheckedItemPosition();
                        
                    }
                })
                .show();
    } 
    
}
