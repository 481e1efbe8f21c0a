/*
 * Shows a web page in the inherited WebView under a fixed title set in onCreate. newInstance
 * creates the fragment with the given URL stored in its arguments under the key "Url".
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.os.Bundle;

import com.ixvatro.stuttgartjourneyplanner.R;

/**
 * The page that explains notifications for the lines of a monitored trip.
 */
public class TripMonitoringInformationFragment extends WebViewFragment
{
	public static TripMonitoringInformationFragment newInstance(String url)
	{
		TripMonitoringInformationFragment fragment = new TripMonitoringInformationFragment();
		Bundle bundle = new Bundle();
		bundle.putString("Url", url);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitel(getResources().getString(R.string.trip_monitoring_information_title));
	}
}
