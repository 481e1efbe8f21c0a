/*
 * Shows departures for a chosen origin, grouped into one collapsible list per stop and ordered by
 * distance. The origin comes from typed suggestions, from the saved recent and favorite origins,
 * or from the current position. The string field state records which of three layouts is attached
 * to rootView: the departure board, the suggestion list or the profile list. The switchTo methods
 * rebuild the view tree and set that state, and the callbacks check it before touching views.
 * Departures come from DepartureHelper when online or from OfflineDepartureCalculation when
 * offline, and both feed onNewDeparture, which moves view work onto the UI thread. Origin,
 * date-time, stored departures and map centre are shared with other tabs as named values in
 * GlobalDataManager; error codes become hint views whose buttons run the retry Runnables.
 */
package com.ixvatro.template.tabs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.contacts.ContactManager;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.tabs.TabableActivity;
import com.ixvatro.common.ui.views.CompassButton;
import com.ixvatro.common.ui.views.DateTimeActionBarView;
import com.ixvatro.common.ui.views.ExtendedEditText;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ErrorAssistant;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.content.DepartureHelper;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.content.OdvSuggestHelper;
import com.ixvatro.efa.http.timetable.TimetableRequest;
import com.ixvatro.efa.profile.FavoriteOdv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.departure.DepartureList;
import com.ixvatro.efa.ui.views.departure.DepartureListSpec;
import com.ixvatro.efa.ui.views.departure.DepartureView;
import com.ixvatro.efa.ui.views.odv.FavoriteOdvListAdapter;
import com.ixvatro.efa.ui.views.odv.OdvListAdapter;
import com.ixvatro.efa.ui.views.odv.OdvView;
import com.ixvatro.offline.calculation.OfflineDepartureCalculation;
import com.ixvatro.offline.data.FirstDepartures;
import com.ixvatro.offline.kernel.KernelCalculationListener;
import com.ixvatro.offline.odvSuggest.IndexList;
import com.ixvatro.offline.odvSuggest.OdvSuggestListener;
import com.ixvatro.template.CreateDisruptionReport;
import com.ixvatro.template.DisruptionList;
import com.ixvatro.template.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The departure board tab contents
 */
public class DepartureBoard extends TabableActivity implements View.OnClickListener, MainLoop.HeartbeatListener, KernelCalculationListener, OdvSuggestListener, OdvSuggestHelper.OdvSuggestListener, OdvView.ToggleFavoriteListener, DepartureHelper.DepartureListener, SensorEventListener
{
	/** Tag name for the tab */
	public static final String TAB_TAG = "departures";
	/**
	 * Each state name goes to StateManager. Other code tests the prefixes "DepartureBoard.Input",
	 * "DepartureBoard.Profile" and "DepartureBoard.Departures" with startsWith, so a renamed state
	 * must keep its prefix or the back key, hint placement and departure acceptance change
	 * behaviour.
	 */
	private static final String STATE_ERROR_ASSISTANT = "DepartureBoard.ErrorAssistant";
	private static final String STATE_ERROR_ASSISTANT_GPS = "DepartureBoard.ErrorAssistantGPS";
	private static final String STATE_DATE_CHANGE = "DepartureBoard.Input.Date";
    private static final String STATE_TIME_CHANGE = "DepartureBoard.Input.Time";
    private static final String STATE_POINT_INPUT = "DepartureBoard.Input.Origin";
    private static final String STATE_ODV_INPUT_NO_MATCHES = "DepartureBoard.Input.NoMatches";
    private static final String STATE_SHOW_LAST_ODVS = "DepartureBoard.Profile.LastOdvs";
    private static final String STATE_SHOW_MY_ODVS = "DepartureBoard.Profile.MyOdvs";
	private static final String STATE_SHOW_DEPARTURES_STOP = "DepartureBoard.Departures.ByStop";
	
	private static final long DEPARTURE_REFRESH_INTERVAL = 30000; // in ms
	
	/**
	 * These menu IDs lie within the range 0 to 100 that onPrepareOptionsMenu removes before each
	 * display.
	 */
	private static final int MENU_SORT_BY_STOPS = 0;
	private static final int MENU_SORT_BY_TIME = 1;
	private static final int MENU_ADD_ORIGIN_TO_FAVORITES = 2;
	
	/**
	 * Set in onCreateAsTab and used as the context for dialogs, resources and tab switches, so
	 * that method must run before any other method here.
	 */
	private MdvTabActivity mainActivity = null;
	private LinearLayout rootView = null;
	private LinearLayout departureBoardHeader;
	private LinearLayout contentList = null;
	private LinearLayout scrollContent;
	private ScrollView scrollView;
	/**
	 * Keyed by departure point name, the same key groupedDepartures uses; the two maps must be
	 * filled and cleared together so that each stop name has one list view and one departure
	 * group.
	 */
	private final HashMap<String, DepartureList> departureLists = new HashMap<String, DepartureList>();
    private DepartureHelper departureHelper;
	/**
	 * Together with origin and dateTime, this is a snapshot taken in onPause; onResume compares it
	 * with the current values to decide whether the board must be reloaded.
	 */
	private String departureParameters = "";
	private Odv origin;
    private Long dateTime;
    
	protected Odv odvSuggestSearchPoint;
	/**
	 * Reset to false before each online suggestion request and set by the first match, so error
	 * and "no matches" hints appear only when nothing was found.
	 */
	private boolean odvSuggestFoundMatch;
	
	/**
	 * Takes focus from touch when the profile list opens, which pulls focus away from the origin
	 * input.
	 */
	private ImageView dummyView;
	private ExtendedEditText departurePointInput = null;
	private TextView hintView;
	private LinearLayout profileBar;
	private FavoriteOdvListAdapter profileOdvListAdapter;
	private ListView odvList;
	private OdvListAdapter odvSuggestListAdapter;
	
	private DateTimeActionBarView dateTimeAction;
	private ImageButton refreshAction;
	
	/**
	 * Every departure received for the current request. Its emptiness is the "no results yet" test
	 * used by the error, slow-server and location callbacks, and it is scanned for duplicates.
	 */
	private final ArrayList <Departure> departures = new ArrayList<Departure>();
	private final HashMap<String, ArrayList<Departure>> groupedDepartures = new HashMap<String, ArrayList<Departure>>();
	/**
	 * Time of the last sweep for invalid departures. onHeartbeat compares it with now as formatted
	 * time strings, so it sweeps only when the displayed time changes.
	 */
	private long lastRedraw;
	
	/**
	 * Starts in departure mode; only the switchTo methods and onOdvSuggestFinished change it.
	 */
	private String state = STATE_SHOW_DEPARTURES_STOP;
	private AnimationSet slideLeftAnimation;
	private AnimationSet slideRightAnimation;
	private AnimationSet upAnim;
	private AnimationSet downAnim;
	private RotateAnimation rotateAnimation;
	/**
	 * Set to the request time when a request starts and reset to 0 when a request ends with no
	 * departures.
	 */
	private long lastDepartureUpdate;
	/**
	 * Placeholder row shown while suggestions load. Clicks and editor actions on it are ignored by
	 * an identity comparison, so the same instance must be used when adding and removing it.
	 */
	private FavoriteOdv pleaseWaitOdv;
	
	// UI for initial offline search
	private IndexList ixList;
	private boolean isOfflineDeparturesEnabled = false;
	
	private TextWatcher departurePointTextWatcher;

	/**
	 * Last compass heading pushed to the map buttons; onSensorChanged updates it only after a
	 * change of more than 10 degrees.
	 */
	private float bearing;
	
	/**
	 * Holds at most one dialog at a time, because showProgressDialog dismisses the previous one
	 * before creating another.
	 */
	private ProgressDialog progressDialog;
	/**
	 * When true, the next location fix triggers a departure request. Every mode switch and every
	 * request clears it, so callers must set it after switching layouts.
	 */
	private boolean departuresFromCurrentPositionInBackgroundRunning;
	/**
	 * Limits the slow-server dialog to once per request; each request and retry resets it.
	 */
	private boolean isSlowServerHintShown = false;
	
    private final OdvSuggestHelper odvSuggest = new OdvSuggestHelper(this);
    
    /**
     * Debounces typing: the text watcher removes any pending odvSuggestRunnable and reposts it 500
     * ms later, so only the last edit in a burst queries matches.
     */
    protected Handler odvSuggestHandler = new Handler();
    private final Runnable odvSuggestRunnable = new Runnable()
    {
		public void run()
		{
			requestPossibleMatches();
		}
    };
    
    /**
     * Action for the Retry button in every error hint. It records the retry in StateManager and
     * then rebuilds the departure layout before requesting.
     */
    private final Runnable reRequestDepartures = new Runnable()
    {
		public void run()
		{
			StateManager.getInstance().changeToState(STATE_ERROR_ASSISTANT + ".Retry");		
			switchToDepartureDisplayMode();
			requestDepartures();
		}
    };

    /**
     * Unlike plain retry, this keeps the current layout. It shows the progress dialog and resets
     * the slow-server flag so the 5-second hint can fire again for the new request; the next three
     * Runnables follow the same pattern with other DepartureHelper variants.
     */
    private final Runnable reRequestDeparturesWithAllMOTs = new Runnable()
    {
		public void run()
		{
			StateManager.getInstance().changeToState(STATE_ERROR_ASSISTANT + ".RetryWithAllMOTs");		
			showProgressDialog();
			isSlowServerHintShown = false;
			departureHelper.requestDeparturesWithAllMOTs();
		}
    };

    private final Runnable reRequestDeparturesWithLongerWalks = new Runnable()
    {
		public void run()
		{
			StateManager.getInstance().changeToState(STATE_ERROR_ASSISTANT + ".RetryWithLongerWalks");		
			showProgressDialog();
			isSlowServerHintShown = false;
			departureHelper.requestDeparturesWithLongerWalks();
		}
    };

    private final Runnable reRequestDeparturesWithoutMobilityRestrictions = new Runnable()
    {
		public void run()
		{
			StateManager.getInstance().changeToState(STATE_ERROR_ASSISTANT + ".RetryWithoutMobilityRestrictions");		
			showProgressDialog();
			isSlowServerHintShown = false;
			departureHelper.requestDeparturesWithoutMobilityOptions();
		}
    };

    private final Runnable reRequestDeparturesWithDifferentSettings = new Runnable()
    {
		public void run()
		{
			StateManager.getInstance().changeToState(STATE_ERROR_ASSISTANT + ".RetryWithDifferentSettings");		
			showProgressDialog();
			isSlowServerHintShown = false;
			departureHelper.requestDeparturesWithDifferentSettings();
		}
    };

    /**
     * Coordinates captured when departures are requested. setDepartureClickListener uses them as a
     * fallback when there is no live fix; they become -1,-1 when location updates stop.
     */
    private final Odv positionWhenRequestingDepartures = new Odv();

	/**
	 * Adds the departure list in the right order, sorted by distance to the user's current location
	 * @param departureList The new departure list
	 * @param currentReferencePoint The reference point for the distance calculation
	 */
	protected void addDepartureListOrdered(DepartureList departureList, Odv currentReferencePoint)
	{
		// Insertion by distance: the new list goes before the first existing DepartureList whose
		// header distance is larger, so a tie lands after the existing one. Example: lists at 100
		// and 300 m plus a new one at 200 m gives 100, 200, 300. Non-list children such as hints
		// are skipped when comparing.
		int myDistance = departureList.getHeader().getDistance();
		
		for (int i = 0; i < contentList.getChildCount(); i++)
		{
			View view = contentList.getChildAt(i);
			if (view instanceof DepartureList)
			{
				if (((DepartureList) view).getHeader().getDistance() > myDistance)
				{
					contentList.addView(departureList, i);
					return;
				}
			}
		}
		
		contentList.addView(departureList);
	}

	
	/**
	 * Clears all departures and list information
	 */
	protected void clearDepartures()
	{
		// Removes each map button from MainLoop so the discarded lists stop receiving heartbeats.
		// Views stay in contentList; callers that rebuild the layout remove them.
		departures.clear();
		groupedDepartures.clear();
		
		synchronized (departureLists)
		{
			for (DepartureList departureList: departureLists.values())
				MainLoop.getInstance().removeListener(departureList.getHeader().getMapButton());
			departureLists.clear();
		}
	}
	
	
	/**
	 * Hides the keyboard and shows the input's action icon again, then repaints the input.
	 */
	private void closeSoftKeyboard()
	{
		InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
		departurePointInput.setActionShown(true);
		departurePointInput.postInvalidate();
	}
	
	
	/**
	 * With location services off, the hint offers a button that opens the system location
	 * settings. With them on, a missing position is reported as outside the map area, with no
	 * buttons.
	 */
	protected void handleCurrentPositionErrors()
	{
		StateManager.getInstance().changeToState(STATE_ERROR_ASSISTANT_GPS);
		
		ArrayList<String> buttonLabels = new ArrayList<String>();
		ArrayList<Runnable> buttonActions = new ArrayList<Runnable>();

		if (!GlobalDataManager.getInstance().isLocationServiceEnabled())
		{
			buttonLabels.add(I18n.get("ShowGPSSettings"));
			buttonActions.add(new Runnable()
			{
				@Override public void run()
				{
					Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
					mainActivity.startActivity(intent);
				}
			});
			showHint(ErrorAssistant.generateErrorAssistantView(mainActivity, I18n.get("Error_GPS.Header"), I18n.get("Error_GPSDisabled.Description"), buttonLabels, buttonActions));
		}
		else
			showHint(ErrorAssistant.generateErrorAssistantView(mainActivity, I18n.get("Error_GPS.Header"), I18n.get("Error_GPSOutsideOfMapArea.Description"), buttonLabels, buttonActions));
	}

	
	/**
	 * Produces a hint for a departure errors with buttons usable to retry the query
	 * @param code The error code to analyze
	 */
	protected void handleDepartureRequestError(int code)
	{
		// Maps codes to hints: 0 means no departures, -2 no connection, -3 or 400 to 499 a client
		// error, and 500 or more a server error. Any other value, such as -1, shows the raw code.
		// Each known case offers Retry.
		StateManager.getInstance().changeToState(STATE_ERROR_ASSISTANT);
		
		// no departures found
		if (code == 0)
		{
			// At most one extra retry is offered, chosen in order: excluded MOTs, then mobility
			// options, then short walk time. Example: with MOTs excluded and mobility options on,
			// only "RetryWithAllMOTs" appears, along with its matching description.
			ArrayList<String> buttonLabels = new ArrayList<String>();
			ArrayList<Runnable> buttonActions = new ArrayList<Runnable>();
			String description = ContextProvider.getInstance().getResources().getString(R.string.error_no_departures_description);

			buttonLabels.add(ContextProvider.getInstance().getContext().getResources().getString(R.string.retry));
			buttonActions.add(reRequestDepartures);
			
			if (departureHelper.areMOTsExcluded())
			{
				buttonLabels.add(I18n.get("RetryWithAllMOTs"));
				buttonActions.add(reRequestDeparturesWithAllMOTs);
				description = ContextProvider.getInstance().getResources().getString(R.string.error_no_departures_mots_restricted);
			}
			else if (departureHelper.areMobilityOptionsEnabled())
			{
				buttonLabels.add(I18n.get("RetryWithoutMobilityRestrictions"));
				buttonActions.add(reRequestDeparturesWithoutMobilityRestrictions);
				description = ContextProvider.getInstance().getResources().getString(R.string.error_no_departures_mobility_restrictions);
			}
			else if (departureHelper.isShortWalkDurationSet())
			{
				buttonLabels.add(I18n.get("RetryWithLongerWalk"));
				buttonActions.add(reRequestDeparturesWithLongerWalks);
				description = ContextProvider.getInstance().getResources().getString(R.string.error_no_departures_short_walk_duration);
			}
			
			showHint(ErrorAssistant.generateErrorAssistantView(mainActivity, 
					ContextProvider.getInstance().getResources().getString(R.string.error_no_departures_header), 
					description,
					buttonLabels, buttonActions));
		}
		// no connection to the server
		else if (code == -2)
		{
			ArrayList<String> buttonLabels = new ArrayList<String>();
			ArrayList<Runnable> buttonActions = new ArrayList<Runnable>();
			buttonLabels.add(ContextProvider.getInstance().getContext().getResources().getString(R.string.retry));
			buttonActions.add(reRequestDepartures);
			showHint(ErrorAssistant.generateErrorAssistantView(mainActivity, 
					ContextProvider.getInstance().getContext().getResources().getString(R.string.error_no_connection_to_server_header), 
					ContextProvider.getInstance().getContext().getResources().getString(R.string.error_no_connection_to_server_description),
					buttonLabels, buttonActions));
		}
		else if (code == -3 || 
				(code >= 400 && code < 500))
		{
			ArrayList<String> buttonLabels = new ArrayList<String>();
			ArrayList<Runnable> buttonActions = new ArrayList<Runnable>();
			buttonLabels.add(ContextProvider.getInstance().getContext().getResources().getString(R.string.retry));
			buttonActions.add(reRequestDepartures);
			showHint(ErrorAssistant.generateErrorAssistantView(mainActivity, 
					ContextProvider.getInstance().getContext().getResources().getString(R.string.error_http4xx_header),
					ContextProvider.getInstance().getContext().getResources().getString(R.string.error_http4xx_description),
					buttonLabels, buttonActions));
		}
		else if (code >= 500)
		{
			ArrayList<String> buttonLabels = new ArrayList<String>();
			ArrayList<Runnable> buttonActions = new ArrayList<Runnable>();
			buttonLabels.add(ContextProvider.getInstance().getContext().getResources().getString(R.string.retry));
			buttonActions.add(reRequestDepartures);
			showHint(ErrorAssistant.generateErrorAssistantView(mainActivity, 
					ContextProvider.getInstance().getContext().getResources().getString(R.string.error_http5xx_header),
					ContextProvider.getInstance().getContext().getResources().getString(R.string.error_http5xx_description),
					buttonLabels, buttonActions));
		}
		else
			showHint("Unknown error code: " + code);
	}

	
	protected void hideProgressDialog()
	{
		// Any exception from dismiss is swallowed. The field keeps the dismissed dialog, which is
		// harmless because show replaces it.
		try
		{
			if (progressDialog != null)
				progressDialog.dismiss();
		}
		catch (Exception e)
		{
		}
	}
	
	
	/**
	 * Initializes all animations used in this class
	 */
	protected void initAnimations()
	{
		// Two half-second horizontal slides, one from the right edge and one from the left, each
		// repeating once.
		slideRightAnimation = new AnimationSet(true);
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, 
		Animation.RELATIVE_TO_SELF, 0, 
		Animation.RELATIVE_TO_SELF, 0);
		animation.setDuration(500);
		animation.setRepeatCount(1);
		slideRightAnimation.addAnimation(animation);

		slideLeftAnimation = new AnimationSet(true);
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, 
		Animation.RELATIVE_TO_SELF, 0, 
		Animation.RELATIVE_TO_SELF, 0);
		animation.setDuration(500);
		animation.setRepeatCount(1);
		slideLeftAnimation.addAnimation(animation);
		
		// Endless 3-second spin around the view centre with linear speed.
		rotateAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, (float)0.5, Animation.RELATIVE_TO_SELF, (float)0.5);
		rotateAnimation.setInterpolator(new LinearInterpolator());	
		rotateAnimation.setDuration(3000);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		
		// Both vertical moves reload the odv list when they end, so a toggled favorite jumps to
		// its new position after the animation; a move is 75 pixels up for pinning and 75 down for
		// unpinning.
		animation = new TranslateAnimation(0, 0, 0, -75);
		animation.setDuration(300);
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationEnd(Animation animation)
			{
				reloadOdvList();
			}

			public void onAnimationRepeat(Animation animation)
			{
			}

			public void onAnimationStart(Animation animation)
			{
			}
			
		});
		
		AnimationSet animOut = new AnimationSet(false);
        animOut.addAnimation(animation);
		
        animation = new TranslateAnimation(0, 0, 0, 75);
		animation.setDuration(300);
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation animation)
			{
				reloadOdvList();
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationStart(Animation animation)
			{
			}
			
		});
		
        AnimationSet animIn = new AnimationSet(false);
        animIn.addAnimation(animation);
		
        // The same fade-out instance goes into both sets, so both the up and down animations fade
        // the row out over 300 ms.
        Animation alphaOut = new AlphaAnimation(1.0f, 0.0f);
        alphaOut.setDuration(300);
		animOut.addAnimation(alphaOut);
		
		upAnim = animOut;
		
		animIn.addAnimation(alphaOut);
		downAnim = animIn;
	}
	
	
	/**
	 * Linear scan using Departure.equals, so each new departure costs one pass over everything
	 * received so far.
	 */
	protected boolean isAlreadyContained(Departure departure)
	{
		synchronized (departures)
		{
			for (Departure dep : departures)
			{
				if (dep.equals(departure))
					return true;
			}
		}
		
		return false;
	}


	/**
	 * Checks whether departures shall be retrieved from offline data.
	 * @return True if the application is configured to provide offline data for departures
	 */
	public boolean isOfflineDeparturesEnabled()
	{
		return isOfflineDeparturesEnabled;
	}

	
	/**
	 * End of an offline calculation. A null or empty result shows the no-departures hint and
	 * resets the update time. Otherwise each FirstDepartures.Departure is wrapped and sent through
	 * onNewDeparture, the same path online results take.
	 */
	@SuppressWarnings("unchecked")
	public void onCalculationFinished(int calcID, ArrayList results)
	{
		if (results != null)
		{
			if (results.size() == 0)
			{
				// "there are no more departures for now" at this place and time
				hideProgressDialog();
				showHint(ContextProvider.getInstance().getResources().getString(R.string.error_no_departures_header));
				lastDepartureUpdate = 0;
			}
			else
			{
				for (int i = 0; i < results.size(); i++)
				{
					FirstDepartures.Departure departure = (FirstDepartures.Departure) results.get(i);
					onNewDeparture(new Departure(departure));
				}
			}
		}
		else
		{
			hideProgressDialog();
			showHint(ContextProvider.getInstance().getResources().getString(R.string.error_no_departures_header));
			lastDepartureUpdate = 0;
		}
	}
	
	
	public void onClick(View view)
	{
		// Compass buttons open the map at their target, suggestion or profile rows submit their
		// origin, and departure rows open the option menu.
		if (view instanceof CompassButton)
		{
			showOnMap(((CompassButton)view).getTarget());
		}
		else if (view instanceof OdvView)
		{
			Odv odv = ((OdvView) view).getOdv();
			
			if (odv == pleaseWaitOdv)
				return; // give search some more time to adjust
			
			submitOdv(odv);
		}
		else if (view instanceof DepartureView)
		{
			setDepartureClickListener(view);
		}
	}
	
	
	public void onCreateAsTab(MdvTabActivity mainActivity, ViewGroup group, Bundle savedInstanceState)
	{
		// Must run before the lifecycle and UI methods here, because it fills the view and helper
		// fields that they use without null checks.
		this.mainActivity = mainActivity;

		rootView = (LinearLayout) group;
		rootView.setOrientation(LinearLayout.VERTICAL);
		rootView.setPadding(5, 5, 5, 5);
		
		scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);
		scrollContent = (LinearLayout) rootView.findViewById(R.id.scroll_content);
		contentList = (LinearLayout) rootView.findViewById(R.id.content_list);
		
		departureBoardHeader = (LinearLayout) rootView.findViewById(R.id.departure_board_header);
		
		departureHelper = new DepartureHelper(mainActivity.getApplicationContext(), this);
		
		if (AppConfig.getInstance().OdvSuggest_UseContacts)
			odvSuggest.setContactManager(new ContactManager(this.mainActivity.getApplicationContext()));
		
		View dateTimeStub = rootView.findViewById(R.id.date_time_bar_stub);
		if (dateTimeStub != null)
			dateTimeStub.setVisibility(View.VISIBLE);

		refreshAction = new ImageButton(this.mainActivity.getApplicationContext());
		refreshAction.setImageResource(R.drawable.refresh);
		refreshAction.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Outside exact positioning mode, location listeners start here so the position
				// refreshes. requestDepartures then clears the background flag, so the fix itself
				// does not trigger a second request unless the flag is set again.
				StateManager.getInstance().trackEvent("DepartureBoard", "ActionBarActions", "Refresh", 1);
				
				String positioningMode = ProfileManager.getInstance().getAppPreferences().getString("positioningMode", "POSITIONING_LOW_POWER");
				if (!positioningMode.equals("POSITIONING_EXACT"))
					requestDeparturesFromCurrentPositionOnce();
				
				requestDepartures();
			}
		});
		
		dateTimeAction = new DateTimeActionBarView(this.mainActivity.getApplicationContext());
		dateTimeAction.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				mainActivity.showDialog(1);
			}
		});
		
		odvList = new ListView(this.mainActivity.getApplicationContext());
		odvList.setCacheColorHint(Color.TRANSPARENT);
		
		// WindowManager.LayoutParams(type, flags) is MATCH_PARENT wide and high; the two numbers are its type and flags.
		WindowManager.LayoutParams lparams = new WindowManager.LayoutParams(-1, -1);
		odvList.setLayoutParams(lparams);
		odvList.setVisibility(View.VISIBLE);
		
		odvSuggestListAdapter = new OdvListAdapter(this.mainActivity.getApplicationContext());
		odvSuggestListAdapter.setViewOnClickListener(this);
		
		profileOdvListAdapter = new FavoriteOdvListAdapter(this.mainActivity.getApplicationContext());
		profileOdvListAdapter.setViewOnClickListener(this);
		profileOdvListAdapter.setToggleFavoriteListener(this);
		
		// A drag on the list hides the keyboard; returning false lets the list still scroll.
		odvList.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View view, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_MOVE)
					closeSoftKeyboard();
				
				return false;
			}
		});
		
		// inflate the profile bar
		profileBar = (LinearLayout) mainActivity.getLayoutInflater().inflate(R.layout.profile_odv_bar, null);
		
		// hint view initialization
		hintView = new TextView(this.mainActivity.getApplicationContext());

		lparams = new WindowManager.LayoutParams(-1, -2);
		hintView.setLayoutParams(lparams);
		hintView.setTextAppearance(mainActivity.getApplicationContext(), R.style.HintView);
		hintView.setPadding(15, 15, 10, 10);

		if (AppConfig.getInstance().Layout_RTL)
			hintView.setGravity(Gravity.RIGHT);
		
		setUpHeader();
		
		// Built once and reused so the identity checks against it keep working.
		pleaseWaitOdv = new FavoriteOdv();
		pleaseWaitOdv.setName(getApplicationContext().getString(R.string.looking_for_matches));
		pleaseWaitOdv.setIcon(ImageHelper.getBitmap(mainActivity.getApplicationContext(), "please_wait_24"));
		
		initAnimations();
		
		// The offline index is filled in the background and reports back through the
		// OdvSuggestListener callbacks.
		if (AppConfig.getInstance().Offline_Datadir != null)
		{
			ixList = new IndexList(mainActivity.getApplicationContext(), AppConfig.getInstance().Offline_Datadir, this);
			ixList.fillInBackground();
		}
		
		setCreated(true);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}

	
    /**
     * Errors are shown only when nothing has arrived yet; departures already received stay on
     * screen.
     */
    public void onDepartureError(int errorCode)
    {
    	if (departures.size() == 0)
			handleDepartureRequestError(errorCode);
    }
    

	/**
	 * An empty result becomes the code-0 hint. The results are stored as a separate list under
	 * "Departures" so onResume can redisplay them without a new request, and clearDepartures on
	 * this board does not empty the stored list.
	 */
	public void onDepartureRequestFinished(int departuresCount)
	{
		if (departures.size() == 0)
		{
			hideProgressDialog();
			// "there are no more departures for now" at this place and time
			handleDepartureRequestError(0);
			lastDepartureUpdate = 0;
		}
		
		// keep the departures globally
		ArrayList<Departure> departuresCopy = new ArrayList<Departure>();
		departuresCopy.addAll(departures);
		GlobalDataManager.getInstance().saveGlobalValue("Departures", departuresCopy);
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
		setCreated(false);
	}
	
	
	/**
	 * Called on every heartbeat. Shows a hint if the server is slow to respond,
	 * updates the visualization of the departures and removes invalid ones.
	 * @see com.ixvatro.common.util.MainLoop.HeartbeatListener#onHeartbeat(long)
	 */
	public synchronized void onHeartbeat(long timestamp)
	{
		// Shows the slow-server dialog once per request: a request is running, nothing has
		// arrived, and more than 5000 ms have passed since the last server contact. Example: with
		// last contact at t, a heartbeat at t+5200 shows it.
		if (isSlowServerHintShown == false && departureHelper.isRequestRunning() && departures.size() == 0)
			if (System.currentTimeMillis() - departureHelper.getLastServerContact() > 5000)
			{
				isSlowServerHintShown = true;
				showProgressDialog(I18n.get("Error_ServerSlowToRespond"));
			}
		
		updateDepartureProgress();

		// The invalid-departure sweep runs only for a live board, meaning no "DateTime" is stored.
		// It runs when the formatted time differs from the last sweep, or on every beat if the
		// configuration removes negative departure times.
		String lastDrawnDepartureTime = DateTimeHelper.getTimeString(lastRedraw, mainActivity.getString(R.string.timeformat));
		String currentTime = DateTimeHelper.getTimeString(DateTimeHelper.now(), mainActivity.getString(R.string.timeformat));
		if (AppConfig.getInstance().Departures_RemoveDeparturesWithNegativeTimes || !lastDrawnDepartureTime.equals(currentTime))
		{
			if ((Long)GlobalDataManager.getInstance().getGlobalValue("DateTime") == null)
			{
				if (contentList.getChildCount() > 0)
				{
					// check for invalid departures (e.g. departures with a negative departure time)
					for (int i = 0; i < contentList.getChildCount(); i++)
					{
						if (contentList.getChildAt(i) instanceof DepartureList)
						{
							DepartureList v = (DepartureList) contentList.getChildAt(i);
							v.checkForInvalidDepartures();
						}
					}
				}
				contentList.postInvalidate();
				lastRedraw = DateTimeHelper.now();
			}
		}
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back in any Input state returns to the departure board, which requests again; the search
		// key opens the profile list; other keys are passed on. An exception is logged and leaves
		// the key unconsumed.
		boolean eventConsumed = true;

		try
		{
			// Handle Backbutton
			if (keyCode == KeyEvent.KEYCODE_BACK && state.startsWith("DepartureBoard.Input"))
			{
				switchToDepartureDisplayMode();
				eventConsumed = true;
			}
			// Handle Searchbutton
			else if (keyCode == KeyEvent.KEYCODE_SEARCH)
				switchToLastOdvsDisplayMode();
			else
				eventConsumed = false;
		}
		catch (Exception e)
		{
			Log.e("DepartureBoard", "Exception onKeyDown(): " + e.toString());
			eventConsumed = false;
		}

		return eventConsumed;
	}
	

	public void onLongPressed(OdvView view)
	{
		// The single "Delete" choice removes the origin from favorites, if it is one, and from
		// recent origins, then rebuilds the list.
		final Odv odv = view.getOdv();
		
		ArrayList<String> labels = new ArrayList<String>();
		ArrayList<String> results = new ArrayList<String>();
		labels.add(I18n.get("Delete"));
		results.add("DeleteOdv");
		mainActivity.showDialogChoice(odv.getName(), labels, results, new MdvTabActivity.DialogResponseListener()
		{
			@Override
			public void onItemSelected(String result)
			{
				if (result.equals("DeleteOdv"))
				{
					if (ProfileManager.getInstance().isFavoriteOdv(odv))
						ProfileManager.getInstance().removeFavoriteOdv(odv);
					
					ProfileManager.getInstance().removeLastOdv(odv);
					
					reloadOdvList();
				}
			}

			@Override
			public void onCancel()
			{
			}
		});
	}
	
	
	/**
	 * Callback for processing a new departure. 
	 * Inserts the new departure in the list of already retrieved departures and
	 * adds it to the visualization of the departure board.
	 */
	public void onNewDeparture(final Departure dep)
	{
		// Results that arrive while the user is typing or browsing origins are dropped. This may
		// run on a background thread: the departure is recorded here, and all view changes are
		// posted to the UI thread.
		if (state.startsWith("DepartureBoard.Departures") == false)
			return;
		
		hideProgressDialog();
		
		if (isAlreadyContained(dep))
			return;
		
		// Captured before the add, so only the first arrival of a request clears the hint and old
		// lists; checking inside the Runnable would see a non-empty list.
		final boolean isFirstResult = departures.size() == 0;
		
		// allow processing in background thread
		departures.add(dep);
	
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (isFirstResult)
				{
					contentList.removeAllViews();

					rootView.removeView(hintView);

					synchronized (departureLists)
					{
						departureLists.clear();
					}
					
					// show information about unusual settings that lead to an alternative departure search
					if (departureHelper.getSettingsAlternativesMode() != null)
					{
						// A non-null alternatives mode means the helper searched with changed
						// settings, and the toast names that mode.
						String message = I18n.get("SettingAlternativesFound." + departureHelper.getSettingsAlternativesMode());
						Toast.makeText(mainActivity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
					}	
				}
				
				// refresh "by stop" mode 
				refreshDeparturesByStop(dep);
				
				rootView.invalidate();
				rootView.requestLayout();
			}
		});
	}
	
	
	public void onOdvSuggestError(String origin, String errorMessage)
	{
		// Once any match has been shown, later errors from the same search are ignored.
		if (odvSuggestFoundMatch == false)
			showHint(I18n.get(errorMessage));
	}
	
	
	public void onOdvSuggestFinished()
	{
		// The NoMatches state still starts with "DepartureBoard.Input", so the back key and hint
		// placement treat it as input mode.
		if (state.startsWith("DepartureBoard.Input") && odvSuggestFoundMatch == false)
		{
			showHint(I18n.get("Error_NoOdvsFound"));
			state = STATE_ODV_INPUT_NO_MATCHES;
			StateManager.getInstance().changeToState(state);
		}
	}
	
	
	public void onOdvSuggestNewMatch(String origin, final Odv searchPoint)
	{
		// The first match replaces the please-wait row, which is removed even if absent, and puts
		// the suggestion list back in place of contentList if it was detached.
		odvSuggestFoundMatch = true;
		
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				odvSuggestListAdapter.remove(pleaseWaitOdv);
				contentList.removeView(hintView);
				rootView.removeView(contentList);
				if (odvList.getParent() == null)
					rootView.addView(odvList);
				odvSuggestListAdapter.add(searchPoint);
			}
		});
	}
	
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Stops heartbeats, compass updates and per-stop map button updates while the tab is
		// hidden; onResume registers the first two again.
		MainLoop.getInstance().removeListener(this);
		
		SensorManager sensorManager = (SensorManager)mainActivity.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		sensorManager.unregisterListener(this);
		
		for (DepartureList departureList: departureLists.values())
			MainLoop.getInstance().removeListener(departureList.getHeader().getMapButton());
		
		// Snapshot compared in onResume. Clearing departures makes onResume treat the board as
		// empty, so it either replays stored departures or rebuilds and requests.
		origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
        dateTime = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
        departureParameters = ProfileManager.getInstance().getDepartureParameterString();
        
        departures.clear();
        
		ProfileManager.getInstance().setAppPreference("LastMajorTab", DepartureBoard.TAB_TAG);
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// rebuild menu every time!
		for (int i = 100; i >= 0; i--)
			menu.removeItem(i);

		return true;
	}
	
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Tells the shared date-time picker whether to hide the departure/arrival choice.
		boolean hideDepartureArrivalTimeSelection = AppConfig.getInstance().Departures_SuppressDepArrChoice;
		if (hideDepartureArrivalTimeSelection)
			GlobalDataManager.getInstance().saveGlobalValue("DateTimeSupressDepArr", true);
		else
			GlobalDataManager.getInstance().saveGlobalValue("DateTimeSupressDepArr", false);
		
		// Offline departures need the data folder and the answer to the disclaimer.
		if (AppConfig.getInstance().Offline_Datadir != null)
		{
			// A missing preference means the disclaimer was never answered, so the dialog is shown
			// and offline mode stays as it was.
			String offlineDepartures = ProfileManager.getInstance().getAppPreference("Offline.Departures.Enabled");
			if (offlineDepartures == null)
				mainActivity.showDialog(MainActivity.OFFLINE_DEPARTURES_DISCLAIMER_DIALOG_ID);
			else
				setOfflineDeparturesEnabled(offlineDepartures.equals("true"));
		}
		
		MainLoop.getInstance().addListener(this);
		
		SensorManager sensorManager = (SensorManager)mainActivity.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
		
		Odv storedOrigin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
		

		refreshHeader();
		
		if (GlobalDataManager.getInstance().hasGlobalValue("CLIENT_DEBUG_MODE"))
		{
			String key = ProfileManager.getInstance().getActiveEfaKey();
			String currentMOTsLabel = AppConfig.getInstance().EfaConfigs.get(key).Label;
			
			mainActivity.getActionBarController().setDefaultText("@: " + currentMOTsLabel);
		}
		
		mainActivity.getActionBarController().clear();
		
		mainActivity.getActionBarController().addAction(refreshAction);
		mainActivity.getActionBarController().addAction(dateTimeAction, -2, true);
		
		mainActivity.getActionBarController().refresh();
		
		// show the selected date and time; drop it if it equals the current date and time
		String DepartureOrArrivalTime = (String)GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
		boolean arr = (DepartureOrArrivalTime != null && DepartureOrArrivalTime.equals("arr") ? true : false);
		Long lastDateTime = (Long)GlobalDataManager.getInstance().getGlobalValue("DateTime");
		boolean dateTimeChanged = false;
		if (lastDateTime != null)
		{
			dateTimeAction.setDateTime(lastDateTime, arr);
			
			if (!DateTimeHelper.getDateString(System.currentTimeMillis(), mainActivity.getString(R.string.dateformat), false).equals(DateTimeHelper.getDateString(lastDateTime, mainActivity.getString(R.string.dateformat), false)))
				dateTimeChanged = true;
			
			if (!DateTimeHelper.getTimeString(System.currentTimeMillis(), mainActivity.getString(R.string.timeformat)).equals(DateTimeHelper.getTimeString(lastDateTime, mainActivity.getString(R.string.timeformat))))
				dateTimeChanged = true;
		}
		else dateTimeAction.setDateTime(System.currentTimeMillis(), arr);

		if (!dateTimeChanged)
			GlobalDataManager.getInstance().removeGlobalValue("DateTime");
		
		Odv currentPosition = GlobalDataManager.getInstance().getCurrentOdv();
		// With a fixed stop as origin and departures kept from an earlier request, those are
		// replayed without a network call and the method ends here.
		if (departures.size() == 0 && storedOrigin != null && !storedOrigin.getType().equals("current_position"))
		{
			clearDepartures();
			
			ArrayList<Departure> storedDepartures = (ArrayList<Departure>) GlobalDataManager.getInstance().getGlobalValue("Departures");
			
			if (storedDepartures != null)
			{
				switchToDepartureDisplayMode(false);
				for (Departure storedDeparture : storedDepartures)
					onNewDeparture(storedDeparture);
				
				return;
			}
		}
		
		String currentDepartureParameters = ProfileManager.getInstance().getDepartureParameterString();
		Long storedDateTime = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
		
		// With no origin and no valid position: if location is on, a 6-second silent position
		// attempt starts, and its first fix requests departures; if it is off, the profile list
		// opens instead.
		if (storedOrigin == null && currentPosition.hasValidCoordinates() == false)
		{
			// request the user's current position, do not show list of last Odvs
			if (GlobalDataManager.getInstance().isLocationServiceEnabled())
			{
				clearDepartures();
				showHint(ErrorAssistant.generateErrorAssistantView(mainActivity, "", I18n.get("DeterminingCurrentPosition"), null, null));
				setOriginToCurrentPosition(6000, false);
				departuresFromCurrentPositionInBackgroundRunning = true;
			}
			else
			{
				clearDepartures();
				switchToLastOdvsDisplayMode();
			}
		}
		else
		{
			// Reloads when the origin (ignoring its name), the date-time or the departure
			// parameters differ from the onPause snapshot, or when nothing is shown.
			boolean needsReload = ((storedOrigin != null && !storedOrigin.equalsIgnoreName(origin)) || (origin != null && !origin.equalsIgnoreName(storedOrigin)));
			
			needsReload |= (storedDateTime != dateTime);
			needsReload |= !departureParameters.equals(currentDepartureParameters);
			
			if (needsReload || departures.size() == 0)
			{
				switchToDepartureDisplayMode();
			}
			
			contentList.requestLayout();
		}
	}
	
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onSaveInstanceState(Bundle state)
	{
		// Saves the per-stop grouping under "groupedDepartures" before the superclass stores its
		// own state.
		state.putSerializable("groupedDepartures", groupedDepartures);
		super.onSaveInstanceState(state);
	}


	public void onSensorChanged(SensorEvent sensorEvent)
	{
		// values[0] is the orientation azimuth in degrees, and updates below 10 degrees are
		// skipped to limit redraws. There is no wrap-around, so a move from 355 to 2 counts as 353
		// and updates.
		if (sensorEvent.sensor.getType() == Sensor.TYPE_ORIENTATION && Math.abs(bearing - sensorEvent.values[0]) > 10 && GlobalDataManager.getInstance().getCurrentOdv() != null)
		{
		      bearing = sensorEvent.values[0];
		      
		      for (DepartureList departureList: departureLists.values())
		    	  departureList.getHeader().getMapButton().setBearing(bearing);
		}
		
	}
	
	
	public void onStateToggled(OdvView odvView, boolean nowToggled)
	{
		// Only FavoriteOdv rows can be pinned or unpinned.
		if (odvView == null || odvView.getOdv() == null || odvView.getOdv() == null || odvView.getOdv() instanceof FavoriteOdv == false)
			return;
		
		FavoriteOdv odv = (FavoriteOdv)odvView.getOdv();
		
		// nowToggled means the row was pinned: it is removed from favorites and slides down.
		// Otherwise it is saved under its full name and slides up; each animation reloads the list
		// when it ends.
		if (nowToggled)
		{
			ProfileManager.getInstance().removeFavoriteOdv(odv);
			odv.setPinned(false);
			odvView.startAnimation(downAnim);
		}
		else
		{
			ProfileManager.getInstance().updateFavoriteOdv(odv, odv.getFullName());
			odv.setPinned(true);
			odvView.startAnimation(upAnim);
		}
		
	}


	/**
	 * Adds a departure (and its potential child stops) to the related (list) view
	 * @param dep The departure to add  
	 */
	protected void refreshDeparturesByStop(Departure dep)
	{
		Odv currentPosition = GlobalDataManager.getInstance().getCurrentOdv();
		
		DepartureList departureList;
		Odv departurePoint = dep.getDeparturePoint();
		// This local list shadows the field: onNewDeparture has already added dep to the overall
		// list, and here it goes into its stop's group.
		ArrayList<Departure> departures;
		
		// Groups by stop name, so two points with the same name share one list.
		if (groupedDepartures.containsKey(departurePoint.getName()))
		{
			departures = groupedDepartures.get(departurePoint.getName());
			departureList = departureLists.get(departurePoint.getName());
		}
		else
		{
			departures = new ArrayList<Departure>();
			groupedDepartures.put(departurePoint.getName(), departures);

			DepartureListSpec spec = new DepartureListSpec();
			spec.departureViewStyle = R.style.EfaView;
			spec.headerButtonID = R.id.departure_list_header_icon;
			spec.headerLabelID = R.id.departure_list_header_label;
			spec.headerViewID = R.layout.departure_list_header;
			spec.departureHeaderStyle = R.style.EfaHeaderView;
			spec.maximizedIconID = R.drawable.expander_ic_maximized;
			spec.minimizedIconID = R.drawable.expander_ic_minimized;
			spec.statusIconID = R.id.status_image;
			
			// A new group gets a list view whose compass button receives heartbeats and sends
			// clicks to onClick, which opens the map at its target.
			Bitmap compass = ImageHelper.getBitmap(mainActivity.getApplicationContext(), "compass");
			departureList = new DepartureList(mainActivity, spec, this);
			departureList.setDeparturePoint(departurePoint, true);
			departureList.getHeader().getMapButton().initImages(compass, null);
			departureList.getHeader().getMapButton().setOnClickListener(this);
			MainLoop.getInstance().addListener(departureList.getHeader().getMapButton());
			
			LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lparams.leftMargin = 5;
			lparams.topMargin = 5;
			lparams.rightMargin = 5;
			lparams.bottomMargin = 5;
			departureList.setLayoutParams(lparams);
			departureList.getHeader().setBackgroundResource(R.drawable.emphasized_bar_background);
			
			synchronized (departureLists)
			{
				departureLists.put(departurePoint.getName(), departureList);
			}
			addDepartureListOrdered(departureList, currentPosition);
		}
		
		// Exceptions from adding to the group or the view are swallowed, so one bad departure does
		// not stop later ones.
		try
		{
			departures.add(dep);
			departureList.addDeparture(dep);
		}
		catch (Exception e)
		{
		}
	}

	
	protected void refreshHeader()
	{
		// departure point
		departurePointInput.removeTextChangedListener(departurePointTextWatcher);
		Odv departurePoint = (Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
		if (departurePoint != null)
			departurePointInput.setText(departurePoint.getFullName());
		else
		{
			departurePointInput.setText("");
			
			Odv currentOdv = GlobalDataManager.getInstance().getCurrentOdv();
			// A coordinate of -1 means no position, so the hint asks for an origin; otherwise it
			// names the current location.
			if (currentOdv == null || currentOdv.getCoordX() == -1||  currentOdv.getCoordY() == -1)
				departurePointInput.setHint(I18n.get("OdvInputHint.Origin"));
			else
				departurePointInput.setHint(ContextProvider.getInstance().getResources().getString(R.string.current_location));
		}
		departurePointInput.addTextChangedListener(departurePointTextWatcher);
	}
	
	
	/**
	 * Reloads the list of last used origins.
	 */
	protected void reloadOdvList()
	{
		// Favorites come first as pinned new objects, so pinning never marks the profile's own
		// entries. Recent origins follow, skipping any that are already favorites, so each origin
		// appears once.
		ArrayList<Odv> lastOdvs = ProfileManager.getInstance(mainActivity.getApplicationContext()).getLastOdvs();
		reloadOdvList(ProfileManager.getInstance(mainActivity.getApplicationContext()).getFavoriteOdvs(), lastOdvs);
	}

	
	protected void reloadOdvList(ArrayList<FavoriteOdv> favoriteOdvs, ArrayList<Odv> lastOdvs)
	{
		profileOdvListAdapter.clear();
		
		for (FavoriteOdv odv : favoriteOdvs)
		{
			FavoriteOdv clone = new FavoriteOdv(odv);
			clone.setPinned(true);
			profileOdvListAdapter.add(clone);
		}
		
		for (Odv odv : lastOdvs)
			if (!ProfileManager.getInstance().isFavoriteOdv(odv))
				profileOdvListAdapter.add(new FavoriteOdv(odv));
	}


	protected void rememberPositionWhenRequestingDepartures()
	{
		// A valid current position is copied at once. Otherwise listeners run for up to 3000 ms: a
		// valid fix is copied, and when updates stop the coordinates are set to -1,-1.
		Odv currentPosition = GlobalDataManager.getInstance().getCurrentOdv();
		
		if (currentPosition.hasValidCoordinates())
			positionWhenRequestingDepartures.setCoords(currentPosition.getCoordX(), currentPosition.getCoordY());
		else
		{
			// wait for first results
			GlobalDataManager.getInstance().startLocationListeners(new GlobalDataManager.CurrentOdvListener()
			{
				@Override
				public void onNewCurrentOdv(Odv gpsOdv)
				{
					if (gpsOdv.hasValidCoordinates())
						positionWhenRequestingDepartures.setCoords(gpsOdv.getCoordX(), gpsOdv.getCoordY());
				}

				@Override
				public void onUpdatesStopped(GlobalDataManager.CurrentOdvListener.LocationErrors errorCode)
				{
					positionWhenRequestingDepartures.setCoords(-1.0, -1.0);
				}
			}, 3000);
		}
	}
	
	
	/** Requests big departure monitor results. 
	 */
	public void requestDepartures()
	{
		requestDepartures(true);
	}
	
	
	/** Requests big departure monitor results. 
	 */
	public void requestDepartures(boolean showProgress)
	{
		// Each request starts from scratch: it cancels any pending background location request,
		// forgets the map position and stored departures, and clears the board before the new
		// results arrive.
		Log.v("DepartureBoard", "Requesting departures...");
		departuresFromCurrentPositionInBackgroundRunning = false;

		GlobalDataManager.getInstance().removeGlobalValue("MapCenter");
		GlobalDataManager.getInstance().removeGlobalValue("LastMapZoomlevel");
		GlobalDataManager.getInstance().removeGlobalValue("LastMapCenter");
		GlobalDataManager.getInstance().removeGlobalValue("Departures");
		clearDepartures();
		
		// With no chosen origin, the current position is the origin.
		Odv odv = (Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
		if (odv == null)
			odv = GlobalDataManager.getInstance().getCurrentOdv();
		
		refreshHeader();
		Long tmpDateTime = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
		
		// -1 is passed on when no date-time is stored.
		long dateTime = -1;
		if (tmpDateTime != null)
			dateTime = tmpDateTime;
		
		if (showProgress)
			showProgressDialog();
		lastDepartureUpdate = System.currentTimeMillis();
		
        String metaKey = ProfileManager.getInstance().getActiveEfaKey();
        // When the active configuration disables POIs, POI-type origins get a hint instead of a
        // request, and the hint closes the progress dialog.
        if (AppConfig.getInstance().EfaConfigs.get(metaKey).DepartureRequest_DisablePOIs && (
        	odv.getType().equals("poi") ||
        	odv.getType().equals("any_poi") ||
        	odv.getType().equals("poi_area")))
        {
        	showHint(I18n.get("Error_POIsNotAvailable"));
        	return;
        }
        
		if (isOfflineDeparturesEnabled)
		{
			try
			{
				OfflineDepartureCalculation calc = new OfflineDepartureCalculation(odv, this);
				calc.setDepartureTime(dateTime);
				calc.start();
			}
			catch (IllegalArgumentException e)
			{
				// The offline calculation rejects origins it cannot handle with
				// IllegalArgumentException, which becomes the "stops only" hint.
				showHint(I18n.get("Error_OfflineOnlyWorksForStops"));
			}
		}
		else
		{
			isSlowServerHintShown = false;
			
			rememberPositionWhenRequestingDepartures();
			
			boolean hideDepartureArrivalTimeSelection = AppConfig.getInstance().Departures_SuppressDepArrChoice;
			boolean arr = false;
			
			// The arrival flag is honoured only when the configuration lets the user choose
			// departure or arrival.
			if (!hideDepartureArrivalTimeSelection)
			{
				String temp = (String)GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
				if (temp != null && temp.equals("arr"))
					arr = true;
			}
			
			departureHelper.requestDepartures(odv, dateTime, arr);
		}
			
		// A valid origin becomes the map centre at the interchange zoom level, so the map tab
		// opens there.
		if (odv.hasValidCoordinates())
		{
			GlobalDataManager.getInstance().saveGlobalValue("MapCenter", odv);
			int zoomlevel = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
			GlobalDataManager.getInstance().saveGlobalValue("MapZoomlevel", new Integer(zoomlevel));
		}
	}
	
	
	protected void requestDeparturesFromCurrentPositionOnce()
	{
		// 60-second search with a cancelable progress dialog.
		requestDeparturesFromCurrentPositionOnce(60000, true);
	}

	
	protected void requestDeparturesFromCurrentPositionOnce(long timeout, boolean waitForResult)
	{
		// Cancelling the dialog stops the pending request and opens the profile list.
		if (waitForResult)
			showProgressDialog(I18n.get("SearchingForCurrentLocation"), new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					departuresFromCurrentPositionInBackgroundRunning = false;
					switchToLastOdvsDisplayMode();
				}
			});

		clearDepartures();
		
		GlobalDataManager.getInstance().startLocationListeners(new GlobalDataManager.CurrentOdvListener()
		{
			@Override
			public void onNewCurrentOdv(Odv odv)
			{
				// A fix requests departures without a second dialog, but only if a caller set the
				// background flag and nothing has arrived yet.
				hideProgressDialog();
				
				if (departuresFromCurrentPositionInBackgroundRunning && departures.size() == 0)
					requestDepartures(false);
			}
			
			@Override
			public void onUpdatesStopped(GlobalDataManager.CurrentOdvListener.LocationErrors errorCode)
			{
				// When updates stop with no valid position and no departures, the hint explains
				// the location problem.
				Odv odv = GlobalDataManager.getInstance().getCurrentOdv();
				
				if (departures.size() == 0 && odv.hasValidCoordinates() == false)
				{
					Log.w("GPS", "No position found!");
					hideProgressDialog();
					handleCurrentPositionErrors();
				}
			}

		}, timeout);
	}
	

	public void requestPossibleMatches()
	{
		// prepare list
		odvSuggestListAdapter.clear();
		odvSuggestListAdapter.add(pleaseWaitOdv);

		runOnUiThread(new Runnable()
		{
			public void run()
			{
				contentList.removeAllViews();
				rootView.removeView(hintView);
				rootView.removeView(contentList);
				contentList.requestLayout();
			}
		});
		
		String input = departurePointInput.getText().toString();
		// Offline mode filters the local index only while input is active; online mode resets the
		// match flag before querying, so error hints depend on this search alone.
		if (isOfflineDeparturesEnabled)
		{
			if (state.startsWith("DepartureBoard.Input"))
				ixList.setFilterText(input);
		}
		else
		{
			odvSuggestFoundMatch = false;
			odvSuggest.requestMatches(input);
		}
	}

	
	/**
	 * Click Listener for Stops and DepartureViews: shows a menu with all available operations.
	 * @param view The DepartureView or DepartureStopsListView
	 */
	protected void setDepartureClickListener(View view)
	{
		final DepartureView dv = (DepartureView)view;
		final Departure dep = dv.getDeparture();
		
		// Labels and action keys are parallel lists; the dialog returns the action key at the
		// chosen position.
		ArrayList<String> options = new ArrayList<String>();
		ArrayList<String> optionsActions = new ArrayList<String>();
		
		boolean createDisruption = false;
		String url = AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl;
		if (ProfileManager.getInstance().getMobileCommunityID() != null && url != null)
			createDisruption = true;
		
		// A disruption report is offered only when the user is within 500 m of the stop. The live
		// position is used if valid, else the one saved at request time. Example: no live fix and
		// a saved position 320 m away offers it; no position at all gives Integer.MAX_VALUE and no
		// offer.
		if (createDisruption)
		{
			int distanceToDeparture;
			Odv currentPosition = GlobalDataManager.getInstance().getCurrentOdv();
			if (currentPosition.hasValidCoordinates())
				distanceToDeparture = currentPosition.distanceTo(dep.getDeparturePoint());
			else if (positionWhenRequestingDepartures.hasValidCoordinates())
				distanceToDeparture = positionWhenRequestingDepartures.distanceTo(dep.getDeparturePoint());
			else
				distanceToDeparture = Integer.MAX_VALUE;
			
			if (distanceToDeparture >= 0 && distanceToDeparture < 500)
			{
				options.add(I18n.get("CreateReport"));
				optionsActions.add("CreateReport");
			}
		}
		
		Odv storedOrigin = (Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
		
		// Walking directions are offered only when the board is not for a fixed stop, meaning the
		// origin is unset or the current position.
		if (storedOrigin == null || storedOrigin.getType().equals("current_position"))
		{
			options.add(I18n.get("ShowWalkToStops"));
			optionsActions.add("ShowWalkToStop");
		}
		
		// The hints entry is skipped only when the sole message is one note already shown inline
		// whose header equals its text. Example: one inline note with header equal to text gives
		// no entry, and a second message or a report brings it back.
		int messageCount = dep.getNotes().size() + dep.getReports().size();
		if (messageCount > 0)
		{
			// a departure may carry reports only
			Note notice = dep.getNotes().size() > 0 ? dep.getNotes().get(0) : null;
			if (messageCount > 1 || notice == null || !dv.isShowNoteInline() || !notice.getHeader().equals(notice.getText()))
			{
				options.add(I18n.get("ShowHints"));
				optionsActions.add("ShowHints");
			}
		}

		if (isOfflineDeparturesEnabled == false)
		{
			options.add(I18n.get("ShowOnMap"));
			optionsActions.add("ShowOnMap");
		}
		
		if (dep.getNextStops().size() > 0 && !dv.areChildEventsShown())
		{
			options.add(I18n.get("ShowNextStops"));
			optionsActions.add("ShowNextDepartures");
		}
		// Hide is also offered on a child departure, so the next-stops row can be collapsed from
		// its own entries.
		if (dep.getNextStops().size() > 0 && dv.areChildEventsShown() || dep.getParentDeparture() != null)
		{
			options.add(I18n.get("HideNextStops"));
			optionsActions.add("HideNextDepartures");
		}
		// Timetable download needs the feature on, a non-empty line ID and a mode of transport not
		// in the suppressed list.
		if (AppConfig.getInstance().TimetableRequest_EnableDownload && dep.getLineID() != null && dep.getLineID().length() > 0)
		{
			boolean downloadAllowed = true;
			if (AppConfig.getInstance().TimetableRequest_SuppressDownloadForMots != null)
			{
				for (int mot: AppConfig.getInstance().TimetableRequest_SuppressDownloadForMots)
				{
					if (mot == dep.getMot())
					{
						downloadAllowed = false;
						break;
					}
				}
			}
			
			if (downloadAllowed)
			{
				options.add(I18n.get("DownloadTimetable"));
				optionsActions.add("DownloadTimetable");
			}
		}
		
		// If no option applies, no dialog is shown.
		if (optionsActions.size() > 0)
		{
			String title = dep.getLineName() + " " + I18n.get("near") + " " + dep.getDeparturePoint().getName();
			mainActivity.showDialogChoice(title, options, optionsActions, new MdvTabActivity.DialogResponseListener()
			{
				public void onItemSelected(String result)
				{
					if (result.equals("ShowOnMap"))
						showOnMap(dep.getDeparturePoint());
					else if (result.equals("ShowWalkToStop"))
					{
						// The stop is copied, and with UseCoords its copy becomes a coordinate
						// point. Origin is removed and the walk details flag set before the trips
						// tab opens.
						Odv destination = dep.getDeparturePoint().copy();
						if (AppConfig.getInstance().Departures_HowDoIGetThere_UseCoords)
							destination.setType("coord");
						
						GlobalDataManager.getInstance().removeGlobalValue("Origin");
						GlobalDataManager.getInstance().saveGlobalValue("Destination", destination);
						GlobalDataManager.getInstance().saveGlobalValue("AutomaticallyShowWalkDetails", true);
						mainActivity.showTab("trips");
					}
					else if (result.equals("ShowHints"))
					{
						// Notes and reports go to the disruption list screen through shared
						// values, together with a Line built from the departure's name and mode.
						GlobalDataManager.getInstance().saveGlobalValue("SelectedDisruptions", dv.getDeparture().getNotes());
						GlobalDataManager.getInstance().saveGlobalValue("SelectedReports", dv.getDeparture().getReports());
						Line selectedLine = new Line();
						selectedLine.setName(dv.getDeparture().getLineName());
						selectedLine.setMotType(dv.getDeparture().getMot());
						GlobalDataManager.getInstance().saveGlobalValue("SelectedLine", selectedLine);
						Intent intent = new Intent(mainActivity.getApplicationContext(), DisruptionList.class);
						mainActivity.startActivity(intent);
					}
					else if (result.equals("CreateReport"))
					{
						Line selectedLine = new Line();
						selectedLine.setName(dep.getLineName());
						selectedLine.setMotType(dv.getDeparture().getMot());
						selectedLine.setDirection(dep.getTowardsText());
						GlobalDataManager.getInstance().saveGlobalValue("SelectedLine", selectedLine);
						GlobalDataManager.getInstance().saveGlobalValue("SelectedOdv", dep.getDeparturePoint());
						Intent intent = new Intent(mainActivity.getApplicationContext(), CreateDisruptionReport.class);
						mainActivity.startActivity(intent);
					}
					else if (result.equals("ShowNextDepartures"))
					{
						if (dep.getNextStops().size() > 0)
						{
							DepartureList departureList = departureLists.get(dep.getDeparturePoint().getName());
							departureList.showNextStopsForDeparture(dep);							
						}
					}
					else if (result.equals("HideNextDepartures"))
					{
						// allow collapsing from child column, too
						Departure parent = dep;
						if (dep.getParentDeparture() != null)
							parent = dep.getParentDeparture();

						// Next stops are attached to the parent's list, so the list is found by
						// the parent's stop name.
						DepartureList departureList = departureLists.get(parent.getDeparturePoint().getName());
						departureList.hideNextStopsForDeparture(parent);
					}
					else if (result.equals("DownloadTimetable"))
					{
						showProgressDialog();
						
						TimetableRequest tmp = new TimetableRequest(new IHttpListener()
						{
							@Override
							public void onAborted(HttpRequest request)
							{
								// The error dialog is shown only if the progress dialog is still
								// showing; if another dialog has replaced it, the abort is
								// ignored.
								if (progressDialog.isShowing())
								{
									hideProgressDialog();
									
									runOnUiThread(new Runnable()
									{
										public void run()
										{
											AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
											builder.setTitle(R.string.error);
											builder.setMessage(I18n.get("Error_TimetableRequest"));
											try { builder.create().show(); }
											catch (Exception e) { }
										}
									});
								}
							}

							@Override
							public void onContentUpdate(HttpRequest request)
							{
							}

							@Override
							public void onResponseReceived(HttpRequest request)
							{
								if (request instanceof TimetableRequest)
								{
									TimetableRequest tmp = (TimetableRequest) request;
									// The returned timetable link opens in whatever app handles
									// ACTION_VIEW for it.
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tmp.getTimetableLink()));
									hideProgressDialog();
									mainActivity.startActivity(intent);
								}
							}
						});
						
						tmp.setLine(dep.getLine());
						tmp.start();
					}

				}

				@Override
				public void onCancel()
				{
				}
			});
		}
	}
	
	
	/**
	 * Activates or resets the offline departure mode
	 * @param enabled True if the offline mode shall be enabled 
	 */
	public void setOfflineDeparturesEnabled(boolean enabled)
	{
		this.isOfflineDeparturesEnabled = enabled;
	}
	
	
	protected void setOriginToCurrentPosition()
	{
		// 60-second search with a cancelable progress dialog.
		setOriginToCurrentPosition(60000, true);
	}


	protected void setOriginToCurrentPosition(long timeout, boolean waitForResult)
	{
		Odv currentPosition = GlobalDataManager.getInstance().getCurrentOdv();
		// -1 in either coordinate means no position. In that case, location off or exact
		// positioning mode gives the error hint, and otherwise a one-shot search requests
		// departures on its first fix.
		if (currentPosition == null || currentPosition.getCoordX() == -1|| currentPosition.getCoordY() == -1)
		{
			if (GlobalDataManager.getInstance().isLocationServiceEnabled() == false)
				handleCurrentPositionErrors();
			else if (ProfileManager.getInstance().getAppPreferences().getString("positioningMode", "POSITIONING_LOW_POWER").equals("POSITIONING_EXACT"))
				handleCurrentPositionErrors();
			else
			{
				GlobalDataManager.getInstance().removeGlobalValue("Origin");
				refreshHeader();
				
				switchToDepartureDisplayMode(false);
				
				// Set after switchToDepartureDisplayMode, which clears it; in the reverse order
				// the first fix would be ignored.
				departuresFromCurrentPositionInBackgroundRunning = true;
				requestDeparturesFromCurrentPositionOnce(timeout, waitForResult);
			}
		}
		else
		{
			// With a known position, clearing Origin makes requestDepartures fall back to the
			// current position.
			GlobalDataManager.getInstance().removeGlobalValue("Origin");
			refreshHeader();
			
			switchToDepartureDisplayMode();
		}
	}


	protected void setUpHeader()
	{
		// Needs rootView, so it runs from onCreateAsTab after rootView is set.
		dummyView = (ImageView)rootView.findViewById(R.id.dummy_view);
		
		departurePointInput = (ExtendedEditText)rootView.findViewById(R.id.departure_point_input);
		// The input's action icon switches to the current position.
		departurePointInput.setAction(R.drawable.my_location, new Runnable()
		{
			@Override
			public void run()
			{
				switchToDepartureDisplayMode(false);
				setOriginToCurrentPosition();
			}
		});
		
		// switch to last odv list on touch
		departurePointInput.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					// A touch that beforeTouchEvent reports as handled, such as one on the action
					// icon, is passed through without opening the profile list.
					if (departurePointInput.beforeTouchEvent(event))
						return false;
					
					if (!state.equals(STATE_POINT_INPUT))
					{
						switchToLastOdvsDisplayMode();
						
						odvSuggest.prepareForSearch();
						
						openSoftKeyboard(mainActivity.getCurrentFocus());
					}
				}
				
				return false;
			}
		});
		
		// search possible matches and update the content of the optional list for the new string everytime the user changes the text content
		departurePointTextWatcher = new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable text)
			{
				// Any edit cancels the pending search before deciding what to do next.
				odvSuggestHandler.removeCallbacks(odvSuggestRunnable);
				
				// Typing from another state switches to the suggestion layout, so the next check
				// sees input mode and schedules a search 500 ms later.
				if (!state.equals(STATE_POINT_INPUT) && departurePointInput.getText().length() > 0)
					switchToInputSuggestionListMode();
				
				if (state.equals(STATE_POINT_INPUT) && departurePointInput.getText().length() > 0)
					odvSuggestHandler.postDelayed(odvSuggestRunnable, 500);
				else if (departurePointInput.getText().length() <= 0)
				{
					// Clearing the text drops the origin and, except in landscape, shows the saved
					// origins again.
					GlobalDataManager.getInstance().removeGlobalValue("Origin");
					
					if (mainActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
						switchToLastOdvsDisplayMode();
					
					departurePointInput.requestFocus();
				}
				
				if (state.equals(STATE_POINT_INPUT))
				{
					if (departurePointInput.getText().length() > 0)
					{
					}
					else
					{
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence textView, int start, int count, int after)
			{
			}
			
			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count)
			{
			}
		};
		
		departurePointInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView box, int actionId, KeyEvent key)
			{
				// The keyboard action submits the top suggestion, waits if that is still the
				// please-wait row, or returns to the board when there are no suggestions or input
				// mode is not active.
				if (odvSuggestListAdapter.getCount() > 0 && state.equals(STATE_POINT_INPUT))
				{
					Odv match = odvSuggestListAdapter.getItem(0);

					if (match == pleaseWaitOdv)
						return true; // give search some more time to adjust
	
					submitOdv(match);
				}
				else
					switchToDepartureDisplayMode();
				
				return true;
			}
		});

		refreshHeader();
	}
	
	
	protected void showHint(String text)
	{
		// The dialog is hidden on the calling thread and the views change on the UI thread. In
		// input mode the suggestion list is swapped back for contentList, and the hint (error icon
		// plus text) replaces whatever contentList held.
		hideProgressDialog();
		
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (state.startsWith("DepartureBoard.Input"))
				{
					odvSuggestListAdapter.remove(pleaseWaitOdv);
					rootView.removeView(odvList);
					rootView.removeView(contentList);
					rootView.addView(contentList);
				}
					
				contentList.removeAllViews();
				rootView.removeView(hintView);
				
				ImageView ieLogo = new ImageView(mainActivity.getApplicationContext());
				ieLogo.setImageResource(R.drawable.error_notify);
				contentList.addView(ieLogo);
				
				hintView.setText(text);
				contentList.addView(hintView);
				contentList.requestLayout();
			}
		});
	}


	protected void showHint(final View view)
	{
		// A null view is ignored, so ErrorAssistant results can be passed straight in.
		if (view == null)
			return;
		
		hideProgressDialog();
		
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (state.startsWith("DepartureBoard.Input"))
				{
					odvSuggestListAdapter.remove(pleaseWaitOdv);
					rootView.removeView(odvList);
					rootView.removeView(contentList);
					rootView.addView(contentList);
				}
					
				contentList.removeAllViews();
				rootView.removeView(hintView);
				
				contentList.addView(view);
				contentList.requestLayout();
			}
		});
	}
	
	
	protected void showOnMap(Odv odv)
	{
		// The saved last map position is cleared so the map opens at this origin with the default
		// interchange zoom.
		GlobalDataManager.getInstance().removeGlobalValue("LastMapZoomlevel");
		GlobalDataManager.getInstance().removeGlobalValue("LastMapCenter");
		
		int zoomlevel = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
		GlobalDataManager.getInstance().saveGlobalValue("MapZoomlevel", zoomlevel);
		GlobalDataManager.getInstance().saveGlobalValue("MapCenter", odv);
		GlobalDataManager.getInstance().saveGlobalValue("MapState", "Map.Map.Normal");
		mainActivity.showTab("map");
	}
	
	
	protected synchronized void showProgressDialog()
	{
		// Default text is the "please wait" resource, and the dialog cannot be cancelled.
		showProgressDialog(ContextProvider.getInstance().getResources().getString(R.string.please_wait_with_dots), null);
	}
	
	
	
	public synchronized void showProgressDialog(String message)
	{
		showProgressDialog(message, null);
	}

	
	public synchronized void showProgressDialog(String message, DialogInterface.OnCancelListener cancelListener)
	{
		// The earlier dialog is dismissed first, so only one is ever tracked. The dialog can be
		// cancelled only when a cancel listener is given.
		hideProgressDialog();
		progressDialog = new ProgressDialog(mainActivity);
		progressDialog.setMessage(message);
		if (cancelListener != null)
		{
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(cancelListener);
		}
		progressDialog.show();
	}

	
	/**
	 * Sets the specified Odv object as the origin.
	 * Requests departures afterwards.
	 * @param odv The Origin
	 */
    protected void submitOdv(Odv odv)
    {
    	// Saves the origin, centres the map on it when it has coordinates, moves it to the front
    	// of recent origins, then shows the board and requests.
    	GlobalDataManager.getInstance().saveGlobalValue("Origin", odv);
		
		if (odv.hasValidCoordinates())
		{
			GlobalDataManager.getInstance().saveGlobalValue("MapCenter", odv);
			int zoomlevel = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
			GlobalDataManager.getInstance().saveGlobalValue("MapZoomlevel", new Integer(zoomlevel));
		}
		
		// recently used
		ProfileManager.getInstance(mainActivity).updateLastOdv(odv);
		
		switchToDepartureDisplayMode();
	}


	protected void switchToDepartureDisplayMode()
	{
		switchToDepartureDisplayMode(true);
	}
    
    
	protected void switchToDepartureDisplayMode(boolean requestDepartures)
	{
		// Rebuilds from scratch: rootView holds only the scroll view, and scrollContent holds the
		// header above the emptied contentList.
		closeSoftKeyboard();
		departuresFromCurrentPositionInBackgroundRunning = false;

		// add departure list
		rootView.removeAllViews();
		scrollContent.removeAllViews();
		rootView.addView(scrollView);
		scrollContent.addView(departureBoardHeader);
		scrollContent.addView(contentList);
		contentList.removeAllViews();
		contentList.setVisibility(View.VISIBLE);
		rootView.requestLayout();
		// The state is set before the request so that onNewDeparture accepts the results.
		state = STATE_SHOW_DEPARTURES_STOP;
		
		StateManager.getInstance().changeToState(state);
		
		if (requestDepartures)
			requestDepartures();
	}
	
	
	protected void switchToInputSuggestionListMode()
	{
		departuresFromCurrentPositionInBackgroundRunning = false;

		scrollContent.removeAllViews();
		rootView.removeView(profileBar);
		rootView.removeView(hintView);
		// Removing before adding keeps odvList attached once; adding a view that already has a
		// parent throws IllegalStateException.
		rootView.removeView(odvList);
		rootView.addView(odvList);
		rootView.requestLayout();
		odvList.setVisibility(View.VISIBLE);
		odvList.setAdapter(odvSuggestListAdapter);
		state = STATE_POINT_INPUT;
		
		StateManager.getInstance().changeToState(state);
	}
	
	
	protected void switchToLastOdvsDisplayMode()
	{
		departuresFromCurrentPositionInBackgroundRunning = false;

		// The layout is rebuilt only when coming from outside the Profile states, so repeated
		// calls refresh the list without flicker.
		if (state == null || !state.startsWith("DepartureBoard.Profile"))
		{
			rootView.removeAllViews();
			scrollContent.removeAllViews();
			rootView.addView(departureBoardHeader);
			rootView.addView(profileBar);
		}
		
		rootView.removeView(hintView);
		rootView.removeView(odvList);
		contentList.removeView(hintView);
		
		state = STATE_SHOW_LAST_ODVS;
		
		StateManager.getInstance().changeToState(state);
		
		odvList.setAdapter(profileOdvListAdapter);
		
		ArrayList<Odv> lastOdvs = ProfileManager.getInstance(mainActivity.getApplicationContext()).getLastOdvs();
		ArrayList<FavoriteOdv> favoriteOdvs = ProfileManager.getInstance(mainActivity.getApplicationContext()).getFavoriteOdvs();
		
		// With no saved origins a text hint replaces the list; otherwise the combined favorite and
		// recent list is shown.
		if (lastOdvs.size() + favoriteOdvs.size() == 0)
		{
			hintView.setText(I18n.get("Hint_EmptyLastOdvsList"));
			rootView.addView(hintView);
			rootView.requestLayout();
		}
		else
		{
			reloadOdvList(favoriteOdvs, lastOdvs);
			rootView.addView(odvList);
			rootView.requestLayout();
		}

		dummyView.requestFocusFromTouch();
	}
	
	
    /**
     * Updates the visualization of all new departures (e.g. the countdown, status, etc.).
     */
	protected void updateDepartureProgress()
	{
		// Runs on every heartbeat to update each stop list's countdowns and status.
		for (int i = 0; i < contentList.getChildCount(); i++)
		{
			View view = contentList.getChildAt(i);
			if (view instanceof DepartureList)
			{
				DepartureList v2 = (DepartureList) view;
				v2.updateDepartureProgress();
			}
		}
		contentList.postInvalidate();
	}
	
	
	private void openSoftKeyboard(View v)
	{
	}
	
	
	/**
	 * Required by SensorEventListener; accuracy changes are not used.
	 */
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}


	/**
	 * Intermediate offline results are ignored; only onCalculationFinished feeds the board.
	 */
	@Override
	public void onIterationResult(int calcID, ArrayList results)
	{
	}
	
	
	@Override
	public void onResultUpdated(int calcID, ArrayList results)
	{
	}

}
