/*
 * Collects the traffic notes and community reports that belong to whichever context the fragment
 * was opened with (a trip, a partial trip, a departure or a stop) and lays them out in separate
 * sections. onCreate reads the arguments and fills the note and report lists from
 * GlobalDataManager. onCreateView loads the IDs of notes already read and calls initLayout, which
 * matches notes against the global notes and places them by icon type, then builds the user report
 * rows when the preference allows. Upvoting a user disruption report runs as a chain of callbacks
 * through onResponseReceived: stop search, departure checks per nearby stop, report creation or
 * rating, then a report refresh that rebuilds the layout on the UI thread. Read note IDs are kept
 * as a JSON string list in the app preferences.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.ui.FlowLayout;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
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
import com.ixvatro.stuttgartjourneyplanner.mobilecommunity.UserMessagesOccupancyInformationFragment;
import com.ixvatro.stuttgartjourneyplanner.utils.NaturalOrderComparatorForLines;
import com.ixvatro.stuttgartjourneyplanner.utils.NoteHelper;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPInfoHelper;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPStateManager;
import com.ixvatro.stuttgartjourneyplanner.views.WhiteBackgroundButton;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own HTTP listener so stop-finder, departure and report-refresh results all come back
 * to onResponseReceived.
 */
public class MasterInfoListFragment extends SJPFragment implements IHttpListener {

	/**
	 * Only one of trip, partialTrip, departure and stop drives onCreate, checked in that order;
	 * the others are then ignored there.
	 */
	private Trip trip;
	
	private PartialTrip partialTrip;
	
	/**
	 * Leg of the trip that carries booking info; when several legs do, the last one wins because
	 * each match overwrites it.
	 */
	private PartialTrip bookingLinkPartialTrip;
	
	private Departure departure;
	
	private Odv stop;
	
	/**
	 * Notes passed in for a stop; also scanned in initLayout for stop-blocking notes, whatever the
	 * context.
	 */
	private ArrayList<Note> stopRelatedNotes;
	
	/**
	 * Global note list; a collected note is only shown in a section when a global note with the
	 * same ID exists.
	 */
	private ArrayList<Note> generalNotes;
	
	/**
	 * Stays null for a stop context, which initLayout checks before building disruption rows.
	 */
	private ArrayList<Report> userDisruptionReports;

	private ArrayList<Report> userElevatorReports;
	
	private ArrayList<Report> userOccupancyReports;
	
	/**
	 * IDs of notes the user has opened, loaded in onCreateView before any note row is built.
	 */
	private ArrayList<String> readInfos;
	
	/**
	 * Every note gathered in onCreate; initLayout copies it to find the notes that no section
	 * took.
	 */
	private ArrayList<Note> notes;
	
	/**
	 * Global notes whose IDs match collected notes, rebuilt on each initLayout and passed to the
	 * detail screen.
	 */
	private ArrayList<Note> confirmedNotes;
	
	/**
	 * Section for notes that SJPInfoHelper classes as disruptions; stop-blocking stop notes also
	 * land here.
	 */
	private LinearLayout vvsDisruptionLayout;
	
	private LinearLayout vvsTimetableLayout;
		
	private LinearLayout vvsElevatorLayout;	
	
	/**
	 * Hint section for low-priority notes and booking links; hidden when no hint was added.
	 */
	private LinearLayout otherInformationLayout;	
	
	private LinearLayout userDisruptionLayout;
	
	/**
	 * Holds disruption rows; cleared and refilled by initDisruptionReports.
	 */
	private LinearLayout userDisruptionContainer;
	
	private LinearLayout userElevatorLayout;
	
	private LinearLayout userOccupancyLayout;
	
	private LinearLayout userOccupancyContainer;
	
	private LinearLayout userElevatorContainer;
	
	
	
	// maps a MOT type (index) to the MOT type used for its icon
	final int[] motIcons = {6,
		    						2,
		    						1,
		    						1,
		    						6,
		    						3,
		    						6,
		    						3,
		    						6,
		    						9,
		    						8,
		    						11,
		    						12,
		    						13,
		    						14,
		    						15,
		    						16
		    						};
	
	/**
	 * Disruption rows, each tagged with its Report, so increaseReportUpvote can merge a later
	 * report for the same line into an existing row.
	 */
	private ArrayList<View> reportViewsList = new ArrayList<View>();
	
	/**
	 * Every note view added to a section, so removeNoteViews can detach them before initLayout
	 * runs again.
	 */
	private ArrayList<View> noteViewsList = new ArrayList<View>();
	
	/**
	 * Report the user just confirmed; its row is highlighted on the next rebuild and the field is
	 * then cleared.
	 */
	private Report lastUpvotedReport = null;
	
	/**
	 * Line and report picked in the upvote dialog; the departure check and createReportsForLines
	 * read them later.
	 */
	private Line lineOfQuestion = null;
	
	private Report reportOfQuestion = null;
	
	/**
	 * Elevator and escalator reports grouped per stop; with no comparator, key order and lookups
	 * follow ReportStopHolder's natural ordering.
	 */
	private TreeMap<ReportStopHolder, ArrayList<Report>> elevatorReportsMap = new TreeMap<ReportStopHolder, ArrayList<Report>>();
	
	/**
	 * Stops found near the user, sorted nearest first, tried in turn until one is served by
	 * lineOfQuestion.
	 */
	private ArrayList<Odv> surroundingStops = new ArrayList<Odv>();
	
	/**
	 * Position in surroundingStops of the stop being checked; reset to 0 when a check chain ends.
	 */
	private int stopIndexForCheckingServingLines = 0;

	private boolean isRufTaxi;

	/**
	 * Set when any hint row is added; initLayout hides the hint section while it is false.
	 */
	private boolean hintsAvailable;

	private View rootView;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Loads the notes and report lists for the given context; the views are built later in
        // onCreateView.
        super.onCreate(savedInstanceState);   
        this.setHasOptionsMenu(true);
        
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    	
        // Both lists start empty so initLayout can iterate them even when the arguments carry no
        // notes.
        notes = new ArrayList<Note>();
		confirmedNotes = new ArrayList<Note>();
		
		trip = (Trip) getArguments().getSerializable("Trip");
		partialTrip = (PartialTrip) getArguments().getSerializable("PartialTrip");
		departure = (Departure) getArguments().getSerializable("Departure");
		stop = (Odv) getArguments().getSerializable("Stop");
		
		stopRelatedNotes = (ArrayList<Note>) getArguments().getSerializable("StopRelatedNotes");
		
		generalNotes = GlobalDataManager.getInstance().getNotes();
		
		// Starts empty because the stop branch never assigns it, and initLayout reads its size.
		userOccupancyReports = new ArrayList<Report>();
		
		if(trip != null)
		{
			List<Note> partialTripNotes;
			// Walks every leg of the trip and gathers its notes in leg order.
			for(PartialTrip currentPartialTrip : trip.getPartialTrips())
			{
				partialTripNotes = currentPartialTrip.getNotes();
				
				if(partialTripNotes != null)
				{
					for(Note note : partialTripNotes)
					{
						// add lines to notes with low or very low priority
						if("low".equalsIgnoreCase(note.getPriority()) || "verylow".equalsIgnoreCase(note.getPriority()))
						{
							Line line = new Line();
							line.setNumber(currentPartialTrip.getLine().getNumber());
							line.setMotType(currentPartialTrip.getMot());
							note.addConcernedLine(line);
						}
						// set the appearance of RufTaxi trips to BookingLink
						else if (currentPartialTrip.getBookingInfo() != null && currentPartialTrip.getMot() == 8)
						{
							note.setAppearance("BookingLink");
						}
						
	                    notes.add(note);
					}
				}
				
				if (currentPartialTrip.getBookingInfo() != null) {
					bookingLinkPartialTrip = currentPartialTrip;
				}
			}
			
			// For a trip, disruption reports come for the whole trip and elevator reports for the
			// origin and destination of each leg.
			userDisruptionReports = GlobalDataManager.getInstance().getDisruptionReportsForTrip(trip);
			
			
			userElevatorReports = new ArrayList<Report>();
			
			//get elevator reports
			for(int i=0; i<trip.getPartialTripCount(); i++)
			{
				PartialTrip trp = trip.getPartialTrip(i);
				ArrayList<Report> reportsForStop = GlobalDataManager.getInstance().getReportsForStop(trp.getOrigin());
				if(reportsForStop.size() > 0)
				{
					userElevatorReports.addAll(reportsForStop);
				}
				
				reportsForStop = GlobalDataManager.getInstance().getReportsForStop(trp.getDestination());
				if(reportsForStop.size() > 0)
				{
					userElevatorReports.addAll(reportsForStop);
				}
			}
			
			userOccupancyReports = GlobalDataManager.getInstance().getOccupancyReports(trip);
		}
		else if (partialTrip != null)
		{
			List<Note> partialTripNotes = partialTrip.getNotes();
			
			if(partialTripNotes != null && partialTripNotes.size() > 0)
			{
				for(Note note : partialTripNotes)
				{
					// add lines to notes with low or very low priority
					if("low".equalsIgnoreCase(note.getPriority()) || "verylow".equalsIgnoreCase(note.getPriority()))
					{
						Line line = new Line();
						line.setNumber(partialTrip.getLine().getNumber());
						line.setMotType(partialTrip.getMot());
						note.addConcernedLine(line);
					}
					// set the appearance of RufTaxi trips to BookingLink
					else if (partialTrip.getBookingInfo() != null && partialTrip.getMot() == 8)
					{
						note.setAppearance("BookingLink");
					}
					
					notes.add(note);
				}
			}
			
			// MOT 8 marks the partial trip as RufTaxi.
			if(partialTrip.getMot() == 8)
			{
				isRufTaxi = true;
			}
			
			// For a single partial trip, disruption reports are looked up by its line only.
			userDisruptionReports = GlobalDataManager.getInstance().getDisruptionReportsForLine(partialTrip.getLine());
			
			userElevatorReports = new ArrayList<Report>();
			
			//get elevator reports
			ArrayList<Report> reportsForStop = GlobalDataManager.getInstance().getReportsForStop(partialTrip.getOrigin());
			if(reportsForStop.size() > 0)
			{
				userElevatorReports.addAll(reportsForStop);
			}
			reportsForStop = GlobalDataManager.getInstance().getReportsForStop(partialTrip.getDestination());
			if(reportsForStop.size() > 0)
			{
				userElevatorReports.addAll(reportsForStop);
			}

			userOccupancyReports = GlobalDataManager.getInstance().getOccupancyReports(partialTrip);
		}
		else if(departure != null)
		{
			List<Note> partialTripNotes = departure.getNotes();
			
			if(partialTripNotes != null && partialTripNotes.size() > 0)
			{
				for(Note note : partialTripNotes)
				{
					// add lines to notes with low or very low priority
					if("low".equalsIgnoreCase(note.getPriority()) || "verylow".equalsIgnoreCase(note.getPriority()))
					{
						Line line = new Line();
						
						// Departures whose line has no number use the line name as the number
						// instead.
						if (departure.getLine().getNumber() != null)
							line.setNumber(departure.getLine().getNumber());
						else
							line.setNumber(departure.getLine().getName());
						
						line.setMotType(departure.getMot());
						note.addConcernedLine(line);
					}
					// set the appearance of RufTaxi trips to BookingLink
					else if (departure.getMot() == 8)
					{
						note.setAppearance("BookingLink");
					}
					
					notes.add(note);
				}
			}
			
			// A departure has no elevator reports, so the list is left empty rather than null.
			userDisruptionReports = GlobalDataManager.getInstance().getDisruptionReportsForLine(departure.getLine());
			userElevatorReports = new ArrayList<Report>();
			userOccupancyReports = GlobalDataManager.getInstance().getOccupancyReports(departure);
		}
		else if(stop != null)
		{
		    // A stop shows only its own notes and its elevator reports; disruption and occupancy
		    // lists are not loaded.
		    if (stopRelatedNotes != null && stopRelatedNotes.size() > 0)
		    {
		    	notes.addAll(stopRelatedNotes);
		    }

			userElevatorReports = new ArrayList<Report>();
			
			//get elevator reports
			ArrayList<Report> reportsForStop = GlobalDataManager.getInstance().getReportsForStop(stop);
			if(reportsForStop.size() > 0)
			{
				userElevatorReports.addAll(reportsForStop);
			}
		}	
    }
    
    /**
     * Increase the upvote of a report row to signal a confirmed disruption.
     * @param report The report for which a corresponding report row needs
     * to be found.
     * @return Whether a corresponding report row existed and has been updated
     * or not.
     */
    private boolean increaseReportUpvote(Report report)
    {
    	// Looks for a row whose first referenced line equals the report's first line ignoring the
    	// name, and only the first such row is updated. Both reports must reference at least one
    	// line.
    	boolean handled = false;
    	
		for (View row : reportViewsList)
		{
			Report referencedReport = (Report) row.getTag();
			
			Line lineKey = report.getReferencedLines().get(0);
			Line lineRow = referencedReport.getReferencedLines().get(0);
			
			if (lineKey.equalsWithoutName(lineRow))
			{
				TextView text = (TextView) row.findViewById(R.id.user_message_row_count_text);
				// The row's count becomes old count plus one plus the new report's rating; a row
				// showing 3 and a report rated 2 end at 6.
				int current = Integer.parseInt(text.getText().toString());
				current += 1; // +1 for the new report
				current += report.getRating();
				text.setText(""+current);
			
				// Carries the creator flag onto the row's report, so showUpVoteDialog then refuses
				// an upvote of that row.
				if (report.isCreator()) {
					referencedReport.setCreator(true);
				}
				
				handled = true;
				break;
			}
		}
    	
    	return handled;
    }
    
	@Override
	public void onResponseReceived(HttpRequest request) 
	{
		if(request instanceof StopFinderRequest)
		{
			// A new stop search replaces any earlier candidate list.
			surroundingStops.clear();
			
			StopFinderRequest stopFinderRequest = (StopFinderRequest)request;
			// Works on a shallow copy so sorting does not reorder the request's own match list.
			surroundingStops = (ArrayList<Odv>) stopFinderRequest.getPossibleMatches().clone();
			
			if (surroundingStops.size() > 0) {
				// Orders candidates by distance from currentLocation, nearest first.
				Collections.sort(surroundingStops, new Comparator<Odv>() {
					
					@Override
			        public int compare(Odv lhs, Odv rhs)
					{
						return lhs.distanceTo(currentLocation) - rhs.distanceTo(currentLocation);
					}
				});
				
				// Starts with the nearest stop; with no matches, stop keeps its earlier value and
				// departures are requested for that stop instead.
				stopIndexForCheckingServingLines = 0;
				stop = surroundingStops.get(stopIndexForCheckingServingLines);
			}
			
			DepartureRequest depRequest = new DepartureRequest(stop, this);
			depRequest.start();
		}
		else if (request instanceof DepartureRequest)
		{
			// Checks whether lineOfQuestion leaves from the current candidate stop.
			DepartureRequest departureRequest = (DepartureRequest) request;
			
			// check if line is serving this stop
			boolean found = false;
			for (Departure departure : departureRequest.getDepartures()) {
				if (departure.getLine().equalsWithoutName(lineOfQuestion)) {
					found = true;
					break;
				}
			}
			
			Report existingReport = null;
			if (found) {
				// Searches the line's reports for a SLIGHTLY_DELAYED one that already references
				// this stop's ID; the first hit ends both loops.
				for (Report report : GlobalDataManager.getInstance().getDisruptionReportsForLine(lineOfQuestion)) {
					if (report.getContent().equalsIgnoreCase("SLIGHTLY_DELAYED")) {
						for (Odv iter : report.getReferencedStops()) {
							if (stop.getID().equals(iter.getID())) {
								existingReport = report;
								break;
							}
						}
					}

					if (existingReport != null) {
						break;
					}
				}
			}
			else {
				// When the line does not serve this stop, the next nearest stop is tried. With
				// three candidates, index 0 and 1 each start a new request, and a miss at index 2
				// shows the invalid-stop dialog.
				if (stopIndexForCheckingServingLines < surroundingStops.size() - 1) {
					if (surroundingStops.size() > 0) {
						stopIndexForCheckingServingLines++;
						stop = surroundingStops.get(stopIndexForCheckingServingLines);
						DepartureRequest depRequest = new DepartureRequest(stop, this);
						depRequest.start();
					}
					
					// Returns so the index and stop stay set for the pending departure request.
					return;
				}
				else {
					// The dialog is only built while the fragment is attached, and runOnUiThread
					// moves the UI work onto the main thread.
					if (isAdded()) {
						mainActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setMessage(getResources().getString(R.string.user_messages_invalid_stop))
								.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.dismiss();
									}
								}).setPositiveButton(null, null);
								
								// Kept in errorDialog so showUpVoteDialog does not open a second
								// dialog while this one is shown.
								errorDialog = builder.create();
								errorDialog.show();
								mainActivity.hideProgressDialog();
							}
						});
					}
					
					// Resets the index so the next upvote starts again at the nearest stop.
					stopIndexForCheckingServingLines = 0;
					
					return;
				}
			}
			
			// A matching report at this stop gets a rating; otherwise new reports are created for
			// every line of reportOfQuestion at this stop.
			if (existingReport == null) {
				createReportsForLines(stop);
			}
			else {
				createUpvote(existingReport);
			}
			
			stopIndexForCheckingServingLines = 0;
		}
		else
		{
			// Any other response counts as the end of a refresh started with this fragment as
			// listener. The fresh "Reports" value is copied before filterReports regroups the
			// elevator reports.
			if(GlobalDataManager.getInstance().hasGlobalValue("Reports"))
			{
				ArrayList<Report> result = new ArrayList<Report>((ArrayList<Report>)GlobalDataManager.getInstance().getGlobalValue("Reports"));
				filterReports(result);
				
				//remove ourselves
				GlobalDataManager.getInstance().setAdditionalHttpListener(null);
				
				// Reloads the user report lists for the current context; for a departure only the
				// disruption reports are refreshed.
				if(departure != null)
				{
					userDisruptionReports = GlobalDataManager.getInstance().getDisruptionReportsForLine(departure.getLine());
				}
				else if(trip != null)
				{
					userDisruptionReports = GlobalDataManager.getInstance().getDisruptionReportsForTrip(trip);
					userOccupancyReports = GlobalDataManager.getInstance().getOccupancyReports(trip);
				}
				else if(partialTrip != null)
				{
					userDisruptionReports = GlobalDataManager.getInstance().getDisruptionReportsForLine(partialTrip.getLine());
					userOccupancyReports = GlobalDataManager.getInstance().getOccupancyReports(partialTrip);
				}
				
				// Rebuilds the whole layout on the UI thread, but only while the fragment is
				// attached.
				if (isAdded()) {
					mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							initLayout();
						}
					});
				}
			}
			
			// Hides the progress dialog even when no "Reports" value was found.
			mainActivity.hideProgressDialog();
		}
	}
	
	@Override
	public void onAborted(HttpRequest request) {
	}
	
    @Override
	public void onContentUpdate(HttpRequest request) {
		
	}

	/**
	 * Has two modes. A non-null note adds a hint row with its header and the icon and number of
	 * its first concerned line. A null note with a booking-info trip adds a row that opens the
	 * booking link. A note whose rewritten header is already a tag in the view only adds its line
	 * number to the existing row.
	 */
	private void addNoteToHints(Note note, PartialTrip trip) {
    	if (note == null || rootView.findViewWithTag(note.getHeader().replace("Service", "Linie")) == null) {
			// A note without concerned lines still gets a row here, but its header text is left
			// unset.
			LinearLayout baseGroup = (LinearLayout) inflater.inflate(R.layout.additional_trip_info_hint_item, otherInformationLayout, false);
			final TextView header = (TextView) baseGroup.findViewById(R.id.additional_trip_info_hint_header);
			LinearLayout lineList = (LinearLayout) baseGroup.findViewById(R.id.additional_trip_info_hint_linelist);
			
			Linkify.addLinks(header, Linkify.PHONE_NUMBERS);
			
			if (note != null && note.getConcernedLines() != null && note.getConcernedLines().size() > 0) {
				// "Service" in the header becomes "Linie". The same rewritten text is the tag of
				// the line-name view, which is how later notes with that header find this row.
				String headerText = note.getHeader().replace("Service", "Linie");
				header.setText(headerText);
				
				// load first line
				Line line = note.getConcernedLines().get(0);
				ImageView symbol = new ImageView(getActivity());
				// Lines whose number contains VVS-Rider get sub MOT 801 before their icon is
				// fetched.
				if (line.getNumber().contains("VVS-Rider")) {
					line.setSubMot(801);
				}
				symbol.setImageBitmap(ImageHelper.getLineIcon(getActivity(), line.getName(), line.getNet(), line.getMotType(), line.getSubMot()));
				lineList.addView(symbol);
							
				// Two notes with the same header and lines U1 then U2 end as one row reading " U1,
				// U2".
				String text = " " + line.getNumber();
				TextView lineName = new TextView(getActivity());
				lineName.setTypeface(lineName.getTypeface(), Typeface.BOLD);
				lineName.setText(text);
				lineName.setTag(headerText);
				lineList.addView(lineName);
			}
			
			// The booking row is only made for a null note, so a note never gets the link.
			if (trip != null && trip.getBookingInfo() != null && note == null) {
				header.setText(getResources().getString(R.string.rufttaxi_online_booking));
				final String link = trip.getBookingInfo().getBookingLink();
				baseGroup.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(link));
						
						// startActivity throws when no activity handles the link; the message
						// shown then is picked by substrings of the link.
						try {
							startActivity(intent);
						}
						catch (Exception e)
						{
							if (link.contains("schorndorf")) {
								MasterInfoListFragment.this.showInformationDialog(getResources().getString(R.string.required_app_schorndorf_not_installed));
							}
							else if (link.contains("ataustrosoftmobilebookingschlienz")) {
								MasterInfoListFragment.this.showInformationDialog(getResources().getString(R.string.required_app_sshuttle_not_installed));
							}
							else {
								MasterInfoListFragment.this.showInformationDialog(getResources().getString(R.string.required_app_not_installed));
							}
						}
					}
				});
			}
			
			// Tracked in noteViewsList so the row is detached when initLayout runs again.
			noteViewsList.add(baseGroup);
			otherInformationLayout.addView(baseGroup);
			otherInformationLayout.setVisibility(View.VISIBLE);
		}
    	else {
    		// a hint with this header already exists: append the line number
    		TextView lineName = (TextView) rootView.findViewWithTag(note.getHeader().replace("Service", "Linie"));
    		// Appends the first concerned line's number of the new note to the existing line-name
    		// text.
    		lineName.setText(lineName.getText() + ", " + note.getConcernedLines().get(0).getNumber());
    	}
	}

	/**
	 * Adds a note row to the disruption section and makes the section visible; the timetable and
	 * elevator methods below do the same for their sections.
	 */
	private void addVVSDisruptionMessage(Note note)
    {
    	LinearLayout view = generateAddInfoMessageView(vvsDisruptionLayout, note);
    	noteViewsList.add(view);
    	vvsDisruptionLayout.addView(view);
    	vvsDisruptionLayout.setVisibility(View.VISIBLE);
    }
    
    private void addVVSElevatorMessage(Note note)
    {
    	LinearLayout view = generateAddInfoMessageView(vvsElevatorLayout, note);
    	noteViewsList.add(view);
    	vvsElevatorLayout.addView(view);
    	vvsElevatorLayout.setVisibility(View.VISIBLE);
    }
    
    private void addVVSTimeTableChangeMessage(Note note)
    {
    	LinearLayout view = generateAddInfoMessageView(vvsTimetableLayout, note);
    	noteViewsList.add(view);
    	vvsTimetableLayout.addView(view);
    	vvsTimetableLayout.setVisibility(View.VISIBLE);
    }
    
    /**
     * Filters elevator reports out of all reports. Also, groups all elevator/escalator reports
     * by stop.
     * @param reports All reports
     */
    private void filterReports(ArrayList<Report> reports)
    {
    	// Clearing first means the map only reflects the list passed in this call.
    	elevatorReportsMap.clear();
    	
    	ArrayList<Report> elevatorReports = new ArrayList<Report>();
    	
    	//remove all non-elevator reports
		if(reports != null)
		{
	    	for(Report report : reports)
	    	{
	    		if("ESCALATOR".equals(report.getContent()) || "ELEVATOR".equals(report.getContent()))
	    		{
	    			elevatorReports.add(report);
	    		}	    			
	    	}
    	}
		
		//populate map with all elevator/escalator reports
		for(Report elevatorReport : elevatorReports)
		{
			ReportStopHolder stopHolder = new ReportStopHolder();
			stopHolder.stop = elevatorReport.getReferencedStops().get(0);

			if(elevatorReportsMap.containsKey(stopHolder))
			{
				// The stored key is found by iteration because the flags must go on that instance,
				// not on the new holder built for the lookup.
				for(ReportStopHolder holder : elevatorReportsMap.keySet())
				{
					if(holder.equals(stopHolder))
					{
						ArrayList<Report> elevatorReportList = elevatorReportsMap.get(stopHolder);
						elevatorReportList.add(elevatorReport);
						if("ESCALATOR".equals(elevatorReport.getContent()))
						{
							holder.isEscalatorReport = true;
						}
						else
						{
							holder.isElevatorReport = true;
						}
						// Putting an existing key keeps the stored key object and replaces the
						// value with the same list.
						elevatorReportsMap.put(holder, elevatorReportList);
					}
				}
			}
			else
			{
				if("ESCALATOR".equals(elevatorReport.getContent()))
				{
					stopHolder.isEscalatorReport = true;
				}
				else
				{
					stopHolder.isElevatorReport = true;
				}
				ArrayList<Report> elevatorReportList = new ArrayList<Report>();
				elevatorReportList.add(elevatorReport);
				elevatorReportsMap.put(stopHolder, elevatorReportList);
			}
		}
    }

	private LinearLayout generateAddInfoMessageView(LinearLayout layout, Note info)
    {
		final String id = info.getId();
		
    	LinearLayout baseView = (LinearLayout)inflater.inflate(R.layout.additional_trip_info_item, layout, false);
    	FlowLayout icons = (FlowLayout) baseView.findViewById(R.id.additional_trip_info_linelist);
    	View readIndicator = baseView.findViewById(R.id.additional_trip_info_read_indicator);
    	
    	// A note already opened gets the selector color on its read marker.
    	if(readInfos.contains(id))
    	{
    		readIndicator.setBackgroundColor(getResources().getColor(R.color.listview_selector_color));
    	}
    	
    	// Lines are grouped under motIcons[motType], so MOT types that share an icon share one
    	// group and one icon.
    	HashMap<Integer, ArrayList<Line>> linesPerMOT = new HashMap<Integer, ArrayList<Line>>();
    	
    	for (Line line : info.getConcernedLines())
    	{
    		ArrayList<Line> lines;
    		int motType = line.getMotType();
    		
    		// set MOT type for night lines with type bus
    		if ("20".equalsIgnoreCase(line.getNumber()) || "20".equalsIgnoreCase(line.getName())) {
    			if (motType == 3) {
    				motType = 9;
    			}
    		}
    		
    		// set MOT type for fast lines with type bus
    		if ("10".equalsIgnoreCase(line.getNumber()) || "10".equalsIgnoreCase(line.getName())) {
    			if (motType == 3) {
    				motType = 11;
    			}
    		}
    		
    		// Lines with MOT type -1 get a list that is never stored, so they are left out of the
    		// icons.
    		if(motType == -1 || !linesPerMOT.containsKey(motIcons[motType]))
    		{
    			lines = new ArrayList<Line>();
    		}
    		else
    		{
    			// Removing and putting back under the same key has the same effect as adding to
    			// the stored list.
    			lines = linesPerMOT.remove(motIcons[motType]);
    		}
    		
    		lines.add(line);
    		
    		if (motType != -1) {
    			linesPerMOT.put(motIcons[motType], lines);
    		}
    	}
    	
    	ArrayList<Integer> existingMOTlines = new ArrayList<Integer>(linesPerMOT.keySet());
    	
    	ArrayList<String> addedLines = new ArrayList<String>(); 
    	
    	// Groups are shown in the order of motOrder; an icon type missing from motOrder gets no
    	// icon and no line names.
    	for (Integer motID : StuttgartJourneyPlannerMainActivity.motOrder)
    	{
    		if(!existingMOTlines.contains(motID))
    		{
    			continue;
    		}
    		
			ImageView symbol = new ImageView(getActivity());
			symbol.setImageBitmap(ImageHelper.getLineIcon(getActivity(), null, null, motID, -1));
			icons.addView(symbol);
			
			// Sorts the group in place with a natural-order line comparator.
			Collections.sort(linesPerMOT.get(motID), new NaturalOrderComparatorForLines());
			
			TextView lastText = null;
			
			for (int i = 0; i < linesPerMOT.get(motID).size(); i++)
			{
				Line line = linesPerMOT.get(motID).get(i);
				
				// Skips a line name already shown in any earlier group of this row.
				if (!addedLines.contains(line.getName()))
				{
					// Strips product words such as "Stadtbahn " or "Bus " from the line name, so
					// only the line designation remains.
					String text = line.getName().replaceAll("Stadtbahn ", "").replaceAll("S-Bahn", "").replaceAll("Bus ", "").replaceAll("Zahnradbahn ", "").replaceAll("Ruftaxi ", "").replaceAll("R-Bahn", "");
					
					addedLines.add(line.getName());
					
					lastText = new TextView(getActivity());
					lastText.setTypeface(lastText.getTypeface(), Typeface.BOLD);
					lastText.setText(text + ",");
					
					icons.addView(lastText);
				}
			}
			
			// Removes every comma from the last name of the group, so "U1," becomes "U1" and the
			// list has no trailing comma.
			if (lastText != null)
				lastText.setText(lastText.getText().toString().replace(",", ""));
    	}
    	
    	ImageView headerIcon = (ImageView)baseView.findViewById(R.id.additional_trip_info_header_icon);
    	headerIcon.setVisibility(View.VISIBLE);
    	// The header icon shows only when the infrastructureType attribute is escalator or
    	// elevator, case-insensitive.
    	if(info.getGenericAttributes().containsKey("infrastructureType") && "escalator".equalsIgnoreCase(info.getGenericAttributes().get("infrastructureType")))
    	{
    		Bitmap bitmap = ImageHelper.getBitmap(context, "icon_user_message_escalator");
    		headerIcon.setImageBitmap(bitmap);
    	}
    	else if(info.getGenericAttributes().containsKey("infrastructureType") && "elevator".equalsIgnoreCase(info.getGenericAttributes().get("infrastructureType")))
    	{
    		Bitmap bitmap = ImageHelper.getBitmap(context, "icon_user_message_elevator");
    		headerIcon.setImageBitmap(bitmap);
    	}
    	else
    	{
    		headerIcon.setVisibility(View.GONE);
    	}
    	
    	String validText = "";
    	long from = info.getValidFrom();
    	long to = info.getValidUntil();
    	
    	// Start and end on the same day give "Am <date>"; otherwise the text is "Vom <from>" (when
    	// from is above 0) followed by an end part.
    	if(DateTimeHelper.getDateString(from, "dd.MM.yyyy").equalsIgnoreCase(DateTimeHelper.getDateString(to,"dd.MM.yyyy")))
    	{
    		validText = "Am "+DateTimeHelper.getDateString(from, "dd.MM.yyyy")+" ";
    	}
    	else
    	{    	
	    	if(from > 0)
	    	{
	    		validText = "Vom "+DateTimeHelper.getDateString(from, "dd.MM.yyyy")+" ";	    			    	
	    	}
	    	
	    	try
	    	{
		    	// An end on or after 31-12-2500 counts as open-ended and reads "bis auf Weiteres".
		    	SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.GERMANY);
		    	Date infiniteDate= sdf.parse("31-12-2500");
		    	
		    	Calendar cal = Calendar.getInstance();
		    	cal.setTimeInMillis(to);
		    	Date tillDate =  cal.getTime();
				if(tillDate.compareTo(infiniteDate) >= 0)
				{
					validText += "bis ";
					validText += "auf Weiteres";
				}
				else
				{
			    	// A date end is only shown when to is positive and from exceeds to/10. With
			    	// from 1700000000000 and to 1700500000000 the text reads "bis <to>", while to
			    	// of 0 gives "bis auf Weiteres".
			    	if((to > 0) && (from > to/10))
			    	{
			    		validText += "bis ";
			    		validText += DateTimeHelper.getDateString(to, "dd.MM.yyyy")+" ";	    			    	
			    	}
			    	else {
			    		validText += "bis ";
			    		validText += "auf Weiteres";
			    	}
				}
	    	}
	    	catch(Exception e)
	    	{
	    		validText += " ";
	    	}
    	}
    	
    	TextView timestamp = (TextView)baseView.findViewById(R.id.additional_trip_info_time_stamp);
    	// A creation time of -1 leaves the timestamp text as it is in the layout.
    	if (info.getCreationTime() != -1) {
    		timestamp.setText("Stand: "+ DateTimeHelper.getDateString(info.getCreationTime(), "dd.MM.yyyy HH:mm"));
    	}
    	
    	TextView dates = (TextView)baseView.findViewById(R.id.additional_trip_info_validity);
    	dates.setText(validText);
    	
    	TextView header = (TextView)baseView.findViewById(R.id.additional_trip_info_header);

    	// Elevator and escalator notes show their full text on up to 20 lines, hide the read
    	// marker and show the timestamp.
    	if (SJPInfoHelper.isNoteEscalatorOrElevatorInfo(info) == false) {
    		header.setText(info.getHeader());
    	}
    	else {
    		header.setText(info.getText());
    		header.setMaxLines(20);
    		
    		readIndicator.setVisibility(View.GONE);
    		timestamp.setVisibility(View.VISIBLE);
    	}
    	
    	// The note is stored on the row and read back from the clicked view in
    	// onInfoMessageClicked.
    	baseView.setTag(info);
    	baseView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				onInfoMessageClicked((Note)v.getTag());
			}
		});
    	
    	if (SJPInfoHelper.isNoteEscalatorOrElevatorInfo(info)) {
    		TextView stopName = (TextView) baseView.findViewById(R.id.additional_trip_info_stop_name);
    		// Lift notes name their first concerned stop under the header, when there is one.
    		if (info.getConcernedStops().size() > 0) {
    			stopName.setText(getResources().getString(R.string.stop_pretitle_for_lift_header) + " " + info.getConcernedStops().get(0).getName());
    			stopName.setVisibility(View.VISIBLE);
    		}
    	}
    	
    	return baseView;
    }
    
    protected void createReportsForLines(Odv stop) 
	{
    	ArrayList<Line> lines = reportOfQuestion.getReferencedLines();
    	
    	ArrayList<Report> reports = new ArrayList<Report>();
    	
		for (Line line : lines) {
    		Report report = new Report();
    		report.setType("DISRUPTION");
    		report.setContent("SLIGHTLY_DELAYED");
    		
    		ArrayList<Reference> referenceList = new ArrayList<Reference>();
    		
			// When building the JSON for one line fails, that line's report is left out and the
			// rest are still sent.
			try {
	    		JSONObject stopObject = new JSONObject();
				stopObject.put("Name", stop.getName());
				if(stop.getPlaceName() != null) {
					stopObject.put("PlaceName", stop.getPlaceName());
				}
				stopObject.put("ID", stop.getID());
				// Coordinates are sent as "x:y" in one string.
				stopObject.put("Coords", stop.getCoordX() + ":" + stop.getCoordY());
				
				Reference referencedStop = new Reference("Stop", stopObject.toString().replaceAll("\"", "\\\""));
				
				JSONObject lineObject = new JSONObject();
				lineObject.put("Name", line.getName());
				lineObject.put("MOT", line.getMotType());
				lineObject.put("ID", line.getEfaLineID());
				lineObject.put("Towards", line.getDestination());
				
				Reference referencedLine = new Reference("Line", lineObject.toString().replaceAll("\"", "\\\""));
				
				referenceList.add(referencedLine);
				referenceList.add(referencedStop);
				
				report.setReferencesList(referenceList);
	    		
				reports.add(report);
				
			} catch (JSONException e) {
				 e.printStackTrace();
			}
    	}
		
		JSONObject reportRequestObject = CreateReportMessage.createBatchRequest(reports, ProfileManager.getInstance().getMobileCommunityID());
		byte[] requestContent = reportRequestObject.toString().getBytes();
		
		HttpPostRequest.request(AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl+"/createReport/", requestContent, null, new IHttpListener() {
			
			@Override
			public void onResponseReceived(HttpRequest request) 
			{
				try {
					CreateReportResponse response = CreateReportMessage.parseResponse(request.getInputStream());
					// Error code 14 drops the stored community ID. It is neither 0, 23 nor 11, so
					// the failure dialog below is shown as well.
					if(response.getErrorCode() == 14)
					{
						ProfileManager.getInstance().removeMobileCommunityID();
					}
					// On success the report list is refreshed with this fragment as listener,
					// which ends in the last branch of onResponseReceived.
					if(response.getErrorCode() == 0)
					{
						mainActivity.hideProgressDialog();
						GlobalDataManager.getInstance().refreshReports(MasterInfoListFragment.this);
					}
					if((response.getErrorCode() != 0) && (response.getErrorCode() != 23) && (response.getErrorCode() != 11)){
						mainActivity.hideProgressDialog();
						showInformationDialog(context.getResources().getString(R.string.community_disruptions_report_created_failed));
					}
					// Codes 23 and 11 clear lastUpvotedReport so no row is highlighted, and show
					// the cannot-upvote message.
					if((response.getErrorCode() == 23) || (response.getErrorCode() == 11)){
						mainActivity.hideProgressDialog();
						lastUpvotedReport = null;
						showInformationDialog(getStringResourceByName("user_messages_cannot_upvote_self_message"));
					}
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					mainActivity.hideProgressDialog();
					showInformationDialog(context.getResources().getString(R.string.community_disruptions_report_created_failed));
				}
			}
			
			@Override
			public void onAborted(HttpRequest request) {	
				// Aborted requests show a toast on the UI thread; the progress dialog is not
				// hidden here.
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mainActivity, context.getResources().getString(R.string.community_disruptions_report_created_failed), Toast.LENGTH_LONG).show();
					}
				});
			}

			@Override
			public void onContentUpdate(HttpRequest request) {	
			}	
		});
	}

	private void createUpvote(Report report)
	{
		String id = ProfileManager.getInstance().getMobileCommunityID();
		
		JSONObject jsonRating;
		try {
			jsonRating = CreateRatingMessage.createJson(1, "", report.getId(), id, false);

			// A null JSON rating means no request is sent.
			if(jsonRating != null)
			{
				byte[] snd = jsonRating.toString().getBytes();
				
				HttpPostRequest.request(AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl+"/createRating/", snd, null, new IHttpListener() {

					@Override
					public void onResponseReceived(HttpRequest response) {
						try {
							CreateRatingResponse createRatingResponse = CreateRatingMessage.parseResponse(response.getInputStream());
							if(createRatingResponse.getErrorCode() == 0)
							{
								mainActivity.hideProgressDialog();
								GlobalDataManager.getInstance().refreshReports(MasterInfoListFragment.this);
							}
							if((createRatingResponse.getErrorCode() == 23) || (createRatingResponse.getErrorCode() == 11))
							{
								mainActivity.hideProgressDialog();
								lastUpvotedReport = null;
								showInformationDialog(getStringResourceByName("user_messages_cannot_upvote_self_message"));
							}
						} catch (IOException e) {
							e.printStackTrace();
							mainActivity.hideProgressDialog();
							showInformationDialog(context.getResources().getString(R.string.error));
						}
					}

					@Override
					public void onAborted(HttpRequest response) {
					}

					@Override
					public void onContentUpdate(HttpRequest response) {
					}				
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    public Drawable getDrawable(String drawableName) {        
		Context c = getActivity();
        // getIdentifier returns 0 for an unknown name, so that case gives null.
        final int resourceId = c.getResources().getIdentifier(drawableName, "drawable", this.getActivity().getPackageName());
        if (resourceId > 0)
        {
            return c.getResources().getDrawable(resourceId);
        }
        return null;
    }
    
    /**
     * Returns the list of already read infos.
     */
    public ArrayList<String> getReadInfoList()
    {
    	Type type = new TypeToken<ArrayList<String>>(){}.getType();
    	
    	String jsonString = appPrefs.getString("ReadAdditionalTripInfo", "");
    	if(jsonString.equals("")) 
    	{
    		return new ArrayList<>();
    	}
    	else 
    	{
    		Gson gson = new Gson();
    		return gson.fromJson(jsonString, type);
    	}
    }
	
    @Override
    public String getStringResourceByName(String aString)
    {
      String packageName = mainActivity.getPackageName();
      int resId = getResources().getIdentifier(aString, "string", packageName);
      return getString(resId);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_master_info_list, container, false);
        
        ((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(R.string.trip_info_title);

        // Must load before initLayout, because generateAddInfoMessageView reads readInfos for each
        // note row.
        readInfos = getReadInfoList();

        initLayout();
        return rootView;
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	
    	SJPStateManager.getInstance().changeToState("AdditionalTripInfoFragment");
    }
    
    private void onInfoMessageClicked(Note messageInfo)
    {
    	String noteID = messageInfo.getId();
    	
    	if(!readInfos.contains(noteID))
    	{
    		readInfos.add(noteID);
    		setReadInfoList(readInfos);
    	}
    	
    	AdditionalTripInfoDetailFragment infoDetailFragment = new AdditionalTripInfoDetailFragment();
    	
    	Bundle args = new Bundle();   	
    	args.putSerializable("Note", messageInfo);
    	args.putSerializable("Notes", confirmedNotes);
    	args.putSerializable("Type", "");
    	
    	infoDetailFragment.setArguments(args);
    	
    	mainActivity.addFragment(infoDetailFragment);
    }
    
    /**
     * Persists the list of already read infos.
     */
    public void setReadInfoList(ArrayList<String> list)
    {
		SharedPreferences.Editor editor = appPrefs.edit();
		Gson gson = new Gson();
		
		editor.putString("ReadAdditionalTripInfo", gson.toJson(list));

		editor.commit();
    }

    /**
     * Initialize the user disruption reports.
     */
    private void initDisruptionReports()
    {
    	// Cleared first so increaseReportUpvote only matches rows built in this pass.
    	reportViewsList.clear();
    	
    	userDisruptionContainer.removeAllViews();
    	
    	for(int i=0; i<userDisruptionReports.size(); i++)
    	{
    		final Report report = userDisruptionReports.get(i);
    		
    		if (increaseReportUpvote(report))
    		{
    			continue;
    		}
    		
    		final View row = inflater.inflate(R.layout.user_messages_list_disruption_row, userDisruptionContainer, false);
    		row.setTag(report);
    		
    		TextView lineName = (TextView) row.findViewById(R.id.user_message_row_line_name);
    		final TextView countText = (TextView) row.findViewById(R.id.user_message_row_count_text);
    		TextView direction = (TextView) row.findViewById(R.id.user_message_row_line_direction);
    		ImageView motIcon = (ImageView) row.findViewById(R.id.user_message_row_mot_icon);
    		ImageView countIcon = (ImageView) row.findViewById(R.id.user_message_row_count_icon);
    		RelativeLayout plusOne = (RelativeLayout) row.findViewById(R.id.user_message_row_plus_one_button);
    		RelativeLayout map = (RelativeLayout) row.findViewById(R.id.user_message_list_map_button);
    		LinearLayout item = (LinearLayout) row.findViewById(R.id.user_message_disruption_list_item);
    		LinearLayout upvoteConfirmed = (LinearLayout) row.findViewById(R.id.user_message_disruption_upvote_confirmed);
    		
    		
    		Line line = report.getReferencedLines().get(0);
    		
    		lineName.setText(line.getName());
    		
    		direction.setText(line.getDestination());
    		
    		// The MOT icon is found by the resource name "mot" plus the MOT type and stays empty
    		// if no such drawable exists.
    		Drawable drawable = getDrawable("mot"+line.getMotType());
    		motIcon.setImageDrawable(drawable);
    		
    		// The plus-one button carries the report so showUpVoteDialog can read it from the
    		// clicked view.
    		plusOne.setTag(report);
    		
    		// A report rated 4 shows 5, because the report itself counts as one.
    		int count = report.getRating() + 1;    		
    		countText.setText(""+count);
    		
    		countIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The dialog counts this row's own report only, not reports merged into the
					// row; 1 uses the singular text.
					int upcount = report.getRating() + 1;
					
					String description = "";
					
					if(upcount == 1)
					{
						description = upcount + " " + getResources().getString(R.string.user_messages_up_counter_message_singular);
					}
					else
					{
						description = upcount + " " + getResources().getString(R.string.user_messages_up_counter_message_plural);
					}
					
					showInformationDialog(description, new SJPFragmentInformationDialogListener() {
						@Override
						public void onDialogDismissed() {																			
						}
					});
				}
			});
    		
    		plusOne.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showUpVoteDialog(v);
				}
			});
    		
    		map.setTag(report);
    		
    		map.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					// Opens a map for the report's first line and starts a line-stops request that
					// reports back to the new map fragment.
					mainActivity.showProgressDialog();
					Report holder = (Report) v.getTag();
					Line line = holder.getReferencedLines().get(0);
					MapFragment mapFragment = new MapFragment();
					
					HashMap<String, Report> reportCounterMap = new HashMap<>();
					Bundle args = new Bundle();  				    	
					args.putSerializable("ReportCounterHashMap", reportCounterMap); 
					args.putSerializable("ActionBarTitle", getResources().getString(R.string.fragment_info_user_disruptions));
					args.putBoolean("isComingFromUserMessage", true);
					args.putSerializable("Line", line);
					
					mapFragment.setArguments(args);
					
					mainActivity.addFragment(mapFragment);					
					LineStopsRequest req = new LineStopsRequest(line, true, mapFragment);		
					req.start();
				}
			});
    		
    		// The row of the report just confirmed is highlighted once, then lastUpvotedReport is
    		// cleared.
    		if (lastUpvotedReport != null && lastUpvotedReport.equals(report)) {
    			upvoteConfirmed.setVisibility(View.VISIBLE);
    			item.setBackgroundColor(getResources().getColor(R.color.user_message_list_item_upvoted_background));
    			lastUpvotedReport = null;
    		}
    		else {
    			upvoteConfirmed.setVisibility(View.GONE);
    		}
    		
    		userDisruptionContainer.addView(UIHelper.generateSeparatorView(getActivity()));
    		userDisruptionContainer.addView(row);
    		userDisruptionContainer.addView(UIHelper.generateSeparatorView(getActivity()));
    		
    		reportViewsList.add(row);
    	}
    }
    
    /**
     * Sets up the user elevator reports per stop.
     */
    private void initElevatorReports()
    {
    	userElevatorContainer.removeAllViews();
    	
    	Set<ReportStopHolder> holders = elevatorReportsMap.keySet();
    	
    	for(ReportStopHolder holder : holders)
    	{
    		final View stopRow = inflater.inflate(R.layout.user_messages_list_elevator_row, userElevatorContainer, false);
    		stopRow.setTag(holder);
    		
    		TextView stopName = (TextView) stopRow.findViewById(R.id.user_message_row_stop_name);
    		ImageView elevatorIcon = (ImageView) stopRow.findViewById(R.id.user_message_row_elevator_icon);
    		ImageView escalatorIcon = (ImageView) stopRow.findViewById(R.id.user_message_row_escalator_icon);
    		
    		if(holder.isElevatorReport)
    		{
    			elevatorIcon.setVisibility(View.VISIBLE);
    		}

			if(holder.isEscalatorReport)
			{
				escalatorIcon.setVisibility(View.VISIBLE);
			}
    		
    		stopName.setText(holder.stop.getFullName());
    		
    		stopRow.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					// The clicked row carries its holder, which is also the key for the stop's
					// report list passed to the next screen.
					ReportStopHolder stopHolder = (ReportStopHolder) v.getTag();
					
					if(stopHolder.stop != null)
					{
						UserMessagesDisruptionSend infoFragment = new UserMessagesDisruptionSend();  		
				    	
				    	Bundle args = new Bundle();  	
				    	args.putSerializable("ReportStopHolder", stopHolder);
				    	args.putSerializable("Reports", elevatorReportsMap.get(stopHolder));
				    	
				    	infoFragment.setArguments(args);
				    	
				    	mainActivity.addFragment(infoFragment);
					}
					else
					{
						MasterInfoListFragment.this.showInformationDialog(MasterInfoListFragment.this.getResources().getString(R.string.error));
					}	
				}
			});
    		
    		userElevatorContainer.addView(UIHelper.generateSeparatorView(getActivity()));
    		userElevatorContainer.addView(stopRow);
    		userElevatorContainer.addView(UIHelper.generateSeparatorView(getActivity()));
    	}  	
    }
    
    private void initLayout()
    {
		// The inflater is refreshed from the activity before any row is inflated.
		inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
		vvsDisruptionLayout = (LinearLayout) rootView.findViewById(R.id.master_info_list_vvs_disruption_layout);
		vvsTimetableLayout = (LinearLayout) rootView.findViewById(R.id.master_info_list_vvs_timetable_layout);
		vvsElevatorLayout = (LinearLayout) rootView.findViewById(R.id.master_info_list_vvs_elevator_layout);
		
		userDisruptionLayout = (LinearLayout) rootView.findViewById(R.id.master_info_list_user_disruption_layout);
		userDisruptionContainer = (LinearLayout) rootView.findViewById(R.id.master_info_list_user_disruption_container);
		
		userElevatorLayout = (LinearLayout) rootView.findViewById(R.id.master_info_list_user_elevator_layout);
		userElevatorContainer = (LinearLayout) rootView.findViewById(R.id.master_info_list_user_elevator_container);

		otherInformationLayout = (LinearLayout) rootView.findViewById(R.id.master_info_list_other_messages_layout);
		
		userOccupancyLayout = (LinearLayout) rootView.findViewById(R.id.master_info_list_user_occupancy_layout);
		userOccupancyContainer = (LinearLayout) rootView.findViewById(R.id.master_info_list_user_occupancy_container);
		
		removeNoteViews();
		
		// vvsNotes starts as every collected note; notes placed in a section are removed, and what
		// is left is offered to the hint section.
		ArrayList<Note> vvsNotes = new ArrayList<>(notes);
		
		confirmedNotes.clear();
		
		// confirmedNotes gets each global note whose ID matches a collected note, at most once;
		// notes without an ID never match.
		for (Note note : notes)
		{
			if (note.getId() == null) {
				continue;
			}
			
			for (Note generalNote : generalNotes) {
				if (generalNote.getId() == null) {
					continue;
				}
				
				if (note.getId().equals(generalNote.getId()) == true && confirmedNotes.contains(generalNote) == false) {
					confirmedNotes.add(generalNote);
					note = generalNote;
				}
			}
		}
		
		// Sections are filled in this order of icon type, keyed by the first concerned line of
		// each note. Every value in motIcons appears here, so a note with lines is placed at most
		// once, and notes without lines or whose first line has MOT type -1 are handled on the
		// pass for 0.
		List<Integer> motIconTypes = Arrays.asList(0, 2, 6, 1, 3, 7, 10, 11, 8, 9, 12, 13, 14, 15, 16);
		Note currentNote;

		for (Integer motIconType : motIconTypes)
		{
			Iterator<Note> noteIterator = confirmedNotes.iterator();
			while (noteIterator.hasNext()) {
				currentNote = noteIterator.next();
				
				// A note is placed in the pass whose icon type matches its first concerned line; a
				// note that fits none of the three section kinds is not placed and stays in
				// vvsNotes.
				if (currentNote.getConcernedLines().size() > 0 &&
						currentNote.getConcernedLines().get(0).getMotType() != -1 &&
						motIcons[currentNote.getConcernedLines().get(0).getMotType()] == motIconType)
				{
					if(SJPInfoHelper.isNoteDisruptionInfo(currentNote))
					{
						addVVSDisruptionMessage(currentNote);
						removeAlreadyConfirmedNote(currentNote, vvsNotes);
					}
					else if(SJPInfoHelper.isNoteTimeTableChangeInfo(currentNote))
					{
						addVVSTimeTableChangeMessage(currentNote);
						removeAlreadyConfirmedNote(currentNote, vvsNotes);
					}
					else if(SJPInfoHelper.isNoteEscalatorOrElevatorInfo(currentNote))
					{
						addVVSElevatorMessage(currentNote);
						removeAlreadyConfirmedNote(currentNote, vvsNotes);
					}
		        } else {
		        	if (motIconType == 0 && (currentNote.getConcernedLines().size() == 0 ||
		        			currentNote.getConcernedLines().get(0).getMotType() == -1))
		        	{
		        		if(SJPInfoHelper.isNoteDisruptionInfo(currentNote))
						{
							addVVSDisruptionMessage(currentNote);
							removeAlreadyConfirmedNote(currentNote, vvsNotes);
						}
						else if(SJPInfoHelper.isNoteTimeTableChangeInfo(currentNote))
						{
							addVVSTimeTableChangeMessage(currentNote);
							removeAlreadyConfirmedNote(currentNote, vvsNotes);
						}
						else if(SJPInfoHelper.isNoteEscalatorOrElevatorInfo(currentNote))
						{
							addVVSElevatorMessage(currentNote);
							removeAlreadyConfirmedNote(currentNote, vvsNotes);
						}
		        	}
		        }
			}
		}
		
		// Stop-blocking stop notes go to the disruption section directly, with no matching against
		// the global notes.
		if(stopRelatedNotes != null)
		{
			for(Note stopRelatedNote : stopRelatedNotes)
			{
				if(SJPInfoHelper.isNoteStopBlocking(stopRelatedNote))
				{
					addVVSDisruptionMessage(stopRelatedNote);
				}
			}
		}

		// Low-priority leftovers become hints; leftovers with normal priority are not shown in any
		// section.
		for (Note remainingNote : vvsNotes)
        {
        	if("low".equalsIgnoreCase(remainingNote.getPriority()) || "verylow".equalsIgnoreCase(remainingNote.getPriority())) {
        		addNoteToHints(remainingNote, null);
        		hintsAvailable = true;
        	} else if ("normal".equalsIgnoreCase(remainingNote.getPriority())) {
			}
        }
        
		// At most one booking hint is added: from a partial trip with booking info, else from a
		// MOT 8 partial trip with more than one note, else from the trip's booking leg.
		if (partialTrip != null && partialTrip.getBookingInfo() != null)
		{
			addNoteToHints(null, partialTrip);
			hintsAvailable = true;
		} 
		else if (this.partialTrip != null && this.partialTrip.getMot() == 8 && notes.size() > 1) {
			addNoteToHints(null, this.partialTrip);
			hintsAvailable = true;
		} 
		else if (bookingLinkPartialTrip != null)
		{
			addNoteToHints(null, bookingLinkPartialTrip);
			hintsAvailable = true;
		}
		
		if(!hintsAvailable) {
			otherInformationLayout.setVisibility(View.GONE);
		}
		
        SharedPreferences prefs = ProfileManager.getInstance().getAppPreferences();
		
    	// User report sections only appear when the SHOW_USER_REPORTS_IN_TRIP_RESULTS preference
    	// is true; it defaults to false.
    	if(prefs.getBoolean("SHOW_USER_REPORTS_IN_TRIP_RESULTS", false) == true) 
    	{
	        if(userDisruptionReports != null && userDisruptionReports.size() > 0)
	        {
	        	initDisruptionReports();
	        	userDisruptionLayout.setVisibility(View.VISIBLE);
	        }
	        if(userElevatorReports.size() > 0)
	        {
	        	// Regroups this context's elevator reports into elevatorReportsMap before the rows
	        	// are built.
	        	filterReports(userElevatorReports);
	        	initElevatorReports();
	        	
	        	if(elevatorReportsMap.keySet().size() > 0)
	        	{
	        		userElevatorLayout.setVisibility(View.VISIBLE);
	        	}
	        }
	        
	    	if(userOccupancyReports.size() > 0)
			{
	    		initOccupancyReports();
				userOccupancyLayout.setVisibility(View.VISIBLE);
			}
    	}
    	
        WhiteBackgroundButton button = (WhiteBackgroundButton) rootView.findViewById(R.id.master_info_list_user_reports_settings_button);
        
        // The settings button is optional in the layout, so it is only set up when found.
        if(button != null) 
        {
	        button.setTitle(getResources().getString(R.string.master_info_list_user_reports_settings_button));
	        button.setLightRightText(">");
	        
	        button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				   	UserMessagesOccupancyInformationFragment infoFragment = new UserMessagesOccupancyInformationFragment();
				   	
				   	Bundle args = new Bundle();   				    	
				   	infoFragment.setArguments(args);
				   	
				   	mainActivity.addFragment(infoFragment);
				}
			});
        }
    }
    
    private void removeNoteViews()
	{
		for (View view : noteViewsList) {
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
		}
		noteViewsList.clear();
	}
    
    private void removeAlreadyConfirmedNote(Note note, ArrayList<Note> vvsNotes)
	{
		for (Note n : vvsNotes) {
			if (note.getId().equals(n.getId()) == true) {
				vvsNotes.remove(n);
				break;
			}
		}
	}
    

    /**
     * Sets up the user occupancy reports per line.
     */
    private void initOccupancyReports()
    {
		userOccupancyContainer.removeAllViews();
		View separator = UIHelper.generateSeparatorView(getActivity());
		userOccupancyContainer.addView(separator);

		HashMap<Line, ArrayList<Report>> linesHashMap = new HashMap<Line, ArrayList<Report>>();
		for(Report report : userOccupancyReports)
		{
			Line linePos = report.getReferencedLines().get(0);
			if(linesHashMap.containsKey(linePos))
			{
				ArrayList<Report> reportList = linesHashMap.get(linePos);
				reportList.add(report);
				linesHashMap.put(linePos, reportList);
			}
			else
			{
				ArrayList<Report> saveList = new ArrayList<Report>();
				saveList.add(report);
				linesHashMap.put(linePos, saveList);
			}
		}
		
		for(Line line : linesHashMap.keySet())
		{
			// A partial trip takes precedence over a trip here, while a departure is checked
			// independently of both.
			if(partialTrip != null)
			{
				generateOccupancyReportsViews(partialTrip, line, linesHashMap);
			}
			else if(trip != null)
			{
				for(PartialTrip part : trip.getPartialTrips())
				{
					generateOccupancyReportsViews(part, line, linesHashMap);
				}
			}
			
			if(departure != null)
			{
				generateOccupancyReportsViews(departure, line, linesHashMap);
			}
		}
		
        View button = inflater.inflate(R.layout.master_info_occupancy_container, userOccupancyContainer, false);   
        
        Button sendButton = (Button)button.findViewById(R.id.send_occupancy_button);        
        sendButton.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
            	UserMessagesCreateFragment msgCreateFragment = new UserMessagesCreateFragment();    
            	
            	Bundle args = new Bundle();
                // Opens the message screen with a Type argument of 3.
                args.putInt("Type", 3); 
    	    	msgCreateFragment.setArguments(args);
            	mainActivity.addFragment(msgCreateFragment);
            }
        });
        
        userOccupancyContainer.addView(button);
    }
    
    private void generateOccupancyReportsViews(PartialTrip part, Line line, HashMap<Line, ArrayList<Report>> linesHashMap)
    {
    	if(part.getLineID().replaceAll(" ", "").equals(line.getEfaLineID().replaceAll(" ", "")))
		{
			View lineBox = createOccupancyLineHeaderView(line);
			
			userOccupancyContainer.addView(lineBox);
			
			ArrayList<Report> reportList = linesHashMap.get(line);
			createOccupancyReportsViews(reportList);
		}
    }
    
    private void generateOccupancyReportsViews(Departure dep, Line line, HashMap<Line, ArrayList<Report>> linesHashMap)
    {
    	if(dep.getLineID().replaceAll(" ", "").equals(line.getEfaLineID().replaceAll(" ", "")))
		{
			View lineBox = createOccupancyLineHeaderView(line);
			
			userOccupancyContainer.addView(lineBox);
			
			ArrayList<Report> reportList = linesHashMap.get(line);
			createOccupancyReportsViews(reportList);
		}
    }
    
    private void createOccupancyReportsViews(ArrayList<Report> reportList)
    {
    	NoteHelper helper = new NoteHelper(inflater, context);
		
		// newest reports first
		Collections.sort(reportList, new Comparator<Report>() {

			@Override
			public int compare(Report lhs, Report rhs) {
				// Comparing rhs to lhs reverses the natural order of creation times, so newer
				// reports come first.
				return rhs.getCreationTime().compareTo(lhs.getCreationTime());
			}
		});
		
		View separator = UIHelper.generateSeparatorView(context);
		userOccupancyContainer.addView(separator);
		
		for(int j=0; j<reportList.size(); j++)
		{
			if(j == 3)
			{
				break;
			}
			
			Report orderedReport = reportList.get(j);
			View occRow = helper.getOccupancyView(orderedReport);
			userOccupancyContainer.addView(occRow);
			
			separator = UIHelper.generateSeparatorView(context);
			userOccupancyContainer.addView(separator);
		}
    }
    
    private View createOccupancyLineHeaderView(Line line)
    {
		View rowView = inflater.inflate(R.layout.master_info_occupancy_line_header, userOccupancyContainer, false);
		TextView motText = (TextView) rowView.findViewById(R.id.details_row_header_mot);
		
		String text = (line.getNumber() == null) ? line.getName() : line.getNumber();
		motText.setText(text);
		
		Bitmap motIcon = ImageHelper.getBitmap(this.getActivity(), "mot" + line.getMotType());
		
		if (motIcon != null) {
	        Drawable d = new BitmapDrawable(getResources(), motIcon);
	        motText.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
	    }
	    else {
	    	motText.setCompoundDrawables(null, null, null, null);
	    }
		
		TextView lineText = (TextView) rowView.findViewById(R.id.details_row_header_left);
		
		text = " "+line.getDestination() + " / " + getResources().getString(R.string.occupancy);
		lineText.setText(text);
		
		return rowView;
    }

    protected void showUpVoteDialog(final View v) {
    	// Builds the dialog on the UI thread, and does nothing when the fragment is detached or
    	// another dialog in errorDialog is still showing.
    	getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isAdded() == false) {
					return;
				}
				
				if (errorDialog != null && errorDialog.isShowing()) {
					return;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				
				Report holder = (Report) v.getTag();
				// The creator of a report only gets an OK dialog saying they cannot upvote it.
				if (holder.isCreator())
				{
					builder.setMessage(getResources().getString(R.string.user_messages_cannot_upvote_self_message))
					.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					}).setPositiveButton(null, null);
				}
				else {
					// Here the negative button labelled OK confirms and the positive button
					// labelled cancel only dismisses.
					builder.setMessage(getResources().getString(R.string.user_messages_up_vote_dialog_text))
					.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							
							// Stores the report and its first line for the later departure check.
							// The fragment is passed to getCurrentLocation and to the progress
							// dialog, and the stop search result is handled in onResponseReceived.
							reportOfQuestion = (Report) v.getTag();
							lastUpvotedReport = (Report) v.getTag();
							lineOfQuestion = reportOfQuestion.getReferencedLines().get(0);
							mainActivity.showProgressDialog(getResources().getString(R.string.please_wait_text), MasterInfoListFragment.this);
							getCurrentLocation(MasterInfoListFragment.this, false);
						}
					}).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
				}

				// Kept in errorDialog so a second tap while this dialog is showing is ignored.
				errorDialog = builder.create();
				errorDialog.show();
			}
		});
	}
}
