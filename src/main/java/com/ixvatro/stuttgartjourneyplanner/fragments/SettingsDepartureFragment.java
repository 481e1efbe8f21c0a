/*
 * Departure settings screen with a checkbox for the classic departure view preference, a button
 * that opens the vehicle-sharing map settings, and a menu entry that resets both. Any change sets
 * refreshDeparture. On back press, that flag decides whether the shared "RefreshDeparture" global
 * value is set to true or removed.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerAppConfig;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.utils.MapSettingsManager;
import com.ixvatro.stuttgartjourneyplanner.views.WhiteBackgroundButton;

import java.util.ArrayList;

public class SettingsDepartureFragment extends SJPFragment {
	private CheckBox activateClassicModeInDepartureSettingsCheckbox;
	private WhiteBackgroundButton bikeAndCarSharingButton;
	private RelativeLayout rootView;
	/**
	 * Set by the checkbox and by the reset; read only in onBackPressed.
	 */
	private boolean refreshDeparture = false;
	private TextView settingsTitle;

	private void initLayout() {
		settingsTitle = rootView.findViewById(R.id.departure_settings_title);

		boolean showSettingsChanged = appPrefs.getBoolean(SETTINGS_CHANGED, false);

		activateClassicModeInDepartureSettingsCheckbox = rootView.findViewById(R.id.activate_classic_mode_in_departure_settings_checkbox);
		// Shows the stored choice, falling back to the app config default when none is stored.
		activateClassicModeInDepartureSettingsCheckbox.setChecked(ProfileManager.getInstance().getAppPreferences().getBoolean("ACTIVATE_CLASSIC_DEPARTURE_VIEW", StuttgartJourneyPlannerAppConfig.getInstance().Departures_Use_Classic_View));
		activateClassicModeInDepartureSettingsCheckbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isChecked = ((CheckBox) v).isChecked();

				// commit writes synchronously, unlike the apply calls in the base class's reset.
				ProfileManager.getInstance().getAppPreferences().edit().putBoolean("ACTIVATE_CLASSIC_DEPARTURE_VIEW", isChecked).commit();
				refreshDeparture = true;
			}
		});

		bikeAndCarSharingButton = rootView.findViewById(R.id.departure_settings_bike_and_carsharing);
		bikeAndCarSharingButton.setBackgroundLayout(getActivity(), R.layout.button_white_background_plain);
		bikeAndCarSharingButton.setBoldTitle(getResources().getString(R.string.settings_bike_and_carsharing));
		bikeAndCarSharingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MapSettingsFragment fragment = new MapSettingsFragment();
				Bundle arguments = new Bundle();
				// Tells MapSettingsFragment to show the vehicle-sharing settings.
				arguments.putString("MAP_SETTINGS_TYPE", "SETTINGS_TYPE_VEHICLE_SHARING");
				fragment.setArguments(arguments);

				mainActivity.addFragment(fragment);
			}
		});
	}

	@Override
	public boolean onBackPressed() {
		// Sets the global to true only if something changed and the value already exists;
		// otherwise it is removed. With no change it is removed even if present; with a change but
		// no existing value it stays absent.
		if (refreshDeparture && (GlobalDataManager.getInstance().getGlobalValue("RefreshDeparture") != null)) {
			GlobalDataManager.getInstance().saveGlobalValue("RefreshDeparture", true);
		} else {
			GlobalDataManager.getInstance().removeGlobalValue("RefreshDeparture");
		}
		return super.onBackPressed();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The base call has already cleared the menu, so only this screen's items remain.
		inflater.inflate(R.menu.settings_departure, menu);
		this.menu = menu;
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (RelativeLayout) layoutInflater.inflate(R.layout.fragment_departure_settings, container, false);
		setHasOptionsMenu(true);

		StuttgartJourneyPlannerMainActivity main = (StuttgartJourneyPlannerMainActivity) getActivity();
		main.setActionBarTitle(getResources().getString(R.string.settings_departure));

		initLayout();

		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_reset_settings:
				// Opens the confirmation dialog, then falls through to super, which closes the
				// drawer.
				resetSettings();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResetSettingsDialogYesClicked() {
		refreshDeparture = true;

		ProfileManager.getInstance().getAppPreferences().edit().putBoolean("ACTIVATE_CLASSIC_DEPARTURE_VIEW", StuttgartJourneyPlannerAppConfig.getInstance().Departures_Use_Classic_View).commit();
		activateClassicModeInDepartureSettingsCheckbox.setChecked(StuttgartJourneyPlannerAppConfig.getInstance().Departures_Use_Classic_View);

		MapSettingsManager mapSettingsManager = new MapSettingsManager(getActivity());
		mapSettingsManager.saveVehicleSharingDisabledProviders(new ArrayList<String>());
	}
}
