/*
 * Runs the trip-planning tab: the user picks an origin and a destination from typed suggestions or
 * profile lists, and the screen requests trips, lists them in departure order and opens a detail
 * view of one trip's events. Inputs and results are shared through GlobalDataManager keys such as
 * "Origin", "Destination", "DateTime", "SelectedTrip" and "Trips". The string field state records
 * which layout is on screen and gates key, heartbeat, suggestion and selection handling.
 * TripHelper reports results through onNewTrip, onTripRequestFinished and onTripError, so view
 * work is posted with runOnUiThread and the trips list is guarded by the instance lock.
 * onCreateAsTab must run before anything else, because every view and helper field is created
 * there, and onResume compares the globals with copies taken in onPause to decide whether to
 * recalculate.
 */
package com.ixvatro.template.tabs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.contacts.ContactManager;
import com.ixvatro.common.hermes.ui.HermesActivity;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.sharing.SharingManager;
import com.ixvatro.common.ui.tabs.TabableActivity;
import com.ixvatro.common.ui.views.DateTimeActionBarView;
import com.ixvatro.common.ui.views.ExtendedEditText;
import com.ixvatro.common.ui.views.ToggleButton;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ErrorAssistant;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.content.OdvSuggestHelper;
import com.ixvatro.efa.content.TripHelper;
import com.ixvatro.efa.http.timetable.TimetableRequest;
import com.ixvatro.efa.http.trip.TripResponseHandler;
import com.ixvatro.efa.profile.Connection;
import com.ixvatro.efa.profile.FavoriteConnection;
import com.ixvatro.efa.profile.FavoriteOdv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.sharing.trips.ShareableTripProvider;
import com.ixvatro.efa.sharing.trips.TripChoiceDialog;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.ShoppingCart;
import com.ixvatro.efa.ticketing.TicketPurchaseProgressUpdateArgs;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ui.views.odv.FavoriteOdvListAdapter;
import com.ixvatro.efa.ui.views.odv.OdvListAdapter;
import com.ixvatro.efa.ui.views.odv.OdvView;
import com.ixvatro.efa.ui.views.ticket.TicketView;
import com.ixvatro.efa.ui.views.trip.ConnectionView;
import com.ixvatro.efa.ui.views.trip.FavoriteConnectionListAdapter;
import com.ixvatro.efa.ui.views.trip.TripEventView;
import com.ixvatro.efa.ui.views.trip.TripView;
import com.ixvatro.template.CreateDisruptionReport;
import com.ixvatro.template.DisruptionList;
import com.ixvatro.template.TicketListActivity;
import com.ixvatro.template.TicketListPlainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosted inside an MdvTabActivity: onCreateAsTab receives the host and its view group, and
 * dialogs, intents, tab switches and the action bar all go through mainActivity rather than
 * through this object.
 */
public class TripScreen extends TabableActivity
	implements
		View.OnClickListener,
		MainLoop.HeartbeatListener,
		OdvSuggestHelper.OdvSuggestListener,
		OdvView.ToggleFavoriteListener,
		ConnectionView.ToggleFavoriteListener,
		TripHelper.TripListenerListener,
		GlobalDataManager.DisruptionUpdateListener,
		ITicketingManager.TicketingListener
	{

	/**
	 * Slide types passed to showTripEvents; SLIDE_NONE matches neither animation branch there, so
	 * views appear without a slide when a trip is opened programmatically.
	 */
	protected final static String SLIDE_LEFT = "LEFT";
	protected final static String SLIDE_NONE = "NONE";
	protected final static String SLIDE_RIGHT = "RIGHT";

	/**
	 * Menu item ids; onPrepareOptionsMenu adds only MENU_RESET_TRIP_SCREEN, and its removal loop
	 * over ids 100 down to 0 covers all four values.
	 */
	private static final int MENU_RESET_TRIP_SCREEN = 0;
	private static final int MENU_ADD_ORIGIN_TO_FAVORITES = 1;
	private static final int MENU_ADD_DESTINATION_TO_FAVORITES = 2;
	private static final int MENU_ADD_TRIP_TO_FAVORITES = 3;

	/**
	 * Every input-state name begins with "TripScreen.Input", and most checks test that prefix.
	 * STATE_ODV_INPUT_NO_MATCHES shares the prefix but starts with neither the origin nor the
	 * destination input name, so submitOdv in that state sets neither end.
	 */
	private static final String STATE_ODV_INPUT_NO_MATCHES = "TripScreen.Input.NoMatches";
	private static final String STATE_ERROR_ASSISTANT = "TripScreen.ErrorAssistant";
	private static final String STATE_ORIGIN_INPUT = "TripScreen.Input.Origin";
	private static final String STATE_DESTINATION_INPUT = "TripScreen.Input.Destination";
	private static final String STATE_DATE_CHANGE = "TripScreen.Input.Date";
	private static final String STATE_TIME_CHANGE = "TripScreen.Input.Time";

	public static final String TAB_TAG = "trips";

	/**
	 * The profile-list states begin with "TripScreen.Profile.Origin" or
	 * "TripScreen.Profile.Destination"; submitOdv uses those prefixes to decide which end a tapped
	 * list entry fills.
	 */
	private static final String STATE_SHOW_LAST_ODVS_FOR_ORIGIN = "TripScreen.Profile.Origin.LastOdvs";
	private static final String STATE_SHOW_MY_ODVS_FOR_ORIGIN = "TripScreen.Profile.Origin.MyOdvs";
	private static final String STATE_SHOW_LAST_ODVS_FOR_DESTINATION = "TripScreen.Profile.Destination.LastOdvs";
	private static final String STATE_SHOW_MY_ODVS_FOR_DESTINATION = "TripScreen.Profile.Destination.MyOdvs";
	private static final String STATE_SHOW_MY_TRIPS = "TripScreen.Profile.MyTrips";
	private static final String STATE_SHOW_LAST_TRIPS = "TripScreen.Profile.LastTrips";
	private static final String STATE_SHOW_TRIP_OVERVIEW = "TripScreen.Trips.Overview";
	/**
	 * Protected because the events state is tested in several callbacks: onHeartbeat, onKeyDown,
	 * onNewNote, onNewReport, the share action and onTripRequestFinished.
	 */
	protected static final String STATE_SHOW_TRIP_EVENTS = "TripScreen.Trips.Events";

	/**
	 * Reported to StateManager when the GPS error assistant from handleCurrentPositionErrors is
	 * shown.
	 */
	private static final String STATE_ERROR_ASSISTANT_GPS = "TripScreen.ErrorAssistantGPS";

	/**
	 * The hosting tab activity, set in onCreateAsTab; it supplies the context, the inflater,
	 * showDialogChoice and the action bar controller.
	 */
	protected MdvTabActivity mainActivity;

	/**
	 * rootView is the tab's view group, and each switchTo method clears and re-adds its children.
	 * contentList is reused for trip views, hints, error assistants or trip event views, depending
	 * on the mode.
	 */
	protected LinearLayout rootView = null;
	protected LinearLayout contentList = null;
	/**
	 * In overview mode scrollContent holds the input row, the earlier button, contentList and the
	 * later button, in that order, and scrollView wraps it.
	 */
	private ScrollView scrollView;
	private LinearLayout scrollContent;
	private Button earlierTrips;
	private Button laterTrips;

	/**
	 * connectionList shows the profile trips. odvList shows either the profile places or the live
	 * suggestions, depending on which adapter the current mode sets.
	 */
	private ListView connectionList;
	private ListView odvList;

	/** trip details mode */
	protected LinearLayout additionalTripInfo;
	/**
	 * tripSummaryView sits inside tripEventHeader, which is re-added at the top of contentList
	 * each time a trip's details are drawn.
	 */
	private TripView tripSummaryView;
	/** trip details mode */
	private LinearLayout tripEventHeader;

	/**
	 * Profile adapters are refilled by reloadOdvList and reloadTripList. Their views report taps
	 * to onClick and star toggles to onStateToggled.
	 */
	private FavoriteOdvListAdapter profileOdvListAdapter;
	private FavoriteConnectionListAdapter profileTripListAdapter;

	private TextView hintView;
	/**
	 * While a query runs, this adapter holds only pleaseWaitOdv; onOdvSuggestNewMatch removes it
	 * and appends each match.
	 */
	private OdvListAdapter odvSuggestListAdapter;

	/**
	 * These runnables are posted by the text watchers with a 500 ms delay. Each keystroke first
	 * removes the pending one, so typing "Be" then "Ber" within half a second sends only the "Ber"
	 * query, read from the field when the runnable fires.
	 */
	protected Runnable odvSuggestOriginRunnable = new Runnable() {
		@Override
		public void run() {
			requestPossibleMatchesOrigin();
		}
	};
	protected Runnable odvSuggestDestinationRunnable = new Runnable() {
		@Override
		public void run() {
			requestPossibleMatchesDestination();
		}
	};
	/**
	 * Handler() binds to the looper of the thread that constructs this object, so the delayed
	 * suggestion requests run on that thread.
	 */
	protected Handler odvSuggestHandler = new Handler();
	/**
	 * Given focus by switchToLastOdvsDisplayMode through requestFocusFromTouch, so that neither
	 * input field keeps focus while the profile list is shown.
	 */
	private ImageView dummyView; // a dummy view to get focus after last editing

	/**
	 * Replaced by each showProgressDialog call, which dismisses the previous dialog first;
	 * hideProgressDialog dismisses whichever one is current.
	 */
	protected ProgressDialog progressDialog;
	/**
	 * Null until the first mode switch or screen assigns it; the text watchers test for null
	 * before reading it.
	 */
	protected String state = null;
	/**
	 * Created with this screen as listener, so suggestion results come back through
	 * onOdvSuggestNewMatch and onOdvSuggestFinished.
	 */
	private final OdvSuggestHelper odvSuggest = new OdvSuggestHelper(this);

	private LinearLayout header = null;
	private ImageView nextTripView;
	private ImageView prevTripView;
	private ExtendedEditText originInput = null;
	private ExtendedEditText destinationInput = null;

	private ImageButton returnTripAction;

	private ImageButton shareAction;
	private ToggleButton toggleRefresh;
	private LinearLayout odvInputRow;
	private LinearLayout profileOdvBar;
	private LinearLayout profileTripBar;
	private FavoriteConnectionListAdapter favoriteConnectionListAdapter;
	private final boolean isAutomaticLocationEnabled = true;

	/**
	 * Set by onHeartbeat once a request has gone more than 5 s without server contact. Every new
	 * request resets it, so the slow-server dialog appears at most once per request.
	 */
	private boolean isSlowServerHintShowing = false;

	/**
	 * Reset to false when a suggestion query starts, set to true by the first match, and read by
	 * onOdvSuggestFinished to decide whether to show the no-matches hint.
	 */
	private boolean odvSuggestFoundMatches;
	private TextWatcher originTextWatcher;
	private TextWatcher destinationTextWatcher;
	/**
	 * Snapshots of the shared inputs and trip parameters, taken in onPause and compared in
	 * onResume to decide whether stored trips are still valid.
	 */
	private Odv origin;
	private Odv destination;
	private Long dateTime;
	private String depOrArr;
	private String tripParameters;
	
	/** index of current trip in trips list. needed for moving between trip details */
	private int tripIndex;

	/**
	 * Each slide set moves a view from one full width beside its own position (right for
	 * slideRightAnimation, left for slideLeftAnimation) back to its place over 500 ms.
	 */
	private AnimationSet slideRightAnimation;
	private AnimationSet slideLeftAnimation;

	private ScaleAnimation shrinkAnimation;

	/**
	 * growAnimation scales height from 0 to 1 over 300 ms and is started on each child event view
	 * that showChildTripEvents inserts.
	 */
	private ScaleAnimation growAnimation;

	private RotateAnimation rotateAnimation;
	
	private ImageButton refreshAction;
	private ImageButton createDisruptionAction;
	private DateTimeActionBarView dateTimeAction;
	/**
	 * Wall-clock millisecond stamp of the last notes refresh; it starts at zero, so the first
	 * heartbeat in the events view refreshes at once.
	 */
	private long lastDisruptionUpdate;

	/**
	 * Created in onCreateAsTab with this screen as listener; it issues every trip request and
	 * reports results back through the TripListenerListener callbacks.
	 */
	private TripHelper tripHelper = null;
	/**
	 * Trips of the current result in display order, filled by addOrdered. It is cleared by
	 * requestTrips, showLastCalculatedTrip, the alternative-trip actions and onPause.
	 */
	protected List<Trip> trips = new ArrayList<Trip>();

	/**
	 * Retry from the error assistant: switchToTripDisplayMode clears the screen and requestTrips
	 * reads origin, destination and time again from the globals.
	 */
	private final Runnable reRequestTrip = new Runnable() {

	  @Override
	  public void run() {
			StateManager.getInstance().changeToState("TripScreen.ErrorAssistant.Retry");
			switchToTripDisplayMode();
			requestTrips();
	  }
	};
	/**
	 * The error assistant only appears while trips is empty, so these retries skip clearing the
	 * list. They store the pair in the profile's last trips, reset the slow-server flag so the
	 * hint can return, and let tripHelper rerun its last request with all transport modes.
	 */
	private final Runnable reRequestTripWithAllMOTs = new Runnable() {

	  @Override
	  public void run() {
			StateManager.getInstance().changeToState("TripScreen.ErrorAssistant.RetryWithAllMOTs");
			showProgressDialog();

			Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
			Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");

			ProfileManager.getInstance(mainActivity).updateLastTrip(origin, destination);

			String timeMode = (String) GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
			boolean isArrivalTime = false;
			if (timeMode != null) {
				isArrivalTime = timeMode.equals("arr");
			}

			isSlowServerHintShowing = false;

			tripHelper.requestTripWithAllMOTs();
	  }
	};

	/**
	 * Same retry pattern as above, asking tripHelper to rerun with longer walks; offered when a
	 * short walk duration was set.
	 */
	private final Runnable reRequestTripWithLongerWalks = new Runnable() {

	  @Override
	  public void run() {
			StateManager.getInstance().changeToState("TripScreen.ErrorAssistant.RetryWithLongerWalks");
			showProgressDialog();

			Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
			Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");

			ProfileManager.getInstance(mainActivity).updateLastTrip(origin, destination);

			String timeMode = (String) GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
			boolean isArrivalTime = false;
			if (timeMode != null) {
				isArrivalTime = timeMode.equals("arr");
			}

			isSlowServerHintShowing = false;

			tripHelper.requestTripWithLongerWalks();
	  }
	};

	/**
	 * Same retry pattern, asking tripHelper to rerun without the mobility options; offered when
	 * those options are enabled.
	 */
	private final Runnable reRequestTripWithoutMobilityRestrictions = new Runnable() {

	  @Override
	  public void run() {
			StateManager.getInstance().changeToState("TripScreen.ErrorAssistant.RetryWithoutMobilityRestrictions");
			showProgressDialog();

			Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
			Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");

			ProfileManager.getInstance(mainActivity).updateLastTrip(origin, destination);

			String timeMode = (String) GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");

			isSlowServerHintShowing = false;

			tripHelper.requestTripWithoutMobilityOptions();
	  }
	};

	private final Runnable reRequestWithDifferentSettings = new Runnable() {

	  @Override
	  public void run() {
			StateManager.getInstance().changeToState("TripScreen.ErrorAssistant.RetryWithDifferentSettings");
			showProgressDialog();

			Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
			Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");

			ProfileManager.getInstance(mainActivity).updateLastTrip(origin, destination);

			isSlowServerHintShowing = false;

			tripHelper.requestTripsAndTryDifferentSettings();
	  }
	};

	/**
	 * Position captured by rememberPositionWhenOpeningTripEvents. The report option in
	 * setTripEventClickListener falls back to it when the current position has no valid
	 * coordinates.
	 */
	private final Odv positionWhenOpeningTripDetails = new Odv();

	private final ArrayList<Odv> possibleMatches = new ArrayList<Odv>();

	/**
	 * One of "normal", "earlier" or "later". requestTrips and showLastCalculatedTrip set "normal",
	 * the earlier and later requests set their own names, and addOrdered and onNewTrip branch on
	 * it.
	 */
	private String tripCalculationMode = "normal";

	/**
	 * Inserts one trip into trips by departure stamp, or appends it, then redraws the overview.
	 * Realtime stamps are used unless Trips_DisplayType starts with "DelayOnly". Example: with
	 * trips at 10:05 and 10:20, a 10:10 trip is compared with 10:05 (not later) and then 10:20
	 * (later), so it goes in at index 1. An equal trip met before the insertion point makes the
	 * call return without change.
	 */
	protected synchronized void addOrdered(Trip trip) {
		boolean sortIndividualTransportLast = AppConfig.getInstance().TripOverview_SortITLast;

		// individual transport trips are not added when loading earlier or later trips
		if ((tripCalculationMode.equals("later") || tripCalculationMode.equals("earlier"))
				&& trip.isIndividualTransportTrip()) {
			return;
		}

		String displayType = AppConfig.getInstance().Trips_DisplayType;
		// A null display type counts as realtime; only a value beginning with "DelayOnly" switches
		// the sort to planned stamps.
		boolean useRealtime = !(displayType != null && displayType.startsWith("DelayOnly"));
		long stamp = useRealtime ? trip.getRealtimeDepartureStamp() : trip.getPlannedDepartureStamp();

		boolean inserted = false;
		// With TripOverview_SortITLast on, an individual transport trip skips the scan and is
		// appended. Other trips are inserted before the first later trip or before the first
		// individual transport trip, whichever comes first, so those stay grouped at the end.
		if (!sortIndividualTransportLast || !trip.isIndividualTransportTrip()) {
			for (int i = 0; i < trips.size(); i++) {
				Trip other = trips.get(i);
				if (trip.equals(other)) {
					// already known
					return;
				}
				long otherStamp = useRealtime ? other.getRealtimeDepartureStamp() : other.getPlannedDepartureStamp();
				if (otherStamp > stamp || (sortIndividualTransportLast && other.isIndividualTransportTrip())) {
					trips.add(i, trip);
					inserted = true;
					break;
				}
			}
		}
		if (!inserted) {
			trips.add(trip);
		}

		Trip selectedTrip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTripBeforeUpdate");
		// The overview is not redrawn while walk details or a reselected trip are pending, because
		// onNewTrip then opens the detail view of the matching trip instead.
		if (GlobalDataManager.getInstance().getGlobalValue("AutomaticallyShowWalkDetails") == null
				&& selectedTrip == null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The whole list is rebuilt, since the new trip may have gone to any index and
					// each view's click handler must see the current order.
					contentList.removeAllViews();
					// Holding the instance lock while iterating keeps a concurrent addOrdered,
					// which is synchronized on the same object, from changing trips mid-loop.
					synchronized (TripScreen.this) {
					for (int i = 0; i < trips.size(); i++) {
						Trip listedTrip = trips.get(i);
						TripView tv = new TripView(mainActivity);
						tv.setTrip(listedTrip);
						tv.setPadding(5, 0, 5, 10);
						tv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Trip clickedTrip = ((TripView) v).getTrip();
								// save index of current trip so that we move between trips in the details view
								for (int j = 0; j < trips.size(); j++) {
									// Matched by identity to find the position that showNextTrip
									// and showPeviousTrip step from.
									if (clickedTrip == trips.get(j)) {
										tripIndex = j;
									}
								}
								showTripEvents(clickedTrip, SLIDE_RIGHT);
							}
						});
						contentList.addView(tv);
					}
					}
					contentList.invalidate();
				}
			});
		}
	}

	private void openSoftKeyboard(View viewToFocus) {
		// SHOW_IMPLICIT asks the input method to show the keyboard as a side effect of the touch
		// rather than as an explicit user request.
		InputMethodManager mgr = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(viewToFocus, InputMethodManager.SHOW_IMPLICIT);
	}

	private void closeSoftKeyboard() {
		// Hides the keyboard for rootView's window, then shows the action icons of both input
		// fields again and schedules a redraw of each.
		InputMethodManager mgr = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

		originInput.setActionShown(true);
		originInput.postInvalidate();

		destinationInput.setActionShown(true);
		destinationInput.postInvalidate();
	}

	protected void refreshHeader() {
		// The watchers are detached while the text is set, otherwise afterTextChanged would treat
		// the programmatic text as typing, switch to editing mode and post a suggestion request.
		originInput.removeTextChangedListener(originTextWatcher);
		destinationInput.removeTextChangedListener(destinationTextWatcher);

		Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
		if(origin != null) {
			originInput.setText(origin.getFullName());
		} else {
			originInput.setText("");
			originInput.setActionShown(true);

			
			Odv currentPosition = GlobalDataManager.getInstance().getCurrentOdv();
			// A current position counts only when neither coordinate is -1; then the empty origin
			// field hints at the current location, otherwise at the generic origin prompt.
			if (currentPosition != null && currentPosition.getCoordX() != -1 && currentPosition.getCoordY() != -1) {
				originInput.setHint(ContextProvider.getInstance().getResources().getString(R.string.current_location));
			} else {
				originInput.setHint(I18n.get("OdvInputHint.Origin"));
			}
		}
		
		destinationInput.setHint(I18n.get("OdvInputHint.Destination"));
		Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
		if(destination != null) {
			destinationInput.setText(destination.getFullName());
		} else {
			destinationInput.setText("");
			destinationInput.setActionShown(true);
		}

		originInput.addTextChangedListener(originTextWatcher);
		destinationInput.addTextChangedListener(destinationTextWatcher);
	}

	protected void reloadOdvList() {
		// Reads both profile lists and refills the place adapter; this overload is the one the
		// toggle animations call when they end.
		ArrayList<Odv> lastOdvs = ProfileManager.getInstance(mainActivity.getApplicationContext()).getLastOdvs();
		ArrayList<FavoriteOdv> favoriteOdvs = ProfileManager.getInstance(mainActivity.getApplicationContext()).getFavoriteOdvs();
		reloadOdvList(favoriteOdvs, lastOdvs);
	}

	protected void reloadOdvList(ArrayList<FavoriteOdv> favoriteOdvs, ArrayList<Odv> lastOdvs) {
		// Favourites go first and pinned, then the recent places that are not favourites, so each
		// favourite appears once. Example: favourites [A] and recent [B, A] give A (pinned), B.
		profileOdvListAdapter.clear();
		for (FavoriteOdv favoriteOdv : favoriteOdvs) {
			// make copies as we change the pinned-status here
			FavoriteOdv c = new FavoriteOdv(favoriteOdv);
			c.setPinned(true);
			profileOdvListAdapter.add(c);
		}
		for (Odv lastOdv : lastOdvs) {
			if (!ProfileManager.getInstance().isFavoriteOdv(lastOdv)) {
				profileOdvListAdapter.add(new FavoriteOdv(lastOdv));
			}
		}
	}

	protected void reloadTripList() {
	  // Reads both profile lists and refills the trip adapter; used after deletion and after the
	  // toggle animations.
	  ArrayList<Connection> lastTrips = ProfileManager.getInstance(mainActivity).getLastTrips();
	  ArrayList<FavoriteConnection> favoriteTrips = ProfileManager.getInstance(mainActivity).getFavoriteTrips();
		reloadTripList(favoriteTrips, lastTrips);
	}

	protected void reloadTripList(ArrayList<FavoriteConnection> favoriteTrips, ArrayList<Connection> lastTrips) {
		// Favourite trips go first with their labels and pinned; recent trips that are not
		// favourites follow with an empty label, so no connection appears twice.
		profileTripListAdapter.clear();
		for (FavoriteConnection favoriteTrip : favoriteTrips) {
			// make copies as we change the pinned-status here
			FavoriteConnection c = new FavoriteConnection (favoriteTrip, favoriteTrip.getLabel());
			c.setPinned(true);
			profileTripListAdapter.add(c);
		}
		for (Connection lastTrip : lastTrips) {
			if (!ProfileManager.getInstance().isFavoriteTrip(lastTrip)) {
				profileTripListAdapter.add(new FavoriteConnection(lastTrip, ""));
			}
		}
	}

	@Override
	public void onStateToggled(ConnectionView view, boolean added) {
		if (view != null && view.getConnection() != null) {
			FavoriteConnection trip = (FavoriteConnection) view.getConnection();
			if (added) {
				ProfileManager.getInstance().removeFavoriteTrips(trip);
				trip.setPinned(false);
				view.startAnimation(downAnim);
			} else {
				ProfileManager.getInstance().updateFavoriteTrip(trip.getOrigin(), trip.getDestination(), trip.getVias(),
						trip.getLabel());
				trip.setPinned(true);
				view.startAnimation(upAnim);
			}
		}
	}

	@Override
	public void onStateToggled(OdvView view, boolean added) {
		// Same toggle logic for places; the instanceof check skips views whose place is not a
		// FavoriteOdv, such as plain suggestion entries.
		if (view != null && view.getOdv() != null && view.getOdv() instanceof FavoriteOdv) {
			FavoriteOdv odv = (FavoriteOdv) view.getOdv();
			if (added) {
				ProfileManager.getInstance().removeFavoriteOdv(odv);
				odv.setPinned(false);
				view.startAnimation(downAnim);
			} else {
				ProfileManager.getInstance().updateFavoriteOdv(odv, odv.getFullName());
				odv.setPinned(true);
				view.startAnimation(upAnim);
			}
		}
	}

	/**
	 * Toggle animations built in initAnimations: a 75 px slide up or down together with a
	 * fade-out. Both sets share one AlphaAnimation instance.
	 */
	private AnimationSet upAnim;
	private AnimationSet downAnim;

	protected void initAnimations() {
		// configure slide-in animations (used for screen flips)
		this.slideRightAnimation = new AnimationSet(true);
		Animation am = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		am.setDuration(500);
		this.slideRightAnimation.addAnimation(am);

		this.slideLeftAnimation = new AnimationSet(true);
		am = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		am.setDuration(500);
		this.slideLeftAnimation.addAnimation(am);

		// configure rotation animation
		rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(1);
		rotateAnimation.setRepeatCount(0);
		rotateAnimation.setInterpolator(new LinearInterpolator());

		// animations for showing child trip events
		shrinkAnimation = new ScaleAnimation(1, 1, 1, 0);
		shrinkAnimation.setDuration(300);
		growAnimation = new ScaleAnimation(1, 1, 0, 1);
		growAnimation.setDuration(300);

		// After 300 ms the toggled row has slid 75 px and faded; the end listener then reloads
		// both profile lists so the row reappears in its new pinned or unpinned place.
		Animation translateUp = new TranslateAnimation(0f, 0f, 0f, -75f);
		translateUp.setDuration(300);
		translateUp.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// nothing to do
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// nothing to do
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				reloadOdvList();
				reloadTripList();
			}
		});

		Animation translateDown = new TranslateAnimation(0f, 0f, 0f, 75f);
		translateDown.setDuration(300);
		translateDown.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// nothing to do
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// nothing to do
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				reloadOdvList();
				reloadTripList();
			}
		});

		Animation alphaAnimation = new AlphaAnimation(1f, 0f);
		alphaAnimation.setDuration(300);

		// AnimationSet(false) lets each child keep its own interpolator instead of sharing the
		// set's.
		upAnim = new AnimationSet(false);
		upAnim.addAnimation(translateUp);
		upAnim.addAnimation(alphaAnimation);

		downAnim = new AnimationSet(false);
		downAnim.addAnimation(translateDown);
		downAnim.addAnimation(alphaAnimation);
	}

	@Override
	public void onClick(View view) {
		// Handles taps on rows of the place and trip lists. The waiting placeholder is compared by
		// identity and ignored, and a tapped connection replaces both ends and starts a new
		// request at once.
		if (view instanceof OdvView) {
			Odv odv = ((OdvView) view).getOdv();
			if (odv != this.pleaseWaitOdv) {
				submitOdv(odv);
			}
		} else if (view instanceof ConnectionView) {
			Connection connection = ((ConnectionView) view).getConnection();
			GlobalDataManager.getInstance().saveGlobalValue("Origin", connection.getOrigin());
			GlobalDataManager.getInstance().saveGlobalValue("Destination",
					connection.getDestination());
			switchToTripDisplayMode();
			requestTrips();
		} else if (view instanceof ConnectionView) {
			Connection connection = ((ConnectionView) view).getConnection();
			GlobalDataManager.getInstance().saveGlobalValue("Origin", connection.getOrigin());
			GlobalDataManager.getInstance().saveGlobalValue("Destination",
					connection.getDestination());
			switchToTripDisplayMode();
			requestTrips();
		}
	}

	@Override
	public void onCreateAsTab(MdvTabActivity activity, ViewGroup view, Bundle savedInstanceState) {
		// Wires the tab: it finds the layout views, creates the helpers, action buttons and lists,
		// sets up the input header, builds the trip-detail header and the earlier/later buttons,
		// prepares the hint view and the placeholder place, and creates the animations. Only then
		// does it mark the tab as created.
		this.mainActivity = activity;

		this.rootView = (LinearLayout) view;
		rootView.setOrientation(LinearLayout.VERTICAL);
		rootView.setPadding(5, 5, 5, 5);
		
		this.scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);
		this.scrollContent = (LinearLayout) rootView.findViewById(R.id.scroll_content);
		this.contentList = (LinearLayout) rootView.findViewById(R.id.content_list);
		this.odvInputRow = (LinearLayout) rootView.findViewById(R.id.odv_input_row);

		// Contacts are added as a suggestion source only when OdvSuggest_UseContacts is set.
		if (AppConfig.getInstance().OdvSuggest_UseContacts) {
			odvSuggest.setContactManager(new ContactManager(mainActivity.getApplicationContext()));
		}

		tripHelper = new TripHelper(mainActivity.getApplicationContext(), this);

		// The action bar buttons are created here but placed by updateActionBarActions, which
		// clears and re-adds them on every mode change.
		refreshAction = new ImageButton(mainActivity.getApplicationContext());
		refreshAction.setImageResource(R.drawable.refresh);
		refreshAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StateManager.getInstance().trackEvent("TripScreen", "ActionBarActions", "Refresh", 1);
				Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
				Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
				// Refresh needs a destination; the origin may be missing, because requestTrips
				// then falls back to the current position. The open trip is copied to
				// SelectedTripBeforeUpdate, so the new result reopens that trip when an equal one
				// arrives.
				if (destination != null) {
					if (GlobalDataManager.getInstance().hasGlobalValue("SelectedTrip")) {
						Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
						GlobalDataManager.getInstance().saveGlobalValue("SelectedTripBeforeUpdate",
								trip);
					}
					switchToTripDisplayMode();
					requestTrips();
				} else {
					// dest not set
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mainActivity.getApplicationContext(), I18n.get("NoDestinationGiven"),
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
		shareAction = new ImageButton(mainActivity.getApplicationContext());
		shareAction.setImageResource(R.drawable.share);
		// Builds parallel label and identifier lists from the sharing providers; the choice is
		// matched back to a provider through its type string.
		shareAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharingManager smgr = new SharingManager(mainActivity);
				final ArrayList<ShareableTripProvider> providers = smgr.getSharableTripProviders();

				ArrayList<String> labels = new ArrayList<String>();
				final ArrayList<String> identifiers = new ArrayList<String>();
				for (ShareableTripProvider shareableTripProvider : providers) {
					labels.add(I18n.getProvider(shareableTripProvider.getType()));
					identifiers.add(shareableTripProvider.getType().toString());
				}

				mainActivity.showDialogChoice(I18n.get("ShareHow?"), labels, identifiers,
						new MdvTabActivity.DialogResponseListener() {
							@Override
							public void onItemSelected(String i) {
								for (final ShareableTripProvider provider : providers) {
									if (!i.equals(provider.getType().toString())) {
										continue;
									}

									// In the events view only the selected trip is shared.
									// Otherwise the user picks trips in a TripChoiceDialog, which
									// allows several only when the provider supports multiple
									// trips.
									if (state.equals(STATE_SHOW_TRIP_EVENTS)) {
										Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue(
												"SelectedTrip");
										ArrayList<Trip> tripsArrayList = new ArrayList<Trip>();
										tripsArrayList.add(trip);

										provider.setTrips(tripsArrayList);
										if (provider.share()) {
											Toast.makeText(mainActivity, "Success", Toast.LENGTH_SHORT).show();
										} else {
											Toast.makeText(mainActivity, "Error", Toast.LENGTH_LONG).show();
										}
									} else {
										final TripChoiceDialog dialog = new TripChoiceDialog(mainActivity);
										dialog.setMultipleChoice(provider.areMultipleTripsSupported());
										dialog.setSelectionListener(new TripChoiceDialog.TripSelectionListener() {
											@Override
											public void onTripSelectionCanceled() {
												// no user interaction needed
											}
											@Override
											public void onTripsSelected(List<Trip> trips) {
												provider.setTrips(trips);

												if (provider.share()) {
													Toast.makeText(mainActivity, "Success", Toast.LENGTH_SHORT).show();
												} else {
													Toast.makeText(mainActivity, "Error", Toast.LENGTH_LONG).show();
												}
												dialog.dismiss();
											}
										});
										dialog.show();
									}

									break;
								}
							}

							@Override
							public void onCancel() {
								// no user interaction needed
							}
						});
			}
		});

		returnTripAction = (ImageButton) rootView.findViewById(R.id.return_trip_button);
		// Swaps the ends through submitOrigin and submitDestination, then reads the globals again.
		// Example: origin unset (current position) and destination X give origin X and destination
		// null, so the last-trips list is shown instead of a request.
		returnTripAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StateManager.getInstance().trackEvent("TripScreen", "Buttons", "ReturnTrip", 1);
				Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
				Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");

				submitOrigin(destination);
				submitDestination(origin);

				origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
				destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");

				// A destination of type "current_position" is not requested either, because
				// submitDestination clears its field and only requestTrips' origin handling
				// resolves the current position.
				if (destination != null && !destination.getType().equals("current_position")) {
					switchToTripDisplayMode();
					requestTrips();
				} else {
					switchToLastTripsDisplayMode();
				}
			}
		});

		createDisruptionAction = new ImageButton(mainActivity.getApplicationContext());
		createDisruptionAction.setImageResource(R.drawable.compose);
		createDisruptionAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mainActivity.getApplicationContext(), CreateDisruptionReport.class);
				mainActivity.startActivity(i);
			}
		});

		dateTimeAction = new DateTimeActionBarView(mainActivity.getApplicationContext());
		dateTimeAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Date and time are picked through a dialog owned by the host activity, identified
				// by the id passed here.
				mainActivity.showDialog(1);
			}
		});

		this.odvList = new ListView(mainActivity);
		this.odvList.setCacheColorHint(Color.TRANSPARENT);
		// The -1 values are MATCH_PARENT for both width and height, so the list fills rootView.
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(-1, -1);
		this.odvList.setLayoutParams(layoutParams);
		this.odvList.setVisibility(View.VISIBLE);

		this.profileOdvListAdapter = new FavoriteOdvListAdapter(mainActivity);
		this.profileOdvListAdapter.setViewOnClickListener(this);
		this.profileOdvListAdapter.setToggleFavoriteListener(this);
		this.odvSuggestListAdapter = new OdvListAdapter(mainActivity);
		this.odvSuggestListAdapter.setViewOnClickListener(this);

		// hide the keyboard when the user moves the list
		this.odvList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// the user has interactions with the odvList (through moving)
					closeSoftKeyboard();
				}
				
				return false;
			}
		});

		this.setUpHeader();

		this.tripEventHeader = new LinearLayout(mainActivity);
		// The inflated layout replaces the LinearLayout created on the line before; the summary
		// view and the arrows come from this inflated header.
		this.tripEventHeader = (LinearLayout) mainActivity.getLayoutInflater().inflate(R.layout.trip_event_list_header,
				null);
		this.tripEventHeader.setBackgroundResource(R.drawable.emphasized_bar_background);
		this.tripSummaryView = (TripView) tripEventHeader.findViewById(R.id.trip_summary);
		this.tripSummaryView.init(R.layout.trip_view_centered);
		this.tripSummaryView.setPadding(5, 10, 5, 10);

		// event handling for connectionList
		this.connectionList = new ListView(mainActivity);
		this.connectionList.setCacheColorHint(Color.TRANSPARENT);
		this.profileTripListAdapter = new FavoriteConnectionListAdapter(mainActivity);
		this.profileTripListAdapter.setViewOnClickListener(this);
		this.profileTripListAdapter.setToggleFavoriteListener(this);

		// prepare view switching in trip event details
		this.nextTripView = (ImageView) this.tripEventHeader.findViewById(R.id.next_trip);
		this.nextTripView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNextTrip();
			}
		});
		this.prevTripView = (ImageView) this.tripEventHeader.findViewById(R.id.previous_trip);
		this.prevTripView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPeviousTrip();
			}
		});

		String earlierLabel = I18n.get("Earlier");
		// The arrow's position depends on the label: with a non-empty label the earlier arrow sits
		// above the text, otherwise below it; the later button does the reverse.
		earlierTrips = new Button(mainActivity.getApplicationContext());
		earlierTrips.setText(earlierLabel);
		earlierTrips.setBackgroundDrawable(null);
		if (earlierLabel!=null && earlierLabel.length()>0) {
			earlierTrips.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.arrows_up, 0, 0);
		} else {
			earlierTrips.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.arrows_up);
		}

		earlierTrips.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestEarlierTrips();
			}
		});
		String laterLabel = I18n.get("Later");
		laterTrips = new Button(mainActivity.getApplicationContext());
		laterTrips.setText(laterLabel);
		laterTrips.setBackgroundDrawable(null);
		if (laterLabel!=null && laterLabel.length()>0) {
			laterTrips.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.arrows_down);
		} else {
			laterTrips.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.arrows_down, 0, 0);
		}
		laterTrips.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestLaterTrips();
			}
		});

		// create small views for the profile bar
		this.profileTripBar = (LinearLayout) mainActivity.getLayoutInflater().inflate(R.layout.profile_trip_bar, null);
		this.profileOdvBar = (LinearLayout) mainActivity.getLayoutInflater().inflate(R.layout.profile_odv_bar, null);

		// One hint view is moved between rootView and contentList, so every caller removes it from
		// both before adding it, since a view may have only one parent.
		hintView = new TextView(mainActivity);
		layoutParams = new WindowManager.LayoutParams(-1, -2);
		hintView.setLayoutParams(layoutParams);
		hintView.setTextAppearance(mainActivity, R.style.HintView);
		hintView.setPadding(15, 15, 10, 10);
		if (AppConfig.getInstance().Layout_RTL) {
			hintView.setGravity(Gravity.RIGHT);
		}

		// Uses the same layout params object as hintView: full width and WRAP_CONTENT height.
		additionalTripInfo = new LinearLayout(mainActivity);
		additionalTripInfo.setLayoutParams(layoutParams);

		// Placeholder shown while a suggestion query runs; taps and editor actions compare against
		// it by identity and ignore it.
		pleaseWaitOdv = new Odv();
		pleaseWaitOdv.setName(getApplicationContext().getString(R.string.looking_for_matches));
		pleaseWaitOdv.setIcon(ImageHelper.getBitmap(mainActivity.getApplicationContext(), "please_wait_24"));

		int maxMotDescription = AppConfig.getInstance().TripCalculation_TripOverviewMotCharacterNum;
		// -1 keeps TripView's default limit; any other configured value replaces the shared static
		// limit for all TripView instances.
		if (maxMotDescription != -1) {
			TripView.MAX_MOT_DESCRIPTION_LENGTH = maxMotDescription;
		}

		initAnimations();

		this.setCreated(true);
	}

	// ------------
	// process lifecycle
	// ------------

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the created flag set at the end of onCreateAsTab.
		this.setCreated(false);
	}

	protected void requestTripsFromCurrentPositionOnce() {

		// Used when the origin is the current position but no usable fix exists. It shows the
		// destination and a progress dialog, then listens for up to 60000 ms and calls
		// requestTrips on the first fix with valid coordinates, if no trips have arrived yet.
		Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
		if (destination != null) {
			destinationInput.removeTextChangedListener(destinationTextWatcher);
			destinationInput.setText(destination.getFullName());
			destinationInput.addTextChangedListener(destinationTextWatcher);
		}

		showProgressDialog();

		GlobalDataManager.getInstance().startLocationListeners(new GlobalDataManager.CurrentOdvListener() {

			// tripsRequested belongs to this listener instance, so further position updates in the
			// same session do not start a second request.
			private boolean tripsRequested = false;

			@Override
			public void onNewCurrentOdv(Odv newPosition) {
				if (newPosition.hasValidCoordinates()) {
					hideProgressDialog();
					if (!tripsRequested && trips.size() == 0) {
						tripsRequested = true;
						requestTrips();
					}
				}
			}

			@Override
			public void onUpdatesStopped(GlobalDataManager.CurrentOdvListener.LocationErrors errors) {
				// When updates stop with still no trips and no valid current position, the
				// progress dialog closes and the GPS error assistant replaces it.
				if (trips.size() == 0) {
					Odv currentOdv = GlobalDataManager.getInstance().getCurrentOdv();
					if (!currentOdv.hasValidCoordinates()) {
						Log.w("GPS", "No position found!");
						hideProgressDialog();
						handleCurrentPositionErrors();
					}
				}
			}
		}, 60000);
	}

	protected void handleCurrentPositionErrors() {
		// Builds the GPS error assistant. The default text says the position is outside the map
		// area; when there is no location at all, or its latitude or longitude is -1, the text
		// switches to GPS disabled and a button opens the system location settings.
		StateManager.getInstance().changeToState(STATE_ERROR_ASSISTANT_GPS);

		ArrayList<String> labels = new ArrayList<String>();
		ArrayList<Runnable> runnables = new ArrayList<Runnable>();

		String reason = I18n.get("Error_GPSOutsideOfMapArea.Description");

		Location lastLoc = GlobalDataManager.getInstance().getCurrentLocation();

		// Handle case of no GPS position at all
		if (lastLoc == null || lastLoc.getLatitude() == -1 || lastLoc.getLongitude() == -1) {
			labels.add(I18n.get("ShowGPSSettings"));
			runnables.add(new Runnable() {
				@Override
				public void run() {
					// intent opening system settings on desired page
					Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
					mainActivity.startActivity(intent);
				}
			});

			reason = I18n.get("Error_GPSDisabled.Description");
		}
		View errorAssistant = ErrorAssistant.generateErrorAssistantView(mainActivity, I18n.get("Error_GPS.Header"),
				reason, labels, runnables);

		showHint(errorAssistant);
	}

	// ------------
	// error handling
	// ------------

	protected void handleTripRequestError(int errorCode) {
		// Maps the error code to an assistant view: 0 means no trips, -2 no connection, -4
		// unreadable data, -3 or 400–499 an error reported by the server, 500 and up a server
		// failure; anything else becomes a plain hint with the number. Each assistant except the
		// last offers a retry.
		StateManager.getInstance().changeToState(STATE_ERROR_ASSISTANT);
		if (errorCode == 0) {
			// request the user to request alternatives
			String title = I18n.get("Error_NoTrips.Header");
			String reason = I18n.get("Error_NoTrips.Description");

			ArrayList<String> labels = new ArrayList<String>();
			ArrayList<Runnable> runnables = new ArrayList<Runnable>();

			labels.add(ContextProvider.getInstance().getResources().getString(R.string.retry));
			runnables.add(reRequestTrip);

			// Only the first matching relaxation is offered, checked in this order. Example: with
			// modes excluded and mobility options on, only the all-modes retry appears, with the
			// text for restricted modes.
			if (tripHelper.areMOTsExcluded()) {
				labels.add(I18n.get("RetryWithAllMOTs"));
				runnables.add(reRequestTripWithAllMOTs);
				reason = I18n.get("Error_NoTrips.MOTsRestrictedDescription");
			} else if (tripHelper.areMobilityOptionsEnabled()) {
				labels.add(I18n.get("RetryWithoutMobilityRestrictions"));
				runnables.add(reRequestTripWithoutMobilityRestrictions);
				reason = I18n.get("Error_NoTrips.MobilityRestrictionsDescription");
			} else if (tripHelper.isShortWalkDurationSet()) {
				labels.add(I18n.get("RetryWithLongerWalk"));
				runnables.add(reRequestTripWithLongerWalks);
				reason = I18n.get("Error_NoTrips.ShortWalkDurationDescription");
			}

			View errorAssistant = ErrorAssistant.generateErrorAssistantView(mainActivity, title, reason, labels,
					runnables);

			showHint(errorAssistant);
		} else if (errorCode == -2) {

			ArrayList<String> labels = new ArrayList<String>();
			ArrayList<Runnable> runnables = new ArrayList<Runnable>();
			labels.add(ContextProvider.getInstance().getResources().getString(R.string.retry));
			runnables.add(reRequestTrip);

			Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
			Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
			// When a result for the same origin and destination is stored, an extra button shows
			// it, labelled with the stored date and time, and runs showLastCalculatedTrip.
			long storedResultTimestamp = tripHelper.getLastTripResultStamp(origin, destination);

			if (tripHelper.isLastResultStored(origin, destination)) {
				String lastResult = I18n.get("ShowLastResult")
						+ " ("
						+ DateTimeHelper.getDateString(storedResultTimestamp, mainActivity.getString(R.string.dateformat),
								false)
						+ " "
						+ DateTimeHelper.getTimeString(storedResultTimestamp, mainActivity.getString(R.string.timeformat))
						+ ")";

				labels.add(lastResult);
				runnables.add(showLastCalculatedTrip);
			}

			View errorAssistant = ErrorAssistant.generateErrorAssistantView(mainActivity, ContextProvider.getInstance().getResources().getString(R.string.error_no_connection_to_server_header), ContextProvider.getInstance().getResources().getString(R.string.error_no_connection_to_server_description), labels, runnables);

			showHint(errorAssistant);
		}
		else if (errorCode == -4) {
			// server sent unrecognized data
			ArrayList<String> labels = new ArrayList<String>();
			ArrayList<Runnable> runnables = new ArrayList<Runnable>();
			labels.add(ContextProvider.getInstance().getResources().getString(R.string.retry));
			runnables.add(reRequestTrip);
			labels.add(I18n.get("ContactCustomerService"));
			// Offers a plain-text mail to customer service through a chooser. The body holds
			// origin (falling back to the current position), destination, the requested or current
			// time, the app version and the last trip parameters, so the failing request can be
			// repeated.
			runnables.add(new Runnable() {

				@Override
				public void run() {
					// open default mail app to enable user to contact customer service
					Intent i = new Intent(android.content.Intent.ACTION_SEND);
					i.setType("text/plain");
					i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@helpdesk.example" });
					String subjectText = AppConfig.getInstance().HelpForm_SupportEmail_Header;
					if (subjectText == null) {
						subjectText = "[Support] " + mainActivity.getResources().getString(R.string.app_name) + " (Android)";
					}
					i.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectText);

					Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
					if (origin == null) {
						origin = GlobalDataManager.getInstance().getCurrentOdv();
					}
					Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
					long stamp = DateTimeHelper.now();
					Object dateTimeObject = GlobalDataManager.getInstance().getGlobalValue("DateTime");
					if (dateTimeObject != null) {
						long dateTime = (Long) dateTimeObject;
						stamp = dateTime;
					}

					String version = (String) GlobalDataManager.getInstance().getGlobalValue("Version");
					i.putExtra(android.content.Intent.EXTRA_TEXT, I18n.get("Error_Parsing.Header") + ": "
							+ origin.toString() + " - " + destination.toString() + "\n"
							+ DateTimeHelper.getDateString(stamp, mainActivity.getString(R.string.dateformat), false) + " "
							+ DateTimeHelper.getTimeString(stamp, mainActivity.getString(R.string.timeformat)) + "\nv"
							+ version + "\n\n" + tripHelper.getLastTripParameters());

					mainActivity.startActivity(Intent.createChooser(i, "Send mail..."));
				}
			});

			View errorAssistant = ErrorAssistant.generateErrorAssistantView(mainActivity, I18n.get("Error_Parsing.Header"),
					I18n.get("Error_Parsing.Description"), labels, runnables);

			showHint(errorAssistant);
		}
		else if (errorCode == -3 || (errorCode>=400 && errorCode<500)) {
			// valid response but error reported: display
			ArrayList<String> labels = new ArrayList<String>();
			ArrayList<Runnable> runnables = new ArrayList<Runnable>();
			labels.add(ContextProvider.getInstance().getResources().getString(R.string.retry));
			runnables.add(reRequestTrip);

			Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
			Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
			long storedResultTimestamp = tripHelper.getLastTripResultStamp(origin, destination);

			if (tripHelper.isLastResultStored(origin, destination)) {
				String lastResult = I18n.get("ShowLastResult")
						+ " ("
						+ DateTimeHelper.getDateString(storedResultTimestamp, mainActivity.getString(R.string.dateformat),
								false)
						+ " "
						+ DateTimeHelper.getTimeString(storedResultTimestamp, mainActivity.getString(R.string.timeformat))
						+ ")";

				labels.add(lastResult);
				runnables.add(showLastCalculatedTrip);
			}

			View errorAssistant = ErrorAssistant.generateErrorAssistantView(mainActivity,
					ContextProvider.getInstance().getResources().getString(R.string.error_http4xx_header), ContextProvider.getInstance().getResources().getString(R.string.error_http4xx_description), labels, runnables);

			showHint(errorAssistant);
		} 
		else if (errorCode>=500) {
			// invalid response received: problem with server
			// alternative options: do nothing, retry, show last stored
			ArrayList<String> labels = new ArrayList<String>();
			ArrayList<Runnable> runnables = new ArrayList<Runnable>();
			labels.add(ContextProvider.getInstance().getResources().getString(R.string.retry));
			runnables.add(reRequestTrip);

			Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
			Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
			long storedResultTimestamp = tripHelper.getLastTripResultStamp(origin, destination);

			if (tripHelper.isLastResultStored(origin, destination)) {
				String lastResult = I18n.get("ShowLastResult")
						+ " ("
						+ DateTimeHelper.getDateString(storedResultTimestamp, mainActivity.getString(R.string.dateformat),
								false)
						+ " "
						+ DateTimeHelper.getTimeString(storedResultTimestamp, mainActivity.getString(R.string.timeformat))
						+ ")";

				labels.add(lastResult);
				runnables.add(showLastCalculatedTrip);
			}

			View errorAssistant = ErrorAssistant.generateErrorAssistantView(mainActivity,
					ContextProvider.getInstance().getResources().getString(R.string.error_http5xx_header), ContextProvider.getInstance().getResources().getString(R.string.error_http5xx_description), labels, runnables);

			showHint(errorAssistant);
		}
		else {
			// unknown error
			this.showHint("Unknown error code: " + errorCode);
		}
	}

	private final Runnable showLastCalculatedTrip = new Runnable() {
		@Override
		public void run() {
			// Reloads the stored result for the current pair. The "DateTime" global is set to the
			// stored stamp so the header and any later refresh use that time. The list is cleared
			// and the mode set to "normal" before tripHelper loads the stored results.
			Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
			Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");

			refreshHeader();

			long stamp = tripHelper.getLastTripResultStamp(origin, destination);

			GlobalDataManager.getInstance().saveGlobalValue("DateTime", stamp);
			dateTimeAction.setDateTime(stamp, false);

			switchToTripDisplayMode();

			trips.clear();
			contentList.removeAllViews();

			tripCalculationMode = "normal";

			showProgressDialog();

			tripHelper.loadLastTripResults(origin, destination);
		}
	};

	/**
	 * Called by MainLoop while the screen is resumed. It shows the slow-server dialog, updates the
	 * progress bars of the open trip, and refreshes notes at most once per 60000 ms. Example: last
	 * server contact at t and a heartbeat at t+6000 ms gives diff 6000 > 5000, so the dialog
	 * appears if no trip has arrived.
	 */
	@Override
	public void onHeartbeat(long when) {
		// check if trip request still running
		if (tripHelper.isRequestRunning()) {
			// check if there was an active contact to the server
			long lastServerContact = tripHelper.getLastServerContact();
			long diff = System.currentTimeMillis() - lastServerContact;
			if (!isSlowServerHintShowing && trips.size() == 0 && tripHelper.isRequestRunning() && diff > 5000) {
				// no message after 5 s? show popup
				isSlowServerHintShowing = true;
				showProgressDialog(I18n.get("Error_ServerSlowToRespond"));
			}
		}

		if (state.equals(TripScreen.STATE_SHOW_TRIP_EVENTS)) {
			// update progress of travel status
			updateTripProgress();
		} else {
			// Outside the events view the disruption listener added by showTripEvents is removed,
			// so notes and reports only reach an open trip.
			GlobalDataManager.getInstance().removeDisruptionListener(this);
		}

		if (state.equals(TripScreen.STATE_SHOW_TRIP_EVENTS)) {
			// only refresh every minute
			long now = System.currentTimeMillis();
			if (now - lastDisruptionUpdate > 60000) {
				GlobalDataManager.getInstance().refreshNotes();
				lastDisruptionUpdate = System.currentTimeMillis();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// Back goes from trip details to the overview, from any input state to the last-trips
		// list, and from the overview to the last-trips list after clearing both ends. Search
		// resets the inputs. Unhandled keys return false so the host can handle them, and
		// exceptions are only logged.
		boolean result = false;
		try {
			// ui event handling
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (state.equals(STATE_SHOW_TRIP_EVENTS)) {
					showTripOverview();
					result = true;

				} else if (state.startsWith("TripScreen.Input")) {
					switchToLastTripsDisplayMode();
					result = true;
				} else if (state.equals(STATE_SHOW_TRIP_OVERVIEW)) {
					// return to the last trips list
					GlobalDataManager.getInstance().removeGlobalValue("Origin");
					GlobalDataManager.getInstance().removeGlobalValue("Destination");
					switchToLastTripsDisplayMode();
					result = true;
				}
			}

			if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				// reset controls
				resetInput();
				result = true;
			}
		} catch (Exception e) {
			Log.e("TripScreen", "Exception in onKeyDown(): " + e.toString());
		}
		return result;
	}

	private Odv pleaseWaitOdv;

	@Override
	public void onLongPressed(ConnectionView view) {
		// Offers Delete, plus ShowLastResult when tripHelper returns a stored stamp other than -1.
		// Deleting removes the connection from favourites, if present, and from the recent trips,
		// then reloads the list.
		final FavoriteConnection connection = (FavoriteConnection) view.getConnection();
		ArrayList<String> labels = new ArrayList<String>();
		final ArrayList<String> identifiers = new ArrayList<String>();
		labels.add(I18n.get("Delete"));
		identifiers.add("DeleteConnection");

		final long stamp = tripHelper.getLastTripResultStamp(connection.getOrigin(), connection.getDestination());

		// Add this in case we could retrieve a stored result
		if (stamp != -1) {
			labels.add(I18n.get("ShowLastResult"));
			identifiers.add("ShowLastResult");
		}

		mainActivity.showDialogChoice(connection.getOrigin().getName() + " - " + connection.getDestination().getName(),
				labels, identifiers, new MdvTabActivity.DialogResponseListener() {
					@Override
					public void onItemSelected(String i) {
						if (i.equals("DeleteConnection")) {
							if (ProfileManager.getInstance().isFavoriteTrip(connection)) {
								ProfileManager.getInstance().removeFavoriteTrips(connection);
							}
							ProfileManager.getInstance().removeLastTrips(connection);
							reloadTripList();
						} else if (i.equals("ShowLastResult")) {
							// Sets both ends and the stored time before running
							// showLastCalculatedTrip directly, which reads those globals back.
							GlobalDataManager.getInstance().saveGlobalValue("Origin",
									connection.getOrigin());
							GlobalDataManager.getInstance().saveGlobalValue("Destination",
									connection.getDestination());

							GlobalDataManager.getInstance().saveGlobalValue("DateTime", stamp);
							dateTimeAction.setDateTime(stamp, false);

							showLastCalculatedTrip.run();
						}
					}

					@Override
					public void onCancel() {
						// no user interaction needed
					}
				});
	}

	@Override
	public void onLongPressed(OdvView view) {
		// Offers Delete only; the place is removed from favourites when it is one and from the
		// recent places, then the list is reloaded.
		final Odv odv = view.getOdv();

		ArrayList<String> labels = new ArrayList<String>();
		final ArrayList<String> identifiers = new ArrayList<String>();
		labels.add(I18n.get("Delete"));
		identifiers.add("DeleteOdv");
		mainActivity.showDialogChoice(odv.getName(), labels, identifiers, new MdvTabActivity.DialogResponseListener() {
			@Override
			public void onItemSelected(String i) {
				if (i.equals("DeleteOdv")) {
					if (ProfileManager.getInstance().isFavoriteOdv(odv)) {
						ProfileManager.getInstance().removeFavoriteOdv(odv);
					}
					ProfileManager.getInstance().removeLastOdv(odv);
					reloadOdvList();
				}
			}

			@Override
			public void onCancel() {
				// no user interaction needed
			}
		});
	}

	@Override
	public void onNewNote(Note note) {
		if (state.equals(STATE_SHOW_TRIP_EVENTS)) {
			Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
			if (trip != null) {
				for (PartialTrip partialTrip : trip.getPartialTrips()) {
					if (note.isLineConcerned(partialTrip.getLineName(), partialTrip.getTowardsText())) {
						// generate error message
						showCalculateAlternativeTripDialog(
								I18n.get("NewNoteThreatensYourTrip").replace("<lineName>", partialTrip.getLineName())
										.replace("<noteContent>", note.getHeader()), partialTrip.getLineID());

						showTripEvents(trip, SLIDE_RIGHT);
					}
				}
			}
		}
	}

	@Override
	public void onNewReport(Report report) {
		// Like onNewNote, but only while the trip is under way within 20 minutes either side.
		// Example: departure 10:00 and arrival 10:40 give a window from 9:40 to 11:00. The leg is
		// passed to TripResponseHandler.addReports before the details are redrawn.
		if (state.equals(STATE_SHOW_TRIP_EVENTS)) {
			Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
			if (trip != null) {
				for (PartialTrip partialTrip : trip.getPartialTrips()) {
					if (report.isLineConcerned(partialTrip.getLineName(), partialTrip.getTowardsText())) {
						long now = System.currentTimeMillis();
						// check if trip is underway (20 minutes tolerance)
						if (trip.getRealtimeDepartureStamp() - 1200000L < now
								&& trip.getRealtimeArrivalStamp() + 1200000L > now) {
							// generate message
							showCalculateAlternativeTripDialog(
									I18n.get("NewReportThreatensYourTrip").replaceAll("<lineName>", partialTrip.getLineName())
											.replaceAll("<towards>", partialTrip.getTowardsText())
											.replaceAll("<reportContent>", I18n.get("CommunityDisruptions." + report.getContent())),
									partialTrip.getLineID());

							TripResponseHandler.addReports(partialTrip);
							showTripEvents(trip, SLIDE_RIGHT);
						}
					}
				}
			}
		}
	}

	protected void showCalculateAlternativeTripDialog(final String text, final String lineID) {
		// Builds the dialog on the UI thread from an error-assistant view. Calculating an
		// alternative clears trips, switches to the overview and asks tripHelper for trips without
		// the given line id. Nothing is shown if the generator returns null.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Dialog dialog = new Dialog(mainActivity, R.style.MdvDialogTheme);
				ArrayList<String> labels = new ArrayList<String>();
				final ArrayList<Runnable> runnables = new ArrayList<Runnable>();

				labels.add(I18n.get("CalculateAlternativeTrip"));
				runnables.add(new Runnable() {
					@Override
					public void run() {
						// close generated dialog
						dialog.dismiss();

						// clear existing list
						trips.clear();

						// show progress dialog and request trips
						switchToTripDisplayMode();

						showProgressDialog();
						tripHelper.requestTripsWithoutLine(lineID);
					}
				});

				labels.add(I18n.get("Ignore"));
				runnables.add(new Runnable() {
					@Override
					public void run() {
						// close generated dialog
						dialog.dismiss();
					}
				});

				View view = ErrorAssistant.generateErrorAssistantDialog(mainActivity, I18n.get("Warning"), text, labels,
						runnables);
				if (view != null) {
					dialog.setContentView(view);
					dialog.show();
				}
			}
		});
	}

	@Override
	public void onNewTrip(final Trip trip) {
		// Handles one streamed trip. The first trip closes the progress dialog and, unless walk
		// details or a reselected trip are pending, clears the list, shows the earlier and later
		// buttons and toasts any alternative settings that were used. Later trips in earlier/later
		// mode remove the waiting hint. The trip then goes through addOrdered.
		Object walkDetails = GlobalDataManager.getInstance().getGlobalValue("AutomaticallyShowWalkDetails");
		final Trip selectedTrip = (Trip) GlobalDataManager.getInstance().getGlobalValue(
				"SelectedTripBeforeUpdate");

		if (trips.size() == 0) {
			hideProgressDialog();
			if (!(walkDetails != null || selectedTrip != null)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						contentList.removeAllViews();
						rootView.removeView(hintView);

						earlierTrips.setVisibility(View.VISIBLE);
						laterTrips.setVisibility(View.VISIBLE);

						if (tripHelper.getSettingsAlternativesMode() != null) {
							String hint = I18n.get("SettingAlternativesFound." + tripHelper.getSettingsAlternativesMode());

							Toast.makeText(mainActivity.getApplicationContext(), hint, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		} else {
			// if in later/earlier trips mode, remove the waiting hint
			if (!tripCalculationMode.equals("normal")) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						contentList.removeView(hintView);
					}
				});
			}
		}

		addOrdered(trip);

		// With walk details requested, a walk trip opens at once with its child events expanded
		// through the MaximizeChildTripEvents flag. Its index is read now, before the posted
		// runnable runs, so later insertions cannot move it.
		if (walkDetails != null) {
			if (trip.isWalk()) {
				// this walk needs to be shown directly
				GlobalDataManager.getInstance().saveGlobalValue("MaximizeChildTripEvents", true);

				final int index = trips.indexOf(trip);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						tripIndex = index;
						showTripEvents(trip, SLIDE_NONE);
					}
				});
			}
		}

		// After a refresh the trip equal to the one open before is found and reopened without
		// animation at its new index.
		if (selectedTrip != null) {
			if (trip.equals(selectedTrip)) {
				final int index = trips.indexOf(trip);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// found a match - this will be shown
						tripIndex = index;
						showTripEvents(trip, SLIDE_NONE);
					}
				});
			}
		}
	}

	@Override
	public void onOdvSuggestFinished() {
		// Only in input states: when the query ended without a match, a hint is shown and the
		// state becomes the no-matches state, which still starts with "TripScreen.Input".
		if (state.startsWith("TripScreen.Input")) {
			if (odvSuggestFoundMatches == false) {
				showHint(I18n.get("Error_NoOdvsFound"));
				state = STATE_ODV_INPUT_NO_MATCHES;
				StateManager.getInstance().changeToState(state);
			}
		}
	}

	@Override
	public void onOdvSuggestNewMatch(String query, final Odv match) {
		// Each match removes the placeholder and re-attaches odvList directly under rootView,
		// removing contentList, before appending the match. The removals keep the list from having
		// two parents.
		odvSuggestFoundMatches = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				odvSuggestListAdapter.remove(pleaseWaitOdv);

				rootView.removeView(odvList);
				rootView.removeView(contentList);
				contentList.removeView(odvList);

				rootView.addView(odvList);
				odvSuggestListAdapter.add(match);
			}
		});
	}

	@Override
	public void onOdvSuggestError(String message, String rawMessage) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handles only the reset item and returns false in every case.
		if (item.getItemId() == MENU_RESET_TRIP_SCREEN) {
			resetInput();
		}

		return false;
	}

	// ------------
	// process lifecycle
	// ------------

	@Override
	public void onPause() {
		// Stops the heartbeat, ticketing and disruption callbacks and snapshots the shared inputs
		// for onResume. It records this tab as the last major tab and clears trips, so a resume
		// normally takes the no-trips branch there.
		super.onPause();
		MainLoop.getInstance().removeListener(this);
		TicketingManager.getInstance().removeTicketingListener(this);
		GlobalDataManager.getInstance().removeDisruptionListener(this);
		// backup values
		origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
		destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
		dateTime = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
		depOrArr = (String) GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
		tripParameters = ProfileManager.getInstance().getTripParameterString();

		ProfileManager.getInstance().setAppPreference("LastMajorTab", TAB_TAG);

		trips.clear();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// clear old menu
		for (int x = 100; x >= 0; x--) {
			menu.removeItem(x);
		}

		final Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
		final Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");

		if (origin != null || destination != null) {
		  MenuItem item = menu.add(0, MENU_RESET_TRIP_SCREEN, 0, I18n.get("New"));
		  item.setIcon(R.drawable.compose);
		}

		return true;
	}

	@Override
	public void onResume() {
		// Re-registers the listeners and redraws the header. It replays a beamed response if
		// present, otherwise compares the current inputs with the onPause snapshots to either
		// recalculate or replay the stored "Trips".
		super.onResume();

		if (AppConfig.getInstance().Trips_SuppressDepArrChoice) {
			GlobalDataManager.getInstance().saveGlobalValue("DateTimeSupressDepArr", true);
		} else {
			GlobalDataManager.getInstance().saveGlobalValue("DateTimeSupressDepArr", false);
		}

		MainLoop.getInstance().addListener(this);
		TicketingManager.getInstance().addTicketingListener(this);

		refreshHeader();
		updateActionBarActions();
		
		String tripResponseXML = (String) GlobalDataManager.getInstance().getGlobalValue("BeamedTripResponse");
		// A beamed response is parsed through tripHelper's fakeTripRequest. Origin and destination
		// are taken from the first entry of the "Trips" global, and the overview is shown before
		// returning early.
		if (tripResponseXML != null) {
			showProgressDialog();
			tripHelper.fakeTripRequest(tripResponseXML);
			
			ArrayList<Trip> beamedTrips = (ArrayList<Trip>) GlobalDataManager.getInstance().getGlobalValue("Trips");
			if (beamedTrips != null && beamedTrips.size()>0) {
				Trip oneTrip =  beamedTrips.get(0);
				
				GlobalDataManager.getInstance().saveGlobalValue("Origin", oneTrip.getOrigin());
				GlobalDataManager.getInstance().saveGlobalValue("Destination", oneTrip.getDestination());
				refreshHeader();
			}

			showTripOverview();
			return;
		}

		// are we dealing with bare x/y values or a pre-selected origin
		Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
		Odv currentOdv = GlobalDataManager.getInstance().getCurrentOdv();
		// A missing origin is treated as the current position when both coordinates differ from
		// -1.
		if (origin == null && currentOdv != null) {
			if (currentOdv.getCoordX() != -1 && currentOdv.getCoordY() != -1) {
				origin = currentOdv;
			}
		}
		
		Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");

		String timeMode = (String) GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
		boolean isArrivalTime = false;
		if (timeMode != null) {
			isArrivalTime = timeMode.equals("arr");
		}

		boolean odvOrTimingWereChanged =false;

		Long dateTime = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
		// A stored time that differs from now in its formatted date or time string counts as a
		// user choice. Example: 08:15 stored and 08:20 now give different time strings, so the
		// time is kept; equal strings lead to the global being removed below, so the next request
		// uses the current time.
		if (dateTime != null) {
			dateTimeAction.setDateTime(dateTime, isArrivalTime);

			String now = DateTimeHelper.getDateString(System.currentTimeMillis(), mainActivity.getString(R.string.dateformat), false);
			String tripDate = DateTimeHelper.getDateString(dateTime, mainActivity.getString(R.string.dateformat), false);
			if (!now.equals(tripDate)) {
				odvOrTimingWereChanged = true;
			}

			String nowTime = DateTimeHelper.getTimeString(System.currentTimeMillis(),
					mainActivity.getString(R.string.timeformat));
			String tripTime = DateTimeHelper.getTimeString(dateTime, mainActivity.getString(R.string.timeformat));

			if (!nowTime.equals(tripTime)) {
				odvOrTimingWereChanged = true;
			}
		} else {
			// no dateTime selected -> use current time
			dateTimeAction.setDateTime(System.currentTimeMillis(), isArrivalTime);
		}

		// Switching between departure and arrival since the pause also counts as a change of
		// timing.
		if (this.depOrArr != null) {
			if (this.depOrArr.equals(timeMode)== false) {
				// departure or arrival time was manually changed
				odvOrTimingWereChanged = true;
			}
		}

		if (this.dateTime != dateTime) {
			odvOrTimingWereChanged = true;
		}

		if (odvOrTimingWereChanged == false) {
			// reset dateTime global value so that the next request uses the current time
			GlobalDataManager.getInstance().removeGlobalValue("DateTime");
		}
		
		String tripParameters = ProfileManager.getInstance().getTripParameterString();

		// Stored trips are reused only when the origin is unset, the current position or equal to
		// the snapshot ignoring names, the destination equals the snapshot, the timing did not
		// change, and the trip parameter string is unchanged. Anything else recalculates.
		boolean calculateTrip = true;
		if ( (origin == null || origin.getType().equals("current_position")
				|| (this.origin != null && origin.equalsIgnoreName(this.origin))) &&
			 this.destination != null && destination != null && destination.equalsIgnoreName(this.destination) &&
				odvOrTimingWereChanged == false &&
				this.tripParameters != null && this.tripParameters.equals(tripParameters)) {
			calculateTrip = false;
		} 

		// This local list shadows the field; this.trips is the screen's list, which is normally
		// empty here because onPause cleared it.
		ArrayList<Trip> trips = (ArrayList<Trip>) GlobalDataManager.getInstance().getGlobalValue("Trips");

		// ui state management
		if (this.trips.size() == 0) {
			// no trip calculated
			if (trips != null && calculateTrip == false) {
				// go for last calc one
				for (Trip trip : trips) {
					// Replaying through onNewTrip keeps the sorting and the view handling of live
					// results.
					onNewTrip(trip);
				}
				
				Trip tripSelected = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
				if (tripSelected != null) {
					this.showTripEvents(tripSelected, SLIDE_NONE);
				} else {
					switchToTripDisplayMode();
				}
			} else {
				// ok, lets re-calculate
				if (destination != null) {
					switchToTripDisplayMode();
					requestTrips();
				} else {
					switchToLastTripsDisplayMode();
				}
			}
		} else {
			// trips calculated
			if (calculateTrip == true) {
				switchToTripDisplayMode(); // please wait
				requestTrips(); // ok, lets start requesting
			}
		}

		// A resume that finds an input or destination state falls back to the last-trips list,
		// since the suggestion views are not rebuilt here.
		if (state.startsWith("TripScreen.Input") || state.startsWith("TripScreen.Destination")) {
			switchToLastTripsDisplayMode();
		}

		updateActionBarActions();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Nothing is added to the bundle; the screen restores from GlobalDataManager and the
		// onPause snapshots.
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStartIntent(final Intent intent) {
	    // Starts the activity on the UI thread. When none can handle the intent, a dialog names
	    // the missing app from the intent extras and offers the store app page for its package,
	    // falling back to the store's web page when no store app handles the first link.
	    runOnUiThread(new Runnable() {

		      @Override
		      public void run() {
		        try {
		          mainActivity.startActivity(intent);
		        } catch (ActivityNotFoundException e) {
		          final String ticketAppPackage = intent.getStringExtra("com.ixvatro.ticketing.MissingAppPackage");
		          String ticketAppName = intent.getStringExtra("com.ixvatro.ticketing.MissingAppName");

		          // activity not found, thus offer to install the missing app
		          AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
		          builder.setTitle(R.string.information);
		          builder.setMessage(mainActivity.getString(R.string.ticketing_missing_app).replace("$APP_NAME$", ticketAppName));
		          builder.setPositiveButton(R.string.google_play, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {

		              try {
		                mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ticketAppPackage)));
		              } catch (android.content.ActivityNotFoundException anfe) {
		                mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
		                    + ticketAppPackage)));
		              }
		            }
		          });
		          builder.setNegativeButton(android.R.string.cancel, null);
		          builder.create().show();
		        }
		      }
		   });
	}

	/** lifecycle method #1 for trip event details view */
	protected void rememberPositionWhenOpeningTripEvents() {
		// Records where the user was on opening a trip's details. With no valid fix it listens for
		// 3000 ms, copying the first valid fix, and sets -1, -1 when updates stop.
		Odv position = GlobalDataManager.getInstance().getCurrentOdv();
		if (position.hasValidCoordinates() == false) {
			GlobalDataManager.getInstance().startLocationListeners(new GlobalDataManager.CurrentOdvListener() {
				@Override
				public void onNewCurrentOdv(Odv newPosition) {
					if (newPosition.hasValidCoordinates()) {
						positionWhenOpeningTripDetails.setCoords(newPosition.getCoordX(), newPosition.getCoordY());
					}
				}

				@Override
				public void onUpdatesStopped(GlobalDataManager.CurrentOdvListener.LocationErrors errors) {
					positionWhenOpeningTripDetails.setCoords(-1, -1);
				}
			}, 3000);
		} else {
			positionWhenOpeningTripDetails.setCoords(position.getCoordX(), position.getCoordY());
		}
	}

	public void requestEarlierTrips() {
		// Needs at least one listed trip, and an origin (the stored one or the current position)
		// and a destination. It asks tripHelper for earlier trips, sets the map centre and zoom,
		// and shows an inline wait hint at the top of the list instead of the progress dialog.
		if (trips.size() == 0) {
			// nothing to rebuild query from
			return;
		}

		tripCalculationMode = "earlier";

		Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
		if (origin == null) {
			origin = GlobalDataManager.getInstance().getCurrentOdv();
		}

		Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
		if (origin == null || destination == null) {
			return;
		}
		ProfileManager.getInstance(mainActivity).updateLastTrip(origin, destination);

		// reset slow server hint state
		this.isSlowServerHintShowing = false;
		// request earlier trips
		this.tripHelper.requestEarlierTrips(2);

		GlobalDataManager.getInstance().saveGlobalValue("MapCenter", origin);
		int zoomLevel = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
		GlobalDataManager.getInstance().saveGlobalValue("MapZoomlevel", Integer.valueOf(zoomLevel));

		this.hideProgressDialog();
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				contentList.removeView(hintView);
				rootView.removeView(hintView);
				hintView.setText(ContextProvider.getInstance().getResources().getString(R.string.please_wait_with_dots));
				contentList.addView(hintView, 0);
				contentList.requestLayout();
			}
		});
	}

	public void requestLaterTrips() {
		// Mirror of requestEarlierTrips; the inline wait hint is appended at the bottom, next to
		// the later button.
		if (trips.size() == 0) {
			// nothing to rebuild query from
			return;
		}

		tripCalculationMode = "later";

		Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
		if (origin == null) {
			origin = GlobalDataManager.getInstance().getCurrentOdv();
		}

		Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
		if (origin == null || destination == null) {
			return;
		}
		ProfileManager.getInstance(mainActivity).updateLastTrip(origin, destination);

		// reset slow server hint state
		this.isSlowServerHintShowing = false;
		// request later trips
		this.tripHelper.requestLaterTrips(2);

		GlobalDataManager.getInstance().saveGlobalValue("MapCenter", origin);
		int zoomLevel = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
		GlobalDataManager.getInstance().saveGlobalValue("MapZoomlevel", Integer.valueOf(zoomLevel));

		this.hideProgressDialog();
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				contentList.removeView(hintView);
				rootView.removeView(hintView);
				hintView.setText(ContextProvider.getInstance().getResources().getString(R.string.please_wait_with_dots));
				contentList.addView(hintView);
				contentList.requestLayout();
			}
		});
	}

	public void requestPossibleMatchesDestination() {

		if (state.startsWith("TripScreen.Input")) {
			String query = destinationInput.getText().toString();

			odvSuggestFoundMatches = false;
			odvSuggest.requestMatches(query);

			odvSuggestListAdapter.clear();
			odvSuggestListAdapter.add(pleaseWaitOdv);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					contentList.removeAllViews();
					rootView.removeView(hintView);
					rootView.removeView(contentList);
					rootView.requestLayout();
				}
			});
		}
	}

	public void requestPossibleMatchesOrigin() {
		// Same as the destination variant, reading the origin field.
		if (state.startsWith("TripScreen.Input")) {
			String query = originInput.getText().toString();
			odvSuggestFoundMatches = false;

			odvSuggest.requestMatches(query);

			odvSuggestListAdapter.clear();
			odvSuggestListAdapter.add(pleaseWaitOdv);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					contentList.removeAllViews();
					rootView.removeView(hintView);
					rootView.removeView(contentList);
					rootView.requestLayout();
				}
			});
		}
	}

	public void requestTrips() {
		// Starts a fresh trip request from the shared globals. A missing or current-position
		// origin is replaced by the current position. The list, the map state and the selected
		// trip are cleared before requesting.
		Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
		if (origin == null || origin.getType().equals("current_position")) {
			origin = GlobalDataManager.getInstance().getCurrentOdv();
		} 
			
		// without a usable origin we have to wait for a current position
		boolean usingCurrentPosition = !(origin != null
				&& (!origin.getType().equals("current_position") || origin.hasValidCoordinates()));

		Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");

		// clear old trips
		this.trips.clear();
		contentList.removeAllViews();

		// reset trip calculation mode
		this.tripCalculationMode = "normal";

		GlobalDataManager.getInstance().removeGlobalValue("MapCenter");
		GlobalDataManager.getInstance().removeGlobalValue("LastMapZoomlevel");
		GlobalDataManager.getInstance().removeGlobalValue("LastMapCenter");

		GlobalDataManager.getInstance().removeGlobalValue("SelectedTrip");

		SharedPreferences profilePrefs = ProfileManager.getInstance().getAppPreferences();
		// Outside exact positioning, a missing fix leads to waiting for one, and that waiting path
		// calls this method again once a position arrives.
		String positioningMode = profilePrefs.getString("positioningMode", "POSITIONING_LOW_POWER");

		// request a precise position if needed!
		if (usingCurrentPosition && positioningMode.equals("POSITIONING_EXACT") == false) {
			// we will retrigger our requestTrips() function as soon as we get a new position
			this.requestTripsFromCurrentPositionOnce();
		} else {
			if (origin != null) {
				originInput.removeTextChangedListener(originTextWatcher);

				if (origin.getType().equals("current_position")) {
					originInput.setText(ContextProvider.getInstance().getResources().getString(R.string.current_location));
				} else {
					originInput.setText(origin.getFullName());
				}

				originInput.addTextChangedListener(originTextWatcher);
			}

			if (destination != null) {
				destinationInput.removeTextChangedListener(destinationTextWatcher);
				destinationInput.setText(destination.getFullName());
				destinationInput.addTextChangedListener(destinationTextWatcher);
			}
			
			// Writes the latest current coordinates into the current-position origin object just
			// before it is sent.
			if (origin != null && origin.getType().equals("current_position")) {
				Odv currentOdv = GlobalDataManager.getInstance().getCurrentOdv();
				origin.setCoords(currentOdv.getCoordX(), currentOdv.getCoordY());
			}

			Long dateTime = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
			long stamp = -1;
			if (dateTime != null) {
				stamp = dateTime.longValue();
			}

			// Both ends are needed. Identical ends, compared ignoring names, give a hint and no
			// request; otherwise the pair goes to the recent trips and the request carries the
			// stored time, or -1 when none is set, plus the departure or arrival flag.
			if (origin != null && destination != null) {
				if (origin.equalsIgnoreName(destination)) {
					showHint(I18n.get("Error_OriginAndDestinationIdentical"));
					return;
				}

				showProgressDialog();

				ProfileManager.getInstance(mainActivity).updateLastTrip(origin, destination);

				String timeMode = (String) GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
				boolean isArrivalTime = false;
				if (timeMode != null) {
					isArrivalTime = timeMode.equals("arr");
				}

				// clear timeout state
				this.isSlowServerHintShowing = false;
				// request trips
				this.tripHelper.requestTrips(origin, destination, stamp, isArrivalTime);

				GlobalDataManager.getInstance().saveGlobalValue("MapCenter", origin);
				int zoomLevel = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
				GlobalDataManager.getInstance().saveGlobalValue("MapZoomlevel",
						Integer.valueOf(zoomLevel));
			}
		}
	}

	protected void resetInput() {
		// reset controls
		GlobalDataManager.getInstance().removeGlobalValue("Origin");
		GlobalDataManager.getInstance().removeGlobalValue("Destination");

		refreshHeader();
		switchToLastTripsDisplayMode();
	}

	protected void resetViews() {
		// Leaves only the header inside rootView.
		rootView.removeAllViews();
		rootView.addView(header);
	}

	protected void setAllPredecessorsProgressTo(TripEventView view, int value) {
		// Marks every TripEventView before the given one; if the view is not in contentList, all
		// of them are set.
		for (int i = 0; i < contentList.getChildCount(); i++) {
			View child = contentList.getChildAt(i);
			if (child instanceof TripEventView) {
				TripEventView tripEventView = (TripEventView) contentList.getChildAt(i);
				if (tripEventView == view) {
					break;
				}
				tripEventView.setProgressOfTripEvent(value);
			}
		}
	}

	protected void setOriginToCurrentPosition() {
		// update current position information
		Odv currentPosition = GlobalDataManager.getInstance().getCurrentOdv();

		// found current position?
		if (currentPosition != null && currentPosition.getCoordX() != -1 && currentPosition.getCoordY() != -1) {
			// yes, we found a position - use it
			GlobalDataManager.getInstance().removeGlobalValue("Origin");

			refreshHeader();
			switchToTripDisplayMode();
		} else {
			// current GPS position cannot be determined

			// check which positioning mode is used
			SharedPreferences profilePrefs = ProfileManager.getInstance().getAppPreferences();
			String positioningMode = profilePrefs.getString("positioningMode", "POSITIONING_LOW_POWER");
			if (positioningMode.equals("POSITIONING_EXACT") == false) {
				// not using exact positioning
				// -> lets do a manual recovery: wait for a new position,
				// perform a query only then
				
				// reset origin value
				GlobalDataManager.getInstance().removeGlobalValue("Origin");

				refreshHeader();
				switchToTripDisplayMode();

				requestTrips();
			} else {
				handleCurrentPositionErrors();
			}
		}
	}

	protected void setTripEventClickListener(final TripEventView tev, final LinearLayout tripEventList) {
		// A tap on a trip event builds the option list in a fixed order from the event's data and
		// the configuration, titles the dialog with the line and place, and runs the chosen
		// action.
		tev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final ArrayList<String> labels = new ArrayList<String>();
				final ArrayList<String> identifiers = new ArrayList<String>();

				boolean showTickets = false;
				// Tickets with a fare of zero or less do not count, so ShowTickets appears only
				// when at least one ticket has a positive fare.
				for (Ticket t : tev.getTripEvent().getTickets()) {
					if (t.getFare() > 0) {
						showTickets = true;
						break;
					}
				}

				// recursive calculation
				if (tev.getTripEvent().getLineID() != null
						&& (tev.getTripEvent().getNotes().size() > 0 || tev.getTripEvent().getReports().size() > 0)) {
					String provider = tev.getTripEvent().getLineIDFields(0);
					if (AppConfig.getInstance().TripRequest_DisableRouteAlternativesForNets.contains(provider) == false) {
						String lineName = tev.getTripEvent().getDisplayLineName();
						labels.add(I18n.get("CalculateTripWithoutLine").replaceAll("<lineName>", lineName));
						identifiers.add("CalculateTripWithoutLine");
					}
				}
				// add report button
				if (ProfileManager.getInstance().getMobileCommunityID() != null && tev.getTripEvent().hasLineInformation()
						&& tev.getTripEvent().hasLocationInformation()) {
					// we need a location to report something
					// get current position
					Odv currentPosition = GlobalDataManager.getInstance().getCurrentOdv();
					// Distance starts at Integer.MAX_VALUE, so without the current fix or the
					// position saved on opening the details, the report option stays hidden; with
					// a position it needs a distanceTo value below 500.
					int distance = Integer.MAX_VALUE;
					if (currentPosition.hasValidCoordinates()) {
						// GPS is present
						int gpsDistance = currentPosition.distanceTo(tev.getTripEvent().getLocation());
						distance = gpsDistance;
					} else if (positionWhenOpeningTripDetails.hasValidCoordinates()) {
						// use pos from when detail was activated
						int memoryDistance = positionWhenOpeningTripDetails.distanceTo(tev.getTripEvent().getLocation());
						distance = memoryDistance;
					}

					if (distance < 500) {
						labels.add(I18n.get("CreateReport"));
						identifiers.add("CreateReport");
					}
				}

				if (showTickets) {
					labels.add(I18n.get("ShowTickets"));
					identifiers.add("ShowTickets");
				}
				// process event - depending on selection - offer choices
				// to the user
				boolean hasNote = false;
				int noteCount = 0;

				if (tev.getTripEvent().getNotes() != null) {
					noteCount = tev.getTripEvent().getNotes().size();
				}
				boolean hasReport = false;
				if (tev.getTripEvent().getReports() != null) {
					hasReport = tev.getTripEvent().getReports().size() > 0;
				}

				// Hints are offered unless the only note is already fully shown inline. Example:
				// one inline note whose header equals its text adds nothing; the same note with a
				// longer text adds ShowHints.
				if (noteCount > 0) {
					Note firstNote = tev.getTripEvent().getNotes().get(0);
					if (noteCount > 1 || tev.isShowNoteInline() == false
							|| firstNote.getHeader().equals(firstNote.getText()) == false) {
						labels.add(I18n.get("ShowHints"));
						identifiers.add("ShowHints");
						hasNote = true;
					}
				}

				// Reports alone also open the hints list, but ShowHints is never added twice.
				if (hasNote == false && hasReport) {
					labels.add(I18n.get("ShowHints"));
					identifiers.add("ShowHints");
				}

				if (tev.getTripEvent().getLocation() != null && tev.getTripEvent().getLocation().hasValidCoordinates()) {
					labels.add(I18n.get("ShowOnMap"));
					identifiers.add("ShowOnMap");
				}

				// Expanding is offered for collapsed events with children, unless the event's mot
				// value, compared as a string, appears in TripEvents_SupressChildEventsForMOTs.
				// Mot values below 96 get the passed-stops label, others the turn-instruction
				// label.
				if (tev.getTripEvent().hasChildEvents() && tev.areChildEventsShown() == false) {
					boolean showAction = true;
					// suppress action for selected transport modes
					if (AppConfig.getInstance().TripEvents_SupressChildEventsForMOTs != null) {
						for (String s : AppConfig.getInstance().TripEvents_SupressChildEventsForMOTs) {
							if (s.equals("" + tev.getTripEvent().getMot())) {
								showAction = false;
							}
						}
					}

					if (showAction) {
						if (tev.getTripEvent().getMot() < 96) {
							labels.add(I18n.get("ShowPassedStops"));
							identifiers.add("ShowChildren");
						} else {
							labels.add(I18n.get("ShowTurnInstructionDetails"));
							identifiers.add("ShowChildren");
						}
					}
				}

				if (tev.getTripEvent().getImageURL() != null && tev.getTripEvent().getImageURL().length() > 0) {
					labels.add(I18n.get("ShowImage"));
					identifiers.add("ShowImage");
				}

				// Collapsing is offered on an expanded parent and on any child row, which has no
				// children but has a parent; hideChildTripEvent maps a child back to its parent.
				if ((tev.getTripEvent().hasChildEvents() && tev.areChildEventsShown())
						|| (tev.getTripEvent().hasChildEvents() == false && tev.getTripEvent().getParentEvent() != null)) {
					if (tev.getTripEvent().getMot() < 96) {
						labels.add(I18n.get("HidePassedStops"));
					} else {
						labels.add(I18n.get("HideTurnInstructionDetails"));
					}
					identifiers.add("HideChildren");
				}

				// Timetable download needs the feature switch and a non-empty line id, and is
				// skipped for any mot in TimetableRequest_SuppressDownloadForMots.
				if (AppConfig.getInstance().TimetableRequest_EnableDownload) {
					if (tev.getTripEvent().getLineID() != null && tev.getTripEvent().getLineID().length() > 0) {
						boolean hasLineId = true;
						if (AppConfig.getInstance().TimetableRequest_SuppressDownloadForMots != null) {
							for (int mot : AppConfig.getInstance().TimetableRequest_SuppressDownloadForMots) {
								if (mot == tev.getTripEvent().getMot()) {
									hasLineId = false;
									break;
								}
							}

						}
						if (hasLineId) {
							labels.add(I18n.get("DownloadTimetable"));
							identifiers.add("DownloadTimetable");
						}
					}
				}

				// The title joins the long line name and the location text with "near" when both
				// exist; either part alone is used as it is.
				String title = "";
				if (tev.getTripEvent().getLongLineName() != null && tev.getTripEvent().getLongLineName().length() > 0) {
					title = tev.getTripEvent().getLongLineName() + " ";
				}
				if (tev.getTripEvent().getLocation() != null && tev.getTripEvent().getLocation().hasValidCoordinates()) {
					if (tev.getTripEvent().getLongLineName() != null && tev.getTripEvent().getLongLineName().length() > 0) {
						title += I18n.get("near") + " ";
					}
					title += tev.getTripEvent().getLocationText();
				}

				mainActivity.showDialogChoice(title, labels, identifiers, new MdvTabActivity.DialogResponseListener() {
					@Override
					public void onItemSelected(String choice) {
						if (choice.equals("ShowOnMap")) {
							// show map
							showOnMap(tev.getTripEvent().getLocation());
						} else if (choice.equals("ShowTickets")) {
							// show tickets
							GlobalDataManager.getInstance().removeGlobalValue("Tickets");

							GlobalDataManager.getInstance().saveGlobalValue("Tickets", tev.getTripEvent().getTickets());
							showTicketList();
						} else if (choice.equals("ShowHints")) {
							GlobalDataManager.getInstance().saveGlobalValue("SelectedDisruptions",
									tev.getTripEvent().getNotes());
							GlobalDataManager.getInstance().saveGlobalValue("SelectedReports",
									tev.getTripEvent().getReports());
							// Without a line name the disruption list is labelled with the
							// translated transport mode.
							Line line = new Line();
							line.setName(tev.getTripEvent().getLineName());
							line.setMotType(tev.getTripEvent().getMot());
							if (line.getName() == null) {
								line.setName(I18n.getMot(line.getMotType()));
							}
							GlobalDataManager.getInstance().saveGlobalValue("SelectedLine", line);

							Intent i = new Intent(mainActivity.getApplicationContext(), DisruptionList.class);
							mainActivity.startActivity(i);
						} else if (choice.equals("DownloadTimetable")) {
							showProgressDialog();
							// An abort shows an error only while the progress dialog is still
							// showing. A response opens the returned timetable link in a viewer
							// and closes the dialog first.
							TimetableRequest request = new TimetableRequest(new IHttpListener() {
								@Override
								public void onAborted(HttpRequest request) {
									if (progressDialog.isShowing()) {
										hideProgressDialog();
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
												builder.setTitle(R.string.error);
												builder.setMessage(I18n.get("Error_TimetableRequest"));
												try {
													builder.create().show();
												} catch (Exception e) {
													// ignore exception
												}
											}
										});
									}
								}

								@Override
								public void onResponseReceived(HttpRequest request) {
									if(request instanceof TimetableRequest) {
										TimetableRequest tr = (TimetableRequest) request;
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tr.getTimetableLink()));
										hideProgressDialog();
										mainActivity.startActivity(intent);
									}
								}

								@Override
								public void onContentUpdate(HttpRequest request) {
									// nothing to do
								}
							});
							Line line = new Line();
							line.setId(tev.getTripEvent().getLineID());
							request.setLine(line);
							request.start();

						} else if (choice.equals("CreateReport")) {
							Line line = new Line();
							line.setName(tev.getTripEvent().getLineName());
							line.setMotType(tev.getTripEvent().getMot());
							line.setDirection(tev.getTripEvent().getTowardsText());

							GlobalDataManager.getInstance().saveGlobalValue("SelectedLine", line);
							GlobalDataManager.getInstance().saveGlobalValue("SelectedOdv",
									tev.getTripEvent().getLocation());

							Intent i = new Intent(mainActivity.getApplicationContext(), CreateDisruptionReport.class);
							mainActivity.startActivity(i);
						} else if (choice.equals("ShowChildren")) {
							showChildTripEvents(tev);
						} else if (choice.equals("HideChildren")) {
							hideChildTripEvent(tev);
						} else if (choice.equals("ShowImage")) {
							// The dialog title comes from the parent event's action. A plain-text
							// action shows its extra text; other actions show the translated
							// action name.
							final Dialog dialog = new Dialog(mainActivity);
							dialog.setContentView(R.layout.turn_instruction_dialog);
							dialog.setTitle(I18n.get("TripAction." + tev.getTripEvent().getParentEvent().getActionName()));

							TextView text = (TextView) dialog.findViewById(R.id.turn_instruction_text);

							if (tev.getTripEvent().getAction() == TripEvent.Action.PLAIN_TEXT) {
								// special treatment here - text, not image...
								text.setText(tev.getTripEvent().getAdditionalText());
							} else {
								text.setText(I18n.get("TipAction." + tev.getTripEvent().getActionName()));
							}

							final ImageView image = (ImageView) dialog.findViewById(R.id.turn_instruction_image);

							dialog.show();
						} else if (choice.equals("CalculateTripWithoutLine")) {
							// clear existing list
							trips.clear();

							switchToTripDisplayMode();

							tripHelper.requestTripsWithoutLine(tev.getTripEvent().getLineID());
						}
					}

					@Override
					public void onCancel() {
						// no user interaction needed
					}

				});
			}
		});
	}

	protected void setUpHeader() {
		// Wires both input fields. Touching a field shows its profile list and keyboard. Typing
		// switches to editing mode and schedules a suggestion query. Emptying a field clears its
		// global and shows the profile list again. The keyboard's action key takes the first
		// suggestion or returns to the overview.
		this.header = (LinearLayout) rootView.findViewById(R.id.departure_board_header);
		dummyView = (ImageView) rootView.findViewById(R.id.dummy_view);

		originInput = (ExtendedEditText) rootView.findViewById(R.id.origin_input);
		// The origin field's action icon switches the origin to the current position.
		originInput.setAction(R.drawable.my_location, new Runnable() {
			@Override
			public void run() {
				setOriginToCurrentPosition();
			}
		});
		originInput.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// beforeTouchEvent returning true means the touch belongs to the field's
					// action icon, so the list and keyboard are not opened for it.
					if (originInput.beforeTouchEvent(event)) {
						return false;
					}
					switchToLastOdvsDisplayMode("Origin");
					odvSuggest.prepareForSearch();
					openSoftKeyboard(v);
				}
				return false;
			}
		});
		originTextWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (state != null) {
					// remove any pending request
					odvSuggestHandler.removeCallbacks(odvSuggestOriginRunnable);

					// Example: typing "B" while a profile list is shown first switches to origin
					// editing, which sets the state, so the next check passes at once and a query
					// for "B" is posted for 500 ms later.
					if (state.equals(STATE_ORIGIN_INPUT) == false && originInput.getText().length() > 0) {
						switchToOriginEditingMode();
					}
					if (state.equals(STATE_ORIGIN_INPUT) && originInput.getText().length() > 0) {
						// post another request in 0.5s, this will be aborted if the user enters more text (= this block is executed again)
						odvSuggestHandler.postDelayed(odvSuggestOriginRunnable, (long) (0.5 * 1000));
					} else if (originInput.getText().length() <= 0) {
						GlobalDataManager.getInstance().removeGlobalValue("Origin");

						// show the profile odvs unless in landscape mode
						if(mainActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE){
							switchToLastOdvsDisplayMode("Origin");
						}

						originInput.requestFocus();
					}
				}
			}
		};
		originInput.addTextChangedListener(originTextWatcher);
		originInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The action key submits the first suggestion only in input states and never the
				// placeholder; outside input states it returns to the trip overview.
				if (odvSuggestListAdapter.getCount() > 0 && state.startsWith("TripScreen.Input")) {
					Odv odv = odvSuggestListAdapter.getItem(0);
					if (odv != pleaseWaitOdv) {
						submitOdv(odv);
					}
				} else {
					showTripOverview();
				}
				return true;
			}
		});

		destinationInput = (ExtendedEditText) rootView.findViewById(R.id.destination_input);
		// Same touch handling as the origin field, without the suggester's prepareForSearch call.
		destinationInput.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (destinationInput.beforeTouchEvent(event)) {
						return false;
					}
					switchToLastOdvsDisplayMode("Destination");
					openSoftKeyboard(v);
				}
				return false;
			}
		});
		destinationTextWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Same logic as the origin watcher, applied to the destination field, its runnable
				// and the "Destination" global.
				if (state != null) {
					// remove any pending request
					odvSuggestHandler.removeCallbacks(odvSuggestDestinationRunnable);

					if (state.equals(STATE_DESTINATION_INPUT) == false && destinationInput.getText().length() > 0) {
						switchToDestinationEditingMode();
					}

					if (state.equals(STATE_DESTINATION_INPUT) && destinationInput.getText().length() > 0) {
						odvSuggestHandler.postDelayed(odvSuggestDestinationRunnable, (long) (0.5 * 1000));
					} else if (destinationInput.getText().length() <= 0) {
						GlobalDataManager.getInstance().removeGlobalValue("Destination");

						// show the profile odvs unless in landscape mode
						if(mainActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE){
							switchToLastOdvsDisplayMode("Destination");
						}
						
						destinationInput.requestFocus();
					}

				}
			}
		};
		destinationInput.addTextChangedListener(destinationTextWatcher);
		destinationInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (odvSuggestListAdapter.getCount() > 0 && state.startsWith("TripScreen.Input")) {
					Odv odv = odvSuggestListAdapter.getItem(0);
					if (odv != pleaseWaitOdv) {
						submitOdv(odv);
					}
				} else {
					showTripOverview();
				}
				return true;
			}
		});

		refreshHeader();
	}

	 protected void showChildTripEvents(TripEventView ttEvent) {
	 // Inserts the children directly below the parent's row, at parent index + 1, + 2 and so on,
	 // each growing in. Only the last child shows a separator, and the parent's separator is
	 // hidden so the group reads as one block.
	 TripEvent tev = ttEvent.getTripEvent();
	 if (tev.hasChildEvents()) {
		  int i = findTripEventViewIndex(tev);

			for (int m = 0; m < tev.getChildEvents().size(); m++) {
				int pos = i + m + 1;
				TripEventView v = new TripEventView(mainActivity.getApplicationContext(), R.layout.trip_event_plain);
				v.setIsMajorEvent(false);
				if(m == tev.getChildEvents().size() -1) {
					v.setShowSeparator(true);
				} else {
					v.setShowSeparator(false);
				}
				v.setTripEvent(tev.getChildEvents().get(m));
				setTripEventClickListener(v, contentList);
				v.startAnimation(growAnimation);
				contentList.addView(v, pos);
			}
			
			ttEvent.setChildEventsShown(true);
			ttEvent.setShowSeparator(false);
		} 
	 }

	 protected void hideChildTripEvent(TripEventView ttEvent) {
		 // A tapped child is mapped to its parent. The children are then looked up and removed
		 // from the last to the first, and the parent's separator is restored.
		 TripEvent tev = ttEvent.getTripEvent();
		 if (!tev.hasChildEvents() && tev.getParentEvent() != null) {
			 // a child event was selected - hide the children of its parent
			 tev = tev.getParentEvent();
			 int i = findTripEventViewIndex(tev);
			 ttEvent = (TripEventView) contentList.getChildAt(i);
		 }
		 if (tev.getChildEvents().size() > 0) {
			 for (int m = tev.getChildEvents().size() - 1; m >= 0; m--) {
				 int i = findTripEventViewIndex(tev.getChildEvents().get(m));
				 
				 TripEventView v = (TripEventView) contentList.getChildAt(i);
				 contentList.removeView(v);
			 }
			 ttEvent.setChildEventsShown(false);
			 ttEvent.setShowSeparator(true);
		 }
	 }

	private int findTripEventViewIndex(TripEvent tev) {
		// Returns the index of the first TripEventView whose event equals the given one, or -1
		// when none matches.
		for (int i = 0; i< contentList.getChildCount(); i++) {
			View v = contentList.getChildAt(i);
			if ((v instanceof TripEventView)) {
				TripEventView ttEvent = (TripEventView) v;
				if (ttEvent.getTripEvent().equals(tev)) {
					return i;
				}
			}
		}
		
		return -1;
	}

	// ui updater functions
	protected void showHint(final String hint) {
		// hide progress dialog
		hideProgressDialog();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				earlierTrips.setVisibility(View.GONE);
				laterTrips.setVisibility(View.GONE);
				if (state.startsWith("TripScreen.Input")) {
					odvSuggestListAdapter.remove(pleaseWaitOdv);
					rootView.removeView(odvList);
					rootView.removeView(contentList);
					rootView.addView(contentList);
				}

				contentList.removeAllViews();

				rootView.removeView(hintView);
				ImageView errorIcon = new ImageView(mainActivity);
				errorIcon.setImageResource(R.drawable.error_notify);
				contentList.addView(errorIcon);
				hintView.setText(hint);
				contentList.addView(hintView);

				contentList.requestLayout();
			}
		});
	}

	protected void showHint(final View v) {
		// Same as the text hint, but shows the given view, usually an error assistant, without an
		// icon; null is ignored.
		if (v == null) {
			return;
		}
		hideProgressDialog();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				earlierTrips.setVisibility(View.GONE);
				laterTrips.setVisibility(View.GONE);
				if (state.startsWith("TripScreen.Input")) {
					odvSuggestListAdapter.remove(pleaseWaitOdv);
					rootView.removeView(odvList);
					rootView.removeView(contentList);
					rootView.addView(contentList);
				}

				contentList.removeAllViews();

				rootView.removeView(hintView);

				contentList.addView(v);
				contentList.requestLayout();
			}
		});
	}

	protected void showNextTrip() {
		// Steps through trips by tripIndex and does nothing at the last trip; the details slide in
		// from the right.
		if (tripIndex + 1 < trips.size()) {
			tripIndex++;
			showTripEvents(trips.get(tripIndex), SLIDE_RIGHT);
		}
	}

	protected void showOnMap(final Odv coordinates) {
		// remove last calculated map center and zoomlevel
		GlobalDataManager.getInstance().removeGlobalValue("LastMapZoomlevel");
		GlobalDataManager.getInstance().removeGlobalValue("LastMapCenter");

	    int zoom = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
	    GlobalDataManager.getInstance().saveGlobalValue("MapZoomlevel", zoom);
		GlobalDataManager.getInstance().saveGlobalValue("MapCenter", coordinates);
		GlobalDataManager.getInstance().saveGlobalValue("MapState", "Map.Map.Normal");
		mainActivity.showTab("map");
	}

	protected void showPeviousTrip() {
		// Mirror of showNextTrip; it stops at index 0 and slides from the left.
		if (tripIndex - 1 >= 0) {
			--tripIndex;
			showTripEvents(trips.get(tripIndex), SLIDE_LEFT);
		}
	}

	protected void hideProgressDialog() {
		// Reads the field once, so a dialog created by a concurrent showProgressDialog is not
		// dismissed by mistake; dismiss failures are ignored.
		ProgressDialog dialog = this.progressDialog;
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				// dialog may no longer be attached to a window
			}
		}
	}

	protected synchronized void showProgressDialog() {
		// Shows the default waiting text.
		showProgressDialog(ContextProvider.getInstance().getResources().getString(R.string.please_wait_with_dots));
	}

	public synchronized void showProgressDialog(String hint) {
		// Synchronized and dismissing the old dialog first, so only one dialog is tracked by
		// progressDialog at a time.
		hideProgressDialog();
		progressDialog = new ProgressDialog(mainActivity);
		progressDialog.setMessage(hint);
		progressDialog.show();
	}

	protected void showTicketList() {
		// With no ticketing backends configured a plain ticket list opens; otherwise the ticketing
		// tab or the ticket list activity, as TicketingStuffLivesInATab decides.
		if (AppConfig.getInstance().Ticketing_Backends == null || AppConfig.getInstance().Ticketing_Backends.length <= 0) {
			Intent i = new Intent(mainActivity.getApplicationContext(), TicketListPlainActivity.class);
			mainActivity.startActivity(i);
		} else { // ticketing active
			if (AppConfig.getInstance().TicketingStuffLivesInATab) {
				mainActivity.showTab("TabbedTicketingTag");
			} else {
				Intent i = new Intent(mainActivity.getApplicationContext(), TicketListActivity.class);

				i.putExtra("TripSelected", "foo");
				mainActivity.startActivity(i);
			}

		}
	}

	public void showTripEvents(final Trip trip, final String slideType) {
		// Records the selected trip and the position, then draws the details on the UI thread:
		// summary header, first ticket, purchase and Hermes buttons, then the event rows. The
		// disruption listener and the events state are set at once, before the posted drawing
		// runs.
		GlobalDataManager.getInstance().saveGlobalValue("SelectedTrip", trip);
		rememberPositionWhenOpeningTripEvents();

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// remove old stuff
				contentList.removeAllViews();
				rootView.removeView(hintView);
				earlierTrips.setVisibility(View.GONE);
				laterTrips.setVisibility(View.GONE);

				// show header with summary of connection
				tripSummaryView.setTrip(trip);
				tripSummaryView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showTripOverview();
					}
				});
				contentList.addView(tripEventHeader);

				// additional data
				additionalTripInfo.removeAllViews();

				if (trip.getTickets().size() > 0) {
					// ticketCount is 1 whenever there are tickets, since a size of at most 1 with
					// a positive size is also 1. So only the first ticket is drawn, and only when
					// its fare is positive.
					int ticketCount = 1;

					if (trip.getTickets().size() <= 1) {
						ticketCount = trip.getTickets().size();
					}

					// display n-most interesting tickets
					for (int i = 0; i < ticketCount; i++) {
						final Ticket ticket = trip.getTickets().get(i);

						if (ticket.getFare() <= 0) {
							continue;
						}

						// create layout
						LinearLayout vst = new LinearLayout(mainActivity);
						vst.setOrientation(LinearLayout.HORIZONTAL);
						vst.setLayoutParams(new WindowManager.LayoutParams(-1, -2));

						final TicketView ticketView = new TicketView(mainActivity, R.style.EfaView);
						ticketView.setTicket(ticket);

						LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						blp.gravity = Gravity.CENTER_VERTICAL;
						blp.weight = 1.0f;
						ticketView.setLayoutParams(blp);

						vst.addView(ticketView);

						// show modal ticket view
						View.OnClickListener showTicketViewOnClick = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								GlobalDataManager.getInstance().removeGlobalValue("Tickets");

								Trip selectedTrip = (Trip) GlobalDataManager.getInstance().getGlobalValue(
										"SelectedTrip");
								GlobalDataManager.getInstance().saveGlobalValue("Tickets",
										selectedTrip.getTickets());

								GlobalDataManager.getInstance().saveGlobalValue(
										"TabbedTicketingActivity.OneClickPurchase", ticket);
								showTicketList();
							}
						};

						ImageButton buyTicket = null;
						if (AppConfig.getInstance().TicketView_ShowShoppingCartIcon) {
							buyTicket = new ImageButton(mainActivity);

							buyTicket.setImageResource(R.drawable.tripview_shopping_cart);

							LinearLayout.LayoutParams bb = new LinearLayout.LayoutParams(80, LinearLayout.LayoutParams.WRAP_CONTENT);
							bb.gravity = Gravity.RIGHT;
							bb.weight = 0.2f;
							buyTicket.setLayoutParams(bb);

							buyTicket.setOnClickListener(showTicketViewOnClick);

							vst.addView(buyTicket);
						} else {
							ticketView.setOnClickListener(showTicketViewOnClick);
						}

						contentList.addView(vst);
						if (slideType.equalsIgnoreCase(SLIDE_LEFT)) {
							ticketView.startAnimation(slideLeftAnimation);
							if (buyTicket != null) {
								buyTicket.startAnimation(slideLeftAnimation);
							}
						} else if (slideType.equalsIgnoreCase(SLIDE_RIGHT)) {
							ticketView.startAnimation(slideRightAnimation);
							if (buyTicket != null) {
								buyTicket.startAnimation(slideRightAnimation);
							}
						}
					}

					// With more than the one displayed ticket, a "more info" row opens the ticket
					// screens with the full available-ticket list.
					if (trip.getTickets().size() > ticketCount) {
						// offer "more info" button
						TextView tv = new TextView(mainActivity);

						if (AppConfig.getInstance().TicketView_ShowShoppingCartIcon) {
							tv.setPadding(0, 10, 0, 10);
						} else {
							tv.setPadding(0, 0, 0, 10);
						}

						tv.setText(I18n.get("ClickForMoreTicketInfo"));
						tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.expander_ic_minimized, 0);
						tv.setGravity(Gravity.CENTER_VERTICAL);

						tv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								GlobalDataManager.getInstance().removeGlobalValue("Tickets");

								Trip selectedTrip = (Trip) GlobalDataManager.getInstance().getGlobalValue(
										"SelectedTrip");
								GlobalDataManager.getInstance().saveGlobalValue("Tickets",
										selectedTrip.getTickets());
								GlobalDataManager.getInstance().saveGlobalValue(
										"TabbedTicketingActivity.ShowAvailableTickets", true);
								showTicketList();
							}
						});
						contentList.addView(tv);
						if (slideType.equals(SLIDE_LEFT)) {
							tv.startAnimation(slideLeftAnimation);
						} else if (slideType.equals(SLIDE_RIGHT)) {
							tv.startAnimation(slideRightAnimation);
						}
					}
				}
				
				// The generic purchase button is added only when backends are configured and the
				// ticketing manager returns a view for these tickets.
				if (AppConfig.getInstance().Ticketing_Backends != null) {
					View ticketPurchaseButton = TicketingManager.getInstance().createGenericTicketPurchaseButton(mainActivity, trip.getTickets());
					if (ticketPurchaseButton != null) {
						contentList.addView(ticketPurchaseButton);
						
						if (slideType.equals(SLIDE_LEFT)) {
							ticketPurchaseButton.startAnimation(slideLeftAnimation);
						} else if (slideType.equals(SLIDE_RIGHT)) {
							ticketPurchaseButton.startAnimation(slideRightAnimation);
						}
					}
				}

				if (AppConfig.getInstance().HERMES_Support_Enabled) {
					Button btn = new Button(mainActivity);
					btn.setText(R.string.hermes_mode);
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							StateManager.getInstance().trackEvent("TripScreen", "Buttons", "HermesButton", 1);
							Intent i = new Intent(mainActivity.getApplicationContext(), HermesActivity.class);
							i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

							mainActivity.startActivity(i);
							mainActivity.overridePendingTransition(R.anim.grow_from_bottom, 0);
						}
					});
					contentList.addView(btn);
				}

				// possibly expand the trip (e.g. when walk details are shown directly)
				Object expandTrip = GlobalDataManager.getInstance().getGlobalValue("MaximizeChildTripEvents");

				// Each event row gets the option menu from setTripEventClickListener and slides in
				// according to slideType.
				ArrayList<TripEventView> tripEventViews = TripEventView.generateFromTrip(mainActivity, trip);
				for (int i = 0; i < tripEventViews.size(); i++) {
					final TripEventView tev = tripEventViews.get(i);
					setTripEventClickListener(tev, contentList);

					contentList.addView(tev);
					if (slideType.equals(SLIDE_LEFT)) {
						tev.startAnimation(slideLeftAnimation);
					} else if (slideType.equals(SLIDE_RIGHT)) {
						tev.startAnimation(slideRightAnimation);
					}
				}

				// The expand flag set by onNewTrip for walk trips opens every row's children once;
				// the flag is removed after drawing, so later openings start collapsed.
				if (expandTrip != null) {
					for (int i = 0; i < tripEventViews.size(); i++) {
						TripEventView tripEventView = tripEventViews.get(i);
						showChildTripEvents(tripEventView);
					}
				}

				scrollContent.requestLayout();

				// remove the expand flag
				GlobalDataManager.getInstance().removeGlobalValue("MaximizeChildTripEvents");
			}
		});

		GlobalDataManager.getInstance().addDisruptionListener(this);

		// explicit change to TRIP_EVENTS state
		state = STATE_SHOW_TRIP_EVENTS;
		StateManager.getInstance().changeToState(state);
		
		// set action bar menu
		this.updateActionBarActions();
	}

	// ui actions
	protected void showTripOverview() {
		// hide keyboard
		closeSoftKeyboard();
		// Rebuilds the overview from trips in their stored order, resets tripIndex to 0 and sets
		// the overview state. Unlike switchToTripDisplayMode it keeps the trips and shows the
		// earlier and later buttons.
		GlobalDataManager.getInstance().removeGlobalValue("SelectedTrip");
		
		rootView.removeAllViews();
		scrollContent.removeAllViews();
		
		rootView.addView(scrollView);
		scrollContent.addView(odvInputRow);
		
		originInput.setVisibility(View.VISIBLE);
		destinationInput.setVisibility(View.VISIBLE);
		returnTripAction.setVisibility(View.VISIBLE);

		scrollContent.addView(earlierTrips);
		scrollContent.addView(contentList);
		scrollContent.addView(laterTrips);
		
		earlierTrips.setVisibility(View.VISIBLE);
		laterTrips.setVisibility(View.VISIBLE);

		if (contentList == null) {
			contentList = (LinearLayout) rootView.findViewById(R.id.content_list);
		}
		contentList.removeAllViews();


		this.tripIndex = 0;
		synchronized (this) {
			for (final Trip trip : trips) {
				TripView tv = new TripView(mainActivity);
				tv.setTrip(trip);
				tv.setPadding(5, 0, 5, 10);

				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// save index of current trip so that we move between trips in the details view
						for (int i = 0; i < trips.size(); i++) {
							Trip _trip = trips.get(i);
							// The index is found by identity, as in addOrdered, so next and
							// previous step from the tapped trip.
							if (trip == _trip)
								tripIndex = i;
						}

						showTripEvents(((TripView) v).getTrip(), SLIDE_RIGHT);
					}
				});

				contentList.addView(tv);
			}
		}
		
		state = STATE_SHOW_TRIP_OVERVIEW;
		StateManager.getInstance().changeToState(state);
		
		// set action bar menu
		this.updateActionBarActions();
	}

	protected void submitDestination(Odv odv) {
		// The destination is stored even when null. A null or current-position destination clears
		// the field and is not added to the recent places; any other place goes to the recent
		// places and its full name fills the field, with the watcher detached.
		GlobalDataManager.getInstance().saveGlobalValue("Destination", odv);

		if (odv == null || odv.getType().equals("current_position")) {
			destinationInput.removeTextChangedListener(destinationTextWatcher);
			destinationInput.setText("");
			destinationInput.addTextChangedListener(destinationTextWatcher);
			return;
		}

		if (odv.getType().equals("current_position")==false) {
			ProfileManager.getInstance(mainActivity).updateLastOdv(odv);
		}
		destinationInput.removeTextChangedListener(destinationTextWatcher);
		destinationInput.setText(odv.getFullName());
		destinationInput.addTextChangedListener(destinationTextWatcher);
	}

	protected void submitOdv(Odv odv) {
		// Routes the choice to the end being edited, by state prefix; no end is set in the
		// no-matches state. A destination then starts a request, otherwise the last-trips list is
		// shown.
		if (state.startsWith(STATE_ORIGIN_INPUT) || state.startsWith("TripScreen.Profile.Origin")) {
			submitOrigin(odv);
		} else if (state.startsWith(STATE_DESTINATION_INPUT) || state.startsWith("TripScreen.Profile.Destination")) {
			submitDestination(odv);
		}

		Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
		Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");

		if (destination != null) {
			// trip calculation could be possible - lets try & remove the input mask
			switchToTripDisplayMode();
			requestTrips();
		} else {
			// change back to favorites if destination is missing
			switchToLastTripsDisplayMode();
		}
	}

	protected void submitOrigin(Odv odv) {
		// Unlike the destination, a current-position origin keeps its full name in the field; only
		// a null origin clears it, and current positions are not added to the recent places.
		GlobalDataManager.getInstance().saveGlobalValue("Origin", odv);

		if (odv == null) {
			originInput.removeTextChangedListener(originTextWatcher);
			originInput.setText("");
			originInput.addTextChangedListener(originTextWatcher);
			return;
		}

		if (odv.getType().equals("current_position") == false) {
			ProfileManager.getInstance(mainActivity).updateLastOdv(odv);
		}
		originInput.removeTextChangedListener(originTextWatcher);
		originInput.setText(odv.getFullName());
		originInput.addTextChangedListener(originTextWatcher);
	}

	// ui switching
	protected void switchToDestinationEditingMode() {
		// Replaces everything under rootView, except the header part of the layout, with the
		// suggestion list and hides the return-trip button. The state becomes the destination
		// input state before focus returns to the field.
		this.updateActionBarActions();
		this.scrollContent.removeAllViews();
		rootView.removeView(scrollView);
		rootView.removeView(profileOdvBar);
		rootView.removeView(profileTripBar);
		rootView.removeView(hintView);

		rootView.removeView(odvList);
		rootView.addView(odvList);

		returnTripAction.setVisibility(View.GONE);
		rootView.requestLayout();

		odvList.setAdapter(odvSuggestListAdapter);

		state = STATE_DESTINATION_INPUT;
		StateManager.getInstance().changeToState(this.state);
		destinationInput.requestFocus();
	}

	protected void switchToLastOdvsDisplayMode(String which) {
		// A full rebuild that keeps only the tapped field visible runs unless the state starts
		// with "TripScreen.Input.<which>.". Either way the list is switched to the profile adapter
		// and refilled, or a hint is shown when there are no favourite or recent places.
		this.updateActionBarActions();

		if (state.startsWith("TripScreen.Input." + which + ".") == false) {
			// first showing the list (thus not triggered by editing origin/destination)
			rootView.removeAllViews();
			this.scrollContent.removeAllViews();

			rootView.addView(odvInputRow);
			returnTripAction.setVisibility(View.GONE);

			if (which.equalsIgnoreCase("Origin")) {
				originInput.setVisibility(View.VISIBLE);
				destinationInput.setVisibility(View.GONE);
			} else {
				originInput.setVisibility(View.GONE);
				destinationInput.setVisibility(View.VISIBLE);
			}

			rootView.addView(profileOdvBar);
		}

		contentList.removeView(hintView);
		rootView.removeView(hintView);
		rootView.removeView(odvList);

		if (which.equalsIgnoreCase("origin")) {
			state = STATE_SHOW_LAST_ODVS_FOR_ORIGIN;
		} else {
			state = STATE_SHOW_LAST_ODVS_FOR_DESTINATION;
		}
		StateManager.getInstance().changeToState(state);
		odvList.setAdapter(profileOdvListAdapter);

		ArrayList<Odv> lastOdvs = ProfileManager.getInstance(mainActivity.getApplicationContext()).getLastOdvs();
		ArrayList<FavoriteOdv> favoriteOdvs = ProfileManager.getInstance(mainActivity.getApplicationContext())
				.getFavoriteOdvs();

		if (lastOdvs.size() + favoriteOdvs.size() == 0) {
			hintView.setText(I18n.get("Hint_EmptyLastOdvsList"));
			rootView.addView(hintView);
			rootView.requestLayout();
		} else {
			reloadOdvList(favoriteOdvs, lastOdvs);
			rootView.addView(odvList);
			rootView.requestLayout();
		}
		dummyView.requestFocusFromTouch();
	}

	protected void switchToLastTripsDisplayMode() {
		// The layout is rebuilt and the keyboard closed only when coming from another state, so a
		// repeated call just refreshes the list. With no recent or favourite trips a hint replaces
		// the list.
		this.updateActionBarActions();

		if (state == null || state.equals(STATE_SHOW_LAST_TRIPS) == false) {
			// previous state was not the last trips list - thus
			// some reformatting is needed
			this.closeSoftKeyboard();

			rootView.removeAllViews();
			this.scrollContent.removeAllViews();
			
			rootView.addView(odvInputRow);

			originInput.setVisibility(View.VISIBLE);
			destinationInput.setVisibility(View.VISIBLE);
			returnTripAction.setVisibility(View.VISIBLE);

			rootView.addView(profileTripBar);
		}

		contentList.removeView(hintView);
		rootView.removeView(hintView);
		rootView.removeView(connectionList);

		state = STATE_SHOW_LAST_TRIPS;
		StateManager.getInstance().changeToState(state);
		connectionList.setAdapter(profileTripListAdapter);


		ArrayList<Connection> lastTrips = ProfileManager.getInstance(mainActivity).getLastTrips();
		ArrayList<FavoriteConnection> favoriteTrips = ProfileManager.getInstance(mainActivity).getFavoriteTrips();
		if (lastTrips.size() + favoriteTrips.size() == 0) {
			hintView.setText(I18n.get("Hint_EmptyLastTripsList"));
			rootView.addView(hintView);
			rootView.requestLayout();
		} else {
			reloadTripList(favoriteTrips, lastTrips);
			rootView.addView(connectionList);
			rootView.requestLayout();
		}

	}

	protected void switchToOriginEditingMode() {
		// Same as the destination variant, except contentList is also emptied, which drops any
		// hint or results held there.
		this.updateActionBarActions();
		
		this.scrollContent.removeAllViews();
		this.contentList.removeAllViews();

		rootView.removeView(scrollView);
		rootView.removeView(profileOdvBar);
		rootView.removeView(profileTripBar);
		rootView.removeView(hintView);

		rootView.removeView(odvList);
		rootView.addView(odvList);

		returnTripAction.setVisibility(View.GONE);

		rootView.requestLayout();

		odvList.setAdapter(odvSuggestListAdapter);
		
		state = STATE_ORIGIN_INPUT;
		StateManager.getInstance().changeToState(this.state);

		originInput.requestFocus();
	}

	/** show trip line up + buttons; do not show/request streaming results */
	protected void switchToTripDisplayMode() {
		// Clears the selected trip and the list content; the earlier and later buttons stay hidden
		// until onNewTrip shows them for the first result.
		closeSoftKeyboard();

		GlobalDataManager.getInstance().removeGlobalValue("SelectedTrip");

		rootView.removeAllViews();
		this.scrollContent.removeAllViews();

		rootView.addView(scrollView);
		scrollContent.addView(odvInputRow);
		
		originInput.setVisibility(View.VISIBLE);
		destinationInput.setVisibility(View.VISIBLE);
		returnTripAction.setVisibility(View.VISIBLE);

		scrollContent.addView(earlierTrips);
		scrollContent.addView(contentList);
		scrollContent.addView(laterTrips);
		
		contentList.removeAllViews();
		contentList.setVisibility(View.VISIBLE);
		earlierTrips.setVisibility(View.GONE);
		laterTrips.setVisibility(View.GONE);

		rootView.requestLayout();
		
		state = STATE_SHOW_TRIP_OVERVIEW;
		StateManager.getInstance().changeToState(this.state);
		// set action bar menu
		this.updateActionBarActions();
	}

	protected void updateActionBarActions() {
		
		// In client debug mode the action bar's default text shows the label of the active
		// configuration.
		if (GlobalDataManager.getInstance().hasGlobalValue("CLIENT_DEBUG_MODE")) {
			String activeEfaEndpoint = ProfileManager.getInstance().getActiveEfaKey();
			String label = AppConfig.getInstance().EfaConfigs.get(activeEfaEndpoint).Label;
			mainActivity.getActionBarController().setDefaultText("@: " + label);
		}
		
		// The action bar is cleared and rebuilt with share, refresh and the date/time view on each
		// call, which is why each mode switch calls this.
		this.mainActivity.getActionBarController().clear();
		
		this.mainActivity.getActionBarController().addAction(this.shareAction);
		this.mainActivity.getActionBarController().addAction(this.refreshAction);
		this.mainActivity.getActionBarController().addAction(this.dateTimeAction, -2, true);
		
		this.mainActivity.getActionBarController().refresh();
	}

	protected void updateTripProgress() {
		// For each event row, progress is -1 while the event lies ahead, 100 once passed, and a
		// percentage between an event and its successor. Example: event at 10:00, successor at
		// 10:20 and now 10:05 give (5 × 100) / 20 = 25.
		long now = System.currentTimeMillis();
		for (int i = 0; i < contentList.getChildCount(); i++) {
			View v = contentList.getChildAt(i);
			if (v instanceof TripEventView) {
				TripEventView tv = (TripEventView) v;
				// default : no progress information available
				tv.setProgressOfTripEvent(-1);

				// progress information available
				if (tv.getTripEvent().getTime() > 0 && now > tv.getTripEvent().getTime()) {
					// mark all predecessors as passed
					setAllPredecessorsProgressTo(tv, 100);

					if (tv.getTripEvent().getSuccessor() != null && tv.getTripEvent().getSuccessor().getTime() > 0) {
						// A successor time equal to the event time cannot be divided by here,
						// because now is already past the event time and so also past the
						// successor time.
						if (now > tv.getTripEvent().getSuccessor().getTime()) {
							// we're past this element
							tv.setProgressOfTripEvent(100);
						} else {
							// tripEvent has a duration
							long duration = tv.getTripEvent().getSuccessor().getTime() - tv.getTripEvent().getTime();
							tv.setProgressOfTripEvent((int) (((now - tv.getTripEvent().getTime()) * 100) / duration));
						}
					} else if (tv.getTripEvent().getParentEvent() != null && tv.getTripEvent().getParentEvent().getSuccessor() != null && tv.getTripEvent().getParentEvent().getSuccessor().getTime() > 0) {
						// take parent successor if parent is major element and we have no own successor
						long duration = tv.getTripEvent().getParentEvent().getSuccessor().getTime() - tv.getTripEvent().getTime();
						if (duration == 0) {
							// parent successor has the same time
							tv.setProgressOfTripEvent(100);
						} else {
							tv.setProgressOfTripEvent((int) (((now - tv.getTripEvent().getTime()) * 100) / duration));
						}
					} else {
						tv.setProgressOfTripEvent(100);
					}
				} else if (tv.getTripEvent().getSuccessor() == null && tv.getTripEvent().getParentEvent() == null) {
					// last event of trip and no progress known up to now
					TripEvent predecessor = tv.getTripEvent().getPredecessor();
					if (predecessor.getTime() > 0 && now > predecessor.getTime()) {
						// last event shown completely
						tv.setProgressOfTripEvent(100);
						setAllPredecessorsProgressTo(tv, 100);
					} else {
						// still waiting for this event
						Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");

						if (now > trip.getRealtimeArrivalStamp()) {
							tv.setProgressOfTripEvent(100);
							setAllPredecessorsProgressTo(tv, 100);
						}
					}
				}
			}
		}
		connectionList.postInvalidate();
	}

	@Override
	public void onTicketPurchaseProgressUpdate(final TicketPurchaseProgressUpdateArgs progressInfo) {
	  // Only failures are shown: the exception's message appears in an error dialog on the UI
	  // thread.
	  runOnUiThread(new Runnable() {

	    @Override
      public void run() {
	      
	  		// display error if ticket purchase is not successful.
		  	if (progressInfo != null && progressInfo.getException() != null) {
		  		final AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
		  		builder.setTitle(R.string.error);
		  		String errorMessage = progressInfo.getException().getMessage();
		  		builder.setMessage(errorMessage);
		  		builder.setPositiveButton(android.R.string.ok, null);
		  		builder.create().show();
		  	}
		       
	    }
	});
	}

	@Override
	public void onTripError(int errorCode) {
		// The error assistant appears only while no trip has arrived; trips already listed stay in
		// place. The walk-details flag is cleared in either case.
		hideProgressDialog();
		if (trips.size() == 0) {
			this.handleTripRequestError(errorCode);
		}
		GlobalDataManager.getInstance().removeGlobalValue("AutomaticallyShowWalkDetails");
	}

	@Override
	public void onTripRequestFinished(int errorCode) {
		if (trips.size() == 0) {
			this.handleTripRequestError(errorCode);
		}
		
		ArrayList<Trip> currentTrips = new ArrayList<Trip>();
		currentTrips.addAll(this.trips);
		GlobalDataManager.getInstance().saveGlobalValue("Trips", currentTrips);

		hideProgressDialog();
		
		// walk details directly after requesting walking routes
		if (GlobalDataManager.getInstance().getGlobalValue("AutomaticallyShowWalkDetails") != null) {
			GlobalDataManager.getInstance().removeGlobalValue("AutomaticallyShowWalkDetails");
		}
		
		// switch/back to selected trip
		if (GlobalDataManager.getInstance().getGlobalValue("SelectedTripBeforeUpdate") != null) {
			// While SelectedTripBeforeUpdate was set, addOrdered skipped the overview redraw; if
			// no equal trip reopened the details, the overview is drawn now from the new trips.
			GlobalDataManager.getInstance().removeGlobalValue("SelectedTripBeforeUpdate");
			
			if(state.equals(TripScreen.STATE_SHOW_TRIP_EVENTS) == false) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// show newly calculated trips
						showTripOverview();
					}
				});
			}
		}
	}
	
	/**
	 * Of the ticketing callbacks only onTicketPurchaseProgressUpdate acts; this one and the
	 * remaining ticketing and note-list callbacks have empty bodies.
	 */
	@Override
	public void onTicketingError(final MobileTicketingException exception) {
	  // nothing to do here
	}

	@Override
	public void onTicketPlacedInShoppingCart() {
  }

	@Override
	public void onTicketPurchaseFinished(Ticket ticket, MobileTicketingException tex) {
    // nothing to do here
  }

	@Override
	public void onAuthenticationStatusChange(boolean isAuthenticated) {
	  // nothing to do here
	}

	@Override
	public void onShoppingCartChanged(List<ShoppingCart.ShoppingCartItem> shoppingCartItems) {
	  // nothing to do here
	}

	@Override
	public void onNewNoteList(ArrayList<Note> newNoteList) {
	  // nothing to do here
	}

	@Override
	public void onAvailableTicketsLoaded(List<Ticket> availableTickets) {
	  // nothing to do here
	}

	@Override
	public void onPurchasedTicketsLoaded(List<Ticket> purchasedTickets) {
    // nothing to do here
  }
}
