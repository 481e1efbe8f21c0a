/*
 * Shows the next trips from the current position to a home address kept as XML in private
 * SharedPreferences and loaded in init. A settings dialog lets the user pick the home from recent
 * locations or from typed-in suggestions, which are requested 500 ms after the last keystroke.
 * Picking an OdvView saves the home address and forces an immediate heartbeat. onHeartbeat drives
 * trip requests: after a request it waits 60 s, and without a valid position it retries after 5 s.
 * TripHelper callbacks collect trips into the trips list, and onTripRequestFinished then rebuilds
 * the content view through post().
 */
package com.ixvatro.efa.ui.tiles;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.ExtendedEditText;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.content.OdvSuggestHelper;
import com.ixvatro.efa.content.TripHelper;
import com.ixvatro.efa.profile.FavoriteOdv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.profile.serializer.EFAXmlSerializer;
import com.ixvatro.efa.ui.views.odv.OdvListAdapter;
import com.ixvatro.efa.ui.views.odv.OdvView;

import java.util.ArrayList;

public class BringMeHomeTileView extends TileView implements TripHelper.TripListenerListener, OdvSuggestHelper.OdvSuggestListener {

	private TripHelper tripHelper;
	private SharedPreferences prefs;

	/**
	 * Time before which heartbeats skip requesting trips; 0 makes the next heartbeat request at
	 * once.
	 */
	private long nextUpdate;
	private LinearLayout content;
	private LinearLayout editModeLayer;
	private AlertDialog settingsDialog;

	/**
	 * null means no home address is set, which makes refreshView show a prompt and stops
	 * onHeartbeat from requesting trips.
	 */
	private Odv home = null;

	/**
	 * Gives the preferences file name "BringMeHomeTileView_1_Preferences".
	 */
	private final String UUID = "BringMeHomeTileView_1";

	/**
	 * Placeholder rows for the suggest list; they are removed by identity when results or errors
	 * arrive.
	 */
	private Odv pleaseWaitOdv;
	private Odv errorOdv;

	private OdvListAdapter odvSuggestListAdapter;
	protected Handler odvSuggestHandler = new Handler();
	private final OdvSuggestHelper odvSuggest = new OdvSuggestHelper(this);
	protected final static String STATE_POINT_HISTORY = "STATE_POINT_HISTORY";
	protected final static String STATE_POINT_INPUT = "STATE_POINT_INPUT";

	/**
	 * STATE_POINT_HISTORY means the suggest list shows recent locations, and STATE_POINT_INPUT
	 * means it shows search matches.
	 */
	protected String state = STATE_POINT_HISTORY;

	private TextView error;

	/**
	 * Filled by onNewTrip and emptied inside the wait runnable that each heartbeat request posts.
	 */
	private final ArrayList<Trip> trips = new ArrayList<Trip>();

	public BringMeHomeTileView(Context context) {
		super(context);
		this.init();
	}

	public BringMeHomeTileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init();
	}

	public BringMeHomeTileView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init();
	}

	/**
	 * Switches the suggest list between history and search. Example: typing "a" clears the history
	 * and schedules a search; typing "b" within 500 ms cancels it, so only "ab" is searched.
	 * Deleting all text restores the recent locations.
	 */
	private void afterTextChanged(final ExtendedEditText textInput)
	{
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				odvSuggestListAdapter.clear();
				odvSuggestListAdapter.add(pleaseWaitOdv);
				// The text is read when the runnable runs, so a delayed request uses the latest
				// input.
				String s = textInput.getText().toString();
				odvSuggest.requestMatches(s);
			}
		};

		// drop any suggest request still pending from earlier keystrokes
		odvSuggestHandler.removeCallbacksAndMessages(null);

		String s = textInput.getText().toString();

		// Only the first non-empty input after history mode clears the list; later keystrokes keep
		// the list until the delayed request runs.
		if (state.equals(STATE_POINT_HISTORY) && s.length()>0)
		{
			state = STATE_POINT_INPUT;
			odvSuggestListAdapter.clear();
		}
		if (state.equals(STATE_POINT_INPUT) && s.length()>0)
		{
			odvSuggestHandler.postDelayed(r, 500);
		}
		else
		{
			if (s.length()<=0)
			{
				state = STATE_POINT_HISTORY;
				odvSuggestListAdapter.clear();
				odvSuggestListAdapter.addAll( ProfileManager.getInstance().getLastOdvs() );
				textInput.requestFocus();
			}
		}
	}

	public void closeSoftKeyboard()
	{
		try
		{
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// While the settings dialog is open, its decor view provides the window token, because
			// the text field lives in that dialog window rather than in the tile.
			View tokenView = (settingsDialog != null) ? settingsDialog.getWindow().getDecorView() : this;
			imm.hideSoftInputFromWindow(tokenView.getWindowToken(), 0);
		} catch (Exception ex)
		{
		}
	}

	public Odv getHomeAddress() {
		return home;
	}

	public ArrayList<Trip> getTrips() {
		return trips;
	}

	/**
	 * Loads the saved home, builds the placeholder rows, the error label and the trip helper, then
	 * inflates the tile layout. The two container views are looked up by resource name at runtime.
	 */
	protected void init() {
		this.home = new Odv();
		this.prefs = this.getContext().getSharedPreferences(this.UUID + "_Preferences", Context.MODE_PRIVATE);

		String xmlHome = prefs.getString("HomeAddress", "");

		if (xmlHome!=null && xmlHome.length()>0)
		{
			EFAXmlSerializer ser = new EFAXmlSerializer();
			// Fills the freshly created Odv in place from the stored XML written by
			// setHomeAddress.
			ser.fromXml(XmlElement.fromXmlString(xmlHome.getBytes()), this.home);
		}
		else
			this.home = null;

		this.pleaseWaitOdv = new FavoriteOdv();
		this.pleaseWaitOdv.setName(this.getContext().getString(R.string.looking_for_matches));
		this.pleaseWaitOdv.setIcon(ImageHelper.getBitmap(this.getContext().getApplicationContext(), "please_wait_24"));

		this.errorOdv = new Odv();
		this.errorOdv.setName("");
		this.errorOdv.setIcon(ImageHelper.getBitmap(this.getContext().getApplicationContext(), "error_notify_small"));

		error = new TextView(this.getContext());
		error.setPadding(5, 5, 5, 5);
		error.setText(I18n.get("Error_NoTrips.Header"));
		error.setTextColor(this.getResources().getColor(R.color.corporate_identity_text_color));

		tripHelper = new TripHelper(this.getContext(), this);
		tripHelper.setDoNotShowTripsBeforeCalcTime(true);

		removeAllViews();
		LayoutInflater infalInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View child = infalInflater.inflate(R.layout.tile_view_bring_me_home, null);
		addView(child);

		int resId = this.getResources().getIdentifier("bring_me_home_tile_scroll_content", "id", this.getContext().getPackageName());
		if (resId>0)
		{
			content = (LinearLayout)child.findViewById(resId);
		}

		resId = this.getResources().getIdentifier("tile_edit_mode_layer", "id", this.getContext().getPackageName());
		if (resId>0)
		{
			editModeLayer = (LinearLayout)child.findViewById(resId);
		}

		// Clicks on either the content or the edit-mode layer both go to onBeingClicked.
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBeingClicked();				
			}
		};

		editModeLayer.setOnClickListener(listener);
		content.setOnClickListener(listener);
		this.refreshView();
	}

	@Override
	public void onClick(View v) {
		// Only rows from the suggest list are OdvViews, so only they set the home address; every
		// click still reaches the superclass.
		if (v instanceof OdvView)
		{
			OdvView odvView = (OdvView)v;
			setHomeAddress(odvView.getOdv());
			closeSoftKeyboard();
			this.refreshView();

			if (settingsDialog!=null)
				settingsDialog.dismiss();
		}
		super.onClick(v);
	}

	/**
	 * The stamp argument is ignored and the current time is used instead. Example: at now=100000
	 * with a valid position, trips are requested and nextUpdate becomes 160000. Without a
	 * position, nextUpdate becomes 105000 so the request is retried 5 s later.
	 */
	@Override
	public void onHeartbeat(long stamp) {
		long now = DateTimeHelper.now();

		if (home!=null && now>nextUpdate)
		{
			// Replaces the content with a wait line and empties trips before the new results
			// arrive.
			post(new Runnable()
			{
				@Override
				public void run()
				{
					content.removeAllViews();
					trips.clear();
					TextView waitView = new TextView(BringMeHomeTileView.this.getContext());
					waitView.setPadding(5, 5, 5, 5);
					waitView.setSingleLine();
					waitView.setEllipsize(TextUtils.TruncateAt.END);
					waitView.setText(getContext().getResources().getString(R.string.please_wait_with_dots));
					waitView.setTextColor(BringMeHomeTileView.this.getResources().getColor(R.color.corporate_identity_text_color));
					content.addView(waitView);
				}
			});

			Odv currentPosition = GlobalDataManager.getInstance().getCurrentOdv();

			if (currentPosition!=null && currentPosition.hasValidCoordinates())
			{
				tripHelper.requestTrips(currentPosition, home, null, DateTimeHelper.now(), false, 4);
				nextUpdate = now + 60*1000;
			}
			else
				nextUpdate = DateTimeHelper.now() + 5*1000;			
		}
	}

	@Override
	public void onNewTrip(Trip t) {
		// Only collects trips; they are drawn once onTripRequestFinished runs.
		this.trips.add(t);
	}

	@Override
	public void onOdvSuggestError(String location, String errmsg) {
		this.post(new Runnable()
		{
			@Override
			public void run()
			{
				// The error row is removed and then added again so that it appears exactly once,
				// at the end.
				odvSuggestListAdapter.remove(pleaseWaitOdv);
				odvSuggestListAdapter.remove(errorOdv);
				odvSuggestListAdapter.add(errorOdv);
			}
		});
	}

	@Override
	public void onOdvSuggestFinished() {
		this.post(new Runnable()
		{
			@Override
			public void run()
			{
				odvSuggestListAdapter.remove(pleaseWaitOdv);
				// An empty list here means no match arrived, so the error row is shown instead.
				if (odvSuggestListAdapter.getCount()==0)
					odvSuggestListAdapter.add(errorOdv);
			}
		});
	}

	@Override
	public void onOdvSuggestNewMatch(String location, final Odv odv) {
		this.post(new Runnable()
		{
			@Override
			public void run()
			{
				// A real match removes both placeholders, leaving only matches in the list.
				odvSuggestListAdapter.remove(pleaseWaitOdv);
				odvSuggestListAdapter.remove(errorOdv);
				odvSuggestListAdapter.add(odv);
			}
		}
		);
	}

	@Override
	public void onTripError(int errcode) {
		this.content.addView(error);
	}

	@Override
	public void onTripRequestFinished(int numOfTrips) {

		post(new Runnable()
		{
			@Override
			public void run()
			{
				content.removeAllViews();

				// This local label shadows the home field; it is only the tile header.
				TextView home = new TextView(getContext());
				home.setPadding(5, 5, 5, 5);
				home.setText(Html.fromHtml("<b>"+I18n.get("BringMeHomeTile.Label")+"</b>"));
				home.setTextColor(getResources().getColor(R.color.corporate_identity_text_color));
				content.addView(home);

				if (trips.size()>0)
				{
					for(int i=0; i<trips.size(); i++)
					{
						Trip t = trips.get(i);
						TextView tripView = new TextView(getContext());
						tripView.setPadding(5, 5, 5, 5);
						tripView.setSingleLine();						
						tripView.setEllipsize(TextUtils.TruncateAt.END);
						tripView.setTextColor(getResources().getColor(R.color.corporate_identity_text_color));
						// Duration is realtime arrival minus departure, e.g. stamps 1,800,000 ms
						// apart give a 30-minute duration string.
						long duration = t.getRealtimeArrivalStamp()-t.getRealtimeDepartureStamp();
						tripView.setText(getResources().getString(R.string.departure)+" " +DateTimeHelper.getTimeString(t.getRealtimeDepartureStamp(), null) + " ("+DateTimeHelper.getDurationString(duration, false)+")");
						content.addView(tripView);
					}
				}
				else
					content.addView(error);
			}
		}
				);
	}

	@Override
	protected void refreshView() {
		if (this.isEditModeEnabled())
			editModeLayer.setVisibility(View.VISIBLE);
		else
			editModeLayer.setVisibility(View.GONE);

		if (home==null)
		{
			this.post(new Runnable()
			{
				@Override
				public void run()
				{
					content.removeAllViews();
					TextView waitView = new TextView(BringMeHomeTileView.this.getContext());
					waitView.setPadding(5, 5, 5, 5);
					waitView.setText(I18n.get("BringMeHomeTile.NoHomeAddressSet"));
					waitView.setTextColor(BringMeHomeTileView.this.getResources().getColor(R.color.corporate_identity_text_color));
					content.addView(waitView);
				}
			});
		}
	}

	/**
	 * Stores the choice under "HomeAddress" as a "home" XML element, the same key init reads back.
	 */
	protected void setHomeAddress(Odv odv)
	{
		home = odv;

		EFAXmlSerializer ser = new EFAXmlSerializer();
		XmlElement xmlHome = ser.toXml(odv, "home");

		this.prefs.edit().putString("HomeAddress", xmlHome.toString()).commit();

		// Resetting nextUpdate makes the heartbeat call below pass its time check, so trips are
		// requested immediately if a valid position exists.
		this.nextUpdate = 0;
		this.onHeartbeat(0);
	}

	@Override
	protected void showSettingsDialog() {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.getContext());		
		LayoutInflater infalInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View child = infalInflater.inflate(R.layout.tile_view_bring_me_home_settings, null);
		alertDialog.setView(child);
		alertDialog.setTitle( I18n.get("BringMeHomeTile.Label") );

		TextView homeLabel = (TextView) child.findViewById(R.id.home_address_label);

		if (this.home!=null) {
			homeLabel.setVisibility(View.VISIBLE);
			homeLabel.setText(I18n.get("CurrentlySetValue") + ": " + this.home.getFullNameWithoutPlatform());
		} else {
			homeLabel.setVisibility(View.GONE);
		}

		final ExtendedEditText textInput = (ExtendedEditText)child.findViewById(R.id.odv_text_input);
		textInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				BringMeHomeTileView.this.afterTextChanged(textInput);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

		});

		ListView odvSuggestList = (ListView)child.findViewById(R.id.odv_list);
		// A cache color hint of 0 is transparent, so the list background shows through while
		// scrolling.
		odvSuggestList.setCacheColorHint(0);
		odvSuggestList.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Returning false leaves every touch to the list's normal handling.
				return false;
			}
		});

		odvSuggestListAdapter = new OdvListAdapter(this.getContext().getApplicationContext());
		// Row clicks are routed to this view's onClick, which is where a picked location becomes
		// the home address.
		odvSuggestListAdapter.setViewOnClickListener(this);
		odvSuggestListAdapter.addAll( ProfileManager.getInstance().getLastOdvs() );

		odvSuggestList.setAdapter(odvSuggestListAdapter);

		alertDialog.setCancelable(true);
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				BringMeHomeTileView.this.settingsDialog = null;
			}
		});

		alertDialog.setNegativeButton(I18n.get("Cancel"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				dialog.dismiss();
				BringMeHomeTileView.this.settingsDialog = null;
			}
		});
		this.settingsDialog = alertDialog.create();
		this.settingsDialog.show();
	}
}
