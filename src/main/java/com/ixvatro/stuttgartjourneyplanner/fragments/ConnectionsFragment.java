/*
 * Lets the user set origin, optional via, destination and a departure or arrival time, and starts
 * a trip search by opening TripResultsFragment and handing a new TripHelper the request. The
 * chosen points live in GlobalDataManager under ORIGIN, VIA and DESTINATION, so other screens and
 * this fragment's lifecycle methods share them; initOdvs copies them into fields and input views.
 * One ListView and one adapter serve three tabs (history, favourites, trip monitoring), and the
 * active tab is known by which container holds selectedTab. For monitored trips a
 * JourneyCheckRequest is followed by an AddInfoRequest, and the notes it returns drive the tab
 * counter and badge. The date button is refreshed to the current time every ten seconds by a
 * Handler unless a fixed date is in force; onResume, onPause and onDestroyView decide through
 * global values and flags which date and which tab come back.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringDelay;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringDisruption;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJob;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJourney;
import com.ixvatro.efa.content.TripHelper;
import com.ixvatro.efa.http.JourneyCheck.JourneyCheckRequest;
import com.ixvatro.efa.http.addInfo.AddInfoRequest;
import com.ixvatro.efa.http.point.StopFinderRequest;
import com.ixvatro.efa.profile.Connection;
import com.ixvatro.efa.profile.FavoriteConnection;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerAppConfig;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.adapters.HistoryFavouriteMonitoredTripsAdapter;
import com.ixvatro.stuttgartjourneyplanner.data.DeeplinkObject;
import com.ixvatro.stuttgartjourneyplanner.polygo.repo.PolygoCardsRepository;
import com.ixvatro.stuttgartjourneyplanner.profile.push.SJPPushNotificationManager;
import com.ixvatro.stuttgartjourneyplanner.profile.push.SJPPushNotificationResponseListener;
import com.ixvatro.stuttgartjourneyplanner.utils.ErrorHelper;
import com.ixvatro.stuttgartjourneyplanner.utils.PromoBannerManager;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPStateManager;
import com.ixvatro.stuttgartjourneyplanner.views.JourneyPlannerEditText;
import com.ixvatro.stuttgartjourneyplanner.views.PromoBannerView;
import com.ixvatro.stuttgartjourneyplanner.views.StuttgartDatePicker;
import com.ixvatro.stuttgartjourneyplanner.views.WhiteBackgroundButton;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpResponse;

/**
 * Trip planning screen with origin, via and destination input, date selection
 * and the history, favourites and trip monitoring lists.
 */
public class ConnectionsFragment extends SJPFragment implements StuttgartDatePicker.DatePickerDialogListener, IHttpListener, DialogInterface.OnCancelListener, HistoryFavouriteMonitoredTripsAdapter.JourneyCheckResultListener{
	
	/**
	 * These strings are both GlobalDataManager keys for the chosen points and POINT_TYPE values
	 * for PointAddingFragment. requestTrips reads the literals "Origin" and "Destination", so
	 * those must keep matching the values here.
	 */
	static final String ORIGIN = "Origin";
	static final String VIA = "Via";
	static final String DESTINATION = "Destination";
	/**
	 * Bundle key that tells PointAddingFragment which of the three points it edits.
	 */
	static final String POINT_TYPE = "POINT_TYPE";

	/**
	 * Fragment tag under which the date picker dialog is shown.
	 */
	static final String TAG_DATE_PICKER = "DATE_PICKER";

	private RelativeLayout viaPanel;
	private JourneyPlannerEditText originTextView;
	private JourneyPlannerEditText destinationTextView;
	private JourneyPlannerEditText viaTextView;
	private ImageView viaCloseButton;
	private ImageView exchangeButton;
	/**
	 * updateDate writes both the formatted date and the Departure/Arrival title on this button.
	 */
	WhiteBackgroundButton dateButton;
	/**
	 * Each tab container holds a child view button_tab_selection_selected. selectedTab points at
	 * one of these children, and comparing its parent with a container tells which tab is active.
	 */
	private RelativeLayout tripMonitoringButton;
	private RelativeLayout historyButton;
	private RelativeLayout favouritesButton;
	/**
	 * Header with the refresh button. It is shown only while the trip monitoring tab is active and
	 * has jobs.
	 */
	private RelativeLayout tripMonitoringListHeader;
	/**
	 * Message shown in place of an empty list. Its text is set per tab: no favourites, empty
	 * history or no monitoring jobs.
	 */
	private TextView favouritesTripMonitoringInfoText;
	
	/**
	 * The bounds use the intrinsic width for both sides, so the drawable is laid out as a square.
	 */
	private Drawable iconMore;
	private Button calculateButton;
	private ListView historyFavouritesListView;
	/**
	 * A single adapter is shared by all three tabs. A tab switch clears it and refills it instead
	 * of creating a new one.
	 */
	private HistoryFavouriteMonitoredTripsAdapter historyFavouriteTripsAdapter;
	private ArrayList<Connection> lastTrips;
    private ArrayList<FavoriteConnection> favouriteTrips;
    private LinearLayout historyFavoriteProgressLayout;
    private LinearLayout bannerNoteWrapper;
    private DeeplinkObject deeplinkObject;
    
	
	/**
	 * Mirrors of the global ORIGIN and DESTINATION values. initOdvs reloads them, and
	 * exchangePoints writes them back.
	 */
	private Odv origin;
	private Odv destination;
	
	/**
	 * At most one via point is held, and requestTrips sends it as a one-element list.
	 */
	private ViaPoint viaPoint;
	private boolean showElevatorsEscalators;
	private boolean useDisabilityAccess;
	
	/**
	 * True while a fixed date is in force rather than the ticking current time. requestTrips then
	 * sends selectedDateFromPicker instead of 0L, and onCalculateButtonClicked uses it to choose
	 * the TripHelper filter.
	 */
	private boolean didChangeDate = false;

	/**
	 * Created anew for each calculation and also stored globally under "TripHelper" for the
	 * results screen.
	 */
	private TripHelper tripHelper;
	/**
	 * updateDate overwrites this on every call, including each ten-second tick, so it holds
	 * whatever date the button shows.
	 */
	private Date selectedDateFromPicker;

	/**
	 * Marker view of the active tab. initLayout sets it to the history marker, so it is never null
	 * once the view exists.
	 */
	private View selectedTab;

	/**
	 * Set just before navigating to results, point search or settings. onDestroyView reads them to
	 * decide whether the chosen date survives.
	 */
	private boolean switchToTripResults;
	private boolean switchToOdvSuggest;
	private boolean switchToSettings;

	private SJPPushNotificationResponseListener sjpPushNotificationResponseListener;
	private View rootView;

	/**
	 * Waits for one position fix: the fix becomes the origin, the listener unregisters itself, and
	 * the coordinates are resolved to a stop whose response arrives in onResponseReceived.
	 */
	GlobalDataManager.CurrentOdvListener currentPositionListener = new GlobalDataManager.CurrentOdvListener(){

		@Override
		public void onNewCurrentOdv(Odv currentStopOdv) {
			mainActivity.hideProgressDialog();
			origin = currentStopOdv;

			// Unregistering before the lookup keeps later fixes from starting more stop requests
			// and calculations.
			GlobalDataManager.getInstance().removeLocationListener(currentPositionListener, false);

			fireStopFinderRequest(currentStopOdv);
		}

		// Location updates ended without a fix, so the waiting dialog is closed and the user is
		// told no position was found.
		@Override
		public void onUpdatesStopped(GlobalDataManager.CurrentOdvListener.LocationErrors error) {
			mainActivity.hideProgressDialog();

			showInformationDialog(getResources().getString(R.string.gps_status_no_current_position));
		}
		
	};

	/**
	 * Set by onResume when a deep link object is pending. It stops the ticking runnable from
	 * overwriting the deep link's departure time.
	 */
	boolean comingFromDeepLink = false;

	/**
	 * Shows the current time and reposts itself every 10000 ms. The loop ends once
	 * dateTimeUpdateHandler is nulled, the button is missing or a deep link is being handled,
	 * because the repost needs all three checks to pass.
	 */
	Runnable dateTimeRunnable = new Runnable() {
		
		@Override
		public void run() {
			if(dateButton != null && !comingFromDeepLink){
				Date date = Calendar.getInstance().getTime();
				updateDate(date);
				if(dateTimeUpdateHandler != null)
					dateTimeUpdateHandler.postDelayed(this, 10000L);
			}
		}
	};
	
	/**
	 * Null means no ticking is active. Every stop path removes the callbacks and then nulls it,
	 * which also blocks the runnable's own repost.
	 */
	Handler dateTimeUpdateHandler = null;
	private boolean isDateArrival = false;

	/**
	 * Last journey check started. onResume starts a new check only while this is still null on the
	 * retained instance.
	 */
	private JourneyCheckRequest journeyCheckRequest=null; 
	/**
	 * Notes from the last AddInfoRequest keyed by id. The adapter and both counters read them to
	 * decide which disruptions are valid.
	 */
	private HashMap<String, Note> notes=new HashMap<String, Note>();
	/**
	 * Working copy of the profile's monitoring jobs. tripMonitoringTabClicked compares it with the
	 * profile list to detect changes.
	 */
	private ArrayList<TripMonitoringJob> tripMonitoringJobs=new ArrayList<TripMonitoringJob>();
	/**
	 * Set by onDestroyView when the view is torn down other than for results, point search or
	 * settings. onResume then ignores any stored date and starts from the current time.
	 */
	private boolean doRefreshDate = false;
	private int requestCount = 0;
	
	/**
	 * Either fixes the chosen date, stopping the ticker and saving it as "UpdatedDate" for
	 * onResume, or returns to live time by starting the ticker and clearing that value. The
	 * direction also goes into DepartureOrArrivalTime as "arr" or "dep".
	 */
	@Override
	public void datePickerDoneButtonClicked(Date date, boolean isCurrentDate, boolean isArrival)
	{
		if(isCurrentDate)
		{
			if(dateTimeUpdateHandler != null)
			{
				dateTimeUpdateHandler.removeCallbacks(dateTimeRunnable, null);
				dateTimeUpdateHandler = null;
			}
			
			// Saved so that onResume can restore the fixed date after the user comes back from
			// another screen.
			GlobalDataManager.getInstance().saveGlobalValue("UpdatedDate", date);
		}
		else
		{
			if(dateTimeUpdateHandler == null)
			{
				dateTimeUpdateHandler = new Handler();
				// post runs the runnable at once, so the button switches to the current time
				// immediately and then keeps ticking.
				dateTimeUpdateHandler.post(dateTimeRunnable);
				
				// Cleared only when ticking starts here. If a handler is already running,
				// UpdatedDate is left as it was.
				GlobalDataManager.getInstance().saveGlobalValue("UpdatedDate", null);
			}
		}
		
		selectedDateFromPicker = date;
		
		// didChangeDate follows isCurrentDate: true exactly when ticking was just stopped and a
		// fixed date saved.
		didChangeDate = isCurrentDate;
		this.isDateArrival = isArrival;
		
		if (isArrival){
			GlobalDataManager.getInstance().saveGlobalValue("DepartureOrArrivalTime", "arr");
		}else{
			GlobalDataManager.getInstance().saveGlobalValue("DepartureOrArrivalTime", "dep");
		}
		
		// Called after isDateArrival is updated, so the button title matches the direction chosen
		// in the picker.
		updateDate(date);
	}
	
	/**
	 * Swaps origin and destination and writes both back to the global store, so a later initOdvs
	 * or requestTrips sees the swapped pair. A null side shows as empty text, and the via point is
	 * not touched.
	 */
	protected void exchangePoints() {
		Odv tmp = origin;
		
		origin = destination;
		destination = tmp;
		if(origin != null){
			originTextView.setText(origin.getFullName());
		}else{
			originTextView.setText("");
		}
		GlobalDataManager.getInstance().saveGlobalValue(ORIGIN, origin);
		
		destinationTextView.setEllipsize(TextUtils.TruncateAt.END);
		if(destination != null){
			destinationTextView.setText(destination.getFullName());

		}else{
			destinationTextView.setText("");
		}
		GlobalDataManager.getInstance().saveGlobalValue(DESTINATION, destination);
	}

	/**
	 * Reloads favourites from the profile, sorts them by label ignoring case and refills the
	 * shared adapter. For example, labels "work" and "Airport" end up as "Airport", "work".
	 */
	protected void favouriteTabClicked() {
        favouriteTrips.clear();
        favouriteTrips = ProfileManager.getInstance(getActivity().getApplicationContext()).getFavoriteTrips();
        
        // Sorting is skipped when the profile returns null.
        if(favouriteTrips != null){
        	Collections.sort(favouriteTrips, new Comparator<FavoriteConnection>() {

				@Override
				public int compare(FavoriteConnection lhs, FavoriteConnection rhs) {
					return lhs.getLabel().compareToIgnoreCase(rhs.getLabel());
				}
			});
        }
        
	    // runOnUiThread runs the block at once on the UI thread and posts it from any other
	    // thread.
	    getActivity().runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	historyFavoriteProgressLayout.setVisibility(View.GONE);
	        	historyFavouritesListView.setVisibility(View.VISIBLE);
	        	// Refresh list when history or favorites selected.
	        	historyFavouriteTripsAdapter.clear();
	        	historyFavouriteTripsAdapter.setConnectionsAndNotify(new ArrayList<Connection>(favouriteTrips));
	        	historyFavouriteTripsAdapter.notifyDataSetChanged();
	        	
	        	if(favouriteTrips == null || favouriteTrips.size() == 0){
		        	favouritesTripMonitoringInfoText.setText(R.string.favourites_information_text);
		        	favouritesTripMonitoringInfoText.setVisibility(View.VISIBLE);
	        	}else{
	        		favouritesTripMonitoringInfoText.setVisibility(View.GONE);
	        	}
	        }
	    });
	}

	/**
	 * Looks up the stop nearest to the position fix. With this fragment as listener, the answer
	 * goes to the StopFinderRequest branch of onResponseReceived.
	 */
	private void fireStopFinderRequest(Odv currentStopOdv) {
        StopFinderRequest stopFinderRequest =new StopFinderRequest(
                currentStopOdv.getCoordX(),
                currentStopOdv.getCoordY(),
                currentStopOdv.getLevel(),
                currentStopOdv.getMapName(),
                true,
        		this
        );
        // Output coordinates are requested in the map format from the app configuration.
        stopFinderRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
        stopFinderRequest.start();
	}

	/**
	 * Only the code "DE", compared ignoring case, produces text: weekday, day.month.year, the
	 * at_time word and "HH:mm". Any other code returns null. SimpleDateFormat uses the default
	 * locale, so the weekday name follows the device language.
	 */
	public String getDateStringFromDate(Date date, String code) {
		String currentDateString = null;
		
		if("DE".equalsIgnoreCase(code)){
			SimpleDateFormat dateFormat = new SimpleDateFormat("EE, dd.MM.yyyy");
			currentDateString = dateFormat.format(date) + " " + getString(R.string.at_time) + " " + new SimpleDateFormat("HH:mm").format(date);
		}
		
		return currentDateString;
	}

	/**
	 * Reads the means-of-transport set stored as JSON under "MotSettings". Without prefs the value
	 * is "", and with a missing key it is null; both fall back to a clone of the defaults, so a
	 * caller can change the result without touching the shared default set.
	 */
	@Override
	public HashSet<String> getMotSettingsSet(){
		String motSettingsJson=null;
		if(appPrefs!=null){
			motSettingsJson= appPrefs.getString("MotSettings", null);
		}else{
			motSettingsJson="";
		}
				
		HashSet<String> motSettings=null;
		if(motSettingsJson==null || motSettingsJson.isEmpty()){
			motSettings= (HashSet<String>) StuttgartJourneyPlannerMainActivity.DEFAULT_MOT_SETTINGS.clone();
		}else{
			Gson gson = new Gson();
			motSettings = gson.fromJson(motSettingsJson,StuttgartJourneyPlannerMainActivity.MOT_SETTINGS_SET_TYPE);
		}
		
		return motSettings;
    }	

	/**
	 * Same refresh as favouriteTabClicked for the routing history, but run directly on the calling
	 * thread and without sorting. The adapter gets lastTrips itself, not a copy.
	 */
	protected void historyTabClicked() {
		lastTrips.clear();
		lastTrips = ProfileManager.getInstance(getActivity().getApplicationContext()).getLastTrips();
		// Refresh list when history or favorites selected.
		historyFavouriteTripsAdapter.clear();
		historyFavouriteTripsAdapter.setConnectionsAndNotify(lastTrips);
    	historyFavouriteTripsAdapter.notifyDataSetChanged();
    	
    	historyFavoriteProgressLayout.setVisibility(View.GONE);
    	historyFavouritesListView.setVisibility(View.VISIBLE);

    	if(lastTrips == null || lastTrips.size() == 0){
        	favouritesTripMonitoringInfoText.setText(R.string.routing_history_empty);
        	favouritesTripMonitoringInfoText.setVisibility(View.VISIBLE);
    	}else{
    		favouritesTripMonitoringInfoText.setVisibility(View.GONE);
    	}
	}

	/**
	 * Creates the adapter for the tab currently marked. Called from onCreateView straight after
	 * initLayout, which always marks history, so the history branch with its notes is the one
	 * taken there.
	 */
	protected void initLastFavouriteMonitoredTrips() {
		if (selectedTab.getParent()==favouritesButton){
			historyFavouriteTripsAdapter=new HistoryFavouriteMonitoredTripsAdapter(mainActivity,getActivity(),0, new ArrayList<Connection>(favouriteTrips),this);		
		}else if (selectedTab.getParent()==historyButton){
			historyFavouriteTripsAdapter=new HistoryFavouriteMonitoredTripsAdapter(mainActivity,getActivity(),0,lastTrips,this);	
			historyFavouriteTripsAdapter.setNotes(notes);
		}else if (selectedTab.getParent()==tripMonitoringButton){
            historyFavouriteTripsAdapter=new HistoryFavouriteMonitoredTripsAdapter(mainActivity,getActivity(),0, new ArrayList<Connection>(tripMonitoringJobs),this);		
        }
		historyFavouritesListView.setAdapter(historyFavouriteTripsAdapter);
	}

	/**
	 * Looks up every view and wires the listeners. selectedTab is set to the history marker before
	 * the tab listeners can run, because each of them reads selectedTab.getParent().
	 */
	private void initLayout(View rootView){
		iconMore = getResources().getDrawable(R.drawable.icon_more);
		iconMore.setBounds(0, 0, iconMore.getIntrinsicWidth(), iconMore.getIntrinsicWidth());
		favouritesTripMonitoringInfoText = (TextView) rootView.findViewById(R.id.connections_history_favourites_trip_monitoring_empty_message);
		
		originTextView = (JourneyPlannerEditText) rootView.findViewById(R.id.connections_origin_textview); 
		// Only the origin field offers the current-location icon. A tap on that drawable goes to
		// onOriginCurrLocationButtonClicked instead of the point search.
		originTextView.setShowCurrentLocationIcon(true);
		originTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PointAddingFragment pointAddingFragment = new PointAddingFragment();
				Bundle bundle = new Bundle();
				bundle.putString(POINT_TYPE, ORIGIN);
				pointAddingFragment.setArguments(bundle);
				mainActivity.addFragment(pointAddingFragment);
				
				// Marks that the screen is left for the point search, so onDestroyView keeps the
				// chosen date.
				switchToOdvSuggest = true;
			}
		});
		originTextView.drawableClickListener = new JourneyPlannerEditText.JourneyPlannerEditTextClickListener() {
			
			@Override
			public void onDrawableClick(JourneyPlannerEditText.JourneyPlannerEditTextClickListener.DrawableType drawableType) {
				onOriginCurrLocationButtonClicked();
			}

			@Override
			public void onViewClicked() {
				
			}
		};
		
		destinationTextView = (JourneyPlannerEditText) rootView.findViewById(R.id.connections_destination_textview);
		destinationTextView.setShowCurrentLocationIcon(false);
		destinationTextView.setMaxLines(1);
		destinationTextView.setEllipsize(TextUtils.TruncateAt.END);
		destinationTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PointAddingFragment pointAddingFragment = new PointAddingFragment();
				Bundle bundle = new Bundle();
				bundle.putString(POINT_TYPE, DESTINATION);
				pointAddingFragment.setArguments(bundle);
				mainActivity.addFragment(pointAddingFragment);
				
				switchToOdvSuggest = true;
			}
		});
		viaPanel = (RelativeLayout) rootView.findViewById(R.id.connections_via_panel);
		
		viaTextView = (JourneyPlannerEditText) rootView.findViewById(R.id.connections_via_textview);
		viaTextView.setShowCurrentLocationIcon(false);
		viaTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PointAddingFragment pointAddingFragment = new PointAddingFragment();
				Bundle bundle = new Bundle();
				bundle.putString(POINT_TYPE, VIA);
				pointAddingFragment.setArguments(bundle);
				mainActivity.addFragment(pointAddingFragment);
				
				switchToOdvSuggest = true;
			}
		});
		
		viaCloseButton = (ImageView) rootView.findViewById(R.id.connections_close_via_button);
		// Removing the via also clears the global value and rebuilds the options menu, so
		// onPrepareOptionsMenu enables the add-via item again.
		viaCloseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				viaPanel.setVisibility(View.GONE);
				viaPoint = null;
				GlobalDataManager.getInstance().removeGlobalValue(VIA);
				getActivity().supportInvalidateOptionsMenu();
			}
		});		
		
		dateButton = (WhiteBackgroundButton) rootView.findViewById(R.id.connections_date_picker);

        // isDateArrival survives on the retained instance, so a recreated view starts with the
        // right title.
        if(isDateArrival){
        	dateButton.setBoldTitle(getResources().getString(R.string.arrival));
        }else{
        	dateButton.setBoldTitle(getResources().getString(R.string.departure));
        }

		dateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onDateButtonClicked();
			}
		});
		
		exchangeButton = (ImageView) rootView.findViewById(R.id.connections_exchange_button); 
		exchangeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				exchangePoints();
			}
		});
		
		calculateButton = (Button) rootView.findViewById(R.id.connections_calculate_button);		
		calculateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onCalculateButtonClicked();	
			}
		});
				
		//
		//History
		//
		 historyButton = (RelativeLayout) rootView.findViewById(R.id.connections_history_button);
		TextView historyLabel = (TextView) historyButton.findViewById(R.id.button_tab_selection_title);
        historyLabel.setText(R.string.history_capital);
		historyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click on the tab already marked does nothing. Otherwise the marker moves, the
				// monitoring header hides, the monitoring counter comes back if its text is not
				// "0", the list reloads and the choice is stored under
				// CONNECTIONS_DEPARTURES_SELECTED_TAB.
				RelativeLayout parent = (RelativeLayout) selectedTab.getParent();
				if(parent != historyButton){
					selectedTab.setVisibility(View.INVISIBLE);
					selectedTab = historyButton.findViewById(R.id.button_tab_selection_selected);
					selectedTab.setVisibility(View.VISIBLE);
					tripMonitoringListHeader.setVisibility(View.GONE);
					//Show the trip monitoring counter again if it has notices
					if (!((TextView)tripMonitoringButton.findViewById(R.id.button_tab_counter)).getText().equals("0")){
						tripMonitoringButton.findViewById(R.id.button_tab_counter).setVisibility(View.VISIBLE);
					}
					 
					historyTabClicked();
					
					ProfileManager.getInstance().setAppPreference("CONNECTIONS_DEPARTURES_SELECTED_TAB", "history");
				}
			}
		});
		//Initialize component with selected
		selectedTab = historyButton.findViewById(R.id.button_tab_selection_selected);
		// Because history is marked from the start, onResume's performClick on history changes
		// nothing for a fresh view. The list then comes from the adapter built in
		// initLastFavouriteMonitoredTrips.
		selectedTab.setVisibility(View.VISIBLE);
		
		//
		//Favourites
		//
		
		favouritesButton = (RelativeLayout) rootView.findViewById(R.id.connections_favourites_button);
		TextView favouriteLabel = (TextView) favouritesButton.findViewById(R.id.button_tab_selection_title);
        favouriteLabel.setText(R.string.favourites_capital);
		favouritesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same switch logic as the history tab, but it loads favourites.
				RelativeLayout parent = (RelativeLayout) selectedTab.getParent();
				if(parent != favouritesButton){
					selectedTab.setVisibility(View.INVISIBLE);
					selectedTab = favouritesButton.findViewById(R.id.button_tab_selection_selected);
					selectedTab.setVisibility(View.VISIBLE);
					tripMonitoringListHeader.setVisibility(View.GONE);
					
					//Show the trip monitoring counter again if it has notices
					if (!((TextView)tripMonitoringButton.findViewById(R.id.button_tab_counter)).getText().equals("0")){
						tripMonitoringButton.findViewById(R.id.button_tab_counter).setVisibility(View.VISIBLE);
					}
					
					favouriteTabClicked();
					
					ProfileManager.getInstance().setAppPreference("CONNECTIONS_DEPARTURES_SELECTED_TAB", "favourites");
				}
			}
		});

		//
		//Trip monitoring
		//
		tripMonitoringButton = (RelativeLayout) rootView.findViewById(R.id.connections_monitoring_jobs_button);
		TextView monitoringJobsLabel = (TextView) tripMonitoringButton.findViewById(R.id.button_tab_selection_title);
		monitoringJobsLabel.setText(R.string.trip_monitoring_capital);
		tripMonitoringButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Entering this tab hides the empty message and the counter and shows the header
				// before the list is refreshed.
				if(selectedTab.getParent() != tripMonitoringButton){
					selectedTab.setVisibility(View.INVISIBLE);
					selectedTab = tripMonitoringButton.findViewById(R.id.button_tab_selection_selected);
					selectedTab.setVisibility(View.VISIBLE);
                    favouritesTripMonitoringInfoText.setVisibility(View.GONE);
					tripMonitoringListHeader.setVisibility(View.VISIBLE);
					
					//The counter is hidden while the trip monitoring tab is shown
					tripMonitoringButton.findViewById(R.id.button_tab_counter).setVisibility(View.GONE);

					tripMonitoringTabClicked();

					ProfileManager.getInstance().setAppPreference("CONNECTIONS_DEPARTURES_SELECTED_TAB", "trip_monitoring");
				}
			}
		});

		tripMonitoringListHeader = (RelativeLayout) rootView.findViewById(R.id.trip_monitoring_list_header);
		View refreshButton = tripMonitoringListHeader.findViewById(R.id.trip_monitoring_refresh_button);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshTripMonitoringJobsDelaysAndDisruptions();
			}
		});

		// With trip monitoring disabled in the configuration, the tab and its header are never
		// shown.
		if (!StuttgartJourneyPlannerAppConfig.getInstance().Trip_Monitoring_Enabled) {
			tripMonitoringButton.setVisibility(View.GONE);
			tripMonitoringListHeader.setVisibility(View.GONE);
		}
		
		//
		// List
		//
		historyFavouritesListView = (ListView) rootView.findViewById(R.id.connections_history_favourites_list_view);
		// Copies the tapped connection's points into the global store, keeping only its first via
		// or removing any via, then refreshes the fields. Only on the monitoring tab does the
		// calculation start at once.
		historyFavouritesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Connection conn = (Connection) parent.getAdapter().getItem(position);
				GlobalDataManager.getInstance().saveGlobalValue(ORIGIN, conn.getOrigin());
				GlobalDataManager.getInstance().saveGlobalValue(DESTINATION, conn.getDestination());
				if (conn.getVias().size() > 0)
					GlobalDataManager.getInstance().saveGlobalValue(VIA, new ViaPoint(conn.getVias().get(0).getPoint()));
				else
					GlobalDataManager.getInstance().removeGlobalValue(VIA);

                initOdvs();

                if (selectedTab.getParent() == tripMonitoringButton) {
                    onCalculateButtonClicked();
                }
			}

		});
		
		// Monitoring jobs get a delete/edit dialog and other rows a delete dialog. Returning true
		// consumes the long press, so no ordinary click follows.
		historyFavouritesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if(parent.getAdapter().getItem(position) instanceof TripMonitoringJob)
					onTripMonitoringItemLongClicked((TripMonitoringJob)parent.getAdapter().getItem(position));
				else
					onHistoryFavouriteItemLongClicked((Connection)parent.getAdapter().getItem(position));
				return true;
			}
		});

        historyFavoriteProgressLayout = (LinearLayout) rootView.findViewById(R.id.connections_history_favourites_progress_bar_layout);

        bannerNoteWrapper = (LinearLayout) rootView.findViewById(R.id.connections_banner_note_wrapper);
        // A promo banner is added only when PromoBannerManager reports it as enabled.
        if (PromoBannerManager.getInstance().isEnabled()) {
            PromoBannerView promoBannerView = new PromoBannerView(context, PromoBannerManager.BannerNoteType_CONNECTIONS);
            bannerNoteWrapper.addView(promoBannerView);
        }
	}
	
	/**
	 * Loads the points from the global store into fields and input views. A pending
	 * "UseCurrentLocation" flag is consumed once; the origin is then set later by
	 * currentPositionListener rather than read here.
	 */
	protected void initOdvs() {
		if(GlobalDataManager.getInstance().hasGlobalValue("UseCurrentLocation"))
		{
			// This fragment is the dialog's cancel listener, so cancelling reaches onCancel, which
			// stops the location listeners.
			mainActivity.showProgressDialog(getResources().getString(R.string.no_gps), this);
			GlobalDataManager.getInstance().removeGlobalValue("UseCurrentLocation");
            if(GlobalDataManager.getInstance().locationServicesEnabled()) {
                GlobalDataManager.getInstance().startLocationListeners(currentPositionListener, 10000L);
            }
		}
		else
		{
			origin = (Odv) GlobalDataManager.getInstance().getGlobalValue(ORIGIN);
		}
			
		destination = (Odv) GlobalDataManager.getInstance().getGlobalValue(DESTINATION);
		// VIA may be stored as an Odv or as a ViaPoint, so an Odv is wrapped and anything else is
		// cast.
		if (GlobalDataManager.getInstance().getGlobalValue(VIA) instanceof Odv)
			viaPoint = new ViaPoint((Odv) GlobalDataManager.getInstance().getGlobalValue(VIA));
		else
			viaPoint = (ViaPoint) GlobalDataManager.getInstance().getGlobalValue(VIA);

		Drawable iconMore = getResources().getDrawable(R.drawable.icon_more);
		iconMore.setBounds(0, 0, iconMore.getIntrinsicWidth(), iconMore.getIntrinsicWidth());
		
		if(viaPoint != null){
			// Via prefix is shown in the hint colour
			Spannable spannablePrefixToSet = new SpannableString(getResources().getString(R.string.via));
			
			// The prefix takes the colour the hint would have in the focused state. Color.LTGRAY
			// is used when the hint colours define none for that state.
			ColorStateList colorList = viaTextView.getHintTextColors();
			int[] states = {android.R.attr.state_focused};
			int hintColor = colorList.getColorForState(states, Color.LTGRAY);
			
			// The span covers exactly the prefix characters, for example [0, 4) for a four-letter
			// prefix. The name appended after it keeps the normal text colour.
			int start = 0;
			int end = getResources().getString(R.string.via).length();
			spannablePrefixToSet.setSpan(new ForegroundColorSpan(hintColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			viaTextView.setText(spannablePrefixToSet);
			viaPanel.setVisibility(View.VISIBLE);
			viaTextView.append(" " + viaPoint.getPoint().getFullName()); 
			viaTextView.invalidate();
		}else{
			viaPanel.setVisibility(View.GONE);
		}
		
		// Origin and destination go through setEllipsizedText, which cuts long names to a length
		// chosen by screen density.
		if(origin != null){
			setEllipsizedText(originTextView,origin.getFullName());
		}else{
			originTextView.setText("");
		}

		if(destination != null){
			setEllipsizedText(destinationTextView, destination.getFullName());

		}else{
			destinationTextView.setText("");
		}
	}

	@Override
	public void onAttach(Activity activity) {
		// Section 0 is reported to the main activity each time this fragment attaches.
		super.onAttach(activity);
		((StuttgartJourneyPlannerMainActivity) activity).onSectionAttached(0);
	}
		
    /**
     * Needs both origin and destination, which must differ by equalsForEFA. It builds
     * TripResultsFragment with the date arguments, creates and publishes a TripHelper for it,
     * opens it and starts the request. With no network, an error dialog with code ERROR_NO_NETWORK
     * offers a retry that calls this method again.
     */
    protected void onCalculateButtonClicked() {
		if(origin != null && destination != null){
			if(origin.equalsForEFA(destination)){
				Toast.makeText(getActivity(), getResources().getString(R.string.identical_origin_destination), Toast.LENGTH_LONG).show();
			}else{
				if (isNetworkAvailable()) {
					TripResultsFragment tripResultsFragment = new TripResultsFragment();
					Bundle data = new Bundle();
					
					data.putBoolean("isArrival", isDateArrival);
					data.putBoolean("didUpdateDate", didChangeDate);
					data.putSerializable("TripDate", selectedDateFromPicker);
					tripResultsFragment.setArguments(data);
					tripHelper = new TripHelper(getActivity().getApplicationContext(), tripResultsFragment);
					
					// The condition reduces to "a fixed date is set and lies after now". A fixed
					// date one hour ahead gives false for the filter, while live time or a fixed
					// date that has passed gives true.
					if(didChangeDate && (!didChangeDate || selectedDateFromPicker.getTime() > DateTimeHelper.now())){
						tripHelper.setDoNotShowTripsBeforeCalcTime(false);
					}else{
						tripHelper.setDoNotShowTripsBeforeCalcTime(true);
					}
					
					GlobalDataManager.getInstance().saveGlobalValue("TripHelper", tripHelper);
					
					// Tells onDestroyView that the view goes away for the results screen, so the
					// chosen date is kept.
					switchToTripResults = true;
					
					mainActivity.addFragment(tripResultsFragment);
					// The results screen is made before the request: the answer comes on the request's
					// thread and is handed to the screen at once.
					getActivity().getSupportFragmentManager().executePendingTransactions();
					// requestTrips uses the tripHelper created above, so it must run after it.
					requestTrips();
				} else {
                    showServerErrorDialog(0, "ERROR_NO_NETWORK",
							ErrorHelper.getErrorMessage(getContext(), -2));
				}
			}
		}else{
			Toast.makeText(getActivity(), getResources().getString(R.string.origin_destination_not_set), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called once for the retained instance: the menu is enabled, the push listener built, and
		// history, favourites and a copy of the monitoring jobs loaded.
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		// Retaining the instance keeps fields such as the date, points, notes and
		// journeyCheckRequest across activity recreation.
		setRetainInstance(true);

		initPushListener();

		mainActivity = (StuttgartJourneyPlannerMainActivity) getActivity();
		mainActivity.actionBarDrawerToggle.syncState();
		
		lastTrips = ProfileManager.getInstance(getActivity().getApplicationContext()).getLastTrips();
		favouriteTrips = ProfileManager.getInstance(getActivity().getApplicationContext()).getFavoriteTrips();
		tripMonitoringJobs = (ArrayList<TripMonitoringJob>) ProfileManager.getInstance(getActivity().getApplicationContext()).getTripMonitoringJobs().clone();
    }

	/**
	 * Builds the listener for unsubscribe calls. A 204 reply reloads the monitoring tab on the UI
	 * thread if the fragment is still added. Any other status, or no response, shows a server
	 * error unless an error dialog is already open.
	 */
	private void initPushListener() {
		sjpPushNotificationResponseListener = new SJPPushNotificationResponseListener() {
			@Override
			public void onResponse(String url, HttpResponse response, String journeysId) {
				if(response != null)	{
					int statusCode = response.getStatusLine().getStatusCode();

					if (statusCode == 204) {
						if(isAdded()){
							mainActivity.runOnUiThread(new Runnable()
							{
								@Override
								public void run() {
									mainActivity.hideProgressDialog();
									tripMonitoringTabClicked();
								}
							});
					}
					} else if (errorDialog == null || !errorDialog.isShowing()){
						mainActivity.hideProgressDialog();
						showServerErrorDialog(0, "ERROR_SERVER", ErrorHelper.getErrorMessage(getContext(), statusCode));
					}
				} else if (errorDialog == null || !errorDialog.isShowing()){
					mainActivity.hideProgressDialog();
                    showServerErrorDialog(0, "ERROR_SERVER", ErrorHelper.getErrorMessage(getContext(), -99));
				}
			}
		};
	}

	/**
	 * The reset item stays visible only once the "SettingsChanged" preference is true.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.connections, menu);
		this.menu = menu;

		if(!appPrefs.getBoolean("SettingsChanged", false)){
			menu.findItem(R.id.action_reset_settings).setVisible(false);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// initLayout must run before initLastFavouriteMonitoredTrips and the journey check,
		// because both use the views and selectedTab it sets up.
		rootView =  inflater.inflate(R.layout.fragment_connections, container, false);
		
		initLayout(rootView);
		
		((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(R.string.navigation_drawer_item_connection);
		
		initLastFavouriteMonitoredTrips();

		// A journey check starts with every new view whenever monitoring jobs exist.
		refreshTripMonitoringJobsDelaysAndDisruptions();

		return rootView;
	}

	/**
	 * Opens the date picker with the current direction, date and this fragment as listener. The
	 * result comes back through datePickerDoneButtonClicked.
	 */
	protected void onDateButtonClicked() {
		SJPStateManager.getInstance().changeToState(getResources().getString(R.string.state_manager_date_picker));
		StuttgartDatePicker newFragment = new StuttgartDatePicker();
		
		newFragment.isArrival = isDateArrival;
		newFragment.listener = this;
		newFragment.shownDate = selectedDateFromPicker;
		
		newFragment.show(getFragmentManager(), TAG_DATE_PICKER);
	}
	
	@Override
	protected void onErrorDialogRetryClicked(String errorCode) {
        // Only the no-network error offers a retry, and the retry repeats the whole calculation.
        if ("ERROR_NO_NETWORK".equalsIgnoreCase(errorCode)) {
			onCalculateButtonClicked();
		}
	}

	/**
	 * Offers deletion of a history or favourite entry. The entry's runtime type decides which
	 * profile list it is removed from and which tab is reloaded.
	 */
	protected void onHistoryFavouriteItemLongClicked(final Connection conn) {
		AlertDialog ad = new AlertDialog.Builder(getActivity())
		.setMessage(conn.getOrigin().getName() + " - " + conn.getDestination().getName()).setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { 
				if(conn instanceof FavoriteConnection) {
					ProfileManager.getInstance().removeFavoriteTrips((FavoriteConnection)conn);
					favouriteTabClicked();
				} else {
					ProfileManager.getInstance().removeLastTrips(conn);
					historyTabClicked();
				}
			}
		}).create();
		ad.show();
	}

	/**
	 * Delete unsubscribes the job through the push manager while a progress dialog shows, and
	 * reloads the list at once and again on the 204 reply. Edit passes a clone, so the edit screen
	 * works on its own copy of the job.
	 */
	protected void onTripMonitoringItemLongClicked(final TripMonitoringJob job) {
		new AlertDialog.Builder(getActivity()).setMessage(
				job.getOrigin().getName()
				+ " - "
				+ job.getDestination().getName())
				.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mainActivity.showProgressDialog();
						SJPPushNotificationManager.getInstance().unsubscribeToTrip(job, sjpPushNotificationResponseListener);
						tripMonitoringTabClicked();
					}
				})
		.setNegativeButton(getResources().getString(R.string.edit), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				TripMonitoringFragment tripMonitoringFragment = new TripMonitoringFragment();
				Bundle bundle = new Bundle();
				bundle.putSerializable("TripMonitoringJob", job.clone());
				tripMonitoringFragment.setArguments(bundle);
				mainActivity.addFragment(tripMonitoringFragment);
			}
		}).show();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Add via opens the point search for the via without setting switchToOdvSuggest.
		if (id == R.id.action_add_via) {
			PointAddingFragment pointAddingFragment = new PointAddingFragment();
			Bundle bundle = new Bundle();
			bundle.putString(POINT_TYPE, VIA);
			pointAddingFragment.setArguments(bundle);
			mainActivity.addFragment(pointAddingFragment);
		} else if (id == R.id.action_change_settings) {
			SettingsTripFragment settingsTripFragment = new SettingsTripFragment();
			mainActivity.addFragment(settingsTripFragment);
			switchToSettings = true;
		}else if (id == R.id.action_reset_settings) {
			resetSettings();
		}else if (id == R.id.action_new_trip) {
			GlobalDataManager.getInstance().removeGlobalValue(ORIGIN);
			GlobalDataManager.getInstance().removeGlobalValue(VIA);
			GlobalDataManager.getInstance().removeGlobalValue(DESTINATION);
			initOdvs();
			Date date = Calendar.getInstance().getTime(); 
			updateDate(date);
			if(didChangeDate){
				dateTimeUpdateHandler = new Handler();
				dateTimeUpdateHandler.post(dateTimeRunnable);
				didChangeDate=false;
			}
		} else if (id == R.id.action_departures){
			mainActivity.changeForegroundStack(1);
		
		} else if (id == R.id.action_ticket) {
			mainActivity.showTicketing();
		}
		// The superclass is called for every item, including the ones handled above.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Stops the ticker and the location listeners so nothing updates the view or starts requests
	 * while paused.
	 */
	@Override
	public void onPause() {
		Log.i("KA", "ConnectionsFragment onPause called");
		if(dateTimeUpdateHandler != null)
		{
			dateTimeUpdateHandler.removeCallbacks(dateTimeRunnable, null);
			dateTimeUpdateHandler = null;
		}

		// onResume reads "DateTime" without removing it, so removing it here limits that value to
		// the resume right after it was saved.
		GlobalDataManager.getInstance().removeGlobalValue("DateTime");
		GlobalDataManager.getInstance().removeLocationListener(currentPositionListener, false);
		
		super.onPause();
	}

	/**
	 * The item at index 1 is enabled or disabled by position, so its place in the connections menu
	 * matters: it is disabled while the via panel shows and enabled when the panel is gone.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		Log.i("KA", "onPrepareOptions");
		super.onPrepareOptionsMenu(menu);
		if(viaPanel != null){
			if(viaPanel.getVisibility() == View.VISIBLE){
				if(menu.size() > 1){
					menu.getItem(1).setEnabled(false);
				}
			}
		}
		if(viaPanel != null){
			if(View.GONE == viaPanel.getVisibility()){
				if(menu.size() > 1){
					menu.getItem(1).setEnabled(true);
				}
			}
		}
		
		// Hidden again here because the menu may be prepared repeatedly after creation.
		if(!appPrefs.getBoolean("SettingsChanged", false)){
			MenuItem resetMenuItem=menu.findItem(R.id.action_reset_settings);
			if(resetMenuItem!=null){
				resetMenuItem.setVisible(false);	
			}
		}
	}

	/**
	 * Decides the date and whether to calculate. A "StartCalculating" flag is consumed and
	 * triggers a calculation. Otherwise a "DateTime" value in milliseconds sets the date and
	 * triggers one, a pending deep link marks deep link handling, and failing both the saved
	 * "UpdatedDate" is restored.
	 */
	@Override
	public void onResume() {
		super.onResume();

		SJPStateManager.getInstance().changeToState(getResources().getString(R.string.state_manager_connections));

		comingFromDeepLink = false;
		
		boolean startCalculating = false;
		
		if(GlobalDataManager.getInstance().hasGlobalValue("StartCalculating")){
			GlobalDataManager.getInstance().removeGlobalValue("StartCalculating");
			startCalculating = true;
		}else{
			
			if (!GlobalDataManager.getInstance().hasGlobalValue("DateTime")) {
				if(GlobalDataManager.getInstance().hasGlobalValue("CurrentDeeplinkObject")) {
					comingFromDeepLink = true;
					didChangeDate = true;
				} else
					selectedDateFromPicker = (Date) GlobalDataManager.getInstance().getGlobalValue("UpdatedDate");
			} else {
				selectedDateFromPicker = new Date((Long) GlobalDataManager.getInstance().getGlobalValue("DateTime"));
				startCalculating = true;
			}
		}
		
		// A stored date is shown only if onDestroyView did not ask for a refresh. In every other
		// case the button shows the current time and ticking starts.
		if(selectedDateFromPicker != null && !doRefreshDate){
			//only set selectedDateFromPicker to dateButton, if it is not again the current TimeStamp
			didChangeDate=true;
			updateDate(selectedDateFromPicker);
		}else{
			Date date = Calendar.getInstance().getTime(); 
			updateDate(date);
			dateTimeUpdateHandler = new Handler();
			dateTimeUpdateHandler.post(dateTimeRunnable);
			
			// A pending deep link keeps didChangeDate true, because its own departure time is
			// applied later.
			if (!GlobalDataManager.getInstance().hasGlobalValue("CurrentDeeplinkObject"))
			didChangeDate = false;
		}
		
		switchToTripResults = false;
		initOdvs();
		// The stored tab defaults to "history", and an unknown value also falls back to history.
		if("history".equals(ProfileManager.getInstance().getAppPreference("CONNECTIONS_DEPARTURES_SELECTED_TAB", "history"))){
			historyButton.performClick();
		}else if("favourites".equals(ProfileManager.getInstance().getAppPreference("CONNECTIONS_DEPARTURES_SELECTED_TAB", "history"))){
			favouritesButton.performClick();
		}else if("trip_monitoring".equals(ProfileManager.getInstance().getAppPreference("CONNECTIONS_DEPARTURES_SELECTED_TAB", "history"))){
			tripMonitoringButton.performClick();
			// On the retained instance this starts a check only if none was ever started.
			if(journeyCheckRequest==null){
				refreshTripMonitoringJobsDelaysAndDisruptions();
			}
		}else{
			historyButton.performClick();
		}

		// Both actions run after initOdvs, so the fields hold the current points.
		if(startCalculating)
			onCalculateButtonClicked();
		else if(comingFromDeepLink) {
			deepLinkOdvConversion();
		}
	}

	/**
	 * Consumes the pending deep link: it sets "ShowTicketList", applies the link's departure time
	 * and resolves origin and then destination by stop search, each taking the first match. The
	 * calculation starts only after the destination is saved. An aborted lookup removes
	 * "ShowTicketList" again.
	 */
	private void deepLinkOdvConversion() {
		mainActivity.showProgressDialog();

		deeplinkObject = (DeeplinkObject) GlobalDataManager.getInstance().getGlobalValue("CurrentDeeplinkObject");
		GlobalDataManager.getInstance().saveGlobalValue("ShowTicketList", true);

		GlobalDataManager.getInstance().removeGlobalValue("CurrentDeeplinkObject");

		Date calculateDateTime;

		// Strings without a "Z" keep only the part before the first "+" and get "Z" appended, so
		// "T10:15:00+02:00" becomes "T10:15:00Z". A "+" offset in the original string is then
		// applied when parsing.
		String dateTimeString = deeplinkObject.dateTime.departureTime.contains("Z") ? deeplinkObject.dateTime.departureTime : (deeplinkObject.dateTime.departureTime.split("\\+")[0] + "Z");
		// Splits on "+" so the offset, if any, is in the second part.
		String[] dateTimeParts = deeplinkObject.dateTime.departureTime.split("\\+");

		try {
			// The literal 'Z' in the pattern together with the Zulu zone reads the time as UTC.
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			format.setTimeZone(TimeZone.getTimeZone("Zulu"));
			calculateDateTime = format.parse(dateTimeString);
			if (!deeplinkObject.dateTime.departureTime.contains("Z") && dateTimeParts.length > 1) {
				// The colon is removed from the offset so the Z pattern can read it.
				// "T10:15:00+02:00" is parsed as "T10:15:00+0200", which is 08:15 UTC, replacing
				// the first result of 10:15 UTC.
				DateFormat offsetFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
				calculateDateTime = offsetFormat.parse(dateTimeParts[0] + "+" + dateTimeParts[1].replace(":", ""));
			}
		} catch (ParseException e) {
			e.printStackTrace();
			calculateDateTime = null;
		}

		// A failed parse falls back to the current time, and deep link searches always use
		// departure mode.
		if (calculateDateTime == null)
			calculateDateTime = new Date(System.currentTimeMillis());
		isDateArrival = false;

		selectedDateFromPicker = calculateDateTime;

		final Date finalCalculateDateTime = calculateDateTime;

		// The button is updated on the UI thread and only while the fragment is still added.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if(isAdded())
					updateDate(finalCalculateDateTime);
			}
		});

		// The deep link's origin is resolved first. With no match, nothing further happens in this
		// chain.
		StopFinderRequest odvRequest = new StopFinderRequest(deeplinkObject.odvs.orig, new IHttpListener() {

			@Override
			public void onContentUpdate(HttpRequest request) {
				mainActivity.hideProgressDialog();
			}

			@Override
			public void onAborted(HttpRequest request) {
				GlobalDataManager.getInstance().removeGlobalValue("ShowTicketList");
				mainActivity.hideProgressDialog();
			}

			@Override
			public void onResponseReceived(HttpRequest request) {
				StopFinderRequest stopFinderRequest = (StopFinderRequest) request;
				if(stopFinderRequest.getPossibleMatches().size() > 0) {

					final Odv o = stopFinderRequest.getPossibleMatches().get(0);

					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if(isAdded()) {

								// The origin is stored before the destination lookup starts, so
								// the later initOdvs picks up both.
								GlobalDataManager.getInstance().saveGlobalValue(ORIGIN, o);

								StopFinderRequest destinationOdvRequest = new StopFinderRequest(deeplinkObject.odvs.dest, new IHttpListener() {

									@Override
									public void onContentUpdate(HttpRequest request) {
										mainActivity.hideProgressDialog();
									}

									@Override
									public void onAborted(HttpRequest request) {
										GlobalDataManager.getInstance().removeGlobalValue("ShowTicketList");
										mainActivity.hideProgressDialog();
									}

									@Override
									public void onResponseReceived(HttpRequest request) {
										StopFinderRequest destStopFinderRequest = (StopFinderRequest) request;
										if(destStopFinderRequest.getPossibleMatches().size() > 0) {

											final Odv odv = destStopFinderRequest.getPossibleMatches().get(0);

											getActivity().runOnUiThread(new Runnable() {

												@Override
												public void run() {
													if (isAdded()) {

														GlobalDataManager.getInstance().saveGlobalValue(DESTINATION, odv);
														// initOdvs copies both resolved points into the
														// fields before the check that leads to the
														// calculation.
														initOdvs();
														mainActivity.hideProgressDialog();
														if (origin != null && destination != null) {
															onCalculateButtonClicked();
														}
													}
												}
											});
										}
									}
								});

								destinationOdvRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);

								destinationOdvRequest.start();
							}
						}
					});
				}
			}
		});

		// Sets the coordinate output format before starting, just as for the destination request.
		odvRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);

		odvRequest.start();
	}

	@Override 
	public void onDestroyView() {
		// After leaving for results, point search or settings, the flags are reset and the chosen
		// date is kept. Any other teardown removes "UpdatedDate" and sets doRefreshDate, so the
		// next onResume starts from the current time.
		super.onDestroyView();

		Log.e("KA", "OnDestroy");
		if(switchToTripResults || switchToOdvSuggest || switchToSettings){
			doRefreshDate = false;
			switchToTripResults = false;
			switchToOdvSuggest = false;
			switchToSettings = false;
		}else{
			GlobalDataManager.getInstance().removeGlobalValue("UpdatedDate");
			doRefreshDate = true;
		}
    }

	/**
	 * Starts waiting for a position fix with a cancellable progress dialog, or explains that
	 * location services are off.
	 */
	private void onOriginCurrLocationButtonClicked() {
        if(GlobalDataManager.getInstance().locationServicesEnabled()) {
            mainActivity.showProgressDialog(getResources().getString(R.string.no_gps), this);
            GlobalDataManager.getInstance().startLocationListeners(currentPositionListener, 10000L);
        }else{
            showLocationServiceDisabledDialog();
        }
	}

	
	/**
	 * Reloads the jobs from the profile if the working list is empty. It then clears every
	 * journey's disruptions and delays so the new check fills them from scratch, and starts a
	 * JourneyCheckRequest answered in onResponseReceived. With no jobs, nothing is started.
	 */
	private void refreshTripMonitoringJobsDelaysAndDisruptions() {
		if(tripMonitoringJobs==null || tripMonitoringJobs.isEmpty()){
			tripMonitoringJobs= (ArrayList<TripMonitoringJob>) ProfileManager.getInstance(getActivity().getApplicationContext()).getTripMonitoringJobs().clone();
		}
		if(tripMonitoringJobs!=null && tripMonitoringJobs.size()>0){
            for(TripMonitoringJob job : tripMonitoringJobs) {
				for(TripMonitoringJourney j : job.getJourneys()) {
					j.getDisruptions().clear();
					j.getDelays().clear();
				}
			}
			// The spinner replaces the list only when the monitoring tab is the one on screen.
			if(isVVSTickerTabSelected()) {
	            historyFavoriteProgressLayout.setVisibility(View.VISIBLE);
	            historyFavouritesListView.setVisibility(View.GONE);
			}
			journeyCheckRequest=new JourneyCheckRequest(tripMonitoringJobs,this);
			journeyCheckRequest.start();
		}
	}
	
	/**
	 * Builds the request from the global values rather than the fields. An origin that is missing
	 * or typed "current_position" is replaced by the current position, and a current-position
	 * origin gets the live coordinates copied in.
	 */
	public void requestTrips(){
		Odv originOdv=(Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
		if(originOdv==null || originOdv.getType().equals("current_position")){
			originOdv= GlobalDataManager.getInstance().getCurrentOdv();
		}
		
		Odv destinationOdv=(Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
		
		if(originOdv!=null && originOdv.getType().equals("current_position")){
            Odv currOdv=GlobalDataManager.getInstance().getCurrentOdv();
            originOdv.setCoords(currOdv.getCoordX(), currOdv.getCoordY());
        }
		
		if(originOdv!=null && destinationOdv!=null){
			List<ViaPoint> vias=null; 
			
			if(viaPoint != null){
				vias=new ArrayList<ViaPoint>();
				vias.add(viaPoint);
			}
			
			boolean bikeTakeAlong;
			// With bike take-along on, the stored "trITMOTvalue100" value (default 15) is sent
			// unchanged as both the arrival and departure parameter.
			bikeTakeAlong = prefs.getBoolean("bikeTakeAlong",AppConfig.getInstance().TripSettings_takeBikeAlong);
			HashMap<String, String> customParameters = new HashMap<String, String>();

			if (bikeTakeAlong){
				int mot = prefs.getInt("trITMOTvalue100", 15);
				customParameters.put("trITArrMOTvalue102", String.valueOf(mot));
				customParameters.put("trITDepMOTvalue102", String.valueOf(mot));
			}

			// Add polygo tickets info
			List<String> zones = PolygoCardsRepository.getInstance(getContext()).getValidZonesFromPolygoCards(selectedDateFromPicker);
			if (!zones.isEmpty()) {
				// Each valid zone adds its own zone1 parameter. Zones "1" and "2" give
				// "&genTicketParam=WithoutPossessedTicket:true&network1=vvs&zone1=1&zone1=2".
				StringBuilder message = new StringBuilder("&genTicketParam=WithoutPossessedTicket:true&network1=vvs");
				for (String zone : zones) {
					message.append("&zone1=").append(zone);
				}
				tripHelper.setExtraPolygoTicketsMessage(message.toString());
			}

			// A fixed date sends its time in milliseconds, while live time sends 0L.
			if(didChangeDate){
				tripHelper.requestTrips(originOdv,destinationOdv,vias, selectedDateFromPicker.getTime(), this.isDateArrival, customParameters);
			}else{
				tripHelper.requestTrips(originOdv,destinationOdv,vias, 0L, this.isDateArrival, customParameters);
			}
			
			// The origin and the default interchange zoom level are published for the map.
			GlobalDataManager.getInstance().saveGlobalValue("MapCenter", originOdv);
			
			int zoomLevel=AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
			
			GlobalDataManager.getInstance().saveGlobalValue("MapZoomlevel", zoomLevel);
		}
	}
	

    /**
     * Cuts the text to a character count chosen by screen density, not to the measured view width.
     * At density 2.0 the limit is 25, so a 30-character name becomes its first 25 characters plus
     * "..."; a density of exactly 1.5 still gets 22.
     */
    public void setEllipsizedText(JourneyPlannerEditText view, String text) {
    	      
    	float density = getResources().getDisplayMetrics().density;
        int maxEMS = 0;
        if(density <= 1.5){
        	maxEMS = 22;
        }else if(density <= 2.0){
        	maxEMS = 25;
        }else if(density <= 3.0){
        	maxEMS = 29;
        }else{
        	maxEMS = 33;
        }
  	
        if(text.length() > maxEMS){
        	view.setText(text.substring(0, maxEMS) + "...");
        }else{
            view.setText(text);
        }
        
        Log.e("KA", "Max EMS" + view.getLineCount());
    }

	/**
	 * Reloads the jobs only when the working list differs from the profile's, and only such a
	 * change starts a new journey check. An empty list shows the info text, hides the header and
	 * refreshes the counter, since no check will do it.
	 */
	protected void tripMonitoringTabClicked() {
		boolean isModified=false;
		if(tripMonitoringJobs==null || !tripMonitoringJobs.equals(ProfileManager.getInstance(getActivity().getApplicationContext()).getTripMonitoringJobs())){
			tripMonitoringJobs.clear();
			tripMonitoringJobs = (ArrayList<TripMonitoringJob>) ProfileManager.getInstance(getActivity().getApplicationContext()).getTripMonitoringJobs().clone();	
			isModified=true;
		}
	    historyFavouritesListView.setVisibility(View.VISIBLE);
    	// Refresh list when history or favorites selected.
    	historyFavouriteTripsAdapter.clear();
    	historyFavouriteTripsAdapter.setConnectionsAndNotify(new ArrayList<Connection>(tripMonitoringJobs));
    	historyFavouriteTripsAdapter.notifyDataSetChanged();
    	
    	if(tripMonitoringJobs == null || tripMonitoringJobs.size() == 0){
        	favouritesTripMonitoringInfoText.setText(R.string.trip_monitoring_information_text);
        	favouritesTripMonitoringInfoText.setVisibility(View.VISIBLE);
			tripMonitoringListHeader.setVisibility(View.GONE);
			//No jobs to check, so the counter is refreshed directly
			refreshTripMonitoringJobsCounter();
    	}else{
			    tripMonitoringListHeader.setVisibility(View.VISIBLE);
		        if(isModified){
		        	refreshTripMonitoringJobsDelaysAndDisruptions();
		        }
    	}

		// Opening this tab hides the badge of new notifications.
		rootView.findViewById(R.id.connections_monitoring_jobs_new_notifications).setVisibility(View.GONE);
	
	}

	/**
	 * The code "de" matches the "DE" branch because the check ignores case. The date is also
	 * stored in selectedDateFromPicker, so each tick replaces any earlier value with the current
	 * time.
	 */
	public void updateDate(Date date) {
		String currentDateString = getDateStringFromDate(date, "de");
		dateButton.setLightMiddleText(currentDateString);
		
		if(isDateArrival){
        	dateButton.setBoldTitle(getResources().getString(R.string.arrival));
        }else{
        	dateButton.setBoldTitle(getResources().getString(R.string.departure));
        }
    	
    	selectedDateFromPicker = date;
	}

	@Override
	public void onAborted(HttpRequest request) {
        // Only journey check and add-info aborts restore the list from the spinner. Other aborts
        // are ignored here.
        if (request instanceof JourneyCheckRequest || request instanceof AddInfoRequest) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    historyFavoriteProgressLayout.setVisibility(View.GONE);
                    historyFavouritesListView.setVisibility(View.VISIBLE);
                }
            });
        }
	}

	@Override
	public void onResponseReceived(final HttpRequest request) {
		// Stop search answers reaching this listener come from fireStopFinderRequest, because the
		// deep link lookups use their own listeners. The first match becomes the origin and the
		// calculation starts.
		if(request instanceof StopFinderRequest){
			
			//
			//stopFinderRequest
			//
            StopFinderRequest stopFinderRequest = (StopFinderRequest) request;

            if (stopFinderRequest.getPossibleMatches().size() > 0) {
                final Odv odv = stopFinderRequest.getPossibleMatches().get(0);

                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (isAdded()) {
                            odv.setType("current_location");
                            GlobalDataManager.getInstance().saveGlobalValue(ORIGIN, odv);
			                initOdvs();
                            onCalculateButtonClicked();
                        }
                    }
                });
			} else {
				showInformationDialog(getResources().getString(R.string.gps_error_outside_vvs_area));
			}
			
			mainActivity.hideProgressDialog();
		}else if(request instanceof JourneyCheckRequest){

            // The journey check result replaces the list only if the monitoring tab is visible.
            // Either way an AddInfoRequest follows, whose notes finish the update.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
					// Only if tab is visible we should refresh it... we will not want to refresh a hidden tab
					if(isVVSTickerTabSelected()) {
                        historyFavouriteTripsAdapter.setConnectionsAndNotify(new ArrayList<Connection>(((JourneyCheckRequest) request).getTripMonitoringJobs()));
                    }
                }
            });
			new AddInfoRequest(this).start();

		}else if(request instanceof AddInfoRequest){
			// Notes are rebuilt from scratch, and a repeated id keeps the last note read.
			notes.clear();
			for(Note n:((AddInfoRequest)request).getNotes()){
				notes.put(n.getId(), n);
			}
			
			mainActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                	// The counter is refreshed every time. On the monitoring tab the adapter gets
                	// the notes and the spinner goes; on any other tab the badge counts jobs
                	// inside their monitoring hours that have at least one valid disruption.
                	refreshTripMonitoringJobsCounter();
					if(isVVSTickerTabSelected())
					{
						historyFavouriteTripsAdapter.setNotes(notes);
						historyFavouriteTripsAdapter.notifyDataSetChanged();
                        historyFavoriteProgressLayout.setVisibility(View.GONE);
                        historyFavouritesListView.setVisibility(View.VISIBLE);
                    }
					else
					{
						try{
							int newTripsCounter=0;
							// For example, three jobs where one is outside its hours and one of
							// the others has disruptions give a badge of "1", and a count of 0
							// hides the badge.
							for(Connection conn:tripMonitoringJobs){
                                TripMonitoringJob tmj = (TripMonitoringJob) conn;
                                if(!tmj.isOutsideMonitoringHours()){
                                    if (!tmj.getValidDisruptions(notes).isEmpty()) {
                                        newTripsCounter++;
                                    }
                                }
                            }
							((TextView)rootView.findViewById(R.id.connections_monitoring_jobs_new_notifications)).setText(String.valueOf(newTripsCounter));
							rootView.findViewById(R.id.connections_monitoring_jobs_new_notifications).setVisibility(newTripsCounter==0? View.GONE:View.VISIBLE);
						}catch(Exception e){ }
					}

                }
            });
			
		}
	}

	/**
	 * Counts distinct valid disruptions and delays over all jobs inside their monitoring hours,
	 * using contains and therefore equals. Two jobs sharing one disruption and having one delay
	 * each give 1 + 2 = 3. The number is shown only above zero and only while another tab is
	 * active.
	 */
	private void refreshTripMonitoringJobsCounter() {
		ArrayList<TripMonitoringDisruption> mappedDisruptions=new ArrayList<TripMonitoringDisruption>();
		ArrayList<TripMonitoringDelay> mappedDelays=new ArrayList<TripMonitoringDelay>();
		for(TripMonitoringJob job:tripMonitoringJobs){
				if(!job.isOutsideMonitoringHours()){
					for(TripMonitoringDisruption disr:job.getValidDisruptions(notes)){
						if(!mappedDisruptions.contains(disr)){
							mappedDisruptions.add(disr);
						}
					}
					for(TripMonitoringDelay delay:job.getValidDelays()){
						if(!mappedDelays.contains(delay)){
							mappedDelays.add(delay);
						}
					}
				}
		}
		
		int totalNotices = mappedDisruptions.size() + mappedDelays.size();
		TextView counter = ((TextView)tripMonitoringButton.findViewById(R.id.button_tab_counter));
		counter.setText(String.valueOf(totalNotices));

		if(totalNotices > 0 && !isVVSTickerTabSelected())
			counter.setVisibility(View.VISIBLE);
		else
			counter.setVisibility(View.GONE);
	}

	/**
	 * True when the selected marker belongs to the trip monitoring container.
	 */
	private boolean isVVSTickerTabSelected() {
		return selectedTab.getParent() == tripMonitoringButton;
	}

	/**
	 * Cancelling the progress dialog stops waiting for a position fix.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		GlobalDataManager.getInstance().removeLocationListener(currentPositionListener, false);
	}

	/**
	 * Opens the messages screen for a job, passing the job and its valid disruptions mapped
	 * against the current notes.
	 */
	@Override
	public void onJourneyCheckResultClicked(TripMonitoringJob job) {
		TripMonitoringMessagesFragment tripMonitoringMessagesFragment = new TripMonitoringMessagesFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("TripMonitoringJob", job);
		bundle.putSerializable("Notes",job.getValidDisruptionsAsHashMap(notes));
		tripMonitoringMessagesFragment.setArguments(bundle);
		mainActivity.addFragment(tripMonitoringMessagesFragment);
	}

	/**
	 * Intermediate updates are ignored; only onResponseReceived and onAborted act on requests.
	 */
	@Override
	public void onContentUpdate(HttpRequest request) {
	}
}
