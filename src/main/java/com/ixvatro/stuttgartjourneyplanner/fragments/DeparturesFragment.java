/*
 * Lets the user choose an origin and a departure or arrival time, then opens a departures list for
 * that origin. onResume rebuilds the screen's state from shared global values: the chosen date or
 * live "now" mode, the arrival flag, the saved origin and the last selected tab. It also starts a
 * location listener so the current position can serve as the origin. Pressing calculate goes
 * through requestDepartures. When no origin is chosen, that method first resolves the current
 * position to a named place and then calls itself again, ending in requestDeparturesFromStop,
 * which opens a single or multi departures list. The environment tab runs its own chain: a
 * location fix starts a StopFinderRequest, and onResponseReceived fills the shared list with
 * nearby stops on the UI thread.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.content.DepartureHelper;
import com.ixvatro.efa.http.point.StopFinderRequest;
import com.ixvatro.efa.http.request.wrappers.CurrentPositionNameResolver;
import com.ixvatro.efa.http.request.wrappers.ICurrentPositionNameResolverListener;
import com.ixvatro.efa.http.servinglines.ServingLinesRequest;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.odv.OdvView;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerAppConfig;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.adapters.FavouriteOdvAdapter;
import com.ixvatro.stuttgartjourneyplanner.adapters.SJPOdvListAdapter;
import com.ixvatro.stuttgartjourneyplanner.profile.SJPFavoriteOdv;
import com.ixvatro.stuttgartjourneyplanner.profile.SJPProfileManager;
import com.ixvatro.stuttgartjourneyplanner.utils.ErrorHelper;
import com.ixvatro.stuttgartjourneyplanner.utils.ResourceUtil;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPStateManager;
import com.ixvatro.stuttgartjourneyplanner.views.JourneyPlannerEditText;
import com.ixvatro.stuttgartjourneyplanner.views.StuttgartDatePicker;
import com.ixvatro.stuttgartjourneyplanner.views.WhiteBackgroundButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Implements both the date picker callback and the HTTP listener, so picker results and responses
 * from StopFinderRequest and ServingLinesRequest all arrive in this fragment.
 */
public class DeparturesFragment extends SJPFragment implements StuttgartDatePicker.DatePickerDialogListener, IHttpListener
{
	final static String TAG_DATE_PICKER = "DATE_PICKER";
	/**
	 * Argument key for PointAddingFragment; DEPARTURE is its value and also the global-value key
	 * and argument key under which the chosen origin Odv is stored.
	 */
	static final String POINT_TYPE = "POINT_TYPE";
	static final String DEPARTURE = "Departure";
	static final String MULTI_DEPARTURE = "Multi_Departure";
	
	/**
	 * Same text as the "CurrentLocationUsed" global key that onPause and requestDepartures set and
	 * that initOdvs reads and clears.
	 */
	static final String CURRENT_LOCATION_USED = "CurrentLocationUsed";
	private JourneyPlannerEditText originEditText;
	
	WhiteBackgroundButton dateButton;
	/**
	 * Date shown on the date button and passed on to list fragments. updateDate overwrites it on
	 * every call, so in live "now" mode it holds the latest tick time rather than null.
	 */
	private Date selectedDateFromPicker;
	/**
	 * True when the user fixed a specific time. False means live "now" mode, where
	 * dateTimeRunnable keeps refreshing the button and requests are sent with -1 instead of a
	 * time.
	 */
	private boolean didChangeDate;

	private Button calculateButton;
	RelativeLayout historyButton;
	RelativeLayout favouritesButton;
	RelativeLayout environmentButton;
	/**
	 * Shared by the history and environment tabs; the favourites tab installs its own
	 * FavouriteOdvAdapter instead.
	 */
	protected SJPOdvListAdapter historyFavouriteAdapter;

	/**
	 * Holds the selection indicator view inside the active tab layout, not the tab layout itself.
	 * Code compares its parent or the view itself to work out which tab is active.
	 */
	private View selectedTab;

	private ListView historyFavouritesListView;
	private LinearLayout progressBar;
	private LinearLayout noCurrentLocation;
	private LinearLayout outsideOfVVS;

	private TextView favouriteEmptyMessage;
	private FavouriteOdvAdapter favouriteAdapter;

	/**
	 * Last position delivered to orignCurrentPositionListener. requestDepartures resolves its
	 * name, and requestDeparturesFromStop uses it as a fallback origin.
	 */
	private Odv currentlocation;
	
	/**
	 * Chosen origin; null means the current position should be used as the origin.
	 */
	private Odv departure;
	private View rootView;
	private DepartureHelper departureHelper;
	
	/**
	 * One-shot listener for the environment tab. The first fix starts a nearby-stop search, and
	 * failure swaps the progress panel for the no-position panel.
	 */
	GlobalDataManager.CurrentOdvListener enviromentCurrentPositionListener = new GlobalDataManager.CurrentOdvListener()
	{
		
		@Override
		public void onNewCurrentOdv(Odv location)
		{
			// Removing the listener before searching makes it one-shot, so later fixes do not
			// start further StopFinderRequests.
			GlobalDataManager.getInstance().removeLocationListener(enviromentCurrentPositionListener, false);
			
			fireStopFinderRequest(location);
		}

		@Override
		public void onUpdatesStopped(GlobalDataManager.CurrentOdvListener.LocationErrors reason)
		{
			GlobalDataManager.getInstance().removeLocationListener(enviromentCurrentPositionListener, false);
			progressBar.setVisibility(View.GONE);
			noCurrentLocation.setVisibility(View.VISIBLE);
		}
	};

	public DeparturesFragment()
	{
	}

	/**
	 * Records the current position for the origin. Departures are requested only when
	 * requestDepartures set requestDeparturesOnLocationUpdate while waiting for this fix, so the
	 * routine listener started in onResume does not trigger a request by itself.
	 */
	GlobalDataManager.CurrentOdvListener orignCurrentPositionListener = new GlobalDataManager.CurrentOdvListener()
	{
		public void onNewCurrentOdv(Odv location)
		{
			currentlocation = location;
			mainActivity.hideProgressDialog();
			GlobalDataManager.getInstance().removeLocationListener(orignCurrentPositionListener, false);
			
			if (requestDeparturesOnLocationUpdate)
			{
				requestDepartures();
			}
			
		}
		
		@Override
		public void onUpdatesStopped(GlobalDataManager.CurrentOdvListener.LocationErrors reason)
		{
			GlobalDataManager.getInstance().removeLocationListener(orignCurrentPositionListener, false);
			mainActivity.hideProgressDialog();
			// Clears the waiting flag so a later fix cannot start a request the user no longer
			// expects.
			requestDeparturesOnLocationUpdate = false;
			
			showLocationServiceDisabledDialog();
		}
	};

	/**
	 * Position the nearby-stop search was made around; the UI thread later hands it to the adapter
	 * as odvToCompare.
	 */
	Odv currentPositionOdv;
	ArrayList<Odv> nearStops;
	private boolean isDateArrival = false;
	/**
	 * Refreshes the date button every 10000 ms in "now" mode. It re-posts itself only while
	 * dateTimeUpdateHandler is non-null, so removing its callbacks and nulling the field ends the
	 * loop.
	 */
	Runnable dateTimeRunnable = new Runnable()
	{
		public void run()
		{
			if (dateButton == null)
				return;
			java.util.Date date = Calendar.getInstance().getTime();
			updateDate(date);
			if (dateTimeUpdateHandler != null)
				dateTimeUpdateHandler.postDelayed(this, 10000);	
		}
	};
	
	/**
	 * Null whenever no ticking is active; several methods test it to avoid starting a second loop.
	 */
	Handler dateTimeUpdateHandler = null;
	
	/**
	 * Shows the "now" text unless didChangeDate is set, in which case it shows the formatted date.
	 * It sets the bold title from isDateArrival and always stores the date as
	 * selectedDateFromPicker.
	 */
	public void updateDate(Date date)
	{
		String dateString = getString(R.string.date_text_now);
		if (didChangeDate)
		{
			// "de" matches the case-insensitive "DE" check in getDateStringFromDate; any other
			// value would give a null label.
			dateString = getDateStringFromDate(date, "de");
		}
			
		dateButton.setLightMiddleText(dateString);
		
		if (isDateArrival)
		{
			dateButton.setBoldTitle(getResources().getString(R.string.arrival));
		}
		else
		{
			dateButton.setBoldTitle(getResources().getString(R.string.departure));
		}
		this.selectedDateFromPicker = date;
	}

	/**
	 * Called by StuttgartDatePicker. A changed date stops the ticking and is kept under
	 * "UpdatedDepartureDate" for onResume to reuse. An unchanged date restarts ticking if none is
	 * running and clears that key. The direction is stored as "arr" or "dep".
	 */
	@Override
	public void datePickerDoneButtonClicked(Date date, boolean didChangeDate, boolean isArrival)
	{
		if (didChangeDate)
		{
			if (dateTimeUpdateHandler != null)
			{
				// Cancels any pending tick before the field is nulled; otherwise a queued run
				// could overwrite the fixed date with the current time.
				dateTimeUpdateHandler.removeCallbacks(dateTimeRunnable, null);
				dateTimeUpdateHandler = null;
			}
			
			GlobalDataManager.getInstance().saveGlobalValue("UpdatedDepartureDate", date);
		}
		
		else if (dateTimeUpdateHandler == null)
		{
			dateTimeUpdateHandler = new Handler();
			dateTimeUpdateHandler.post(dateTimeRunnable);
			GlobalDataManager.getInstance().saveGlobalValue("UpdatedDepartureDate", null);
		}
		
		selectedDateFromPicker = date;
		this.didChangeDate = didChangeDate;
		
		// Compared before isDateArrival is overwritten; switching between arrival and departure
		// drops the stored line filters.
		if(isDateArrival != isArrival)
			GlobalDataManager.getInstance().removeGlobalValue("Filters");
		
		isDateArrival = isArrival;
		
		if(isArrival)
			GlobalDataManager.getInstance().saveGlobalValue("DepartureOrArrivalTime", "arr");
		else
			GlobalDataManager.getInstance().saveGlobalValue("DepartureOrArrivalTime", "dep");
		

		updateDate(date);
	}

	/**
	 * Starts a coordinate-based stop search with this fragment as the listener. The result reaches
	 * onResponseReceived or onAborted. The position is kept in a field because the UI-thread
	 * runnable needs it later.
	 */
	private void fireStopFinderRequest(Odv currentPositionOdv)
	{
		this.currentPositionOdv = currentPositionOdv;
		StopFinderRequest request = new StopFinderRequest(true, currentPositionOdv.getCoordX(), currentPositionOdv.getCoordY(), currentPositionOdv.getMapName(), this);
		// Extra parameters go into the request's additional parameter map and must be added before
		// start sends it.
		request.getAdditionalParameters().put("trITMOTvalue100", "15");
		request.getAdditionalParameters().put("useProxFootSearch", "true");
		request.start();
	}

	/**
	 * Formats only when cityName equals "DE" ignoring case, and returns null for any other value.
	 * The pattern is a weekday abbreviation in the default locale, day.month.year, " um ", then
	 * the 24-hour hour:minute.
	 */
	@SuppressLint("SimpleDateFormat") 
	public String getDateStringFromDate(Date date, String cityName)
	{
		String dateString = null;
		if ("DE".equalsIgnoreCase(cityName))
		{
			SimpleDateFormat sdf = new SimpleDateFormat("EE, dd.MM.yyyy");
			dateString = sdf.format(date) + " um ";

			sdf = new SimpleDateFormat("HH:mm");
			dateString = dateString + sdf.format(date);

		}
		return dateString;
	}

	/**
	 * Stops any nearby-stop search and shows the list. It then loads the favourites, sorts them by
	 * label ignoring case, and installs a new adapter each time. The empty message appears when
	 * there are none.
	 */
	protected void onFavouriteTabClicked()
	{
		GlobalDataManager.getInstance().removeLocationListener(enviromentCurrentPositionListener, false);
		historyFavouritesListView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		noCurrentLocation.setVisibility(View.GONE);
		outsideOfVVS.setVisibility(View.GONE);
		ProfileManager manager = SJPProfileManager.getInstance(getActivity().getApplicationContext());
		ArrayList<SJPFavoriteOdv> sjpFavouriteOdvs = ((SJPProfileManager) manager).getFavoriteOdvsWithAdditionalInformation();

		// The list may be null. Only sorting is skipped in that case; the adapter is still built
		// with the null list.
		if (sjpFavouriteOdvs != null)
		{
			Collections.sort(sjpFavouriteOdvs, new Comparator<SJPFavoriteOdv>()
			{
				@Override
				public int compare(SJPFavoriteOdv lhs, SJPFavoriteOdv rhs)
				{
					return lhs.getLabel().compareToIgnoreCase(rhs.getLabel());
				}
			});
		}
		
		favouriteAdapter = new FavouriteOdvAdapter(getActivity(), 0, sjpFavouriteOdvs);
		this.historyFavouritesListView.setAdapter(favouriteAdapter);
		// The list sits inside the root ScrollView, so its height is recomputed after every
		// adapter change.
		ResourceUtil.setListViewHeightBasedOnChildren(historyFavouritesListView);
		
		if (sjpFavouriteOdvs==null || sjpFavouriteOdvs.size() == 0)
		{
			favouriteEmptyMessage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reloads the recent origins into the shared adapter. It clears odvToCompare so entries carry
	 * no reference position, unlike the environment tab.
	 */
	protected void onHistoryTabClicked()
	{
		GlobalDataManager.getInstance().removeLocationListener(enviromentCurrentPositionListener, false);
		historyFavouritesListView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		noCurrentLocation.setVisibility(View.GONE);
		outsideOfVVS.setVisibility(View.GONE);
		ArrayList<Odv> lastOdvs = ProfileManager.getInstance(getActivity().getApplicationContext()).getLastOdvs();

		// The adapter may still hold nearby stops from the environment tab, so it is cleared
		// before refilling.
		historyFavouriteAdapter.clear();
		historyFavouriteAdapter.odvToCompare = null;
		for (Odv odv : lastOdvs)
		{
			historyFavouriteAdapter.addUnfiltered(odv);
		}
		historyFavouriteAdapter.notifyDataSetChanged();
		historyFavouritesListView.setAdapter(historyFavouriteAdapter);
		ResourceUtil.setListViewHeightBasedOnChildren(historyFavouritesListView);
		
		favouriteEmptyMessage.setVisibility(View.GONE);
		
	}

	/**
	 * Shows only the progress panel and, when location services are on, starts the one-shot
	 * environment listener. The listener's result then replaces the progress panel with a list or
	 * an error panel.
	 */
	protected void onEnvironmentTabClicked()
	{
		noCurrentLocation.setVisibility(View.GONE);
		outsideOfVVS.setVisibility(View.GONE);
		historyFavouritesListView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		
		if (GlobalDataManager.getInstance().locationServicesEnabled())
			GlobalDataManager.getInstance().startLocationListeners(enviromentCurrentPositionListener, 10000);
		favouriteEmptyMessage.setVisibility(View.GONE);
		
	}

	/**
	 * Prepares the shared adapter and its click handlers, then always ends by loading history
	 * content. onResume restores the saved tab afterwards. If the favourites indicator is active,
	 * the existing adapter is cleared and reused; otherwise a new one is created.
	 */
	protected void initLastAndFavouriteTrips()
	{
		{
			if ((RelativeLayout) selectedTab.getParent() == favouritesButton){
				historyFavouriteAdapter.clear();
				historyFavouritesListView.setAdapter(historyFavouriteAdapter);
			}
			else
			{
				historyFavouriteAdapter = new SJPOdvListAdapter(getActivity(), R.layout.odv_view_favourite);
				historyFavouritesListView.setAdapter(historyFavouriteAdapter);
			}
			
			// Tapping an entry resets the time to departure "now", stores the entry as the origin
			// and clears line filters. initOdvs then shows the new origin, and the view scrolls
			// back to the top.
			historyFavouriteAdapter.setViewOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
	
					OdvView odvView = (OdvView) v;
					
					isDateArrival = false;
					dateButton.setBoldTitle(getResources().getString(R.string.departure));
					GlobalDataManager.getInstance().saveGlobalValue("DepartureOrArrivalTime", "dep");
					dateButton.setLightMiddleText(getResources().getString(R.string.now));
					didChangeDate = false;
					selectedDateFromPicker = null;
					GlobalDataManager.getInstance().removeGlobalValue("UpdatedDepartureDate");
					
					Odv odv = odvView.getOdv();
					
					// Must be stored before initOdvs, which reads the origin back from this global
					// value.
					GlobalDataManager.getInstance().saveGlobalValue(DEPARTURE, odv);

					GlobalDataManager.getInstance().removeGlobalValue("Filters");
						
					initOdvs();
					ScrollView scrollView = (ScrollView) rootView;
					scrollView.smoothScrollTo(0, 0);
				}
			});
			
			// Offers deletion only outside the environment tab, because nearby stops are not
			// stored entries. Returning false leaves the event unconsumed.
			historyFavouriteAdapter.setViewOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					
					View selectedButton = environmentButton.findViewById(R.id.button_tab_selection_selected);
					if (selectedTab != selectedButton)
						onHistoryFavouriteItemLongClicked(((OdvView) v).getOdv());
					
					return false;
				}
			});
			
			onHistoryTabClicked();
		}
		
		ResourceUtil.setListViewHeightBasedOnChildren(historyFavouritesListView);
	}

	/**
	 * Binds every view and listener. It runs from onCreateView and must finish before onResume,
	 * which clicks the tab buttons and reads the list and panels.
	 */
	private void initLayout(View view)
	{
		favouriteEmptyMessage = (TextView) view.findViewById(R.id.departures_history_favourites_empty_message);
		
		originEditText = (JourneyPlannerEditText) view.findViewById(R.id.departures_origin_textview);
		// Opens PointAddingFragment and passes along the current direction, date mode and date so
		// that screen receives the same time settings.
		originEditText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PointAddingFragment fragment = new PointAddingFragment();
				Bundle arguments = new Bundle();
				arguments.putString(DeparturesFragment.POINT_TYPE, DeparturesFragment.DEPARTURE);
				arguments.putBoolean("isArrival", isDateArrival);
				arguments.putBoolean("didUpdateDate", didChangeDate);
				
				arguments.putSerializable("DepartureDate", selectedDateFromPicker);
				fragment.setArguments(arguments);
				mainActivity.addFragment(fragment);
			}
		});
		
		// A tap on the field's drawable switches the origin to the current position; plain view
		// clicks do nothing here.
		originEditText.drawableClickListener = new JourneyPlannerEditText.JourneyPlannerEditTextClickListener()
		{
			
			@Override
			public void onViewClicked()
			{
			}
			
			@Override
			public void onDrawableClick(JourneyPlannerEditText.JourneyPlannerEditTextClickListener.DrawableType drawableType)
			{
				onOriginCurrLocationButtonClicked();
			}
		};
		
		dateButton = (WhiteBackgroundButton) view.findViewById(R.id.departures_date_picker);
		if (isDateArrival)
		{
			dateButton.setBoldTitle(getResources().getString(R.string.arrival));
		}
		else
		{
			dateButton.setBoldTitle(getResources().getString(R.string.departure));
		}
		dateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onDateButtonClicked();
			}
		});

		calculateButton = (Button) view.findViewById(R.id.departures_calculate_button);
		calculateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onCalculateButtonClicked();
			}
		});

		// Each tab layout holds a title and a selection indicator. Clicking a tab hides the old
		// indicator, shows its own, loads its content and saves the choice as an app preference.
		historyButton = (RelativeLayout) view.findViewById(R.id.departures_history_button);
		TextView text = (TextView) historyButton.findViewById(R.id.button_tab_selection_title);
		text.setText(R.string.history_capital);
		historyButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectedTab.setVisibility(View.INVISIBLE);
				selectedTab = historyButton.findViewById(R.id.button_tab_selection_selected);
				selectedTab.setVisibility(View.VISIBLE);
				onHistoryTabClicked();
				
				// save last selected TAB
				ProfileManager.getInstance().setAppPreference("CONNECTIONS_DEPARTURES_SELECTED_TAB","history");
				
			}
		});
		// History starts as the selected tab; onResume later clicks whichever tab the preference
		// names.
		selectedTab = historyButton.findViewById(R.id.button_tab_selection_selected);
		selectedTab.setVisibility(View.VISIBLE);

		favouritesButton = (RelativeLayout) view.findViewById(R.id.departures_favourites_button);
		text = (TextView) favouritesButton.findViewById(R.id.button_tab_selection_title);
		text.setText(R.string.favourites_capital);
		favouritesButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectedTab.setVisibility(View.INVISIBLE);
				selectedTab = favouritesButton.findViewById(R.id.button_tab_selection_selected);
				selectedTab.setVisibility(View.VISIBLE);
				onFavouriteTabClicked();
				
				// save last selected TAB
				ProfileManager.getInstance().setAppPreference("CONNECTIONS_DEPARTURES_SELECTED_TAB","favourites");
				
			}
		});

		historyFavouritesListView = (ListView) view.findViewById(R.id.departures_history_favourites_list_view);
		// Acts only on SJPFavoriteOdv items. It restores the favourite's saved direction and line
		// filter and resets the time to "now". History and nearby entries are handled by the
		// adapter's own view click listener.
		historyFavouritesListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				GlobalDataManager.getInstance().removeGlobalValue("Filters");

				Odv odv = (Odv) historyFavouritesListView.getItemAtPosition(position);
				if (odv instanceof SJPFavoriteOdv)
				{
					GlobalDataManager.getInstance().saveGlobalValue(DEPARTURE, odv);
					SJPFavoriteOdv favoriteOdv = (SJPFavoriteOdv)odv;
					isDateArrival = favoriteOdv.additionalInformation.isArrival;
					
					if (isDateArrival)
					{
						dateButton.setBoldTitle(getResources().getString(R.string.arrival));
						GlobalDataManager.getInstance().saveGlobalValue("DepartureOrArrivalTime", "arr");
					}
					else
					{
						dateButton.setBoldTitle(getResources().getString(R.string.departure));
						GlobalDataManager.getInstance().saveGlobalValue("DepartureOrArrivalTime", "dep");
					}
					
					dateButton.setLightMiddleText(getResources().getString(R.string.now));
					didChangeDate = false;
					selectedDateFromPicker = null;
					GlobalDataManager.getInstance().removeGlobalValue("UpdatedDepartureDate");
						
					GlobalDataManager.getInstance().removeGlobalValue("Filters");
						
					initOdvs();
					ScrollView scrollView = (ScrollView) rootView;
					scrollView.smoothScrollTo(0, 0);
					
					// Saved after initOdvs on purpose: initOdvs removes "Filters" when
					// "CurrentLocationUsed" is set, and saving earlier would lose the favourite's
					// lines.
					if (favoriteOdv.additionalInformation.lines != null)
						GlobalDataManager.getInstance().saveGlobalValue("Filters", favoriteOdv.additionalInformation.lines);
					
				}
				
			}
		});
		
		// Returns true only when a favourite was handled, which consumes the long press; otherwise
		// the event stays unhandled.
		historyFavouritesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				View selectedButton = environmentButton.findViewById(R.id.button_tab_selection_selected);
				if (selectedTab != selectedButton)
				{
					Odv odv = (Odv) historyFavouritesListView.getItemAtPosition(position);
					if (odv instanceof SJPFavoriteOdv)
					{
						onHistoryFavouriteItemLongClicked(odv);
						return true;
					}
				}
				return false;
			}
		});
		
		environmentButton = (RelativeLayout) view.findViewById(R.id.departures_environment_button);
		text = (TextView) environmentButton.findViewById(R.id.button_tab_selection_title);
		text.setText(R.string.environment_capital);
		environmentButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With location services off, the dialog is shown only for a real user click. The
				// programmatic click from onResume sets environmentButtonInitClicked, and the flag
				// is reset either way. The preference is saved in both branches.
				if(!GlobalDataManager.getInstance().locationServicesEnabled())
				{
					if (!environmentButtonInitClicked)
						showLocationServiceDisabledDialog();
					environmentButtonInitClicked = false;
				}
				else
				{
				
					selectedTab.setVisibility(View.INVISIBLE);
					selectedTab = environmentButton.findViewById(R.id.button_tab_selection_selected);
					selectedTab.setVisibility(View.VISIBLE);
					onEnvironmentTabClicked();
				}
				
				// save last selected TAB
				ProfileManager.getInstance().setAppPreference("CONNECTIONS_DEPARTURES_SELECTED_TAB","environment");
			}
		});

		progressBar = (LinearLayout) view.findViewById(R.id.departures_progressbar_layout);
		noCurrentLocation = (LinearLayout) view.findViewById(R.id.departures_no_current_position_layout);
		outsideOfVVS = (LinearLayout) view.findViewById(R.id.departures_outside_VVS);
	}

	/**
	 * Shows the current-location text, starts the origin listener when services are on, and clears
	 * departure so requestDepartures takes the name-resolving path.
	 */
	private void onOriginCurrLocationButtonClicked()
	{
		if(GlobalDataManager.getInstance().locationServicesEnabled())
			GlobalDataManager.getInstance().startLocationListeners(orignCurrentPositionListener, 10000);
		
		originEditText.setText(getResources().getString(R.string.current_location));
		departure = null;
	}

	/**
	 * Shows the stored origin name unless "CurrentLocationUsed" is set. Otherwise it clears the
	 * origin, the flag and the line filters, and shows the current-location text.
	 */
	protected void initOdvs()
	{
		departure = (Odv) GlobalDataManager.getInstance().getGlobalValue(DEPARTURE);
		if(departure != null && !GlobalDataManager.getInstance().hasGlobalValue("CurrentLocationUsed"))
		{
			String text = departure.getFullName();
			Paint textPaint = originEditText.getPaint();
			// Get screen width in pixels
			DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
			// Integer division runs first: a width of 1080 px gives 1080 / 100 = 10, then 10 * 65
			// = 650 px. A width of 1099 px also gives 650 px.
			int textViewWidth = dm.widthPixels / 100 * 65;
			// When the width rounds down to 0, which happens for screens under 100 px, the text is
			// set without trimming.
			if(textPaint.measureText(text) > textViewWidth && textViewWidth > 0)
			{
				// Drops one trailing character at a time until the text measures within the width,
				// then appends "...".
				while(textPaint.measureText(text) > textViewWidth)
					text = text.substring(0, text.length()-1);
				
				originEditText.setText(text + "...");
				
			}
			else
				originEditText.setText(text);
		}
		else
		{
			departure = null;
			originEditText.setText(getResources().getString(R.string.current_location));
			GlobalDataManager.getInstance().removeGlobalValue("CurrentLocationUsed");
			GlobalDataManager.getInstance().removeGlobalValue("Filters");
			
		}
	}

	/**
	 * The "ERROR_NO_NETWORK" id lets onErrorDialogRetryClicked send the retry back through this
	 * check.
	 */
	protected void onCalculateButtonClicked()
	{
		if(!isNetworkAvailable())
		{
			showServerErrorDialog(0, "ERROR_NO_NETWORK", ErrorHelper.getErrorMessage(getContext(), -2));
		}
		else
			requestDepartures();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		// A retained instance keeps fields such as departure and currentlocation across
		// configuration changes while the view is rebuilt.
		setRetainInstance(true);
		mainActivity = (StuttgartJourneyPlannerMainActivity) getActivity();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.departures, menu);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_departures, container, false);
		// Fresh lists on every view creation, so stop responses collected for an earlier view are
		// not counted again.
		possibleStops = new ArrayList<Odv>();
		stopsWithServingLines = new ArrayList<Odv>();
		
		initLayout(rootView);
		
		((StuttgartJourneyPlannerMainActivity)getActivity()).setActionBarTitle(R.string.navigation_drawer_item_stop);
		
		return rootView;
	}

	/**
	 * Opens the picker with the current direction and date. The picker reports back through
	 * datePickerDoneButtonClicked because this fragment is set as its listener.
	 */
	protected void onDateButtonClicked()
	{
		SJPStateManager.getInstance().changeToState("DatePicker");
		StuttgartDatePicker datePicker = new StuttgartDatePicker();
		datePicker.isArrival = isDateArrival;
		datePicker.listener = this;
		datePicker.shownDate = selectedDateFromPicker;
		datePicker.show(getFragmentManager(), TAG_DATE_PICKER);
	}
	@Override
	protected void onErrorDialogRetryClicked(String errorID)
	{
		
		if ("ERROR_NO_NETWORK".equalsIgnoreCase(errorID)) 
		{
			onCalculateButtonClicked();
		}
		
	}
	
	/**
	 * Confirms deletion of a long-pressed entry. Favourites are removed through SJPProfileManager
	 * and the favourites tab is redrawn. Other entries are removed from the recent origins and the
	 * history list is rebuilt.
	 */
	protected void onHistoryFavouriteItemLongClicked(final Odv odv)
	{
		new AlertDialog.Builder(getActivity())
		.setMessage(odv.getFullNameWithoutPlatform())
		.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if (odv instanceof SJPFavoriteOdv)
				{
					SJPProfileManager.getInstance().removeFavoriteOdvWithAdditionalInformation((SJPFavoriteOdv) odv);
					onFavouriteTabClicked();
				}
				else
				{
					ProfileManager.getInstance().removeLastOdv(odv);
					initLastAndFavouriteTrips();
				}
			}
		}).show();	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    // Handle options menu item selection event
	    int itemId = item.getItemId();
	    if (itemId == R.id.action_new_departure)
	    {
	    	// "Departure" is the same key as DEPARTURE, so initOdvs below finds no origin and
	    	// falls back to the current-location text.
	    	GlobalDataManager.getInstance().removeGlobalValue("Departure");
	    	GlobalDataManager.getInstance().removeGlobalValue("Filters");
	    	
	    	isDateArrival = false;
	    	
	    	dateButton.setBoldTitle(getResources().getString(R.string.departure));
	    	GlobalDataManager.getInstance().saveGlobalValue("DepartureOrArrivalTime", "dep");
	    	dateButton.setLightMiddleText(getResources().getString(R.string.now));
	    	didChangeDate = false;
	    	
	    	initOdvs();
	    	
	    	dateButton.setLightMiddleText(getResources().getString(R.string.now));
	    	didChangeDate = false;
	    	selectedDateFromPicker = null;
	    	GlobalDataManager.getInstance().removeGlobalValue("UpdatedDepartureDate");
	    }
	    else if (itemId == R.id.action_connections)
	    {
	    	mainActivity.changeForegroundStack(0);
	    }
	    else if (itemId == R.id.action_ticket)
	    {
	    	mainActivity.showTicketing();
		}
	    else if (itemId == R.id.action_departure_settings)
	    {
	    	SettingsDepartureFragment settingsDepartureFragment = new SettingsDepartureFragment();
	    	mainActivity.addFragment(settingsDepartureFragment);
	    	
		}
	    
	    return super.onOptionsItemSelected(item);
	}

	
	
	/**
	 * Stops the ticking and both location listeners. If the origin field shows the
	 * current-location text, it records "CurrentLocationUsed" so initOdvs keeps that choice on
	 * return. It also drops "DateTime", so a time handed over by another screen applies to one
	 * resume only.
	 */
	@Override
	public void onPause()
	{
		Log.i("KA", "ConnectionsFragment onPause called");
		if (dateTimeUpdateHandler != null)
		{
			dateTimeUpdateHandler.removeCallbacks(dateTimeRunnable, null);
			dateTimeUpdateHandler = null;
		}
		
		String originText = originEditText.getText().toString();
		if (originText.equals(getResources().getString(R.string.current_location)))
			GlobalDataManager.getInstance().saveGlobalValue("CurrentLocationUsed", true);
		
		GlobalDataManager.getInstance().removeLocationListener(enviromentCurrentPositionListener, false);
		GlobalDataManager.getInstance().removeLocationListener(orignCurrentPositionListener, false);
		
		GlobalDataManager.getInstance().removeGlobalValue("DateTime");
		
		super.onPause();
	}
	

	/**
	 * Responses from ServingLinesRequest accumulate in stopsWithServingLines until their count
	 * matches possibleStops.
	 */
	ArrayList<Odv> possibleStops = new ArrayList<Odv>();
	ArrayList<Odv> stopsWithServingLines = new ArrayList<Odv>();
	/**
	 * Takes results for two request types. Serving lines either open the stop selection, when
	 * several stops are possible, or a departures list directly. Stop finder results fill the
	 * environment list or show the outside-area panel.
	 */
	@Override
	public void onResponseReceived(HttpRequest request)
	{
		if (request instanceof ServingLinesRequest)
		{
			Odv stopWithServingLines = ((ServingLinesRequest)request).getStopWithServingLines();
			if (possibleStops.size() > 1)
			{
				
				// Adds each line's mot type once: lines with mot types 1, 1 and 3 leave available
				// mots holding 1 and 3, assuming neither was there before.
				for (Line line : stopWithServingLines.getServingLines()) {
					if (!stopWithServingLines.getAvailableMots().contains(line.getMotType()))
						stopWithServingLines.addAvailableMot(line.getMotType());
				}
				
				stopsWithServingLines.add(stopWithServingLines);
				// The equality test is true only when the last expected response arrives, so the
				// selection screen opens once with all stops.
				if (stopsWithServingLines.size() == possibleStops.size())
				{
					DepartureStopSelectingFragment departureStopSelectingFragment = new DepartureStopSelectingFragment();
					Bundle arguments = new Bundle();
		
					arguments.putBoolean("isArrival", isDateArrival);
					arguments.putBoolean("didUpdateDate", didChangeDate);
					arguments.putSerializable("TripDate", selectedDateFromPicker);
					arguments.putSerializable(DEPARTURE, departure);
					
					arguments.putSerializable("PossibleStops", stopsWithServingLines);
					departureStopSelectingFragment.setArguments(arguments);
					mainActivity.hideProgressDialog();
					mainActivity.addFragment(departureStopSelectingFragment);
				}
			}
			
			else
			{
				for (Line line : stopWithServingLines.getServingLines()) {
					if (!stopWithServingLines.getAvailableMots().contains(line.getMotType()))
						stopWithServingLines.addAvailableMot(line.getMotType());
				}
					
				ProfileManager.getInstance(getActivity()).updateLastOdv(departure);
				DeparturesListFragment departuresListFragment = new DeparturesListFragment();
				Bundle arguments = new Bundle();
				arguments.putSerializable("DepartureStop", stopWithServingLines);
				arguments.putBoolean("isArrival", isDateArrival);
				arguments.putBoolean("didUpdateDate", didChangeDate);
				arguments.putSerializable("TripDate", selectedDateFromPicker);
				departuresListFragment.setArguments(arguments);
				mainActivity.hideProgressDialog();
				mainActivity.addFragment(departuresListFragment);
			}
		}
		else if (request instanceof StopFinderRequest)
		{
			StopFinderRequest stopFinderRequest = (StopFinderRequest)request;
			if (stopFinderRequest.getPossibleMatches().size() > 0)
			{
				nearStops = stopFinderRequest.getPossibleMatches();
				// Views are touched only through runOnUiThread, and isAdded skips the update once
				// the fragment is detached.
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(isAdded())
						{
							historyFavouriteAdapter.clear();
							// Set before the stops are added, so each entry can be shown relative
							// to the position that was searched around.
							historyFavouriteAdapter.odvToCompare=currentPositionOdv;
							for (int i = 0; i < nearStops.size(); i++)
							{
								historyFavouriteAdapter.addHistoryFavouriteOdv(nearStops.get(i));
							}
							historyFavouriteAdapter.notifyDataSetChanged();
							historyFavouritesListView.setAdapter(historyFavouriteAdapter);
							ResourceUtil.setListViewHeightBasedOnChildren(historyFavouritesListView);
					    	historyFavouritesListView.setVisibility(View.VISIBLE);
					    	progressBar.setVisibility(View.GONE);
					    }
					}
				});
			}
			else
			{
				// No match near the position shows the outsideOfVVS panel in place of the progress
				// panel.
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(isAdded())
						{
							progressBar.setVisibility(View.GONE);
					    	outsideOfVVS.setVisibility(View.VISIBLE);
					    }
					}
				});
			}
		}	
		
		
	}
	
	/**
	 * Restores state in a fixed order: origin listener, date source, direction, date mode, origin
	 * text, list content, saved tab. Only then does it start a calculation when asked, because the
	 * calculation needs the restored origin and date.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		// Keeps currentlocation fresh so requestDepartures can resolve the current position
		// without waiting for a new fix.
		if(GlobalDataManager.getInstance().locationServicesEnabled())
		{
			GlobalDataManager.getInstance().startLocationListeners(orignCurrentPositionListener, 10000);
		}
		SJPStateManager.getInstance().changeToState(getResources().getString(R.string.state_manager_departures_routing_panel));
		boolean startCalculating = false;
		// StartCalculating forces a calculation with the date stored by the picker.
		if (GlobalDataManager.getInstance().hasGlobalValue("StartCalculating"))
		{
			startCalculating = true;
			// The stored date may be null, which leads below to live "now" mode.
			selectedDateFromPicker = (Date) GlobalDataManager.getInstance().getGlobalValue("UpdatedDepartureDate");
			GlobalDataManager.getInstance().removeGlobalValue("StartCalculating");
		}
		// set selected date/time from other fragment
		else if (!GlobalDataManager.getInstance().hasGlobalValue("DateTime"))
		{
			selectedDateFromPicker = (Date) GlobalDataManager.getInstance().getGlobalValue("UpdatedDepartureDate");
		}
		else
		{
			// "DateTime" holds epoch milliseconds as a Long, and its presence alone also starts a
			// calculation.
			selectedDateFromPicker = new Date((Long) GlobalDataManager.getInstance().getGlobalValue("DateTime")); 
			
			startCalculating = true;
		}
		
		// Any stored value other than "dep", compared ignoring case, means arrival; no stored
		// value means departure.
		if (GlobalDataManager.getInstance().hasGlobalValue("DepartureOrArrivalTime"))
		{
			if ("dep".equalsIgnoreCase((String) GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime")))
				isDateArrival = false;
			else
				isDateArrival = true;
		}
		else
			isDateArrival = false;
		
				
		// A null date starts live "now" mode with ticking, while any date fixes the time and marks
		// it as user-chosen.
		if (selectedDateFromPicker == null)
		{
			updateDate(Calendar.getInstance().getTime());
			dateTimeUpdateHandler = new Handler();
			dateTimeUpdateHandler.post(dateTimeRunnable);
			didChangeDate = false;
		}
		else
		{
			didChangeDate = true;
			updateDate(selectedDateFromPicker);
		}
		
		
		// init last and favourite trips
		initOdvs();
		initLastAndFavouriteTrips();
		mainActivity.hideProgressDialog();
		
		// restore last selected TAB
		if ("history".equals(ProfileManager.getInstance().getAppPreference("CONNECTIONS_DEPARTURES_SELECTED_TAB", "history")))
		{
			historyButton.performClick();
		}
		else if ("favourites".equals(ProfileManager.getInstance().getAppPreference("CONNECTIONS_DEPARTURES_SELECTED_TAB", "history")))
		{
			favouritesButton.performClick();
		}
		else if ("environment".equals(ProfileManager.getInstance().getAppPreference("CONNECTIONS_DEPARTURES_SELECTED_TAB", "history")))
		{
			// Marks this click as programmatic so the environment tab does not show the
			// location-services dialog on resume.
			environmentButtonInitClicked = true;
			environmentButton.performClick();
		}
		
		
		if (startCalculating)
		{
			onCalculateButtonClicked();
		}
		
		if (historyFavouritesListView != null)
		{
			// Runs once after the next layout pass, when child views can be measured, and then
			// removes itself so the height is not recomputed on every layout.
			historyFavouritesListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					ResourceUtil.setListViewHeightBasedOnChildren(historyFavouritesListView);
					historyFavouritesListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
		}
		
	}

	/**
	 * Only an aborted stop search is handled: progress is hidden and the no-position panel shown,
	 * on the UI thread and only while the fragment is attached.
	 */
	@Override
	public void onAborted(HttpRequest request)
	{
		if (request instanceof StopFinderRequest)
		{
			mainActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(isAdded())
					{
						progressBar.setVisibility(View.GONE);
						noCurrentLocation.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request)
	{
		
	}
	
	/**
	 * Set only by onResume just before its programmatic environment click; the click handler
	 * clears it again.
	 */
	private boolean environmentButtonInitClicked = false;
	/**
	 * True while requestDepartures waits for a location fix; orignCurrentPositionListener reads it
	 * to resume the request.
	 */
	private boolean requestDeparturesOnLocationUpdate = false;
	
	/**
	 * Clears cached map and departure globals, then branches. With an origin, it opens a
	 * departures list. Without one, it resolves the name of the current position and calls itself
	 * again with the result. With no fix yet, it waits for the origin listener, or shows the
	 * location-services dialog when services are off.
	 */
	public void requestDepartures()
	{
		Log.v("DepartureFragment","Requesting departures...");
		
		GlobalDataManager.getInstance().removeGlobalValue("MapCenter");
		GlobalDataManager.getInstance().removeGlobalValue("LastMapZoomlevel");
		GlobalDataManager.getInstance().removeGlobalValue("LastMapCenter");
		GlobalDataManager.getInstance().removeGlobalValue("Departures");
		
		
		requestDeparturesOnLocationUpdate = false;
		
		if (departure != null)
		{
			mainActivity.hideProgressDialog();
		
			final String EfaKey = ProfileManager.getInstance().getActiveEfaKey();
			// When the active EFA config disables POI departures and the origin is a POI, it
			// returns without opening any list.
			if (AppConfig.getInstance().EfaConfigs.get(EfaKey).DepartureRequest_DisablePOIs && (departure.getType().equals("poi") || departure.getType().equals("any_poi")))
			{
				return;
			}
			
			// Two-step mode picks the multi list for origins that are not stops, have both
			// coordinates set (not -1.0) and whose type is not excluded. Other origins follow the
			// classic-view preference. Example: an "address" origin at 9.1, 48.7 with two-step on
			// always gets the multi list.
			if (AppConfig.getInstance().DepartureRequest_UseTwoStepDepartures && 
				!departure.getType().equals("stop") &&
				!departure.getType().equals("any_stop") &&
				!(departure.getCoordX() == -1.0 || departure.getCoordY() == -1.0) &&
				!AppConfig.getInstance().DepartureRequest_IgnoreTwoStepDeparturesForTypes.contains(departure.getType()))
			{
				requestDeparturesFromStop(true);
			}
			else
			{
				if (ProfileManager.getInstance().getAppPreferences().getBoolean("ACTIVATE_CLASSIC_DEPARTURE_VIEW", StuttgartJourneyPlannerAppConfig.getInstance().Departures_Use_Classic_View))
					requestDeparturesFromStop(false);
				else
					requestDeparturesFromStop(true);
			}
			
			
			return;
		}
		
		mainActivity.showProgressDialog();
		
		ICurrentPositionNameResolverListener listener = new ICurrentPositionNameResolverListener() {
			
			@Override
			public void onResult(Odv odv) {
				// Setting departure before the recursive call makes the second pass take the
				// origin branch.
				departure = odv;
				requestDepartures();
			}
			
			@Override
			public void onAborted(HttpRequest request) {
				mainActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mainActivity.hideProgressDialog();
						if (isAdded())
							showServerErrorDialog(0, "ERROR_NO_NETWORK", ErrorHelper.getErrorMessage(getContext(), -2));
					}
				});
			}
		};
				
		
		CurrentPositionNameResolver request = new CurrentPositionNameResolver(listener);
		
		if (currentlocation != null)
		{
			request.resolveName(currentlocation);
    		// Recorded so initOdvs and onPause keep showing the current-location text instead of
    		// the resolved name.
    		GlobalDataManager.getInstance().saveGlobalValue("CurrentLocationUsed", true);
		}
		else
		{
			if(GlobalDataManager.getInstance().locationServicesEnabled())
			{
				requestDeparturesOnLocationUpdate = true;
				// Starts the origin listener; its first fix calls requestDepartures again because
				// the flag is now set.
				onOriginCurrLocationButtonClicked();
			}
			else
			{
				mainActivity.hideProgressDialog();
				showLocationServiceDisabledDialog();
			}
		}
		
		

	}

	/**
	 * Requires selectedDateFromPicker to be non-null whenever didChangeDate is true; the date is
	 * sent as -1 in "now" mode. It falls back to currentlocation when no origin is set, records
	 * the origin in the recent list, builds the list fragment's arguments and starts the request
	 * before adding the fragment.
	 */
	protected void requestDeparturesFromStop(boolean multiDepartures)
	{
		boolean tripDate = didChangeDate;
		long dateMillis = tripDate ? selectedDateFromPicker.getTime() : -1;
		
		if(departure == null)
		{
			departure = currentlocation;
			// Negative coordinates count as having no usable position, so the dialog is shown and
			// the origin stays null.
			if(departure == null || departure.getCoordX() < 0 || departure.getCoordY() < 0)
			{
				showLocationServiceDisabledDialog();
				departure = null;
				return;
			}
		}
		// The tag is attached before updateLastOdv receives the origin in the next call.
		if(departure.getType().equalsIgnoreCase("current_position"))
			departure.addTag("DONT_SAVE_IN_PROFILE");
		
		ProfileManager.getInstance(getActivity()).updateLastOdv(departure);
		
		Bundle arguments = new Bundle();
		arguments.putSerializable("DepartureStop", departure);
		arguments.putBoolean("isArrival", isDateArrival);
		arguments.putBoolean("didUpdateDate", didChangeDate);
		arguments.putSerializable("TripDate", selectedDateFromPicker);
		
		if (multiDepartures) {
			
			MultiDeparturesListFragment multiDeparturesListFragment = new MultiDeparturesListFragment();
			multiDeparturesListFragment.setArguments(arguments);
			// The helper is built with the list fragment it serves, and the request starts before
			// the fragment is added to the activity.
			departureHelper = new DepartureHelper(getActivity(), multiDeparturesListFragment);
			departureHelper.requestDeparturesForMultiDepartureOdv(departure, dateMillis, isDateArrival);
			mainActivity.addFragment(multiDeparturesListFragment);
			
		}
		else
		{
			DeparturesListFragment departuresListFragment = new DeparturesListFragment(); 
			departuresListFragment.setArguments(arguments);
			departureHelper = new DepartureHelper(getActivity(), departuresListFragment);
			
			// The single-list path uses the same date, direction and arguments but calls
			// requestDeparturesWithoutAssignedStops.
			departureHelper.requestDeparturesWithoutAssignedStops(departure,dateMillis, isDateArrival, -1);
			mainActivity.addFragment(departuresListFragment);
			
			
		}
	}

}
