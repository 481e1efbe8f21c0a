/*
 * Shows the disruption messages of one monitored trip. onCreate reads a TripMonitoringJob and a
 * map of notes from the fragment arguments, and onCreateView inflates the layout and fills it
 * through initLayout. initLayout writes origin, destination and the first via point into the
 * header. It hands the job and notes to a PartialTripsAdapter that lists the partial trips, and
 * shows a hint when the job has neither valid disruptions nor valid delays. A button copies origin
 * and destination into GlobalDataManager with a start flag and opens a ConnectionsFragment to
 * compute the trip again.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJob;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.adapters.PartialTripsAdapter;

import java.util.HashMap;

public class TripMonitoringMessagesFragment extends SJPFragment
{
	/**
	 * Set only from the arguments; initLayout dereferences it without a check, so the fragment
	 * needs a "TripMonitoringJob" argument before its view is created.
	 */
	private TripMonitoringJob tripMonitoringJob;
	/**
	 * Starts as an empty map, but a bundle without a "Notes" entry replaces it with null, since
	 * getSerializable returns null for a missing key.
	 */
	private HashMap<String, Note> notes = new HashMap<>();

	private RecyclerView partialTripsRecyclerView;
	private Button recalculateTripButton;
	private PartialTripsAdapter partialTripsAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null)
		{
			// These keys must match the ones used by whoever builds this fragment's arguments.
			tripMonitoringJob = (TripMonitoringJob)bundle.getSerializable("TripMonitoringJob");
			notes = (HashMap<String, Note>)bundle.getSerializable("Notes");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// inflate layout
		rootView = inflater.inflate(R.layout.fragment_trip_monitoring_messages, container, false);

		// set actionbar title
		mainActivity.setActionBarTitle(R.string.trip_monitoring_fragment_actionbar_title);

		((StuttgartJourneyPlannerMainActivity)getActivity()).setActionBarTitle(R.string.trip_monitoring_disruptions_fragment_title);
		// get ui elements
		initLayout();

		return rootView;
	}

	// initialize ui elements
	private void initLayout()
	{
		((TextView)rootView.findViewById(R.id.history_trip_origin)).setText(tripMonitoringJob.getOrigin().getFullNameWithoutPlatform());
		((TextView)rootView.findViewById(R.id.history_trip_destination)).setText(tripMonitoringJob.getDestination().getFullNameWithoutPlatform());
		// Only the first via point is shown, and the header icon switches to the start-via-end
		// image only in that case; otherwise the via view keeps the visibility set in the layout.
		if (tripMonitoringJob.getVias() != null && tripMonitoringJob.getVias().size() != 0)
		{
			ViaPoint viaPoint = tripMonitoringJob.getVias().get(0);
			TextView viaTextView = (TextView)rootView.findViewById(R.id.history_trip_via);
			viaTextView.setVisibility(View.VISIBLE);
			viaTextView.setText(viaPoint.getPoint().getFullNameWithoutPlatform());
			((ImageView)rootView.findViewById(R.id.history_trip_icon)).setImageResource(R.drawable.icon_startviaend);
		}

		recalculateTripButton = (Button)rootView.findViewById(R.id.recalculate_trip_button);

		recalculateTripButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The values pass through the GlobalDataManager singleton rather than fragment
				// arguments; "StartCalculating" is stored as the string "true", not as a boolean.
				GlobalDataManager.getInstance().saveGlobalValue("Origin", tripMonitoringJob.getOrigin());
				GlobalDataManager.getInstance().saveGlobalValue("Destination", tripMonitoringJob.getDestination());
				GlobalDataManager.getInstance().saveGlobalValue("StartCalculating", "true");
				ConnectionsFragment connectionsFragment = new ConnectionsFragment();
				mainActivity.addFragment(connectionsFragment);
			}
		});

		partialTripsRecyclerView = (RecyclerView)rootView.findViewById(R.id.partial_trips_recycler_view);
		partialTripsAdapter = new PartialTripsAdapter(context);
		partialTripsRecyclerView.setAdapter(partialTripsAdapter);
		// requireContext() throws when the fragment is not attached, which holds here because
		// initLayout runs from onCreateView.
		partialTripsRecyclerView.addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));
		// The adapter receives the notes together with the job so that it can show the note texts
		// for each partial trip.
		partialTripsAdapter.setInformation(tripMonitoringJob, notes);

		TextView disruptionsHintTextView = (TextView)rootView.findViewById(R.id.error_message);
		// The same notes map is passed in so that disruptions are judged against it. The hint
		// appears only when both lists are empty, for example 0 disruptions and 0 delays; with 1
		// delay and 0 disruptions it stays hidden.
		if (tripMonitoringJob.getValidDisruptions(notes).size() == 0 && tripMonitoringJob.getValidDelays().size() == 0)
		{
			disruptionsHintTextView.setText(R.string.trip_monitoring_disruptions_fragment_no_disruptions_hint);
			disruptionsHintTextView.setVisibility(View.VISIBLE);
		}
	}
}
