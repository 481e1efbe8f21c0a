/*
 * Lets the user choose which lines of a set of trips keep push notifications. onCreate takes the
 * trips from the arguments and the stored line-to-flag map from ProfileManager. onResume builds
 * one checkbox row for each public-transport line in the trips that already appears in that map,
 * sorted with NaturalOrderComparatorForLines. Checkbox changes collect pending choices in
 * lineSubscriptions. The finish menu item then, on a background thread, copies those choices into
 * the stored map and sends at most one subscribe and one unsubscribe request through
 * SJPPushNotificationManager. requestCountLines counts open requests, and the shared response
 * listener closes the progress dialog and leaves the fragment once the count is zero.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.profile.push.SJPPushNotificationManager;
import com.ixvatro.stuttgartjourneyplanner.profile.push.SJPPushNotificationResponseListener;
import com.ixvatro.stuttgartjourneyplanner.utils.ErrorHelper;
import com.ixvatro.stuttgartjourneyplanner.utils.NaturalOrderComparatorForLines;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public class TripNotificationServiceFragment extends SJPFragment implements CompoundButton.OnCheckedChangeListener
{

	/**
	 * This field hides the rootView inherited from SJPFragment; the code in this class reads and
	 * writes only this ScrollView.
	 */
	private ScrollView rootView;

	private ArrayList<Trip> trips;
	/**
	 * The same map object returned by ProfileManager. onResume lists only lines matching its keys,
	 * onCheckedChanged asks for confirmation when a key's flag is true, and the finish action
	 * writes new flags into it.
	 */
	private HashMap<Line, Boolean> linesNotificationMap;

	private LinearLayout linesContainer;

	/**
	 * Pending choices keyed by the Line from a checkbox tag: true means subscribe and false means
	 * unsubscribe. The finish action reads the map and then clears it.
	 */
	private HashMap<Line, Boolean> lineSubscriptions = new HashMap<>();

	private SJPPushNotificationResponseListener sjpPushNotificationResponseListener;
	/**
	 * Raised in doInBackground before each request is sent, and lowered by the listener for each
	 * answer to a subscribe or unsubscribe action.
	 */
	private int requestCountLines = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		InitPushListener();
		// getArguments() is dereferenced without a null check, so the fragment needs an arguments
		// bundle. A missing "Trips" entry leaves trips null, which onResume treats as nothing to
		// show.
		trips = (ArrayList<Trip>)(getArguments().get("Trips"));
		linesNotificationMap = ProfileManager.getInstance().getNotificationLines();
		// With an empty map, no trip leg matches, so onResume lists no lines.
		if (linesNotificationMap == null)
			linesNotificationMap = new HashMap<>();
		setHasOptionsMenu(true);
	}

	private void InitPushListener()
	{
		sjpPushNotificationResponseListener = new SJPPushNotificationResponseListener()
		{
			@Override
			public void onResponse(String action, HttpResponse response, String tag)
			{
				// A missing HTTP response is reported with ErrorHelper's message for code -99, and
				// the counter is left unchanged.
				if (response == null)
				{
					mainActivity.hideProgressDialog();
					showServerErrorDialog(0, "ERROR_SERVER", ErrorHelper.getErrorMessage(getContext(), -99));
				}
				else
				{
					int responseCode = response.getStatusLine().getStatusCode();

					// Each action has its own success code: 200 for subscribe and 204 for
					// unsubscribe. Any other code shows an error, but the request still counts as
					// answered.
					if (action.equals(SJPPushNotificationManager.ACTION_SERVICE_SUBSCRIBE))
					{
						requestCountLines -= 1;
						if (responseCode != 200)
						{
							mainActivity.hideProgressDialog();
							showServerErrorDialog(0, "ERROR_SERVER", ErrorHelper.getErrorMessage(getContext(), responseCode));
						}
					}
					else if(action.equals(SJPPushNotificationManager.ACTION_SERVICE_UNSUBSCRIBE))
					{
						requestCountLines -= 1;
						if (responseCode != 204)
						{
							mainActivity.hideProgressDialog();
							showServerErrorDialog(0, "ERROR_SERVER", ErrorHelper.getErrorMessage(getContext(), responseCode));
						}
					}

					// For example, a finish that sends both lists sets the counter to 2; the first
					// answer brings it to 1 and nothing happens, and the second brings it to 0 and
					// leaves the fragment. Answers to other actions, such as enabling push from
					// onResume, do not touch the counter, so they leave at once when no line
					// requests are open.
					if (requestCountLines == 0)
					{
						getActivity().onBackPressed();
						mainActivity.hideProgressDialog();
						return;
					}
				}
				// Only a null response can reach this check with a zero count, because every
				// non-null path returns above in that case.
				if (requestCountLines == 0)
				{
					mainActivity.hideProgressDialog();
					mainActivity.goBackOnFragmentStack();
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// inflate layout
		rootView = (ScrollView)inflater.inflate(R.layout.fragment_trip_notification_service, container, false);

		// set actionbar title
		((StuttgartJourneyPlannerMainActivity)getActivity()).setActionBarTitle(getResources().getString(R.string.fragment_notification_service_notification_service));

		// get ui elements
		initLayout();

		return rootView;
	}

	// initialize ui elements
	private void initLayout()
	{
		linesContainer = (LinearLayout)rootView.findViewById(R.id.lines_container);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		linesContainer.removeAllViews();

		// Returning here also skips the push-disabled prompt below.
		if (trips == null)
		{
			return;
		}

		// Keyed by "id:branch:net", so a line that occurs in several legs or trips yields one row.
		// A repeated key keeps its first position but takes the Line object of the latest leg.
		LinkedHashMap<String, Line> subscriptionLines = new LinkedHashMap<>();

		for (Trip trip : trips)
		{
			for (PartialTrip partialTrip : trip.getPartialTrips())
			{
				// Individual-transport legs and legs whose mot is 97 or 98 are never listed.
				if (!partialTrip.isIndividualTransport() && partialTrip.getMot() != 97 && partialTrip.getMot() != 98)
				{
					// A leg is listed only when its line matches a stored notification line on id,
					// branch and net; direction is not compared.
					for (Line key : linesNotificationMap.keySet())
					{
						if (!key.getId().equals(partialTrip.getLine().getId()) ||
								!key.getBranch().equals(partialTrip.getLine().getBranch()) ||
								!key.getNet().equals(partialTrip.getLine().getNet()))
							continue;

						// This clears the direction on the Line object inside the passed-in trip,
						// so the caller's trip data changes as well.
						partialTrip.getLine().setDirection(null);
						subscriptionLines.put(partialTrip.getLine().getId() + ":" + partialTrip.getLine().getBranch() + ":" + partialTrip.getLine().getNet(), partialTrip.getLine());
						break;
					}
				}
			}
		}

		ArrayList<Line> lines = new ArrayList<>(subscriptionLines.values());
		Collections.sort(lines, new NaturalOrderComparatorForLines(true));
		for (Line line : lines)
		{
			View v = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.departure_filter_row, null);

			// The icon is looked up by resource name. For motType 5 and subMot 2, the color
			// resource "mot5_2" is tried first; if that lookup returns 0, or subMot is 0 or less,
			// the drawable "mot5" is used. If neither resource exists, the id stays 0 and
			// getDrawable throws.
			int iconResourceId = 0;
			if (line.getSubMot() > 0)
				iconResourceId = mainActivity.getResources().getIdentifier("mot" + line.getMotType() + "_" + line.getSubMot(), "color", context.getPackageName());

			if (iconResourceId == 0)
				iconResourceId = getContext().getResources().getIdentifier("mot" + line.getMotType(), "drawable", getContext().getPackageName());

			Drawable drawableIcon = getContext().getResources().getDrawable(iconResourceId);

			v.findViewById(R.id.departure_filter_icon).setVisibility(View.VISIBLE);
			((ImageView)v.findViewById(R.id.departure_filter_icon)).setImageDrawable(drawableIcon);

			((TextView)v.findViewById(R.id.departure_filter_title)).setText(line.getName());

			// The tag tells onCheckedChanged which line the row belongs to. The listener is set
			// before setChecked(true), so every listed line is recorded as true in
			// lineSubscriptions at once, and finishing without changes sends a subscribe request
			// for all of them.
			v.findViewById(R.id.departure_filter_checkbox).setTag(line);
			((CheckBox)v.findViewById(R.id.departure_filter_checkbox)).setOnCheckedChangeListener(this);
			((CheckBox)v.findViewById(R.id.departure_filter_checkbox)).setChecked(true);
			this.linesContainer.addView(v);
			// A separator follows each row, including the last.
			this.linesContainer.addView(UIHelper.generateSeparatorView(getContext()));
		}

		// If push is off, Yes with a network asks the manager to enable it, using the same
		// listener, whose answer then leaves the fragment. Yes without a network goes back and
		// shows an error, and No goes back.
		if (!SJPPushNotificationManager.getInstance().isPushNotificationEnabled())
		{
			AlertDialog alertDialog = new AlertDialog.Builder(context).setMessage(R.string.fragment_notification_push_is_disabled).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (isNetworkAvailable())
					{
						SJPPushNotificationManager.getInstance().updatePushNotificationStatus(true, sjpPushNotificationResponseListener);
					}
					else
					{
						mainActivity.goBackOnFragmentStack();
						showServerErrorDialog(0, "ERROR_NO_NETWORK", getResources().getString(R.string.settingsPushNotification_no_connection));
					}
				}
			}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					mainActivity.goBackOnFragmentStack();
				}
			}).create();

			alertDialog.show();
		}
	}

	@Override
	public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked)
	{
		// Only checkboxes tagged with a Line are handled.
		if (buttonView.getTag() instanceof Line)
		{
			if (isChecked)
			{
				lineSubscriptions.put((Line)buttonView.getTag(), true);
			}
			else
			{
				// Unchecking a line whose stored flag is true, matched on id, net and branch, asks
				// for confirmation first. No re-checks the box, which runs this method again with
				// isChecked true and records true; Yes records false. The return skips the direct
				// put below, so nothing is recorded until the user answers.
				final Line line = ((Line)buttonView.getTag());
				for (Line existingLine : linesNotificationMap.keySet())
				{
					if (line.getId().equals(existingLine.getId()) && line.getNet().equals(existingLine.getNet()) && line.getBranch().equals(existingLine.getBranch()) && linesNotificationMap.get(existingLine))
					{
						// show dialog
						AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setMessage(getContext().getString(R.string.fragment_notification_service_notification_line_was_subscripted_before).replace("[LINE_STOP]", getContext().getString(R.string.line))).setCancelable(false).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								buttonView.setChecked(true);
								dialog.dismiss();
							}
						}).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								lineSubscriptions.put(line, false);
								dialog.dismiss();
							}
						}).create();
						alertDialog.show();
						return;
					}
				}

				lineSubscriptions.put((Line)buttonView.getTag(), false);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		// This menu supplies the action_finish item handled below.
		inflater.inflate(R.menu.notification_service_menue, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.action_finish)
		{
			// onPreExecute and onPostExecute run on the UI thread, and doInBackground runs on a
			// pool thread.
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
			{
				@Override
				protected void onPreExecute()
				{
					super.onPreExecute();
					mainActivity.showProgressDialog();
				}

				@Override
				protected Void doInBackground(Void ... params)
				{
					ArrayList<Line> subscribeList = new ArrayList<>();
					ArrayList<Line> unsubscribeList = new ArrayList<>();
					// The pending choices are split into one list per request type.
					for (Map.Entry<Line, Boolean> notificationEntry : lineSubscriptions.entrySet())
					{
						if (notificationEntry.getValue())
						{
							subscribeList.add(notificationEntry.getKey());
						}
						else
						{
							unsubscribeList.add(notificationEntry.getKey());
						}
					}

					// Each choice is written to the stored entry that matches on id, net and
					// branch. A pending line with no stored match is not added.
					for (Line key : lineSubscriptions.keySet())
					{
						for (Line existingLines : linesNotificationMap.keySet())
						{
							if (existingLines.getId().equals(key.getId()) && existingLines.getNet().equals(key.getNet()) && existingLines.getBranch().equals(key.getBranch()))
							{
								linesNotificationMap.put(existingLines, lineSubscriptions.get(key));
								break;
							}
						}
					}

					// The counter is raised before the call, so it already includes this request
					// when its answer reaches the listener.
					if (subscribeList.size() != 0)
					{
						requestCountLines += 1;
						SJPPushNotificationManager.getInstance().subscribeToLines(subscribeList, sjpPushNotificationResponseListener);
					}

					if (unsubscribeList.size() != 0)
					{
						requestCountLines += 1;
						SJPPushNotificationManager.getInstance().unsubscribeToLines(unsubscribeList, sjpPushNotificationResponseListener);
					}

					// After the clear, a second finish sends nothing unless boxes change again.
					lineSubscriptions.clear();
					return null;
				}

				@Override
				protected void onPostExecute(Void result)
				{
					super.onPostExecute(result);
					// With both lists empty no request is sent and the listener is never called,
					// so the dialog closes here and the fragment stays open.
					if (requestCountLines == 0)
						mainActivity.hideProgressDialog();
				}
			};
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		// The superclass result is returned even when the finish item was handled.
		return super.onOptionsItemSelected(item);
	}
}
