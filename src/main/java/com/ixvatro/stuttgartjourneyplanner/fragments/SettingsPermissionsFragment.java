package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.views.WhiteBackgroundButton;

/**
 * Shows whether the app may use the location, the camera and notifications; a tap opens the
 * app's page in the system settings, where they are granted or withdrawn.
 */
public class SettingsPermissionsFragment extends SJPFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_settings_permissions, container, false);
		((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(R.string.settings_permissions);
		// once only: a new background layout drops the texts the button has already looked up
		for (int id : new int[] {R.id.settings_permissions_location, R.id.settings_permissions_camera, R.id.settings_permissions_notifications})
			((WhiteBackgroundButton) rootView.findViewById(id)).setBackgroundLayout(getActivity(), R.layout.button_white_background_plain);
		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Read again on every resume, since the user may come back from the system settings.
		showPermission(R.id.settings_permissions_location, R.string.settings_permissions_location, Manifest.permission.ACCESS_FINE_LOCATION);
		showPermission(R.id.settings_permissions_camera, R.string.settings_permissions_camera, Manifest.permission.CAMERA);
		showPermission(R.id.settings_permissions_notifications, R.string.settings_permissions_notifications,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.POST_NOTIFICATIONS : null);
	}

	private void showPermission(int viewId, int titleId, String permission)
	{
		WhiteBackgroundButton button = rootView.findViewById(viewId);
		button.setBoldTitle(getResources().getString(titleId));
		boolean granted = permission == null
				|| ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
		button.setLightRightText(getResources().getString(granted ? R.string.settings_permissions_granted : R.string.settings_permissions_denied));
		button.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", getContext().getPackageName(), null))));
	}
}
