/*
 * Menu screen with four report tiles, each opening UserMessagesCreateFragment with its numeric
 * type through the host activity. onCreateView inflates the layout, sets the action bar title and
 * wires the tiles, and onResume reports this screen's state to SJPStateManager.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.mobilecommunity.UserMessagesCreateFragment;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPStateManager;

public class SendUserMessageFragment extends SJPFragment {
	LinearLayout sendDamageReport;
	LinearLayout sendDisruptionReport;
	LinearLayout sendElevatorEscalatorReport;
	LinearLayout sendOccupancyReport;
	private LinearLayout rootView;

	/**
	 * Each tile passes a fixed type: occupancy 3, disruption 0, elevator/escalator 1, damage 2,
	 * matching the list in createUserMessage's doc.
	 */
	private void initLayout() {
		inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		sendOccupancyReport = rootView.findViewById(R.id.send_occupancy_report);
		sendOccupancyReport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createUserMessage(3);
			}
		});


		sendDisruptionReport = rootView.findViewById(R.id.send_disruption_report);
		sendDisruptionReport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createUserMessage(0);
			}
		});

		sendElevatorEscalatorReport = rootView.findViewById(R.id.send_elevator_escalator_report);
		sendElevatorEscalatorReport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createUserMessage(1);
			}
		});


		sendDamageReport = rootView.findViewById(R.id.send_damage_report);
		sendDamageReport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createUserMessage(2);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (LinearLayout) layoutInflater.inflate(R.layout.fragment_send_user_message, container, false);
		// Casts without a check, so this fragment must be hosted by
		// StuttgartJourneyPlannerMainActivity; that host is also what makes mainActivity non-null
		// in createUserMessage.
		StuttgartJourneyPlannerMainActivity main = (StuttgartJourneyPlannerMainActivity) getActivity();
		main.setActionBarTitle(getResources().getString(R.string.navigation_drawer_item_send_user_message));
		initLayout();

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, including the return from the create screen, so the state manager
		// sees this screen again.
		String state = getResources().getString(R.string.state_manager_send_user_message);
		SJPStateManager.getInstance().changeToState(state);
	}

	/**
	 * open UserMessagesCreateFragment with the given type
	 *
	 * @param type type 0 for Disruption, 1 for Elevator/Escalator, 2 for Damage, 3 for Occupancy
	 */
	private void createUserMessage(int type) {
		// isComingFromCustomScreen is set directly on the new fragment, while the type travels in
		// its arguments under "Type".
		UserMessagesCreateFragment createFragment = new UserMessagesCreateFragment();
		createFragment.isComingFromCustomScreen = true;
		Bundle args = new Bundle();
		args.putInt("Type", type);
		createFragment.setArguments(args);
		mainActivity.addFragment(createFragment);
	}
}
