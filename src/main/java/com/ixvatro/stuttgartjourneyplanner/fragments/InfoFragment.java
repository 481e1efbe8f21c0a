/*
 * Keeps the notes from GlobalDataManager sorted into four lists, and each button shows the size of
 * its list and opens a detail fragment with it. Two more buttons open the passengers' reports.
 * onResume shows the cached notes at once, then shows a progress dialog and asks for a refresh,
 * with this fragment registered as listener. The answer or the abort may come off the UI thread,
 * so it is moved to the UI thread, where it hides the dialog and sorts the new notes again.
 * onPause removes the fragment listener registration.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.utils.ErrorHelper;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPInfoHelper;
import com.ixvatro.stuttgartjourneyplanner.views.WhiteBackgroundButton;

import java.util.ArrayList;

/**
 * The info section of the drawer: the operator's notes split into disruptions, timetable changes,
 * lifts and special traffic, and the passengers' reports of disruptions and lifts.
 */
public class InfoFragment extends SJPFragment implements IHttpListener
{
	/**
	 * Filled only by showNotes, which clears them first each time, and handed to the detail
	 * fragments.
	 */
	private final ArrayList<Note> disruptions = new ArrayList<>();
	private final ArrayList<Note> timetableChanges = new ArrayList<>();
	private final ArrayList<Note> lifts = new ArrayList<>();
	private final ArrayList<Note> specialTraffic = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_info, container, false);
		((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(R.string.navigation_drawer_item_info);

		initButton(R.id.info_vvs_disruptions, R.string.fragment_info_vvs_disruptions, v -> openNotes(disruptions, "Disruptions"));
		initButton(R.id.info_vvs_trip_info, R.string.fragment_info_vvs_trip_info, v -> {
			InfoTimetableFragment fragment = new InfoTimetableFragment();
			Bundle args = new Bundle();
			// Unlike openNotes, this puts the list itself into the arguments and not a new copy.
			args.putSerializable("Notes", timetableChanges);
			fragment.setArguments(args);
			mainActivity.addFragment(fragment);
		});
		initButton(R.id.info_vvs_lift_info, R.string.fragment_info_vvs_lift_info, v -> openNotes(lifts, "Lifts"));
		initButton(R.id.info_special_traffic_info, R.string.fragment_info_special_traffic_info, v -> openNotes(specialTraffic, "SpecialTraffic"));
		// Type 0 is sent by the disruptions button and 1 by the lift button, as
		// UserMessagesListFragment.ARGUMENT_TYPE.
		initButton(R.id.info_user_disruptions, R.string.fragment_info_user_disruptions, v -> openReports(0));
		initButton(R.id.info_user_lift_info, R.string.fragment_info_user_lift_info, v -> openReports(1));
		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The cached notes give counts straight away, before the refresh answers.
		showNotes(GlobalDataManager.getInstance().getNotes());
		mainActivity.showProgressDialog();
		// the one-shot listener may get another request's answer first; this one sees the notes' answer too
		GlobalDataManager.getInstance().setFragmentHttpListener(this);
		GlobalDataManager.getInstance().refreshNotes(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		GlobalDataManager.getInstance().setFragmentHttpListener(null);
	}

	private void initButton(int id, int titleId, View.OnClickListener listener)
	{
		WhiteBackgroundButton button = rootView.findViewById(id);
		button.setBackgroundLayout(getActivity(), R.layout.button_white_background_plain);
		button.setBoldTitle(getResources().getString(titleId));
		button.setOnClickListener(listener);
	}

	private void openNotes(ArrayList<Note> notes, String type)
	{
		AdditionalTripInfoFragment fragment = new AdditionalTripInfoFragment();
		Bundle args = new Bundle();
		// A copy, so the detail fragment's list is not touched when showNotes clears and refills
		// these lists.
		args.putSerializable("Notes", new ArrayList<>(notes));
		args.putString("Type", type);
		fragment.setArguments(args);
		mainActivity.addFragment(fragment);
	}

	private void openReports(int type)
	{
		UserMessagesListFragment fragment = new UserMessagesListFragment();
		Bundle args = new Bundle();
		args.putInt(UserMessagesListFragment.ARGUMENT_TYPE, type);
		fragment.setArguments(args);
		mainActivity.addFragment(fragment);
	}

	/**
	 * Sorts the notes into the four lists and shows how many each has.
	 */
	private void showNotes(ArrayList<Note> notes)
	{
		disruptions.clear();
		timetableChanges.clear();
		lifts.clear();
		specialTraffic.clear();
		// Null notes leave all four lists empty, so every count shows 0.
		if (notes != null)
		{
			for (Note note : notes)
			{
				// The order of the tests decides where a note that fits several kinds goes: lift
				// first, then special traffic, then timetable change, then disruption or general
				// info. For example, a note that is both lift and disruption info is counted only
				// under lifts, and a note that fits none is dropped.
				if (SJPInfoHelper.isNoteEscalatorOrElevatorInfo(note))
					lifts.add(note);
				else if (SJPInfoHelper.isNoteSpecialTrafficInfo(note))
					specialTraffic.add(note);
				else if (SJPInfoHelper.isNoteTimeTableChangeInfo(note))
					timetableChanges.add(note);
				else if (SJPInfoHelper.isNoteDisruptionInfo(note) || SJPInfoHelper.isNoteGeneralInfo(note))
					disruptions.add(note);
			}
		}
		showCount(R.id.info_vvs_disruptions, disruptions);
		showCount(R.id.info_vvs_trip_info, timetableChanges);
		showCount(R.id.info_vvs_lift_info, lifts);
		showCount(R.id.info_special_traffic_info, specialTraffic);
	}

	private void showCount(int id, ArrayList<Note> notes)
	{
		((WhiteBackgroundButton) rootView.findViewById(id)).setLightRightText(String.valueOf(notes.size()));
	}

	@Override
	public void onResponseReceived(HttpRequest request)
	{
		// The dialog is always hidden, but the views are only touched while the fragment is still
		// added.
		mainActivity.runOnUiThread(() -> {
			mainActivity.hideProgressDialog();
			if (isAdded())
				showNotes(GlobalDataManager.getInstance().getNotes());
		});
	}

	@Override
	public void onAborted(HttpRequest request)
	{
		mainActivity.runOnUiThread(() -> {
			// An abort shows a server error with ErrorHelper's message for -99 and leaves the
			// counts shown as they were.
			mainActivity.hideProgressDialog();
			if (isAdded())
				showServerErrorDialog(0, ERROR_SERVER, ErrorHelper.getErrorMessage(getContext(), -99));
		});
	}

	/**
	 * Partial updates are ignored, so the lists change only on a full answer.
	 */
	@Override
	public void onContentUpdate(HttpRequest request)
	{
	}
}
