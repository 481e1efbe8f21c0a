/*
 * Shows the journey results for the origin, destination and optional via point held in
 * GlobalDataManager. From this screen the user can page to earlier or later connections, fetch a
 * first and a last trip, switch between scheduled and live data, and open the detail, info and
 * ticket screens. Every request goes through a shared TripHelper. It reports each trip to
 * onNewTrip and ends with onTripRequestFinished or onTripError, and tripCalculationMode tells
 * these callbacks how to treat the trips they receive. During earlier, later and first/last
 * requests the existing list is parked in helpingTripResults, then merged or rendered when the
 * request finishes. Copies of the last results are kept in GlobalDataManager so a rebuilt view can
 * show them again without a new request.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJob;
import com.ixvatro.efa.content.TripHelper;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.ui.views.trip.TripView;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.mobilecommunity.UserMessagesCreateFragment;
import com.ixvatro.stuttgartjourneyplanner.polygo.repo.PolygoCardsRepository;
import com.ixvatro.stuttgartjourneyplanner.utils.ErrorHelper;
import com.ixvatro.stuttgartjourneyplanner.utils.PromoBannerManager;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPStateManager;
import com.ixvatro.stuttgartjourneyplanner.views.LayoutedTextView;
import com.ixvatro.stuttgartjourneyplanner.views.PromoBannerView;
import com.ixvatro.stuttgartjourneyplanner.views.SJPTicketingCustomizer;
import com.ixvatro.stuttgartjourneyplanner.views.SJPTripViewCustomizer;
import com.ixvatro.stuttgartjourneyplanner.views.WhiteBackgroundButton;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The instance is retained across configuration changes (setRetainInstance in onCreate). Fields
 * such as tripResults, tripCalculationMode and optimizedTrips therefore outlive the view, and
 * onCreateView rebuilds the rows from them.
 */
public class TripResultsFragment extends SJPFragment implements TripHelper.TripListenerListener{

	/**
	 * Trips of the current result list in display order. onNewTrip appends to it while a normal,
	 * earlier or later request runs, and refreshTripResults clears it before each new search.
	 */
	private ArrayList<Trip> tripResults;
	private TripHelper tripHelper;

	private Odv origin, destination;
	private ViaPoint viaPoint;
	private Date tripDate;

	/**
	 * Set in onTripRequestFinished when the result is exactly one trip and that trip is a single
	 * individual-transport trip. While it is true, the earlier and later buttons do nothing and
	 * the ticket list is not opened automatically.
	 */
	private boolean isSingleIndividualTrip = false;
	private LinearLayout tripResultsLinearLayout;

	private boolean isArrival;
	/**
	 * Read from the fragment arguments. When true, tripDate is the reference time for requests and
	 * same-day checks; when false, the current time is used instead.
	 */
	private boolean didUpdateDate;

	private String arrivalOrDeparture;

	final static String ORIGIN = "Origin";
	final static String DESTINATION = "Destination";

	private TextView	tripTypePreview;
	private TextView tripMotPreview;
	private TextView walkSpeedPreview;
	private TextView walkTimePreview;
	private TextView disabilityAccessRoutingPreview;

	private LinearLayout takeBikePreviewLayout;
	private LinearLayout intermissionHeaderLayout;

	private LinearLayout viaHeaderLayout;
	private TextView settingsTitle;

	private   LinearLayout settingsPreviewLayout;
	LinearLayout scrollViewSubLayout;
	private LinearLayout avoidClimbingPreviewLayout;

	private View rootView;

	private  Button laterButton, earlierButton;
	private ImageView refreshButton;

	private WhiteBackgroundButton showScheduledTripsButton;
	private WhiteBackgroundButton firstLastTripButton;
	private LinearLayout firstLastTripLayout;
	private LinearLayout firstLastTripButtonProgressLayout;
	/**
	 * Snapshot of the first/last trips, assigned only once both have arrived. reloadTripResults
	 * uses it to redraw them, and onTripViewClicked publishes it as the trip list.
	 */
	protected ArrayList<Trip> firstLastTripsList;
	/**
	 * Scratch list. It holds the previous results while an earlier or later request refills
	 * tripResults, or it collects the first and last trip, which onNewTrip limits to two entries.
	 */
	private List<Trip> helpingTripResults;
	LinearLayout progressbarLayout, earlierTripsProgress, laterTripsProgress;

	ScrollView tripResultsScrollView;
	LinearLayout bannerNoteWrapper;
	/**
	 * When true, requests pass 2 to setRealDesc instead of -1. The scheduled-trips button toggles
	 * it, and onResume turns it off after the settings have changed.
	 */
	private boolean showScheduled = false; 

	private String tripCalculationMode = "init"; // "init", "normal", "earlier", "later", "firstTrip", "lastTrip"

	protected TextView dateHeaderText, viaHeaderText;
	private TextView intermissionHeaderText;
	protected TextView originHeaderText, destinationHeaderText;

	final static String TAG_DATE_PICKER = "DATE_PICKER";
	private static final java.lang.String LinearLayout = null;

	final static String POINT_TYPE = "POINT_TYPE";

	/**
	 * Set in onCreateView from whether any saved card is valid and active on tripDate.
	 */
	private boolean hasAnyActivePolygoCard;
	/**
	 * Global keys. The backup holds the last non-empty result list as Trip.copy() entries. While
	 * the USE_BACKUP key is present, onCreateView restores those copies once and then removes the
	 * key.
	 */
	final static String TRIPRESULTS_BACKUP = "TRIPRESULTS_BACKUP";
	final static String TRIPRESULTS_USE_BACKUP = "TRIPRESULTS_USE_BACKUP";
	
	/**
	 * Maps a trip group index to the trips holding that group's highest opt value seen so far.
	 * checkOptimizedTrips maintains it, and only refreshTripResults clears it.
	 */
	private final HashMap<Integer, ArrayList<Trip>> optimizedTrips = new HashMap<Integer, ArrayList<Trip>>();
	private boolean isOptEnabled = false;
	private SJPTicketingCustomizer sjpTicketingCustomizer;
	/**
	 * Highest group index seen so far. Trips from earlier and later requests are numbered above
	 * it, so each of them starts a group of its own.
	 */
	private int maxGroupIndex = 0;

	/**
	 * Enriches the trip's notes from the global note list. For each trip note with an id, the
	 * first global note with the same id (case-insensitive) supplies type, subtype, times,
	 * concerned lines and header. Notes without an id, or without a match, stay as they are.
	 */
	protected void checkWithTheAddInfo(Trip trip) {
		ArrayList<Note> addInfoFommGlobalDataManager = GlobalDataManager.getInstance().getNotes();

		for (Note  trip_note : trip.getAllNotes()){
			if(trip_note.getId() != null){
				for (Note  global_note : addInfoFommGlobalDataManager){
					if(global_note.getId() != null && global_note.getId().equalsIgnoreCase(trip_note.getId())){
						trip_note.setType(global_note.getType());
						trip_note.setSubType(global_note.getSubType());
						trip_note.setCreationTime(global_note.getCreationTime());
						trip_note.setValidFrom(global_note.getValidFrom());
						trip_note.setValidUntil(global_note.getValidUntil());
						// The list is cleared first, so the trip note ends up with exactly the
						// global note's lines and not a mix of both.
						trip_note.getConcernedLines().clear();

						for(Line line: global_note.getConcernedLines()){
							trip_note.addConcernedLine(line);
						}
						trip_note.setHeader(global_note.getHeader());
						// Copying goes the other way here: the global note takes the links of the
						// trip note.
						global_note.setLinks(trip_note.getLinks());
						// Only the first matching global note is applied to each trip note.
						break;
					}
				}
			}
		}
	}

	/**
	 * Both flags are toggled so a disabled button neither looks active nor reacts to clicks.
	 */
	public void enableDisableButton( Button button, boolean status) {
		button.setEnabled(status);
		button.setClickable(status);
	}

	/**
	 * Returns null for any language other than "DE" (case-insensitive). For "DE" the text is the
	 * short weekday, a comma, the date as dd.MM.yyyy, " um " and the time as HH:mm, formatted in
	 * the default locale.
	 */
	public String getDateStringFromDate(Date date, String language)
	{
		String temp = null;
		if("DE".equalsIgnoreCase(language)) {
			SimpleDateFormat formatter = new SimpleDateFormat("EE,dd.MM.yyyy");
			temp = formatter.format(date) + " um ";

			formatter = new SimpleDateFormat("HH:mm");

			temp += formatter.format(date);
		}
		return temp;
	}

	/**
	 * Looks up the views and wires their listeners. It runs on every onCreateView and must run
	 * before initOdvs, refreshSettingsPreview and any drawing, because those methods write into
	 * the fields set here.
	 */
	private void initLayout(View rootView) {
		originHeaderText = (TextView) rootView.findViewById(R.id.trip_result_origin_text);
		destinationHeaderText = (TextView) rootView.findViewById(R.id.trip_result_destination_text);

		dateHeaderText = (TextView) rootView.findViewById(R.id.trip_result_date_text);

		viaHeaderLayout = (LinearLayout) rootView.findViewById(R.id.trip_result_header_via_layout);
		viaHeaderText = (TextView) rootView.findViewById(R.id.trip_result_via_text);
		intermissionHeaderLayout = (LinearLayout) rootView.findViewById(R.id.trip_result_header_intermission_layout);
		intermissionHeaderText = (TextView) rootView.findViewById(R.id.trip_result_intermission_text);

		// The header reads "dd.MM.yyyy, <arrival or departure label> HH:mm". For example, a
		// departure at 14:05 ends in "<departure label> 14:05".
		String s = (new SimpleDateFormat("dd.MM.yyyy")).format(tripDate) + ", " + arrivalOrDeparture + " ";
		SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
		s += timeFormatter.format(tripDate);

		dateHeaderText.setText(s);

		refreshButton = (ImageView) rootView.findViewById(R.id.trip_result_header_refresh_button);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showRefreshDialog();
			}
		});

		progressbarLayout = (LinearLayout) rootView.findViewById(R.id.trip_result_progressbar_layout);

		tripResultsScrollView = (ScrollView) rootView.findViewById(R.id.trip_result_scrollview);
		// The list stays hidden until a result is drawn; progressbarLayout covers that time.
		tripResultsScrollView.setVisibility(View.GONE);
		tripResultsLinearLayout = (LinearLayout) rootView.findViewById(R.id.trip_result_trips_linearlayout);

		showScheduledTripsButton = (WhiteBackgroundButton) rootView.findViewById(R.id.trip_show_scheduled_trips_button);
		showScheduledTripsButton.setCenterLeftTitle(getResources().getString(R.string.show_scheduled_trips));

		showScheduledTripsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// After the toggle, the title names the mode the next tap will switch to. The
				// refresh passes false, so the current tripDate is kept.
				showScheduled = !showScheduled;

				if (!showScheduled) {

					showScheduledTripsButton.setCenterLeftTitle(getResources().getString(R.string.show_scheduled_trips));

				} else {

					showScheduledTripsButton.setCenterLeftTitle(getResources().getString(R.string.show_current_traffic_situation));

				}

				refreshTripResults(false);

			}

		});


		firstLastTripButtonProgressLayout = (LinearLayout) rootView.findViewById(R.id.trip_result_first_last_trip_progressbar_layout);

		firstLastTripLayout = (LinearLayout) rootView.findViewById(R.id.trip_result_first_last_trip_layout);

		firstLastTripButton = (WhiteBackgroundButton) rootView.findViewById(R.id.trip_result_firstlast_buttons);
		firstLastTripButton.setRightIcon(R.drawable.cell_arrow_down);
		firstLastTripButton.setCenterLeftTitle(getString(R.string.first_last_trip));

		firstLastTripButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Each expansion starts a new first/last request. Collapsing removes the rows, so
				// the next expansion does not add them twice.
				if(firstLastTripLayout.getVisibility() == View.GONE) {
					firstLastTripLayout.setVisibility(View.VISIBLE);
					firstLastTripButton.setRightIcon(R.drawable.cell_arrow_up);
					firstLastTripButtonProgressLayout.setVisibility(View.VISIBLE);
					onFirstLastTripButtonClicked();
				} else {
					firstLastTripButton.setRightIcon(R.drawable.cell_arrow_down);
					firstLastTripButtonProgressLayout.setVisibility(View.GONE);
					firstLastTripLayout.setVisibility(View.GONE);
					firstLastTripLayout.removeAllViews();
				}

			}

		});

		earlierButton = (Button) rootView.findViewById(R.id.trip_result_earlier_button);
		earlierButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				// Earlier and later paging does nothing while the result is a single
				// individual-transport trip.
				if(!isSingleIndividualTrip) {
					enableDisableButton(earlierButton, false);
					earlierTripsProgress.setVisibility(View.VISIBLE);

					// The current list is parked and tripResults cleared, so onNewTrip collects
					// only the new trips. refreshTripResultsListView merges both lists. If nothing
					// arrives, onTripRequestFinished puts the parked list back.
					helpingTripResults = new ArrayList<Trip>(tripResults);
					tripResults.clear();

					tripResultsScrollView.fullScroll(ScrollView.FOCUS_UP);
					tripCalculationMode = "earlier";

					// Uses the same scheduled-or-live flag as the main request, so the paged trips
					// match the rows already shown.
					tripHelper.setRealDesc(showScheduled ? 2 : -1);

					tripHelper.requestEarlierTrips(1, false);
				}

			}

		});

		earlierButton.setTypeface(null, Typeface.NORMAL);

		earlierTripsProgress = (LinearLayout) rootView. findViewById(R.id.trip_result_earlier_progressbar_layout);

		laterButton = (Button) rootView.findViewById(R.id.trip_result_later_button);
		laterButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				if(!isSingleIndividualTrip) {
					enableDisableButton(laterButton, false);
					laterTripsProgress.setVisibility(View.VISIBLE);

					// Same parking as for earlier trips; the later trips are appended after the
					// parked list when the request finishes.
					helpingTripResults = new ArrayList<Trip>(tripResults);
					tripResults.clear();

					// Scrolls to the bottom, where the later trips will be added.
					tripResultsScrollView.smoothScrollTo(0, scrollViewSubLayout.getBottom());
					tripCalculationMode = "later";

					tripHelper.setRealDesc(showScheduled ? 2 : -1);

					tripHelper.requestLaterTrips(1, false);
				}

			}

		});

		laterButton.setTypeface(null, Typeface.NORMAL);

		laterTripsProgress = (LinearLayout) rootView. findViewById(R.id.trip_result_later_progressbar_layout);

		bannerNoteWrapper = (LinearLayout) rootView. findViewById(R.id.trip_result_banner_note_wrapper);
		// The promo banner is added only when the manager reports it enabled.
		if (PromoBannerManager.getInstance().isEnabled()) {
			bannerNoteWrapper.addView(new PromoBannerView(context, PromoBannerManager.BannerNoteType_TRIPRESULTS));
		}

		scrollViewSubLayout =  (LinearLayout)rootView.findViewById(R.id.trip_result_scrollview_sublayout);

		settingsPreviewLayout = (LinearLayout) rootView.findViewById(R.id.trip_settings_preview_footer_layout);
		settingsPreviewLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				SettingsTripFragment mFragment = new SettingsTripFragment();

				// onResume checks only whether the RefreshTrip key exists, not its value. Storing
				// false therefore still triggers a refresh on return from the settings screen.
				GlobalDataManager.getInstance().saveGlobalValue("RefreshTrip", false);
				mainActivity.addFragment(mFragment);
			}

		});

		takeBikePreviewLayout = (LinearLayout)rootView.findViewById(R.id.trip_settings_preview_take_bike_layout);

		avoidClimbingPreviewLayout = (LinearLayout)rootView.findViewById(R.id.trip_settings_preview_avoid_climbing_layout);


		tripTypePreview = (TextView) rootView.findViewById(R.id.trip_settings_preview_connection_text);

		tripMotPreview = (TextView)rootView.findViewById(R.id.trip_settings_preview_mot_text);
		walkSpeedPreview = (TextView)rootView.findViewById(R.id.trip_settings_preview_walking_speed_text);
		walkTimePreview = (TextView)rootView.findViewById(R.id.trip_settings_preview_walking_time_text);
		disabilityAccessRoutingPreview = (TextView)rootView.findViewById(R.id.trip_settings_preview_disabality_acccess_routing_text);

		settingsTitle = (TextView)rootView.findViewById(R.id.trip_settings_preview_title);
		settingsTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				SettingsTripFragment mFragment = new SettingsTripFragment();

				// Same handling as the footer: any stored value makes onResume refresh after the
				// settings screen closes.
				GlobalDataManager.getInstance().saveGlobalValue("RefreshTrip", false);
				mainActivity.addFragment(mFragment);
			}

		});

				LayoutedTextView walkingSpeedTitle = (LayoutedTextView)rootView.findViewById(R.id.trip_settings_preview_walking_speed_title);
				// Runs after the title is laid out. When the title wraps onto exactly two lines
				// and the default language is German, the text is replaced by a version with an
				// explicit line break, which fixes where it splits.
				walkingSpeedTitle.setOnLayoutListener(new LayoutedTextView.OnLayoutListener()
				{
					@Override
					public void onLayouted(TextView textView)
					{
						if (textView.getLineCount() == 2) {
							if("de".equalsIgnoreCase(Locale.getDefault().getLanguage())) {
								walkingSpeedTitle.setText("Gehgeschwindig\nkeit");
							}
						}
					}
				});
	}

	/**
	 * Reloads origin, destination and via point from the global store on every onResume, so edits
	 * made on other screens show up in the header. A missing origin or destination leaves its
	 * header text unchanged.
	 */
	protected void initOdvs(){
		origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
		destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");

		// The via value may be stored either as a plain Odv or as a ViaPoint. The Odv is wrapped
		// so the rest of the class handles only ViaPoint.
		if(GlobalDataManager.getInstance().getGlobalValue("Via") instanceof Odv)
			viaPoint = new ViaPoint((Odv) GlobalDataManager.getInstance().getGlobalValue("Via"));
		else
			viaPoint = (ViaPoint) GlobalDataManager.getInstance().getGlobalValue("Via");

		if(viaPoint != null){
			int intermission = viaPoint.getInterchangeDuration();
			viaHeaderText.setText(viaPoint.getPoint().getFullName());
			viaHeaderText.setVisibility(View.VISIBLE);
			viaHeaderLayout.setVisibility(View.VISIBLE);

			// An interchange duration of 0 leaves the intermission row as it is; a duration of 5
			// shows "5 min".
			if(intermission != 0){
				intermissionHeaderText.setText(intermission + " min");
				intermissionHeaderText.setVisibility(View.VISIBLE);
				intermissionHeaderLayout.setVisibility(View.VISIBLE);
			}
		}

		if(origin != null){
			originHeaderText.setText(origin.getFullName());
		}

		if(destination != null){
			destinationHeaderText.setText(destination.getFullName());
		}
	}

	@Override
	public void onAttach(Activity activity) {
		// Tells the hosting activity that section 0 is attached.
		super.onAttach(activity);
		((StuttgartJourneyPlannerMainActivity) activity).onSectionAttached(0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs once per retained instance. The arguments must carry isArrival, didUpdateDate and
		// TripDate. tripResults is created only here, so it survives view rebuilds.
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		setRetainInstance(true);

		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		isArrival = getArguments().getBoolean("isArrival");
		didUpdateDate = getArguments().getBoolean("didUpdateDate");

		if (isArrival) {
			// The label chosen here is reused in every date header this fragment builds.
			arrivalOrDeparture = getResources().getString(R.string.arrival);
		} else {
			arrivalOrDeparture = getResources().getString(R.string.departure);
		}

		tripDate = (Date) getArguments().getSerializable("TripDate");

		tripResults = new ArrayList<Trip>();

		sjpTicketingCustomizer = new SJPTicketingCustomizer();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.konnections, menu);
		// The menu is kept so onResetSettingsDialogYesClicked can hide the reset item later.
		this.menu_2 = menu;

		// The reset-settings item is shown only after the settings have changed from their
		// defaults.
		if(!appPrefs.getBoolean("SettingsChanged", false))
			menu.findItem(R.id.action_reset_settings).setVisible(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A pending backup replaces the current list with fresh copies. The flag is then removed
		// so the backup is restored only once.
		if (GlobalDataManager.getInstance().hasGlobalValue(TRIPRESULTS_USE_BACKUP)) {
			tripResults.clear();
			ArrayList<Trip> backupTrips = (ArrayList<Trip>)GlobalDataManager.getInstance().getGlobalValue(TRIPRESULTS_BACKUP);
			for (Trip trip : backupTrips) {
				tripResults.add(trip.copy());
			}
			GlobalDataManager.getInstance().removeGlobalValue(TRIPRESULTS_USE_BACKUP);
		}

		hasAnyActivePolygoCard = PolygoCardsRepository.getInstance(getContext()).isAnySavedCardValidAndActive(tripDate);

		// The shared TripHelper must already be stored under "TripHelper". Setting the listener on
		// every view creation sends its callbacks to this fragment.
		tripHelper = (TripHelper) GlobalDataManager.getInstance().getGlobalValue("TripHelper");
		tripHelper.setListener(this);

		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_trip_results_2, container, false);

		StuttgartJourneyPlannerMainActivity mainActivity = (StuttgartJourneyPlannerMainActivity)getActivity();
		mainActivity.setActionBarTitle(R.string.trip_results);

		initLayout(rootView);

		// Only "normal" means a finished result has already been drawn. In "init", or while
		// another request is running, the pending callback does the drawing instead.
		if(tripResults != null && tripResults.size() > 0 && "normal".equalsIgnoreCase(tripCalculationMode)){
			reloadTripResults();
		}

		return rootView;
	}

	@Override
	public void onErrorDialogCancelClicked(String id) {
		if (id.equalsIgnoreCase("ERROR_SERVER")) {
			mainActivity.openMainFragmentInStack();
		}
	}

	@Override
	public void onErrorDialogRetryClicked(String id) {
		if (id.equalsIgnoreCase("ERROR_SERVER")) {
			refreshTripResults(false);
		}
	}

	/**
	 * Starts a two-step sequence: this request fetches the first trip, and showFirstLastTrips then
	 * starts the last-trip request. The helper list is emptied first so it can collect exactly
	 * those two trips.
	 */
	protected void onFirstLastTripButtonClicked() {
		tripCalculationMode = "firstTrip";
		if(helpingTripResults == null){
			helpingTripResults = new ArrayList<Trip>();
		}

		// Starts from tripDate if the user picked a date, otherwise from the current time.
		long startTime = didUpdateDate ? tripDate.getTime() : System.currentTimeMillis();

		helpingTripResults.clear();

		// First/last requests always pass 2, whatever the scheduled toggle says.
		tripHelper.setRealDesc(2);
		tripHelper.requestFirstTrip(startTime, 3, 0);
	}

	@Override
	public void onNewTrip(Trip trip) {
		// Routes each incoming trip by mode. The size checks keep only the first trip of the
		// first-trip request. They accept a last trip only when exactly one entry, the first trip,
		// is already present, so helpingTripResults never exceeds two entries.
		if ("firstTrip".equalsIgnoreCase(tripCalculationMode)) {
			//check for multiple not possible
			if(helpingTripResults.size()==0){
				helpingTripResults.add(trip);
			}
		} else if ("lastTrip".equalsIgnoreCase(tripCalculationMode)) {
			//check for multiple not possible
			if(helpingTripResults.size()==1){
				helpingTripResults.add(trip);
			}
		} else {		
			// Checking the group before adding means optimizedTrips already holds each group's
			// best value when the rows are drawn.
			checkOptimizedTrips(trip);
			tripResults.add(trip);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Starting a new trip removes the stored points and updated date, then goes back so the
		// previous screen starts empty.
		if (id == R.id.action_new_trip) {
			GlobalDataManager.getInstance().removeGlobalValue("Origin");
			GlobalDataManager.getInstance().removeGlobalValue("Via");
			GlobalDataManager.getInstance().removeGlobalValue("Destination");
			GlobalDataManager.getInstance().removeGlobalValue("UpdatedDate");
			mainActivity.onBackPressed();
		} else if (id == R.id.action_change_settings) {
			SettingsTripFragment mFragment = new SettingsTripFragment();

			GlobalDataManager.getInstance().saveGlobalValue("RefreshTrip", false);
			mainActivity.addFragment(mFragment);
		} else if (id == R.id.action_reset_settings) {
			// resetSettings is inherited. Confirming its dialog lands in
			// onResetSettingsDialogYesClicked.
			resetSettings();
		} else if (id == R.id.action_save_as_favourite) {
			FavouriteAddingFragment mFragment = new FavouriteAddingFragment();

			Bundle bundle = new Bundle();
			bundle.putSerializable(ORIGIN, origin);
			bundle.putSerializable(DESTINATION, destination);
			// The via point is passed only when one is set.
			if(viaPoint != null){
				bundle.putSerializable("Via", viaPoint);
			}

			mFragment.setArguments(bundle);
			mainActivity.addFragment(mFragment);
		} else if (id == R.id.action_new_user_message) {
			showNewUserMessageDialog();
		} else if (id == R.id.action_monitor_trip) {

			// With no results it returns true here and skips super.
			if (tripResults == null || tripResults.size() == 0) {
				return true;
			}

			// The monitoring job gets the same points as the search; the via is wrapped in a
			// one-element list.
			TripMonitoringJob job = new TripMonitoringJob();
			job.setOrigin(origin);
			job.setDestination(destination);

			if (viaPoint != null) {
				ArrayList<ViaPoint> vias = new ArrayList<ViaPoint>();
				vias.add(viaPoint);
				job.setVias(vias);
			}

			TripMonitoringFragment f = new TripMonitoringFragment();
			Bundle args = new Bundle();
			args.putSerializable("TripMonitoringJob", job);
			args.putSerializable("TripDate", this.tripDate);
			f.setArguments(args);

			mainActivity.addFragment(f);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onResetSettingsDialogYesClicked() {
		super.onResetSettingsDialogYesClicked();
		menu_2.findItem(R.id.action_reset_settings).setVisible(false);

		if (didUpdateDate)
			refreshTripResults(false);
		else
			refreshTripResults(true);

		refreshSettingsPreview();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Trip groups are compared only when the route type is "COMFORTABLE".
		if ("COMFORTABLE".equalsIgnoreCase(prefs.getString("routeType", AppConfig.getInstance().Settings_DefaultRouteType)))
			isOptEnabled = true;
		else
			isOptEnabled = false;

		SJPStateManager.getInstance().changeToState(this.getResources().getString(R.string.state_manager_trip_results));

		initOdvs();

		// A refresh runs only while the RefreshTrip key exists. The key is removed afterwards, so
		// one request to refresh triggers one search.
		if (GlobalDataManager.getInstance().getGlobalValue("RefreshTrip") != null) {


			// After the settings change, the scheduled view is switched off, so the new search
			// uses live data.
			if(appPrefs.getBoolean("SettingsChanged", false) && showScheduled) {
				showScheduled = false;
			}

			if(didUpdateDate) 
				refreshTripResults(false);
			else
				refreshTripResults(true);

			GlobalDataManager.getInstance().removeGlobalValue("RefreshTrip");
		}

		// 2 * 60 * 60 * 1000 is 7,200,000 ms, so the window is now ± 2 hours. A trip 90 minutes
		// ahead shows the scheduled-trips button; one 3 hours ahead hides it.
		if (tripDate.getTime() >= (DateTimeHelper.now() - (2 * 60 * 60 * 1000)) && tripDate.getTime() <= (DateTimeHelper.now() + (2 * 60 * 60 * 1000))) {
			showScheduledTripsButton.setVisibility(View.VISIBLE);
		} else {
			showScheduledTripsButton.setVisibility(View.GONE);
		}

		if (!showScheduled) {
			showScheduledTripsButton.setCenterLeftTitle(getResources().getString(R.string.show_scheduled_trips));
		} else {
			showScheduledTripsButton.setCenterLeftTitle(getResources().getString(R.string.show_current_traffic_situation));
		}

		refreshSettingsPreview();
	}

	@Override
	public void onTripError(int code) {
			Log.i("KA", "Error code:" + code);
			if (isAdded()) {
				showServerErrorDialog(code, "ERROR_SERVER", ErrorHelper.getErrorMessage(getContext(), code));
				tripCalculationMode = "normal";
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!isAdded()) return;
						enableDisableButton(earlierButton, true);
						enableDisableButton(laterButton, true);
					}
				});
			}
	}

	private void onTripInfoClicked(Trip trip) {

		boolean taxi = false;

		for (PartialTrip mPart : trip.getPartialTrips()) {
			if (mPart.getMot() == 8) {
				taxi = true;
				break;
			}
		}

		Note note = trip.getMostImportantNote();

		ArrayList<Report> disruptionReports = new ArrayList<Report>();

		for(int i = 0; i < trip.getPartialTripCount(); i++) {

			PartialTrip partialTrip = trip.getPartialTrip(i);

			ArrayList<Report> fromReports = GlobalDataManager.getInstance().getReportsForStop(partialTrip.getOrigin());

			if(fromReports.size() > 0) {
				disruptionReports.addAll(fromReports);
			}

			ArrayList<Report> toReports = GlobalDataManager.getInstance().getReportsForStop(partialTrip.getDestination());

			if(toReports.size() > 0) {
				disruptionReports.addAll(toReports);
			}

		}

		// The list screen opens when the trip does not have exactly one note, the taxi flag is
		// set, the note's priority is "verylow", or any stop or trip report exists. Example: one
		// note with another priority, no MOT 8 leg and no reports leads to the detail screen.
		if(trip.getAllNotes().size() != 1 || taxi ||
				"verylow".equalsIgnoreCase(note.getPriority())
				|| disruptionReports.size() + GlobalDataManager.getInstance().getDisruptionReportsForTrip(trip).size() != 0) {

			MasterInfoListFragment mFragment = new MasterInfoListFragment();

			Bundle bundle = new Bundle();
			bundle.putSerializable("Trip", trip);

			mFragment.setArguments(bundle);
			mainActivity.addFragment(mFragment);
		} else {
			// No taxi found , no disruption reports , note priority is not verylow ... so its OK to start the
			// additionaltripinfodetail fragment.
			AdditionalTripInfoDetailFragment mFragment = new AdditionalTripInfoDetailFragment();

			Bundle bundle = new Bundle();

			bundle.putSerializable("Note", (Serializable) trip.getAllNotes().get(0));

			mFragment.setArguments(bundle);
			mainActivity.addFragment(mFragment);
		}

	}
	
	@Override
	public void onTripRequestFinished(int code) {

		// Records origin and destination as the last trip on every finish, including empty
		// results.
		ProfileManager.getInstance().updateLastTrip(origin, destination);
		isSingleIndividualTrip = false;

		if ("firstTrip".equalsIgnoreCase(tripCalculationMode) || "lastTrip".equalsIgnoreCase(tripCalculationMode)) {

			showFirstLastTrips();
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if (!isAdded()) return;

					refreshSmileyIcons();
				}
			});

		} else {

			if (tripResults.size() > 0) {

				// A lone single individual-transport trip sets the flag that disables earlier and
				// later paging.
				if(tripResults.size()==1 && tripResults.get(0).isSingleIndividualTransportTrip()){
					isSingleIndividualTrip = true;
				}

				// Save TripResults backup copy
				ArrayList<Trip> backupTripResults = new ArrayList<Trip>();
				// The backup is a separate list of Trip.copy() entries, restored by onCreateView
				// when USE_BACKUP is present.
				for (Trip trip : tripResults) {
					backupTripResults.add(trip.copy());
				}
				GlobalDataManager.getInstance().saveGlobalValue(TRIPRESULTS_BACKUP, backupTripResults);
				// end backup copy
				refreshTripResultsListView();

			} else if (tripResults.size() == 0) {
				// An empty earlier or later page restores the parked list and shows an info
				// dialog. The drawn rows are never removed, so the screen keeps the previous
				// trips.
				if ("earlier".equalsIgnoreCase(tripCalculationMode) || "later".equalsIgnoreCase(tripCalculationMode)) {
					
					getActivity().runOnUiThread(new Runnable(){

						@Override
						public void run() {
							if (!isAdded()) return;
							tripResults.addAll(helpingTripResults);
							helpingTripResults.clear();

							enableDisableButton(earlierButton, true);
							enableDisableButton(laterButton, true);

							laterTripsProgress.setVisibility(View.GONE);
							earlierTripsProgress.setVisibility(View.GONE);

							String infoDialogMessage = getResources().getString(R.string.error_message_for_no_result_trip);

							showInformationDialog(infoDialogMessage);
						}

					});
				} else {
					// An empty normal search uses the server error dialog under "ERROR_SERVER", so
					// its retry and cancel buttons apply.
					String infoDialogMessage = getResources().getString(R.string.error_message_for_no_result_trip);
					showServerErrorDialog(code, "ERROR_SERVER", infoDialogMessage);
				}

				// For empty results the mode is reset here; for non-empty ones
				// refreshTripResultsListView does it.
				tripCalculationMode = "normal";
			}
		}

		// Recomputed because refreshTripResults may have reset tripDate to now. The window is ±
		// 7,200,000 ms as in onResume.
		if (tripDate.getTime() >= (DateTimeHelper.now() - (2 * 60 * 60 * 1000)) && tripDate.getTime() <= (DateTimeHelper.now() + (2 * 60 * 60 * 1000))) {
			showScheduledTripsButton.setVisibility(View.VISIBLE);
		} else {
			showScheduledTripsButton.setVisibility(View.GONE);
		}
	}

	private void onTripTicketListButtonClicked(String trip_ticket_button_title, Trip trip) {

		if ("k.A.".equalsIgnoreCase(trip_ticket_button_title)) {

			// INFO: "k.A.": keine Angabe. no data known

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.no_ticket_ticket_button_message).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

				}
			});

			AlertDialog alert = builder.create();
			alert.show();

		} else {

			// AppConfig's Ticketing_Customizer must be an SJPTicketingCustomizer, or this cast
			// fails.
			final SJPFragment mFragment = ((SJPTicketingCustomizer) AppConfig.getInstance().Ticketing_Customizer).getTicketListFragment();

			Bundle bundle = new Bundle();

			bundle.putSerializable("Trip", trip);
			bundle.putSerializable("TripDate", this.tripDate);

			mFragment.setArguments(bundle);
			mainActivity.addFragment(mFragment);
		}

	}

	/**
	 * Opens the trip detail. It publishes either the first/last list or the main list under
	 * "TripList", so the detail screen receives the list the clicked trip belongs to.
	 */
	private void onTripViewClicked(Trip trip, boolean firstLastTripClicked) {
		TripResultDetailFragment tripResultDetailFragment = new TripResultDetailFragment();

		Bundle bundle = new Bundle();

		bundle.putSerializable("Trip", trip);
		bundle.putBoolean("isArrival", isArrival);
		bundle.putBoolean("isFirstLastTrip", firstLastTripClicked);
		bundle.putSerializable("TripDate", this.tripDate);
		bundle.putSerializable("didUpdateDate", this.didUpdateDate);
		// Falls back to the main list if a first/last row is clicked before firstLastTripsList
		// exists.
		if (firstLastTripClicked && this.firstLastTripsList != null) {
			GlobalDataManager.getInstance().saveGlobalValue("TripList", this.firstLastTripsList);
		} else {
			GlobalDataManager.getInstance().saveGlobalValue("TripList", this.tripResults);
		}

		tripResultDetailFragment.setArguments(bundle);
		mainActivity.addFragment(tripResultDetailFragment);
	}

	/**
	 * Fills the settings footer from the stored preferences. It runs on every onResume and after a
	 * reset, so the footer follows changes made on the settings screen.
	 */
	private void refreshSettingsPreview() {


		HashSet<String> motSettings = getMotSettingsSet();
		
		// A set with as many entries as the defaults counts as "all selected" and shows the
		// default text.
		if(motSettings.size() == StuttgartJourneyPlannerMainActivity.DEFAULT_MOT_SETTINGS.size()) {
			tripMotPreview.setText(getString(R.string.settings_private_transport_mot_preview_default));
		} else {
			
			String nameCombination = "";
			
			// Names are joined in the order of the default list. For example, selections A and B
			// give "A, B, ", and the trailing ", " is cut to "A, B".
			for(String name : StuttgartJourneyPlannerMainActivity.DEFAULT_MOT_SETTINGS_LIST) {
				if(motSettings.contains(name)) {
					nameCombination += name;
					nameCombination += ", ";
				}
			}
			
			// Fewer than 2 characters means no name matched, so the "none" text is shown.
			if(nameCombination.length() < 2) {
				tripMotPreview.setText(getString(R.string.settings_private_transport_mot_preview_no));
			} else {
				nameCombination = nameCombination.substring(0, nameCombination.length() - 2);
				tripMotPreview.setText(nameCombination);
			}
		}

		// getStringResourceByName turns the stored preference value into display text.
		String walkSpeedTemp = prefs.getString("changeSpeed", "normal");
		walkSpeedPreview.setText(getStringResourceByName(walkSpeedTemp));

		int walkTimeTemp = prefs.getInt("trITMOTvalue100", AppConfig.getInstance().Settings_DefaultMaxWalkTime);
		walkTimePreview.setText(walkTimeTemp + " min");

		String tripTypeTemp = prefs.getString("routeType", AppConfig.getInstance().Settings_DefaultRouteType);
		tripTypePreview.setText(getStringResourceByName(tripTypeTemp));

		// A stored true, which is also the default, hides the avoid-climbing row.
		if(prefs.getBoolean("avoidClimbing", true))
			avoidClimbingPreviewLayout.setVisibility(View.GONE);
		else
			avoidClimbingPreviewLayout.setVisibility(View.VISIBLE);

		if(prefs.getBoolean("bikeTakeAlong", AppConfig.getInstance().TripSettings_takeBikeAlong))
			takeBikePreviewLayout.setVisibility(View.VISIBLE);
		else
			takeBikePreviewLayout.setVisibility(View.GONE);

		if(!appPrefs.getBoolean("SettingsChanged", false))
			settingsTitle.setText(getResources().getString(R.string.settings_standart));
		else
			settingsTitle.setText(getResources().getString(R.string.settings_custom));

		
		String disabilityAccessTitle ="";
		boolean useDisabilityAccess = prefs.getBoolean("useDisabilityAccess", AppConfig.getInstance().TripCalculation_useDisabilityAccess);
		boolean useVisualIndispaired = prefs.getBoolean("useVisuallyImpairedStops", AppConfig.getInstance().TripCalculation_useVisuallyImpairedStops);
		
		// The accessibility row is hidden while both flags equal the configured defaults.
		// Otherwise it lists the enabled options joined with ", ". If both are off it is hidden
		// too, because there is nothing to list.
		if(useDisabilityAccess == AppConfig.getInstance().TripCalculation_useDisabilityAccess && useVisualIndispaired == AppConfig.getInstance().TripCalculation_useVisuallyImpairedStops) 
			rootView.findViewById(R.id.trip_settings_preview_use_disabality_acccess_routing).setVisibility(View.GONE);
		else{
			rootView.findViewById(R.id.trip_settings_preview_use_disabality_acccess_routing).setVisibility(View.VISIBLE);
			
			if(useDisabilityAccess)
				disabilityAccessTitle += (getResources().getString(R.string.use_barrier_free_stops)+ ", ");
			
			if(useVisualIndispaired)
				disabilityAccessTitle += (getResources().getString(R.string.use_visually_impaired_stops)+ ", ");
			
			if(!useDisabilityAccess && !useVisualIndispaired)
				rootView.findViewById(R.id.trip_settings_preview_use_disabality_acccess_routing).setVisibility(View.GONE);
			else {

				// Cuts the trailing ", " left by the last appended option.
				disabilityAccessTitle = disabilityAccessTitle.substring(0, disabilityAccessTitle.length() - 2);			
				disabilityAccessRoutingPreview.setText(disabilityAccessTitle);
			}
		}
	}

	/**
	 * Recomputes the optimized-value indicator of each TripView in the main list and redraws the
	 * list. It runs after a first/last request, because the first/last rows also go through
	 * checkOptimizedTrips and can raise a group's best value. Each call here also updates
	 * optimizedTrips.
	 */
	protected void refreshSmileyIcons() {
		int total = tripResultsLinearLayout.getChildCount();

		for (int i = 0; i < total; i++) {
			if(tripResultsLinearLayout.getChildAt(i) instanceof TripView){
				TripView view = (TripView) tripResultsLinearLayout.getChildAt(i);
				SJPTripViewCustomizer customizer = (SJPTripViewCustomizer)view.getCustomizer();
				customizer.updateOptValueStatus(checkOptimizedTrips(view.getTrip()));
			}
		}

		tripResultsLinearLayout.invalidate();
	}

	/**
	 * Starts a new search. It hides the list, clears the results and the group map, and sends
	 * origin, destination, the via point and the time to TripHelper. The true path restarts at the
	 * current time.
	 */
	private void refreshTripResults(boolean now) {
		tripResultsScrollView.setVisibility(View.GONE);
		progressbarLayout.setVisibility(View.VISIBLE);
		tripResults.clear();

		ArrayList<ViaPoint> vias = null;
		if (viaPoint != null) {
			vias = new ArrayList<ViaPoint>();
			vias.add(viaPoint);
		}

		long time;

		if (now) {
			// start at now
			Calendar mCalendar = Calendar.getInstance();
			// tripDate itself is moved to now, so the header, the time-window checks and the card
			// zones all use the new time.
			tripDate = mCalendar.getTime();
			time = 0; // leads to now

			String s = (new SimpleDateFormat("dd.MM.yyyy")).format(tripDate) + ", " + arrivalOrDeparture + " ";
			SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
			s += timeFormatter.format(tripDate);
			dateHeaderText.setText(s);

		} else {

			// Keeps the stored time, for example after a retry or after the scheduled toggle.
			time = tripDate.getTime();

		}

		// Trips before the calculation time are filtered only when the user did not pick a date.
		if (didUpdateDate) {
			tripHelper.setDoNotShowTripsBeforeCalcTime(false);
		} else {
			tripHelper.setDoNotShowTripsBeforeCalcTime(true);
		}

		tripHelper.setRealDesc(showScheduled ? 2 : -1);
		// Group indexes from the old search mean nothing for the new one, so their best values are
		// dropped.
		optimizedTrips.clear();
		// Each valid zone on tripDate is appended as its own parameter. Zones "10" and "11" give
		// the fixed prefix followed by "&zone1=10&zone1=11". Without zones no parameter string is
		// set here.
		List<String> zones = PolygoCardsRepository.getInstance(getContext()).getValidZonesFromPolygoCards(tripDate);
		if (!zones.isEmpty()) {
			StringBuilder tempStringBuilder = new StringBuilder("&genTicketParam=WithoutPossessedTicket:true&network1=vvs");
			for (String zone : zones) {
				tempStringBuilder.append("&zone1=").append(zone);
			}
			tripHelper.setExtraPolygoTicketsMessage(tempStringBuilder.toString());
		}
		// The arrival flag comes straight from the arguments, matching isArrival.
		tripHelper.requestTrips(origin, destination, vias, time, getArguments().getBoolean("isArrival"));
	}

	/**
	 * Returns whether the trip holds its group's best opt value so far, updating optimizedTrips as
	 * it goes. It returns false for a trip that is not an alternative, for a single
	 * individual-transport trip, or when the route type is not "COMFORTABLE".
	 */
	protected boolean checkOptimizedTrips(Trip trip) {
		if(!trip.isAlternativeTrip() || !isOptEnabled || trip.isSingleIndividualTransportTrip()) {
			return false;
		} else  {

			int max = 0;

			// maxGroupIndex tracks the largest index seen, so the renumbering below always lands
			// above every existing group.
			if(trip.getGroupIndex() > maxGroupIndex) {
				maxGroupIndex = trip.getGroupIndex();
			}

			// earlier and later trips each get a new group index
			if("earlier".equalsIgnoreCase(tripCalculationMode) || "later".equalsIgnoreCase(tripCalculationMode)) {
				// Example: with maxGroupIndex 4, a later trip becomes group 5 and the next one
				// group 6. Each starts a new group and returns true.
				trip.setGroupIndex(++maxGroupIndex);
				max = trip.getGroupIndex();
			} else {
				max = trip.getGroupIndex();
			}

			// The first trip of a group always becomes its best and returns true.
			if(!optimizedTrips.containsKey(max)) {
				ArrayList<Trip> optTrips = new ArrayList<Trip>();
				optTrips.add(trip);
				optimizedTrips.put(max, optTrips);
				return true;
			} else {
				int compareResult = -1;
				ArrayList<Trip> optTrips = optimizedTrips.get(max);

				// The list only ever holds trips with equal opt values, so the first entry
				// decides. Higher replaces the list, equal joins it, lower returns false. Example:
				// with group 3 holding a trip of value 5, a trip of value 7 replaces it, another 7
				// joins, and a 4 returns false.
				for(Trip optTrip : optTrips) {
					if(trip.getOptValue() > optTrip.getOptValue()) {
						compareResult = 1;
						break;
					} else if(trip.getOptValue() == optTrip.getOptValue()) {
						compareResult = 0;
						break;
					}
				}

				if(compareResult == 1) {
					optTrips.clear();
					optTrips.add(trip);
					optimizedTrips.put(max, optTrips);
					return true;
				} else if(compareResult == 0) {
					optTrips.add(trip);
					optimizedTrips.put(max, optTrips);
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Merges paged results and redraws the main list on the UI thread, skipping everything once
	 * the fragment is detached. It then opens the ticket list once if the ShowTicketList key is
	 * set.
	 */
	private void refreshTripResultsListView() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (!isAdded()) return;

				progressbarLayout.setVisibility(View.GONE);

				enableDisableButton(earlierButton, true);
				enableDisableButton(laterButton, true);

				// Earlier page: the new trips come first, followed by the parked list minus any
				// trips that duplicate a new one.
				if("earlier".equalsIgnoreCase(tripCalculationMode)) {
					removeEarlierLaterDuplicatesInHelpingTripResults();
					tripResults.addAll(helpingTripResults);
					helpingTripResults.clear();
					tripCalculationMode = "normal";
				} else if("later".equalsIgnoreCase(tripCalculationMode)){

					// Later page: the parked list, minus duplicates, comes first and the new trips
					// follow. A trailing single individual-transport trip is taken off and
					// re-added at the very end.
					Trip taxi = null;

					// keep a trailing individual transport trip at the end of the list
					if(helpingTripResults.size() > 0) {
						if(helpingTripResults.get(helpingTripResults.size() - 1).isSingleIndividualTransportTrip()) {
							taxi = helpingTripResults.remove(helpingTripResults.size() - 1);
						}
					}

					removeEarlierLaterDuplicatesInHelpingTripResults();
					helpingTripResults.addAll(tripResults);
					
					if(taxi != null) {
						helpingTripResults.add(taxi);
					}

					// A new list is assigned so tripResults no longer shares storage with the
					// helper list that is cleared next.
					tripResults = new ArrayList<Trip>(helpingTripResults);

					helpingTripResults.clear();
					tripCalculationMode = "normal";
				}

				tripResultsLinearLayout.removeAllViews();

				// This method is reached only from non-first/last modes, and the earlier/later
				// branches above have already set "normal". The else branch only resets a stray
				// mode.
				if("normal".equals(tripCalculationMode) || "init".equals(tripCalculationMode)) {

					tripCalculationMode = "normal";

					for (Trip trip : tripResults) {
						// The date is hidden on rows that depart on the same day as the reference
						// time, comparing both as strings in the resource date format.
						Long date = 0L;

						if (didUpdateDate) {
							date = tripDate.getTime();
						} else {
							date = System.currentTimeMillis();
						}

						String currentDate =  DateTimeHelper.getDateString(date, getActivity().getString(R.string.dateformat), false);
						String tripDate = DateTimeHelper.getDateString(trip.getRealtimeDepartureStamp(), getActivity().getString(R.string.dateformat), false);

						boolean hideDate = false;

						if (currentDate.equals(tripDate)) {
							hideDate = true;
						}

						checkWithTheAddInfo(trip);

						final TripView tripView = new TripView(getActivity());
						// Caps the MOT description at 20 characters for these rows.
						tripView.MAX_MOT_DESCRIPTION_LENGTH = 20;
						tripView.hideDate = hideDate;
						tripView.dontShowDepartureArrival = trip.isSingleIndividualTransportTrip();
						// Evaluated again at draw time. The map already holds each group's best
						// value from onNewTrip, so only trips matching that value get the
						// indicator.
						tripView.showOptValueIndicator = checkOptimizedTrips(trip);
						tripView.setTrip(trip);

						ImageView tripInfoButton = (ImageView)tripView.findViewById(R.id.trip_view_info_button);
						tripInfoButton.setTag(trip);
						tripInfoButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Trip trip = (Trip) v.getTag();
								// The click acts only while the info button is visible.
								if (trip != null && v.getVisibility() == View.VISIBLE) {

									onTripInfoClicked(trip);

								}
							}
						});

						Button button = (Button)tripView.findViewById(R.id.trip_view_ticket_button);

						if (button != null) {

							button.setTag(trip);
							button.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									Trip trip = (Trip)v.getTag();
									// The button text is passed on, so a "k.A." title leads to the
									// no-data dialog.
									onTripTicketListButtonClicked(((Button) v).getText() + "", trip);
								}
							});
							// Trips with ticket combinations or full coverage get the alternative
							// background and a polygo icon scaled to drawable_icon_size on both
							// sides.
							if (!trip.getTicketCombinations().isEmpty() || trip.isTripCovered()) {
								button.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_ticketpreis_aufpreis_leer));
								Bitmap polygoIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_polygo);
								Bitmap polygoIconScaled = Bitmap.createScaledBitmap(polygoIcon, (int)getResources().getDimension(R.dimen.drawable_icon_size), (int)getResources().getDimension(R.dimen.drawable_icon_size), true);
								button.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), polygoIconScaled), null, null, null);
							}
							
							// With a via point the ticket title is replaced by "k.A.", whatever
							// TripView set.
							if(viaPoint != null)
								button.setText("k.A.");
						}

						tripView.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Trip trip = ((TripView) v).getTrip();
								if (trip != null) {
									onTripViewClicked(trip, false);
								}
							}
						});

						tripResultsLinearLayout.addView(tripView);
					}

					if(tripResultsScrollView.getVisibility() == View.GONE)
						progressbarLayout.setVisibility(View.GONE);

					earlierTripsProgress.setVisibility(View.GONE);
					laterTripsProgress.setVisibility(View.GONE);

					tripResultsScrollView.setVisibility(View.VISIBLE);
				} else {
					tripCalculationMode = "normal";
				}

				// The ShowTicketList key is consumed once. It opens the ticket list of the first
				// trip that has tickets, and it is skipped for a lone single individual-transport
				// trip.
				if(!isSingleIndividualTrip&& GlobalDataManager.getInstance().hasGlobalValue("ShowTicketList")){
					GlobalDataManager.getInstance().removeGlobalValue("ShowTicketList");
					for(Trip trip : tripResults){
						// ignore trips without ticket information
						if(!trip.getTickets().isEmpty()){
							onTripTicketListButtonClicked("", trip);
							break;
						}
					}
				}
			}
		});
	}

	/**
	 * Redraws the retained list synchronously from onCreateView without a request. It runs on the
	 * UI thread there, so nothing is posted. It also restores the first/last rows if they exist.
	 */
	private void reloadTripResults() {

		progressbarLayout.setVisibility(View.GONE);

		tripResultsLinearLayout.removeAllViews();

		for (Trip trip : tripResults) {
			Long date = 0L;

			if (didUpdateDate) {
				date = tripDate.getTime();
			} else {
				date = System.currentTimeMillis();
			}

			// Same-day check as in refreshTripResultsListView, against tripDate or the current
			// time.
			String currentDate =  DateTimeHelper.getDateString(date, getActivity().getString(R.string.dateformat), false);
			String tripDate = DateTimeHelper.getDateString(trip.getRealtimeDepartureStamp(), getActivity().getString(R.string.dateformat), false);

			boolean hideDate = false;

			if (currentDate.equals(tripDate)) {
				hideDate = true;
			}

			checkWithTheAddInfo(trip);



			TripView tripView = new TripView(getActivity());
			tripView.MAX_MOT_DESCRIPTION_LENGTH = 20;
			tripView.hideDate = hideDate;
			tripView.dontShowDepartureArrival = trip.isSingleIndividualTransportTrip();
			// Goes through checkOptimizedTrips again, which also updates optimizedTrips.
			tripView.showOptValueIndicator = checkOptimizedTrips(trip);
			tripView.setTrip(trip);

			ImageView tripInfoButton = (ImageView)tripView.findViewById(R.id.trip_view_info_button);
			tripInfoButton.setTag(trip);
			tripInfoButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Trip trip = (Trip) v.getTag();
					if (trip != null && v.getVisibility() == View.VISIBLE) {

						onTripInfoClicked(trip);

					}
				}
			});


			Button button = (Button)tripView.findViewById(R.id.trip_view_ticket_button);

			if (button != null) {

				button.setTag(trip);
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Trip trip = (Trip)v.getTag();
						onTripTicketListButtonClicked((String)((Button)v).getText(), trip);
					}
				});
				if (!trip.getTicketCombinations().isEmpty() || trip.isTripCovered()) {
					button.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_ticketpreis_aufpreis_leer));
					Bitmap polygoIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_polygo);
					Bitmap polygoIconScaled = Bitmap.createScaledBitmap(polygoIcon, (int)getResources().getDimension(R.dimen.drawable_icon_size), (int)getResources().getDimension(R.dimen.drawable_icon_size), true);
					button.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), polygoIconScaled), null, null, null);
				}
				// Matches the live drawing: with a via point the ticket button always shows
				// "k.A.".
				if(viaPoint != null)
					button.setText("k.A.");
			}

			tripView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Trip trip = ((TripView) v).getTrip();
					if (trip != null) {
						onTripViewClicked(trip, false);
					}
				}
			});

			tripResultsLinearLayout.addView(tripView);
		}

		tripResultsScrollView.setVisibility(View.VISIBLE);

		// firstLastTripsList is assigned only once two entries exist. Copying it into the helper
		// list therefore sends showFirstLastTrips straight to its rendering branch.
		if(firstLastTripsList != null && firstLastTripsList.size() != 0){

			helpingTripResults = new ArrayList<Trip>(firstLastTripsList);
			showFirstLastTrips();
			firstLastTripLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Removes trips from the parked list that duplicate a trip in tripResults. Only trips that
	 * have a real-time explanation (not -1) and no additional calculation index are candidates.
	 */
	private void removeEarlierLaterDuplicatesInHelpingTripResults() {
		Iterator<Trip> it = helpingTripResults.iterator();
		loop:while (it.hasNext()) {
			Trip trip = it.next();
			boolean realTimeExplanation = (trip.getRealTimeExplanation() != -1);
			boolean hasCalcIndex = (trip.getAdditionalTripCalculationIndex() != null && !"".equals(trip.getAdditionalTripCalculationIndex()));
			if (realTimeExplanation && !hasCalcIndex) {			
				for (Trip helperTrip : tripResults) {
					PartialTrip lastPartialTrip = null;
					PartialTrip firstPartialTrip = null;
					PartialTrip helperLastPartialTrip = null;
					PartialTrip helperFirstPartialTrip = null;

					// For the existing trip: the first partial trip that is not individual
					// transport, and the last partial trip of any kind.
					for (PartialTrip partialTrip : helperTrip.getPartialTrips()) {
						lastPartialTrip = partialTrip;
						if (!partialTrip.isIndividualTransport() && helperFirstPartialTrip == null) {
							helperFirstPartialTrip = partialTrip;
						}
					}

					// The same pair for the parked candidate; the variable names are swapped
					// relative to the loop above.
					for (PartialTrip partialTrip : trip.getPartialTrips()) {
						helperLastPartialTrip = partialTrip;
						if (!partialTrip.isIndividualTransport() && firstPartialTrip == null) {
							firstPartialTrip = partialTrip;
						}
					}

					// Trips made only of individual transport have no first public leg and are
					// never treated as duplicates.
					if (firstPartialTrip != null &&
						helperFirstPartialTrip != null &&
						helperLastPartialTrip !=null && 
						lastPartialTrip != null)  {
						
						// A null line id or trip code on the candidate side matches anything.
						// Equal or missing ids on both the first and the last leg mark the
						// candidate as a duplicate.
						boolean firstLineAndJourneyRefWithoutTripCode = 
								    (firstPartialTrip.getLine().getEfaLineID() == null || firstPartialTrip.getLine().getEfaLineID().equals(helperFirstPartialTrip.getLine().getEfaLineID())) && 
									(firstPartialTrip.getTripCode() == null || firstPartialTrip.getTripCode().equals(helperFirstPartialTrip.getTripCode()));
						
						boolean lastLineAndJourneyRefWihtoutTripCode =
								 	(helperLastPartialTrip.getLine().getEfaLineID() == null || helperLastPartialTrip.getLine().getEfaLineID().equals(lastPartialTrip.getLine().getEfaLineID())) && 
									(helperLastPartialTrip.getTripCode() == null || helperLastPartialTrip.getTripCode().equals(lastPartialTrip.getTripCode()));
							
						if (firstLineAndJourneyRefWithoutTripCode && lastLineAndJourneyRefWihtoutTripCode)	{
							it.remove();
							// Jumping to the outer loop means the candidate is not compared again
							// after it.remove(), which may be called only once per element.
							continue loop;
						}
					}
				}
			}	
		}
	}
	
	/**
	 * Runs on the UI thread after each first/last request finishes. Once two trips are present it
	 * draws them into the first/last area. After the first-trip step it starts the last-trip
	 * request. In any other case it hides the spinner and resets the mode.
	 */
	private void showFirstLastTrips() {

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (!isAdded()) return;

				// Two entries means both requests have finished. Otherwise, after the first-trip
				// request, the last-trip request is started, and this method runs again when that
				// request finishes.
				if (helpingTripResults.size() > 1) {

					// Snapshot taken before single individual-transport trips are removed below,
					// so it still contains them.
					firstLastTripsList = new ArrayList<Trip>(helpingTripResults);

					firstLastTripButtonProgressLayout.setVisibility(View.GONE);

					ArrayList<Trip> itias = new ArrayList<Trip>();

				  for (Trip trip : helpingTripResults) {

				  	// Single individual-transport trips get no row here and are dropped from the
				  	// helper list after the loop.
				  	if(trip.isSingleIndividualTransportTrip()) {
				  		itias.add(trip);
				  		continue;
					}

				  	Long date = 0L;

				  	if (didUpdateDate) {
				  		date = tripDate.getTime();
				  	} else {
				  		date = System.currentTimeMillis();
				  	}

				  	String currentDate = DateTimeHelper.getDateString(date, getActivity().getString(R.string.dateformat), false);
				  	String tripDate = DateTimeHelper.getDateString(trip.getRealtimeDepartureStamp(), getActivity().getString(R.string.dateformat), false);

				  	boolean hideDate = false;

				  	if (currentDate.equals(tripDate)) {
				  		hideDate = true;
				  	}

				  	checkWithTheAddInfo(trip);

				  	TripView tripView = new TripView(getActivity());
				  	tripView.MAX_MOT_DESCRIPTION_LENGTH = 20;
				  	tripView.hideDate = hideDate;
				  	tripView.dontShowDepartureArrival = trip.isSingleIndividualTransportTrip();
				  	tripView.showOptValueIndicator = checkOptimizedTrips(trip);
				  	tripView.setTrip(trip);

				  	ImageView tripInfoButton = (ImageView)tripView.findViewById(R.id.trip_view_info_button);
				  	tripInfoButton.setTag(trip);
				  	tripInfoButton.setOnClickListener(new View.OnClickListener() {
				  		public void onClick(View v) {
				  			Trip trip = (Trip) v.getTag();
				  			if (trip != null && v.getVisibility() == View.VISIBLE) {

				  				onTripInfoClicked(trip);

				  			}
				  		}
				  	});

				  	Button button = (Button)tripView.findViewById(R.id.trip_view_ticket_button);

				  	if (button != null) {

				  		button.setTag(trip);
				  		button.setOnClickListener(new View.OnClickListener() {
				  			public void onClick(View v) {
				  				Trip trip = (Trip)v.getTag();
				  				onTripTicketListButtonClicked((String)((Button)v).getText(), trip);
				  			}
				  		});
				  		// This row listener is attached only when the row has a ticket button. It
				  		// opens the detail with the first/last flag set.
				  		tripView.setOnClickListener(new View.OnClickListener() {
				  			public void onClick(View v) {
				  				Trip trip = ((TripView) v).getTrip();
				  				if (trip != null) {
				  					onTripViewClicked(trip, true);
				  				}
				  			}
				  		});

				  		if (!trip.getTicketCombinations().isEmpty()|| trip.isTripCovered()) {
				  			button.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_ticketpreis_aufpreis_leer));
				  			Bitmap polygoIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_polygo);
				  			Bitmap polygoIconScaled = Bitmap.createScaledBitmap(polygoIcon, (int) getResources().getDimension(R.dimen.drawable_icon_size), (int) getResources().getDimension(R.dimen.drawable_icon_size), true);
				  			button.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), polygoIconScaled), null, null, null);
						}
					}

					firstLastTripLayout.addView(tripView);
				  }

				  tripCalculationMode = "normal";

				  helpingTripResults.removeAll(itias);

				} else if ("firstTrip".equalsIgnoreCase(tripCalculationMode)) {
					// Uses the same start time as the first-trip request. The mode switch makes
					// onNewTrip accept the incoming trip as the second entry.
					long startTime = didUpdateDate ? tripDate.getTime() : System.currentTimeMillis();
					tripCalculationMode = "lastTrip";
					tripHelper.requestLastTrip(startTime, 3, 0);
				} else {
					// Reached when the last-trip request ends with fewer than two entries; the
					// sequence stops without drawing.
					firstLastTripButtonProgressLayout.setVisibility(View.GONE);
					tripCalculationMode = "normal";
				}

			}
		});
	}

	/**
	 * Item 0 repeats the search at the current tripDate; any other item restarts it at now. Cancel
	 * does nothing.
	 */
	private void showRefreshDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(getString(R.string.refresh_dialog_refresh))
				.setItems(R.array.refreshDialogArray, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0)
							refreshTripResults(false);
						else
							refreshTripResults(true);

					}

				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		builder.create().show();
	}

	/**
	 * The chosen item index is passed as "Type" to a new user-message screen marked as coming from
	 * a custom screen.
	 */
	protected void showNewUserMessageDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.new_user_message_dialog_title)
				.setItems(R.array.newUserMessageDialogArray, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						UserMessagesCreateFragment mFragment = new UserMessagesCreateFragment();
						mFragment.isComingFromCustomScreen = true;
						Bundle bundle = new Bundle();
						bundle.putInt("Type", which);
						mFragment.setArguments(bundle);
						mainActivity.addFragment(mFragment);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}
}
