package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.departure.DepartureRequest;
import com.ixvatro.efa.http.linestop.LineStopsRequest;
import com.ixvatro.efa.http.point.StopFinderRequest;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.CreateRatingResponse;
import com.ixvatro.efa.social.disruptions.data.CreateReportResponse;
import com.ixvatro.efa.social.disruptions.data.Reference;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.social.disruptions.messages.CreateRatingMessage;
import com.ixvatro.efa.social.disruptions.messages.CreateReportMessage;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.mobilecommunity.ReportStopHolder;
import com.ixvatro.stuttgartjourneyplanner.mobilecommunity.UserMessagesCreateFragment;
import com.ixvatro.stuttgartjourneyplanner.mobilecommunity.UserMessagesDisruptionSend;
import com.ixvatro.stuttgartjourneyplanner.utils.NaturalOrderComparatorForLines;
import com.ixvatro.stuttgartjourneyplanner.views.WhiteBackgroundButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays a list of user messages (disruption or elevator)
 */
public class UserMessagesListFragment extends SJPFragment implements IHttpListener, GlobalDataManager.CurrentOdvListener
{	
	private WhiteBackgroundButton newUserMessageButton;
	private LinearLayout messageListContainer;
	
	// Message type: 0 for disruption reports, 1 for elevator reports
	public final static String ARGUMENT_TYPE = "Type";
	public final static String ARGUMENT_FILTER_LINES = "FilterLines";
	
	/**
	 * Type of messages this fragments handles
	 */
	private int type;

	/**
	 * Lines for which user messages are to be retrieved
	 * (in this implementation, only disruption reports
	 * are filtered)
	 */
	private ArrayList<String> reportLineIDs;
	
	private TextView messageListTypeTextView;
	private RelativeLayout messageListMapButton;
	private RelativeLayout messageListHeader;
	
	// Reports adjusted for shown line filter
	private ArrayList<Report> reports = new ArrayList<Report>();
	
	/**
	 * Line of the pending upvote, set on confirmation. The departure check looks for this line.
	 */
	private Line lineOfQuestion = null;
	private Report reportOfQuestion = null;
	/**
	 * Report whose upvote was confirmed. Its row is highlighted once on the next rebuild, and
	 * server error codes 11, 23 and 31 clear it.
	 */
	private Report lastUpvotedReport = null;
	/**
	 * Disruption rows in display order, searched by increaseReportUpvote to merge reports of the
	 * same line.
	 */
	private ArrayList<View> reportViewsList = new ArrayList<View>();
	/**
	 * Stops around the current position, closest first. stopIndexForCheckingServingLines points
	 * into this list.
	 */
	private ArrayList<Odv> surroundingStops = new ArrayList<Odv>();
	private Odv stop;
	/**
	 * Elevator and escalator reports per stop. The TreeMap's key order also sets the row order.
	 */
	private TreeMap<ReportStopHolder, ArrayList<Report>> elevatorReportsMap = new TreeMap<ReportStopHolder, ArrayList<Report>>();
	private boolean isCreated = false;
	
	/**
	 * Index for stop for which DRF request is to be sent (used when determining if this is a valid place for a new report)
	 */
	private int stopIndexForCheckingServingLines = 0;
	
	/**
	 * Sends one batch request that creates a delay report at the given stop for each line
	 * referenced by reportOfQuestion, which must be set before the call.
	 */
	protected void createReportsForLines(final Odv stop)
	{
		final ArrayList<Line> referencedLines = reportOfQuestion.getReferencedLines();
		final ArrayList<Report> reportsList = new ArrayList<Report>();
		
		for (final Line line : referencedLines)
		{
			Report report = new Report();
			report.setType("DISRUPTION");
			report.setContent("SLIGHTLY_DELAYED");
			
			ArrayList<Reference> refsList = new ArrayList<Reference>();
			
			try
			{
				JSONObject refJson = new JSONObject();
				
				refJson.put("Name", stop.getName());
				// PlaceName is written only when present, so the stop JSON may lack that key.
				if (stop.getPlaceName() != null)
					refJson.put("PlaceName", stop.getPlaceName());
				refJson.put("ID", stop.getID());
				refJson.put("Coords", stop.getCoordX() + ":" + stop.getCoordY());
				
				Reference stopRef = new Reference("Stop", refJson.toString().replaceAll("\"", "\\\""));
				
				refJson = new JSONObject();
				refJson.put("Name", line.getName());
				refJson.put("MOT", line.getMotType());
				refJson.put("ID", line.getEfaLineID());
				refJson.put("Towards", line.getDestination());
				
				Reference lineRef = new Reference("Line", refJson.toString().replaceAll("\"", "\\\""));
				
				refsList.add(lineRef);
				refsList.add(stopRef);
				
				report.setReferencesList(refsList);
				
				// A line whose JSON fails is skipped. The batch is still sent, even when every
				// line failed and the list is empty.
				reportsList.add(report);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		// Send the reports for all lines in one batch request
		JSONObject request = CreateReportMessage.createBatchRequest(reportsList, ProfileManager.getInstance().getMobileCommunityID());
		
		HttpPostRequest.request(AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl + "/createReport/",
				request.toString().getBytes(), null, new IHttpListener()
		{

			@Override
			public void onResponseReceived(HttpRequest request)
			{
				CreateReportResponse createReportResponse;
				try
				{
					createReportResponse = CreateReportMessage.parseResponse(request.getInputStream());
					
					// Error code 14 removes the stored mobile community ID. Only codes 0, 11, 23
					// and 31 hide the progress dialog in this handler.
					if (createReportResponse.getErrorCode() == 14)
						ProfileManager.getInstance().removeMobileCommunityID();
					
					if (createReportResponse.getErrorCode() == 0)
					{
						mainActivity.hideProgressDialog();
						GlobalDataManager.getInstance().refreshReports(UserMessagesListFragment.this);
					}
					
					// These codes show the cannot-upvote-own-message text and clear
					// lastUpvotedReport, so a later rebuild highlights no row.
					if (createReportResponse.getErrorCode() == 23 || createReportResponse.getErrorCode() == 11 || createReportResponse.getErrorCode() == 31)
					{
						mainActivity.hideProgressDialog();
						lastUpvotedReport = null;
						showInformationDialog(getStringResourceByName("user_messages_cannot_upvote_self_message"));
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
					mainActivity.hideProgressDialog();
					onAborted(request);
				}
			}

			@Override
			public void onAborted(HttpRequest request)
			{
				// The toast goes through runOnUiThread because this callback is not relied on to
				// run on the UI thread.
				mainActivity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						Toast.makeText(mainActivity, context.getResources().getString(R.string.community_disruptions_report_created_failed), Toast.LENGTH_LONG).show();
					}
				});
			}

			@Override
			public void onContentUpdate(HttpRequest request)
			{
			}
		});
	}
	
	/**
	 * In case a Report already exists for a line, simplicity is served by submitting an upvote to the server
	 * for that report, instead of creating a new one.
	 * @param report
	 */
	private void createUpvote(final Report report)
	{
		String id = ProfileManager.getInstance().getMobileCommunityID();
		
		try
		{
			JSONObject requestJson = CreateRatingMessage.createJson(1.0f, "", report.getId(), id, false);
			
			// When no JSON is built, the upvote ends silently and no request is sent.
			if (requestJson == null)
				return;
			
			HttpPostRequest.request(AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl + "/createRating/",
					requestJson.toString().getBytes(), null, new IHttpListener()
			{
				
				@Override
				public void onResponseReceived(HttpRequest request)
				{
					CreateRatingResponse createRatingResponse;
					try
					{
						createRatingResponse = CreateRatingMessage.parseResponse(request.getInputStream());
						
						// On success the reports are refreshed with this fragment as listener.
						if (createRatingResponse.getErrorCode() == 0)
							GlobalDataManager.getInstance().refreshReports(UserMessagesListFragment.this);
						
						// Codes 23 and 11 show the cannot-upvote-own-message text and clear
						// lastUpvotedReport. Any parsed response then hides the progress dialog.
						if (createRatingResponse.getErrorCode() == 23 || createRatingResponse.getErrorCode() == 11)
						{
							(mainActivity).hideProgressDialog();
							lastUpvotedReport = null;
							showInformationDialog(getStringResourceByName("user_messages_cannot_upvote_self_message"));
						}
						
						(mainActivity).hideProgressDialog();
					}
					catch (IOException e)
					{
						e.printStackTrace();
						(mainActivity).hideProgressDialog();
					}
				}
				
				@Override
				public void onContentUpdate(HttpRequest request)
				{
				}
				
				@Override
				public void onAborted(HttpRequest request)
				{
				}
			});
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Filter (local) reports by lines and type specified in the arguments.
	 */
	private void filterReports(final ArrayList<Report> allReports)
	{
		// Both collections are cleared first so repeated calls never pile up. A null input leaves
		// them empty.
		elevatorReportsMap.clear();
		reports.clear();
		
		if (allReports == null)
			return;
		
		for (Report report : allReports)
		{
			if (type == 0 && "SLIGHTLY_DELAYED".equals(report.getContent()))
			{
				// A null ID list means no line filter. An empty list, from an empty filter
				// argument, lets no report through. Only the first referenced line is matched.
				if (reportLineIDs == null)
					reports.add(report);
				else if (reportLineIDs != null && reportLineIDs.contains(report.getReferencedLines().get(0).getEfaLineID()))
					reports.add(report);
			}
			else if (type == 1 && ("ESCALATOR".equals(report.getContent()) || "ELEVATOR".equals(report.getContent())))
			{
				// Determine, if elevator information for this stop has already been added
				ReportStopHolder holder = new ReportStopHolder();

				// Skip reports without a referenced stop
				if (report.getReferencedStops().size() == 0)
					continue;
				
				// Elevator and escalator reports are grouped by their first referenced stop.
				holder.stop = report.getReferencedStops().get(0);
				
				// TreeMap.containsKey and get find keys through the map's ordering, but the loop
				// below matches with equals. Both must agree for a stop, or a report for a known
				// stop is added to no list.
				boolean reportExists = elevatorReportsMap.containsKey(holder);
				
				// Create a new stop holder, if this was not yet known before
				if (reportExists == true)
				{
					// There is already a report for this stop
					// Check if a report for this cabin type already exists
					
					Iterator<ReportStopHolder> iterator = elevatorReportsMap.keySet().iterator();
					
					while (iterator.hasNext())
					{
						ReportStopHolder stopHolderCandidate = iterator.next();
						
						if (stopHolderCandidate.equals(holder))
						{
							// Add report to list of reports for this stop
							ArrayList<Report> reportsArray = elevatorReportsMap.get(holder);
							reportsArray.add(report);
						
							// Check if it's a report for elevator OR escalator
							// (Report ) Content type can be:
							// ELEVATOR
							// ESCALATOR
							if ("ESCALATOR".equals(report.getContent()))
							{
								stopHolderCandidate.isEscalatorReport = true;
							}
							else
							{
								stopHolderCandidate.isElevatorReport = true;
							}

							// The key is the existing holder, so put only replaces the value with
							// the same list and keeps the flags just set on that holder.
							elevatorReportsMap.put(stopHolderCandidate, reportsArray);
						}
					}
				}
				else
				{
					if ("ESCALATOR".equals(report.getContent()))
					{
						holder.isEscalatorReport = true;
					}
					else
					{
						holder.isElevatorReport = true;
					}

					ArrayList<Report> reportsArray = new ArrayList<Report>();
					reportsArray.add(report);
					
					elevatorReportsMap.put(holder, reportsArray);
				}
			}
		}
	}
	
	/**
	 * Obtains a drawable from the resources, as needed
	 * @param resourceName Name of the drawable asset
	 * @return
	 */
	public Drawable getDrawable(final String resourceName)
	{
		Context context = getActivity();
		int ressourceId = context.getResources().getIdentifier(resourceName, "drawable", getActivity().getPackageName());
		
		// getIdentifier returns 0 for an unknown name, and null is returned then. A MOT type
		// without a matching "mot" drawable leaves the icon empty.
		if (ressourceId > 0)
		{
			return context.getResources().getDrawable(ressourceId);
		}

		return null;
	}
	
	/**
	 * Obtains string resources by name, as can be retrieved by getResources
	 * @param name Name of the resource asset
	 * @return
	 */
	@Override
	public String getStringResourceByName(final String name)
	{
		String packageName = mainActivity.getPackageName();
		// An unknown name gives id 0, for which getString throws Resources.NotFoundException.
		int resId = getResources().getIdentifier(name, "string", packageName);
		
		return getString(resId);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		type = getArguments().getInt(ARGUMENT_TYPE, 0);

		// If the line was set for this view, show only reports for this line. Otherwise, don't filter.
		final ArrayList<Line> filterLines = (ArrayList<Line>) getArguments().getSerializable(ARGUMENT_FILTER_LINES);
		
		// Only a present filter argument creates reportLineIDs. Its presence also decides whether
		// onCreateView builds the layout at once.
		if (filterLines != null)
		{
			reportLineIDs = new ArrayList<String>();
			
			for (Line line : filterLines)
				reportLineIDs.add(line.getEfaLineID());
		}
		
		inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Filtering works on a copy of the global report list.
		if (reportLineIDs != null && GlobalDataManager.getInstance().hasGlobalValue("Reports"))
			this.filterReports(new ArrayList<Report>((ArrayList<Report>) GlobalDataManager.getInstance().getGlobalValue("Reports")));
	}
	
	@Override
	public void onCancel(DialogInterface dialog)
	{
		// Cancelling the progress dialog opened after an upvote confirmation, which gets this
		// fragment as its listener, stops the pending position lookup.
		GlobalDataManager.getInstance().removeLocationListener(this.currentPositionListener, false);
	}
	
	/**
	 * Increase the upvote counter for a report that has the same line reference as the newly received report (and if so, return true)
	 * @param report Newly received report for which counter either has to be increased or the report to be added as a new entry to the view
	 * @return
	 */
	private boolean increaseReportUpvote(final Report report)
	{
		Iterator<View> iterator = reportViewsList.iterator();
		
		View listRow;
		
		while (iterator.hasNext())
		{
			listRow = iterator.next();
			
			// Rows merge when their first referenced lines match, ignoring name and project. The
			// counter then adds this report's creator plus its rating: a row showing 3 that takes
			// in a report rated 1 shows 3 + 1 + 1 = 5. The counter text must stay a plain integer,
			// because parseInt reads it back.
			if (report.getReferencedLines().get(0).equalsWithoutNameAndProject(((Report)listRow.getTag()).getReferencedLines().get(0)))
			{
				TextView counterTextView = (TextView) listRow.findViewById(R.id.user_message_row_count_text);
				int oldValue = Integer.parseInt(counterTextView.getText().toString());
				counterTextView.setText("" + (oldValue + 1 + report.getRating()));

				// The creator flag moves to the row's report, so showUpVoteDialog refuses an
				// upvote on a merged row if the user created any of its reports.
				if (report.isCreator() == true)
					((Report)listRow.getTag()).setCreator(true);
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Builds one row per line from the filtered disruption reports. Reports for a line already
	 * shown only raise that row's counter.
	 */
	private void initDisruptionReports()
	{
		// reportViewsList is cleared together with the rows, so merging only happens within one
		// rebuild.
		reportViewsList.clear();
		messageListContainer.removeAllViews();
		
		final LinkedHashMap<Integer, ArrayList<Report>> reportsMap = getReportsMap();
		// Groups are walked in the MOT display order fixed in getReportsMap.
		Iterator<Integer> iterator = reportsMap.keySet().iterator();
		int motType;

		// Add all types to the list, but check if a type was already added previously, if so, increase by counter.
		while (iterator.hasNext())
		{
			motType = iterator.next();
			
			for (Report report : reportsMap.get(motType))
			{
				if (increaseReportUpvote(report) == true)
					continue;
				
				final View listRow = inflater.inflate(R.layout.user_messages_list_disruption_row, messageListContainer, false);
				listRow.setTag(report);
				
				TextView lineNameTextView = (TextView)listRow.findViewById(R.id.user_message_row_line_name);
				final Line line = report.getReferencedLines().get(0);
				TextView messageNameTextView = (TextView)listRow.findViewById(R.id.user_message_row_count_text);
				TextView lineDirectionTextView = (TextView)listRow.findViewById(R.id.user_message_row_line_direction);
				ImageView lineMOTImageView = (ImageView)listRow.findViewById(R.id.user_message_row_mot_icon);
				ImageView upvoteIconImageView = (ImageView)listRow.findViewById(R.id.user_message_row_count_icon);
				RelativeLayout upvoteButton = (RelativeLayout)listRow.findViewById(R.id.user_message_row_plus_one_button);
				RelativeLayout mapButton = (RelativeLayout)listRow.findViewById(R.id.user_message_list_map_button);
				LinearLayout listItem = (LinearLayout)listRow.findViewById(R.id.user_message_disruption_list_item);
				LinearLayout upvoteConfirmed = (LinearLayout)listRow.findViewById(R.id.user_message_disruption_upvote_confirmed);
				
				lineNameTextView.setText(line.getName());
				lineDirectionTextView.setText(line.getDestination());
				lineMOTImageView.setImageDrawable(getDrawable("mot" + line.getMotType()));
				upvoteButton.setTag(report);
				
				// Count is upvotes + 1, since creator initially counts as upvoter
				messageNameTextView.setText("" + (report.getRating() + 1));
				
				upvoteIconImageView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// This counts over all disruption reports for the line in the global data,
						// not only the shown row. Two reports rated 2 and 0 give 2 + 0 + 2 = 4
						// with the plural text. Only a total of exactly 1 uses the singular.
						final ArrayList<Report> reportsList = GlobalDataManager.getInstance().getDisruptionReportsForLine(line);
						int count = 0;

						for (Report report : reportsList)
							count += report.getRating();
						
						// Account for report creator, who automatically counts as upvoter
						count = count + reportsList.size();
						
						String messageText;
						
						if (count == 1)
							messageText = count + " " + UserMessagesListFragment.this.getResources().getString(R.string.user_messages_up_counter_message_singular);
						else
							messageText = count + " " + UserMessagesListFragment.this.getResources().getString(R.string.user_messages_up_counter_message_plural);
						
						showInformationDialog(
							messageText,
							new SJPFragmentInformationDialogListener()
							{
								@Override
								public void onDialogDismissed()
								{
									// Do nothing
								}
							}
						);
					}
				});
				
				upvoteButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
							showUpVoteDialog(v);
					}
				});

				mapButton.setTag(report);
				
				mapButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						mainActivity.showProgressDialog();
						
						Line line = ((Report)v.getTag()).getReferencedLines().get(0);

						final HashMap counterHashMap = new HashMap();
						
						MapFragment mapFragment = new MapFragment();
					
						Bundle arguments = new Bundle();
						arguments.putSerializable("ReportCounterHashMap", counterHashMap);
						arguments.putSerializable("ActionBarTitle", UserMessagesListFragment.this.getResources().getString(R.string.fragment_info_user_disruptions));
						arguments.putBoolean("isComingFromUserMessage", true);
						arguments.putSerializable("Line", line);
						arguments.putBoolean("ShowLineSelection", false);
						mapFragment.setArguments(arguments);
						
						mainActivity.addFragment(mapFragment);
						
						// The line's stops are requested after the map fragment has been added,
						// with that fragment as listener.
						new LineStopsRequest(line, true, mapFragment).start();
					}
				});
				
				// Only the report that creates a row is checked here, because merged reports skip
				// this part. Clearing the field keeps later rebuilds from highlighting the row
				// again.
				if (lastUpvotedReport != null && lastUpvotedReport.equals(report))
				{
					upvoteConfirmed.setVisibility(View.VISIBLE);
					listItem.setBackgroundColor(getResources().getColor(R.color.user_message_list_item_upvoted_background));
					lastUpvotedReport = null;
				}
				else
				{
					upvoteConfirmed.setVisibility(View.GONE);
				}
				
				// Each row gets a separator above and below, so neighbouring rows have two
				// separators between them.
				messageListContainer.addView(UIHelper.generateSeparatorView(getActivity()));
				messageListContainer.addView(listRow);
				messageListContainer.addView(UIHelper.generateSeparatorView(getActivity()));
				
				reportViewsList.add(listRow);
			}
		}
	}
	
	/**
	 * Builds one row per stop. A row shows the elevator icon, the escalator icon, or both,
	 * depending on the reports at that stop.
	 */
	private void initElevatorReports()
	{
		messageListContainer.removeAllViews();
		
		Iterator<ReportStopHolder> iterator = elevatorReportsMap.keySet().iterator();
		
		while (iterator.hasNext())
		{
			ReportStopHolder holder = iterator.next();
			
			View listRow = inflater.inflate(R.layout.user_messages_list_elevator_row, messageListContainer, false);
			listRow.setTag(holder);
			TextView stopNameTextView = (TextView)listRow.findViewById(R.id.user_message_row_stop_name);
			ImageView elevatorIconImageView = (ImageView)listRow.findViewById(R.id.user_message_row_elevator_icon);
			ImageView escalatorIconImageView = (ImageView)listRow.findViewById(R.id.user_message_row_escalator_icon);
			
			if (holder.isElevatorReport == true)
				elevatorIconImageView.setVisibility(View.VISIBLE);
			if (holder.isEscalatorReport == true)
				escalatorIconImageView.setVisibility(View.VISIBLE);
			
			stopNameTextView.setText(holder.stop.getFullNameWithoutPlatform());
			
			listRow.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Since this is an elevator/escalator report view,
					// it is safe to assume that the tag to that view is a ReportStopHolder item:
					ReportStopHolder reportStopHolder = (ReportStopHolder) view.getTag();
					
					UserMessagesDisruptionSend cabinStatusFragment = new UserMessagesDisruptionSend();
					Bundle args = new Bundle();
					args.putSerializable("ReportStopHolder", reportStopHolder);
					// The tag holder is the map key, so get finds this stop's list through the
					// map's ordering.
					args.putSerializable("Reports", elevatorReportsMap.get(reportStopHolder));
					cabinStatusFragment.setArguments(args);
					mainActivity.addFragment(cabinStatusFragment);
				}
			});
			
			messageListContainer.addView(UIHelper.generateSeparatorView(getActivity()));
			messageListContainer.addView(listRow);
			messageListContainer.addView(UIHelper.generateSeparatorView(getActivity()));
		}
	}
	
	/**
	 * Returns all reports grouped by "MOT Type"
	 * @return
	 */
	private LinkedHashMap<Integer, ArrayList<Report>> getReportsMap()
	{
		// LinkedHashMap keeps insertion order, so the MOT list below is the display order. Empty
		// groups stay in the map, and reports with a MOT type not in the list are never shown.
		final LinkedHashMap<Integer, ArrayList<Report>> reportsMap = new LinkedHashMap<Integer, ArrayList<Report>>();
		
		// Display order of the MOT types
		List<Integer> listOfMOTTypes =
			Arrays.asList(
				0,
				2,
				6,
				1,
				3,
				7,
				10,
				11,
				8
			);
		
		Iterator<Integer> motTypeIterator = listOfMOTTypes.iterator();
		
		while (motTypeIterator.hasNext())
			reportsMap.put(motTypeIterator.next(), new ArrayList<Report>());
		
		for (final Report report : reports)
		{
			Line line = report.getReferencedLines().get(0);
			
			if (reportsMap.containsKey(line.getMotType()))
				reportsMap.get(line.getMotType()).add(report);
		}

		Iterator<Integer> iterator = reportsMap.keySet().iterator();
		
		while (iterator.hasNext())
		{
			// Each group is sorted by the first referenced line of each report.
			Collections.sort(reportsMap.get(iterator.next()), new Comparator<Report>()
			{
				@Override
				public int compare(Report lhs, Report rhs)
				{
					Line lineA = lhs.getReferencedLines().get(0);
					Line lineB = rhs.getReferencedLines().get(0);

					// By using the naturalOrderComparator, line names
					// are sorted in a "natural order"
					return new NaturalOrderComparatorForLines().compare(lineA, lineB);
				}
			});
		}

		return reportsMap;
	}

	private void initLayout()
	{
		messageListContainer = (LinearLayout)rootView.findViewById(R.id.user_message_list_container);
		newUserMessageButton = (WhiteBackgroundButton)rootView.findViewById(R.id.user_message_list_new_message);
		messageListTypeTextView = (TextView)rootView.findViewById(R.id.user_message_list_type);
		messageListMapButton = (RelativeLayout)rootView.findViewById(R.id.user_message_list_map_button);
		messageListHeader = (RelativeLayout)rootView.findViewById(R.id.user_message_list_header);
		
		// Types other than 0 and 1 get no button action and no list. Only the progress dialog is
		// hidden.
		if (type == 0)
		{	
			newUserMessageButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					UserMessagesCreateFragment fragment = new UserMessagesCreateFragment();
					Bundle args = new Bundle();
					args.putInt("Type", 0);
					fragment.setArguments(args);
					mainActivity.addFragment(fragment);
				}
			});
			newUserMessageButton.setTitle(getStringResourceByName("user_messages_list_new_disruption_message"));

			// Initialize disruption sub-layout right away
			if (reports == null || reports.size() == 0)
			{
				messageListTypeTextView.setText(R.string.user_messages_list_no_disruption_messages);
			}
			else
			{
				// Show map button only for elevator information
				messageListHeader.setVisibility(View.GONE);
				
				initDisruptionReports();
			}

		}
		else if (type == 1)
		{
			newUserMessageButton.setTitle(getStringResourceByName("user_messages_list_new_elevator_message"));
			
			newUserMessageButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					UserMessagesCreateFragment fragment = new UserMessagesCreateFragment();
					Bundle args = new Bundle();
					args.putInt("Type", 1);
					fragment.setArguments(args);
					mainActivity.addFragment(fragment);
				}
			});
			
			if (elevatorReportsMap == null || elevatorReportsMap.size() == 0)
			{
				messageListTypeTextView.setText(R.string.user_messages_list_no_elevator_messages);
			}
			else
			{
				messageListMapButton.setVisibility(View.VISIBLE);
				messageListMapButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						MapFragment fragment = new MapFragment();
						
						Bundle arguments = new Bundle();
						arguments.putBoolean("DisableLiveMap", false);
						arguments.putBoolean("isComingFromUserMessage", true);
						arguments.putSerializable("ElevatorUserMessageStops", elevatorReportsMap);
						arguments.putSerializable("ActionBarTitle", UserMessagesListFragment.this.getResources().getString(R.string.fragment_info_user_lift_info));
						fragment.setArguments(arguments);
						
						mainActivity.addFragment(fragment);
					}
				});
				
				// Initialize elevator sub-layout right away
				initElevatorReports();
			}
		}
		
		// Hides the dialog opened in onCreateView, also when the list is empty.
		mainActivity.hideProgressDialog();		
	}
	
	@Override
	public void onAborted(HttpRequest request)
	{
		// An aborted request resets the stop index, so the next check starts at the closest stop.
		stopIndexForCheckingServingLines = 0;
	}
	
	@Override
	public void onResponseReceived(HttpRequest request)
	{
		// A stop finder request delivers the stops around the current location
		if (request instanceof StopFinderRequest)
		{
			surroundingStops.clear();
			// clone gives a shallow copy, so sorting does not reorder the request's own match
			// list.
			surroundingStops = (ArrayList<Odv>) ((StopFinderRequest)request).getPossibleMatches().clone();
	
			// If we found any suitable stop, (check if we are close to this particular stop and) create a new disruption report
			if (surroundingStops.size() > 0)
			{
				// Choose the closest stop for line check
				Collections.sort(surroundingStops, new Comparator<Odv>()
				{
					@Override
					public int compare(Odv o1, Odv o2)
					{
						// Sorts by ascending distance to currentLocation, so index 0 is the
						// closest stop and later departure checks move outward.
						return o1.distanceTo(currentLocation) - o2.distanceTo(currentLocation);
					}
				});

				stopIndexForCheckingServingLines = 0;
				stop = surroundingStops.get(0);
				new DepartureRequest(stop, this).start();
			}
			else
				mainActivity.hideProgressDialog();
		}
		else if (request instanceof DepartureRequest)
		{
			DepartureRequest drfRequest = (DepartureRequest) request;
			
			// Check all departures, whether line is covered
			Iterator<Departure> iterator = drfRequest.getDepartures().iterator();
			boolean lineFound = false;
			
			while (iterator.hasNext())
			{
				Departure departure = iterator.next();
				
				if (departure.getLine().equalsWithoutName(lineOfQuestion))
				{
					lineFound = true;
					break;
				}
			}
			
			if (lineFound == false)
			{
				// Proceed with next stop in checker list
				if (stopIndexForCheckingServingLines < surroundingStops.size() - 1)
				{
					if (surroundingStops.size() > 0)
					{
						stopIndexForCheckingServingLines++;
						stop = surroundingStops.get(stopIndexForCheckingServingLines);
						new DepartureRequest(stop, this).start();
					}

					return;
				}
				
				// If we have reached this point, there is no close stop to all the lines for this report type from which the current location is served, so abort this operation
				if (isAdded())
				{
					// The dialog is built only while the fragment is attached, because getActivity
					// and getResources need it attached.
					mainActivity.runOnUiThread(new Runnable()
					{
						/**
						 * Show an alert dialog box, which informs the user about this
						 * and let them try again later or at a different location
						 */
						@Override
						public void run()
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setMessage(getResources().getString(R.string.user_messages_invalid_stop))
							.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									dialog.dismiss();
								}
							})
							.setPositiveButton(null, null);
							
							// Keeping the dialog in errorDialog makes showUpVoteDialog hold back
							// new dialogs while this one is shown.
							errorDialog = builder.create();
							errorDialog.show();
							mainActivity.hideProgressDialog();
						}
					});
				}
				// Each end of the chain resets the index, so the next upvote check starts again at
				// the closest stop.
				stopIndexForCheckingServingLines = 0;
			}
			else
			{
				Report reportForLine = null;
				
				// Look for an existing delay report for this line at the chosen stop
				for (Report report : GlobalDataManager.getInstance().getDisruptionReportsForLine(lineOfQuestion))
				{
					if (!report.getContent().equalsIgnoreCase("SLIGHTLY_DELAYED"))
						continue;

					for (Odv stop : report.getReferencedStops())
					{
						if (this.stop.getID().equals(stop.getID()))
						{
							reportForLine = report;
							break;
						}
					}

					if (reportForLine != null)
						break;
				}

				if (reportForLine == null)
					createReportsForLines(stop);
				else
					createUpvote(reportForLine);
				
				stopIndexForCheckingServingLines = 0;
			}
		}
		else
		{
			// Any other request is treated as the report refresh. The layout is rebuilt on the UI
			// thread, and only when reports exist and the fragment is still attached.
			if (GlobalDataManager.getInstance().hasGlobalValue("Reports"))
			{
				this.filterReports(new ArrayList<Report>((ArrayList<Report>) GlobalDataManager.getInstance().getGlobalValue("Reports")));
				// Detaches the additional listener once the reports have been taken.
				GlobalDataManager.getInstance().setAdditionalHttpListener(null);
				
				if (isAdded())
				{
					mainActivity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							initLayout();
						}
					});
				}
			}
			
			// The progress dialog is hidden even when no reports are available.
			mainActivity.hideProgressDialog();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_user_messages_list, container, false);
		
		// The dialog stays up until initLayout or onResponseReceived hides it.
		mainActivity.showProgressDialog(getResources().getString(R.string.please_wait_text), true);
		
		if (type == 0)
		{
			((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(R.string.fragment_info_user_disruptions);
		}
		else if (type == 1)
		{
			((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(R.string.fragment_info_user_lift_info);
		}
		
		// With a line filter, the reports were already filtered in onCreate. Without one, the list
		// is built now only if reports are already loaded. Otherwise it waits for
		// onResponseReceived.
		if (reportLineIDs != null)
			this.initLayout();
		// If this is a UserMessageList that is not handling disruption reports and all messages are enabled by setting reportLineIDs to null (as will be the case for elevator info),
		// check if reports are already available and initialize layout if that is the case
		else if (GlobalDataManager.getInstance().hasGlobalValue("Reports"))
		{
			this.filterReports(new ArrayList<Report>((ArrayList<Report>) GlobalDataManager.getInstance().getGlobalValue("Reports")));
			this.initLayout();
		}

		return rootView;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Registered on resume and removed on pause, so no location updates arrive while the
		// fragment is paused.
		GlobalDataManager.getInstance().startLocationListeners(this, Long.MAX_VALUE);
	}

	@Override
	public void onPause()
	{
		GlobalDataManager.getInstance().removeLocationListener(this);		
		super.onPause();
	}
	
	/**
	 * Asks for confirmation before an upvote, or tells the creator of the report that they cannot
	 * upvote it.
	 */
	protected void showUpVoteDialog(final View v)
	{
		getActivity().runOnUiThread(new Runnable()
		{

			public void run()
			{
				
				// The runnable may run after the fragment is detached, and isAdded guards the
				// getActivity and getResources calls below.
				if(isAdded())
				{
					// Only one dialog at a time: a tap is ignored while errorDialog is showing.
					if (errorDialog != null)
					{
						if (errorDialog.isShowing())
						{
							// If another dialog is already displayed, do not show a new one and stop directly
							return;
						}
					}
					
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					
					if(((Report) v.getTag()).isCreator()) {
						builder.setMessage(
								getResources().getString(
										R.string.user_messages_cannot_upvote_self_message))
								.setNegativeButton(R.string.ok,
										new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id)
									{
										dialog.dismiss();
									}
								})
								.setPositiveButton(null, null);
					} else {
						
						// The negative button labelled OK confirms the upvote, and the positive
						// button is the cancel action. Swapping them would make the confirming
						// button only dismiss the dialog.
						builder.setMessage(
								getResources().getString(
										R.string.user_messages_up_vote_dialog_text))
								.setNegativeButton(R.string.ok,
										new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id)
									{
										dialog.dismiss();
										
										// The tapped report becomes the subject of the stop check.
										// lastUpvotedReport marks its row for highlighting after
										// the next rebuild.
										reportOfQuestion = (Report) v.getTag();
										lastUpvotedReport = (Report) v.getTag();
										lineOfQuestion = reportOfQuestion.getReferencedLines().get(0);
										// Requests the current position with this fragment as
										// listener.
										getCurrentLocation(UserMessagesListFragment.this, false);
										
										// Only show progress dialog if location services are enabled and the request can be performed as such
										if (GlobalDataManager.getInstance().locationServicesEnabled())
											mainActivity.showProgressDialog(getResources().getString(R.string.please_wait_text), UserMessagesListFragment.this);
									}
								})
								.setPositiveButton(R.string.cancel,
										new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id)
									{
										// User cancelled the dialog
										dialog.dismiss();
									}
								});
					}
					
					errorDialog = builder.create();
					errorDialog.show();
				}
			}
		});
	}

	@Override
	public void onContentUpdate(HttpRequest request)
	{
	}

	@Override
	public void onNewCurrentOdv(final Odv odv)
	{
	}

	@Override
	public void onUpdatesStopped(GlobalDataManager.CurrentOdvListener.LocationErrors error)
	{
	}
}
