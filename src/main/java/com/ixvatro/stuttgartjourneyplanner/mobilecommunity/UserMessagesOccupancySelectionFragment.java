/*
 * Lets the user confirm the line for an occupancy report at a stop and builds the report request.
 * onCreate reads the stop, a map from line ID to departures and the chosen line from the
 * arguments. initLayout shows the stop name, builds the line row through getLinesMap and
 * generateAffectedLines, and wires the send button to open the send screen with stop, line and
 * departure. createReportsForLines posts one OCCUPANCY report that references the line and the
 * stop. It then maps the server's error code to a dialog or to removing the stored community ID.
 * Dismissing the dialog leaves two screens, and onPause clears the shown-row keys so the rows are
 * rebuilt when the view is created again.
 */
package com.ixvatro.stuttgartjourneyplanner.mobilecommunity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.CreateReportResponse;
import com.ixvatro.efa.social.disruptions.data.Reference;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.social.disruptions.messages.CreateReportMessage;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.fragments.SJPFragment;
import com.ixvatro.stuttgartjourneyplanner.fragments.UserMessagesListFragment;
import com.ixvatro.stuttgartjourneyplanner.utils.NaturalOrderComparatorForLines;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserMessagesOccupancySelectionFragment extends SJPFragment implements SJPFragment.SJPFragmentInformationDialogListener
{
	private LinearLayout affectedLinescontainer;
	private Button sendButton;
	private TextView headerStopName;

	/**
	 * Set in generateAffectedLines to the first departure of a shown line and passed on by the
	 * send button; it stays null if no row is built.
	 */
	private Departure affectedDeparture;
	private Odv stop;
	/**
	 * Keyed by a line's EFA line ID; both generateAffectedLines and createReportsForLines read the
	 * first departure under that key, so the entry must exist and its list must not be empty.
	 */
	private LinkedHashMap<String,ArrayList<Departure>> departures;
	/**
	 * Taken from the arguments; getLinesMap and createReportsForLines dereference it, so it must
	 * not be null.
	 */
	private  Line line = null;
	
	public boolean isComingFromCustomScreen = false;
	/**
	 * Keys of rows already shown, each built as line name plus destination, so the same line and
	 * direction appears only once.
	 */
	ArrayList<String> lineIDs = new ArrayList<>();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		 		
		// The arguments must hold "Stop", "Departures" and "Line", and the casts fail at runtime
		// if the stored types differ.
		this.stop = (Odv)getArguments().getSerializable("Stop");
		this.departures = (LinkedHashMap<String,ArrayList<Departure>>)getArguments().getSerializable("Departures");
		this.line = (Line)getArguments().getSerializable("Line");
		
		this.mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true); 		
		
		this.inflater =  (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{	
		rootView = inflater.inflate(R.layout.fragment_user_messages_disruption, container, false);
		
        initLayout();
	
		return rootView;
	}
	
	private void initLayout()
	{
		this.headerStopName = (TextView) this.rootView.findViewById(R.id.user_message_disruption_header_stop);
		this.headerStopName.setText(this.stop.getFullNameWithoutPlatform());
		
		this.affectedLinescontainer = (LinearLayout) this.rootView.findViewById(R.id.user_message_create_disruption_affected_lines_container);

		// Must run after affectedLinescontainer is looked up, because the rows are added to it.
		generateAffectedLines();

		this.sendButton = (Button) this.rootView.findViewById(R.id.user_message_create_disruption_button);
		this.sendButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				// Opens the send screen with the stop, the line and the departure chosen in
				// generateAffectedLines.
				UserMessagesOccupancySendFragment f = new UserMessagesOccupancySendFragment();
				
				Bundle args = new Bundle();
				args.putSerializable("Stop", UserMessagesOccupancySelectionFragment.this.stop);
				args.putSerializable("Line", line);
				args.putSerializable("Departure", UserMessagesOccupancySelectionFragment.this.affectedDeparture);

				f.setArguments(args);

				mainActivity.addFragment(f);			
			}
		});	
	}

	/**
	 * Every MOT code in the fixed display order gets an empty list. The one line is added only if
	 * its code is among them, so a line with code 5 yields all-empty lists and no row. Each list
	 * is then sorted with the natural-order line comparator.
	 */
	private LinkedHashMap<Integer,ArrayList<Line>> getLinesMap()
	{
		LinkedHashMap<Integer,ArrayList<Line>> result = new LinkedHashMap<Integer,ArrayList<Line>>();

		// means of transport in display order
		List<Integer> motTypes = Arrays.asList(new Integer[]{2, 6, 1, 3, 9, 11, 8});

		for(Integer motType : motTypes)
		{
			result.put(motType, new ArrayList<Line>());
		}
		
		if(result.containsKey(line.getMotType()))
			result.get(line.getMotType()).add(this.line);

		
		for(int motType : result.keySet())
		{			
			Collections.sort(result.get(motType), new NaturalOrderComparatorForLines());
		}

		return result;
	}

	/**
	 * Sends one OCCUPANCY report with two references, each holding a JSON object as text. If
	 * building the JSON throws, the error is printed and the batch is sent without the report.
	 */
	protected void createReportsForLines()
	{		
		ArrayList<Report> reports = new ArrayList<Report>();

		Report report = new Report();
		report.setType("OCCUPANCY");
		report.setContent("SLIGHTLY_DELAYED");

		ArrayList<Reference> references = new ArrayList<Reference>();
		
		try
		{
			JSONObject reportContent = new JSONObject();
			reportContent.put("Name", this.stop.getName());
			// PlaceName is added only when present; Name and ID are always set.
			if(this.stop.getPlaceName() != null)
				reportContent.put("PlaceName", this.stop.getPlaceName());
			reportContent.put("ID", this.stop.getID());

			// Coordinates come from the first departure listed for this line and are joined as
			// "x:y".
			Odv departurePoint = departures.get(this.line.getEfaLineID()).get(0).getDeparturePoint();
			reportContent.put("Coords", departurePoint.getCoordX() + ":" + departurePoint.getCoordY());

			Reference reference = new Reference("Stop", reportContent.toString().replaceAll("\"", "\\\""));
			
			JSONObject reportLineContent = new JSONObject();
			reportLineContent.put("Name", line.getName());
			reportLineContent.put("MOT", line.getMotType());
			reportLineContent.put("ID", line.getEfaLineID());
			reportLineContent.put("Towards", line.getDestination());

			Reference lineReference = new Reference("Line", reportLineContent.toString().replaceAll("\"", "\\\""));

 
			// The line reference is added before the stop reference.
			references.add(lineReference);
			references.add(reference);
			report.setReferencesList(references);						

			reports.add(report);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The batch is tagged with the stored mobile community ID.
		JSONObject requestContent = CreateReportMessage.createBatchRequest(reports, ProfileManager.getInstance().getMobileCommunityID());

		HttpPostRequest.request(AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl + "/createReport/", requestContent.toString().getBytes(), null, new IHttpListener()
		{
			@Override
			public void onContentUpdate(HttpRequest request)
			{
			}

			@Override
			public void onAborted(HttpRequest request)
			{
				// Shows the failure toast; onResponseReceived also calls this when reading the
				// response throws IOException.
				UserMessagesOccupancySelectionFragment.this.mainActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
							Toast.makeText(UserMessagesOccupancySelectionFragment.this.mainActivity, UserMessagesOccupancySelectionFragment.this.context.getResources().getString(R.string.community_disruptions_report_created_failed), Toast.LENGTH_LONG).show();
					}
				});								
			}

			@Override
			public void onResponseReceived(HttpRequest request)
			{
				CreateReportResponse response;

				try
				{
					response = CreateReportMessage.parseResponse(request.getInputStream());

					// 14: stored community ID rejected, 0: success, 11: not authorized
					if(response.getErrorCode() == 14)
					{
						// Code 14 removes the stored community ID without telling the user; codes
						// other than 14, 0 and 11 get no reaction.
						ProfileManager.getInstance().removeMobileCommunityID();
					}
					else if(response.getErrorCode() == 0)
					{
						UserMessagesOccupancySelectionFragment.this.mainActivity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// This fragment is the dialog listener, so pressing OK runs
								// onDialogDismissed.
								showInformationDialog(getStringResourceByName("user_messages_thank_you_for_your_message"), UserMessagesOccupancySelectionFragment.this);
							}
						});		

						// Called directly in the callback, not inside the posted Runnable.
						GlobalDataManager.getInstance().refreshReports();
					}
					else if(response.getErrorCode() == 11)
					{
						UserMessagesOccupancySelectionFragment.this.mainActivity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								showInformationDialog(getStringResourceByName("user_messages_not_authorized"), UserMessagesOccupancySelectionFragment.this);
							}
						});		
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
					onAborted(request);
				}
			}
		});
	}

	/**
	 * Adds one row for each line not yet in lineIDs, with a separator view above and below. Each
	 * row shows the name, destination, MOT icon and planned time, plus the realtime time when it
	 * is monitored and later than planned.
	 */
	private void generateAffectedLines()
	{		
		LinkedHashMap<Integer,ArrayList<Line>> linesMap = getLinesMap();

		for(Integer motType : linesMap.keySet())
		{
			for(Line line : linesMap.get(motType))
			{
				if(!lineIDs.contains(line.getName()+line.getDestination()))
				{
					View linemDisruptionRow = this.inflater.inflate(R.layout.user_message_disruption_line_row, this.affectedLinescontainer, false);

					TextView lineName = (TextView) linemDisruptionRow.findViewById(R.id.user_message_row_line_name);
					TextView lineDirection = (TextView) linemDisruptionRow.findViewById(R.id.user_message_row_line_direction);
					ImageView motIcon = (ImageView) linemDisruptionRow.findViewById(R.id.user_message_row_mot_icon);
		
					lineName.setText(line.getName());
					lineDirection.setText(line.getDestination());
					// Overwritten for each row, so the send button passes on the departure of the
					// last row built.
					affectedDeparture = departures.get(line.getEfaLineID()).get(0);
					// The icon is looked up by name: "mot" plus the departure's MOT code, so code
					// 2 looks for "mot2". A missing resource leaves a null drawable.
					motIcon.setImageDrawable(getDrawable("mot"+affectedDeparture.getMot()));

					
					// The line takes the departure's MOT code, and that code is what the send
					// screen receives.
					line.setMotType(affectedDeparture.getMot());

					TextView plannedTime = (TextView)linemDisruptionRow.findViewById(R.id.user_message_disruption_planned_time);
					TextView delayText = (TextView)linemDisruptionRow.findViewById(R.id.user_message_disruption_delay_text);
					ImageView realTimeIcon = (ImageView)linemDisruptionRow.findViewById(R.id.user_message_disruption_real_time_icon);
			
					if(affectedDeparture.isRealtimeMonitored())
					{
						realTimeIcon.setVisibility(View.VISIBLE);
						
						// Only a positive difference shows the delay text; an on-time or early
						// departure shows just the realtime icon and the planned time.
						if(affectedDeparture.getRealtimeDepartureTime() - affectedDeparture.getPlannedDepartureTime() > 0)
						{
							delayText.setVisibility(View.VISIBLE);
							delayText.setText(DateTimeHelper.getDateString(affectedDeparture.getRealtimeDepartureTime(),"HH:mm"));
						}
					}
		
					plannedTime.setText(DateTimeHelper.getDateString(affectedDeparture.getPlannedDepartureTime(),"HH:mm")); 
							
					affectedLinescontainer.addView(UIHelper.generateSeparatorView(getActivity()));				
			
					affectedLinescontainer.addView(linemDisruptionRow);
	
					affectedLinescontainer.addView(UIHelper.generateSeparatorView(getActivity()));

					lineIDs.add(line.getName()+line.getDestination());
				}
			}			
		}		
	}
		
	/**
	 * Looks up a drawable by name in the app's package; getIdentifier returns 0 when the name is
	 * unknown, and the method then returns null.
	 */
	public Drawable getDrawable(String drawableName)
	{
		Context ctx = getActivity();
		int resourceId = ctx.getResources().getIdentifier(drawableName, "drawable", getActivity().getPackageName());

		Drawable resultDrawable = null;
		if(resourceId > 0)
			resultDrawable  = ctx.getResources().getDrawable(resourceId);

		return resultDrawable;
	}


	// Leaves this screen and the one it was opened from.
	@Override
	public void onDialogDismissed()
	{
		this.mainActivity.goBackOnFragmentStack();
	    this.mainActivity.goBackOnFragmentStack();
	}
	@Override
	public void onPause() {
		// Without this, every line would be skipped as already shown when the view is created
		// again, leaving the list empty.
		this.lineIDs.clear();
		super.onPause();
	}



	/**
	 * Shows the message in a one-button dialog, but only while the fragment is attached and no
	 * dialog held in errorDialog is showing, so a second message arriving meanwhile is dropped. On
	 * OK, the listener runs first. If the screen that is then current is the messages list, its
	 * reports are refreshed.
	 */
	@Override
	protected void showInformationDialog(final String infoMessage, final SJPFragmentInformationDialogListener listener)
	{
		Activity activity = getActivity();
		// Without an activity the fragment is detached, and the message is dropped.
		if(activity == null)
			return;
		activity.runOnUiThread(new Runnable(){

			@Override
			public void run()
			{
				if(isAdded())
				{
					if(errorDialog == null || !errorDialog.isShowing())
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

						builder.setMessage(infoMessage).setNegativeButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();

										if(listener != null)
										{
											listener.onDialogDismissed();

											if(mainActivity.currentFragment instanceof UserMessagesListFragment)
											{
												GlobalDataManager.getInstance().refreshReports((UserMessagesListFragment) mainActivity.currentFragment);
											}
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
}
