/*
 * Shows upcoming departures for one departure point inside a tile, and lets the user choose that
 * point in a settings dialog. The point is kept as XML in private SharedPreferences; when nothing
 * is stored, it defaults to the current position. Each heartbeat at least a minute after the last
 * request clears the cached departures, shows a loading line and asks DepartureHelper for new
 * data. Each departure that arrives goes into a time-sorted list for its point, and
 * onDepartureRequestFinished then draws up to four per point, in the order the points first
 * appeared. In the dialog, typing starts a suggestion request that waits 500 ms for typing to
 * pause, and choosing an entry stores it and forces an immediate reload.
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.ExtendedEditText;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.content.DepartureHelper;
import com.ixvatro.efa.content.OdvSuggestHelper;
import com.ixvatro.efa.profile.FavoriteOdv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.profile.serializer.EFAXmlSerializer;
import com.ixvatro.efa.ui.views.odv.OdvListAdapter;
import com.ixvatro.efa.ui.views.odv.OdvView;

import java.util.ArrayList;
import java.util.HashMap;

public class DeparturesTileView extends TileView implements DepartureHelper.DepartureListener, OdvSuggestHelper.OdvSuggestListener
{

	/* ----------------------------------------------------------------------------------------
	 * local variables
	 * ---------------------------------------------------------------------------------------- */

	// the currently set departure point
	private Odv departurePoint = null;
	
	/**
	 * Private preferences file named after UUID; its key "DeparturePoint" holds the serialized
	 * point, written by setDeparturePoint and read back in init.
	 */
	private SharedPreferences prefs;
	
	// UUID to distinguish the different preferences of tiles 
	private final String UUID = "DeparturesTileView_1";
	
	/* ----------------------------------------------------------------------------------------
	 * GUI and content
	 * ---------------------------------------------------------------------------------------- */
	private LinearLayout content;
	private LinearLayout editModeLayer;
	private TextView departureError;
	
	/* ----------------------------------------------------------------------------------------
	 * helper
	 * ---------------------------------------------------------------------------------------- */
	private DepartureHelper departureHelper;
	/**
	 * Time in ms of the last departure request; onHeartbeat reloads once more than 60000 ms have
	 * passed, so zero forces a reload on the next call.
	 */
	private long lastUpdate;
	private final OdvSuggestHelper odvSuggest;

	/* ----------------------------------------------------------------------------------------
	 * used in the settings dialog
	 * ---------------------------------------------------------------------------------------- */
	
	protected static final String STATE_POINT_HISTORY = "STATE_POINT_HISTORY";
	protected static final String STATE_POINT_INPUT = "STATE_POINT_INPUT";
	
	/**
	 * STATE_POINT_HISTORY while the input is empty and the list shows recent points,
	 * STATE_POINT_INPUT while it shows suggestions for typed text; compared with equals.
	 */
	protected String state;
	/**
	 * Set while the dialog is open; closeSoftKeyboard takes its window token from it, and the
	 * selection handlers dismiss it.
	 */
	private AlertDialog settingsDialog;
	protected Handler odvSuggestHandler = new Handler();
	// the suggest request that is currently waiting to be executed
	private Runnable pendingOdvSuggest;
	private OdvListAdapter odvSuggestListAdapter;
	/**
	 * Placeholder entries put into the suggestion list while a request runs or after it fails, and
	 * removed again when real matches arrive.
	 */
	private Odv pleaseWaitOdv;
	private Odv errorOdv;
	
	/* ----------------------------------------------------------------------------------------
	 * caching segments to be able to present the departures in a sorted way
	 * ---------------------------------------------------------------------------------------- */
	private final HashMap<Odv, ArrayList<Departure>> segements = new HashMap<Odv, ArrayList<Departure>>();
	/**
	 * Records the order in which departure points first appeared, because the HashMap keeps none;
	 * rendering walks this list and looks up each point's segment.
	 */
	private final ArrayList<Odv> orderedDeparturePoints = new ArrayList<Odv>();
	
	// Constructor
	public DeparturesTileView(Context context)
	{
		super (context);
		// odvSuggest is final, so every constructor must assign it; each constructor sets the same
		// starting state before init() builds the view.
		odvSuggest = new OdvSuggestHelper(this);
		state = STATE_POINT_HISTORY;
		init();
	}

	public DeparturesTileView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		odvSuggest = new OdvSuggestHelper(this);
		state = STATE_POINT_HISTORY;
		init();
	}

	public DeparturesTileView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		odvSuggest = new OdvSuggestHelper(this);
		state = STATE_POINT_HISTORY;
		init();
	}

	/* ----------------------------------------------------------------------------------------
	 * GUI handling
	 * ---------------------------------------------------------------------------------------- */
	protected void init()
	{
		// A fresh Odv, filled either from the stored XML or as the current position below.
		departurePoint = new Odv();
		
		// init the preferences
		prefs = getContext().getSharedPreferences(UUID + "_Preferences", Context.MODE_PRIVATE);
		String depString = prefs.getString("DeparturePoint", "");
		
		// The empty-string default means no point has been stored yet.
		if ((depString != null) && (depString.length() > 0))
		{
			// deserialize the preferenced departure point
			new EFAXmlSerializer().fromXml(XmlElement.fromXmlString(depString.getBytes()), departurePoint);
		}
		else
		{
			// use the current location as default departure point 
			departurePoint.setType("current_position");
			departurePoint.setName(getContext().getResources().getString(R.string.current_location));			
		}
		
		pleaseWaitOdv = new FavoriteOdv();
		pleaseWaitOdv.setName(getContext().getString(R.string.looking_for_matches));
		pleaseWaitOdv.setIcon(ImageHelper.getBitmap(getContext().getApplicationContext(), "please_wait_24"));
		
		errorOdv = new Odv();
		errorOdv.setName("");
		errorOdv.setIcon(ImageHelper.getBitmap(getContext().getApplicationContext(), "error_notify_small"));
		
		// Built once and reused; it is added whenever rendering leaves content with no children.
		departureError = new TextView(getContext());
		departureError.setPadding(5, 5, 5, 5);
		departureError.setText(getContext().getResources().getString(R.string.error_no_departures_header));
		departureError.setTextColor(getResources().getColor(R.color.corporate_identity_text_color));
		
		
		// Passes this as listener, so results come back through onNewDeparture,
		// onDepartureRequestFinished and onDepartureError.
		departureHelper = new DepartureHelper(getContext(), this);
		
		removeAllViews();
		LayoutInflater layoutInflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = layoutInflator.inflate(R.layout.tile_view_departures, null);
		addView(v);
		
		// Ids are looked up by name at run time, so the layout must provide both; the listener
		// setup below uses both fields without a null check.
		int resId = getResources().getIdentifier("departure_tile_scroll_content", "id", getContext().getPackageName());
		if(resId > 0)
		{
			content = (LinearLayout)v.findViewById(resId);
		}
		resId = getResources().getIdentifier("tile_edit_mode_layer", "id", getContext().getPackageName());
		if(resId > 0)
		{
			editModeLayer = (LinearLayout)v.findViewById(resId);
		}
		
		OnClickListener tileClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				onBeingClicked();
			}
		};
		
		// Both layers send taps to onBeingClicked, so TileView decides between edit mode and a
		// normal click.
		editModeLayer.setOnClickListener(tileClickListener);
		content.setOnClickListener(tileClickListener);
		
		// Only sets edit-layer visibility; no departures are requested here, and because
		// lastUpdate starts at 0 the first heartbeat loads them.
		refreshView();
	}
	
	// UI handling
	public Odv getDeparturePoint()
	{
		return departurePoint;
	}
	
	@Override
	public void onClick(View v)
	{
		// OdvView clicks come from the suggestion list, whose adapter uses this as its click
		// listener; super.onClick still runs but acts only when v is this tile.
		if (v instanceof OdvView)
		{
			// a suggested odv has been clicked, so use it as departure point
			Odv odv = ((OdvView)v).getOdv();

			setDeparturePoint(odv);
			
			closeSoftKeyboard();
			refreshView();

			if (settingsDialog != null)
			{
				settingsDialog.dismiss();
			}
		}
		
		super.onClick(v);
	}

	@Override
	protected void refreshView()
	{
		if (isEditModeEnabled())
		{
			editModeLayer.setVisibility(View.VISIBLE);
		}
		else
		{
			editModeLayer.setVisibility(View.GONE);
		}
	}

	/**
	 * Stores the point, saves it as a "departure" XML element with a synchronous commit, and sets
	 * lastUpdate to 0 so the onHeartbeat(0) call passes the 60 s check at once and requests new
	 * departures.
	 */
	protected void setDeparturePoint(Odv departurePoint)
	{
		this.departurePoint = departurePoint;
		
		// serialize the departurePoint
		XmlElement xml = new EFAXmlSerializer().toXml(departurePoint, "departure");
		prefs.edit().putString("DeparturePoint", xml.toString()).commit();
		
		lastUpdate = 0; // force a refresh
		onHeartbeat(0);
	}
	
	@Override
	protected void showSettingsDialog()
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		// inflate the layout
		LayoutInflater layoutInflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = layoutInflator.inflate(R.layout.tile_view_departures_settings, null);
		builder.setView(v);
		builder.setTitle(I18n.get("DeparturePoint"));
		
		final TextView origLabel = (TextView) v.findViewById(R.id.departure_point_label);

		// init always sets departurePoint, so the label is normally visible unless a null point
		// was passed to setDeparturePoint.
		if(departurePoint != null)
		{
			origLabel.setVisibility(View.VISIBLE);
			origLabel.setText(I18n.get("CurrentlySetValue") + ": " + departurePoint.getFullNameWithoutPlatform());
		}
		else
		{
			origLabel.setVisibility(View.GONE);
		}


		final ExtendedEditText textInput = (ExtendedEditText) v.findViewById(R.id.odv_text_input);
		
		TextWatcher watcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit is passed to the outer afterTextChanged together with the input
				// field.
				DeparturesTileView.this.afterTextChanged(textInput);
				
			}
		};
		
		textInput.addTextChangedListener(watcher);
		
		ImageButton cl = (ImageButton) v.findViewById(R.id.current_location_button);
		
		// Replaces the stored point with a fresh current-position entry, built the same way as the
		// default in init.
		cl.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view)
			{
				Odv currentLocation = new Odv();
				currentLocation.setName(getContext().getResources().getString(R.string.current_location));
				currentLocation.setType("current_position");
				
				setDeparturePoint(currentLocation);
				closeSoftKeyboard();
				refreshView();

				if (settingsDialog != null)
				{
					settingsDialog.dismiss();
				}
			}
		});
		
		ListView odvMatches = (ListView) v.findViewById(R.id.odv_list);
		odvMatches.setCacheColorHint(0x00000000);
		
		// Returning false leaves every touch event unconsumed, so the list scrolls and items react
		// as usual.
		OnTouchListener touchListener = new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return false;
			}
		};
		odvMatches.setOnTouchListener(touchListener);
		
		odvSuggestListAdapter = new OdvListAdapter(getContext().getApplicationContext());
		odvSuggestListAdapter.setViewOnClickListener(this);
		// The dialog opens in history state, showing the recently used points.
		odvSuggestListAdapter.addAll(ProfileManager.getInstance().getLastOdvs());
		
		odvMatches.setAdapter(odvSuggestListAdapter);
		
		builder.setCancelable(true);
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog)
			{
				settingsDialog = null;
			}
		};
		
		builder.setOnCancelListener(cancelListener);
		
		builder.setNegativeButton(I18n.get("Cancel"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				settingsDialog = null;
			}
		});
		
		AlertDialog alert = builder.create();
		// Kept in the field so suggestion clicks and the current-location button can dismiss it.
		settingsDialog = alert;
		settingsDialog.show();
	}
	
	public void closeSoftKeyboard()
	{
		try
		{
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// While the dialog is open its window owns the keyboard, so its token is used;
			// otherwise the tile's own. Any failure is ignored.
			View tokenView = (settingsDialog != null) ? settingsDialog.getWindow().getDecorView() : this;
			imm.hideSoftInputFromWindow(tokenView.getWindowToken(), 0);
		}
		catch(Exception ex)
		{
		}
	}
	
	/**
	 * Debounces suggestion requests: each edit cancels the pending runnable and schedules a new
	 * one, so typing three letters quickly sends one request, 500 ms after the last key. The
	 * runnable reads the text when it runs, not when it was scheduled.
	 */
	private void afterTextChanged(final ExtendedEditText textInput)
	{
		final Runnable odvSuggestRunnable = new Runnable() {
		
			@Override
			public void run()
			{
				// add a "please wait" view
				odvSuggestListAdapter.clear();
				odvSuggestListAdapter.add(pleaseWaitOdv);
				
				String textInputStr = textInput.getText().toString();
				odvSuggest.requestMatches(textInputStr);
			}
		};
		
		// cancel a previous pending request
		if (pendingOdvSuggest != null)
		{
			odvSuggestHandler.removeCallbacks(pendingOdvSuggest);
		}
		pendingOdvSuggest = odvSuggestRunnable;
		
		String text = textInput.getText().toString();
		
		// The first non-empty input leaves history state and clears the recent points from the
		// list.
		if (state.equals(STATE_POINT_HISTORY) 
			&& (text.length() > 0))
		{
			// switching to input remove the current odv list and display a prog view
			state = STATE_POINT_INPUT;
			odvSuggestListAdapter.clear();
		}
		
		if (state.equals(STATE_POINT_INPUT) && (text.length() > 0))
		{
			// request a new matches after 500 ms
			odvSuggestHandler.postDelayed(odvSuggestRunnable, 500);
		}
		else if (text.length() <= 0)
		{
			// empty input: show the history again
			state = STATE_POINT_HISTORY;
			odvSuggestListAdapter.clear();
			odvSuggestListAdapter.addAll(ProfileManager.getInstance().getLastOdvs());
			textInput.requestFocus();
		}
	}
	
	/* ----------------------------------------------------------------------------------------
	 * MainLoop.HeartbeatListener handling
	 * ---------------------------------------------------------------------------------------- */
	@Override
	public void onHeartbeat(long counter) 
	{
		// Example: with lastUpdate 0 any current time passes; with lastUpdate 30000 ms ago the
		// call does nothing.
		long now = DateTimeHelper.now();

		if (now - lastUpdate > 60000 ) // update every minute
		{
			// UI changes are posted so they run on the view's thread; the caches are cleared there
			// before the new results arrive.
			post(new Runnable() {
				
				@Override
				public void run()
				{
					DeparturesTileView.this.content.removeAllViews();
					segements.clear();
					orderedDeparturePoints.clear();
					
					TextView loadingDep = new TextView(getContext());
					loadingDep.setPadding(5, 5, 5, 5);
					loadingDep.setSingleLine();
					loadingDep.setEllipsize(TextUtils.TruncateAt.END);
					loadingDep.setText(I18n.get("LoadingDepartures"));
					loadingDep.setTextColor(getResources().getColor(R.color.corporate_identity_text_color));
					DeparturesTileView.this.content.addView(loadingDep);
				}
			});
			
			// A current-position point is resolved to the latest location on every refresh rather
			// than stored coordinates.
			if (departurePoint.getType().equals("current_position"))
			{
				Odv odv = GlobalDataManager.getInstance().getCurrentOdv();
			
				if (odv.hasValidCoordinates() == false)
				{
					// just wait for a valid location
					// set the time into the past so that the next request
					// is made about five seconds later
					lastUpdate = DateTimeHelper.now() - (60 * 1000) + 5000;
					return;
				}
				
				departureHelper.requestDepartures(odv, now, false); 
			}
			else
			{
				departureHelper.requestDepartures(departurePoint, now, false);
			}
			
			lastUpdate = now;
		}
	}

	// helper
	@Override
	public void onNewDeparture(Departure departure)
	{
		// Looks for a point already seen with the same name and ID; if several match, the last one
		// wins.
		Odv departOdv = null;
		for(int i=0; i<orderedDeparturePoints.size(); i++)
		{
			Odv current = orderedDeparturePoints.get(i);
			
			if ((current.getName().equals(departure.getDeparturePoint().getName()) == true) &&
				current.getID().equals(departure.getDeparturePoint().getID()) == true)
			{
				departOdv = current;
			}
		}
		
		if (departOdv == null)
		{
			departOdv = departure.getDeparturePoint();
		}
		
		// A new segment is stored under the departure's own point and that point is added to the
		// order list.
		ArrayList<Departure> segment = null;
		if (segements.containsKey(departOdv))
		{
			segment = segements.get(departOdv);
		}
		else
		{
			segment = new ArrayList<Departure>();
			segements.put(departure.getDeparturePoint(), segment);
			orderedDeparturePoints.add(departure.getDeparturePoint());
		}
		
		Departure currentDep = null;
		boolean insertHere = false;
		// Sorts by realtime unless DisplayType starts with "DelayOnly", which sorts by planned
		// time; a null DisplayType keeps realtime, and the force flag always wins.
		boolean sortByRealtime = true;
		
		if (AppConfig.getInstance().Departures_DisplayType == null)
		{
			sortByRealtime = true;
		}
		else if (AppConfig.getInstance().Departures_DisplayType != null
			&& AppConfig.getInstance().Departures_DisplayType.startsWith("DelayOnly"))
		{			
			sortByRealtime=false;
		}
		
		if (AppConfig.getInstance().Departures_ForceSortingAfterRealTime)
		{
			sortByRealtime = true;
		}
		
		long timeOfDeparture = -1;
		
		if (sortByRealtime == true)
		{
			timeOfDeparture = departure.getRealtimeDepartureTime();
		}
		else
		{
			timeOfDeparture = departure.getPlannedDepartureTime();
		}
		
		int i;
		// Finds the first entry with a strictly later time, so equal times keep arrival order; for
		// times [10, 20, 20, 30] a new 20 stops at index 3.
		for(i=0; i<segment.size(); i++)
		{
			currentDep = segment.get(i);

			long curTime = -1;
			
			if (sortByRealtime == true)
			{
				curTime = currentDep.getRealtimeDepartureTime();
			}
			else
			{
				curTime = currentDep.getPlannedDepartureTime();
			}
			
			if (timeOfDeparture < curTime)
			{
				insertHere = true;
				break;
			}
		}			
		
		// When no later entry exists, i equals the size and the departure is appended.
		if (insertHere == true)
		{
			segment.add(i, departure);
		}
		else
		{
			segment.add(departure);
		}
	}

	@Override
	public void onDepartureError(int errorCode) {}

	@Override
	public void onDepartureRequestFinished(int errorCode)
	{
		// update the UI
		post(new Runnable() {
			
			@Override
			public void run()
			{
				content.removeAllViews();
				
				// Draws a bold header per point and its first entries, in the order the points
				// arrived.
				if (segements.size() > 0)
				{
					for(Odv key : orderedDeparturePoints)
					{
						ArrayList<Departure> segment = segements.get(key);
						// At most four departures per point; an empty segment gets no header.
						int maxItems = Math.min(segment.size(), 4);
						
						if (maxItems > 0)
						{
							TextView start = new TextView(getContext());
							start.setPadding(5, 5, 5, 5);
							start.setSingleLine();
							start.setEllipsize(TextUtils.TruncateAt.END);
							start.setText(Html.fromHtml("<b>" + key.getName() + "</b>"));
							start.setTextColor(getResources().getColor(R.color.corporate_identity_text_color));
							
							content.addView(start);
							Departure departure;
							for(int i=0; i<maxItems; i++)
							{
								departure = segment.get(i);
								TextView item = new TextView(getContext());
								item.setPadding(5, 5, 5, 5);
								item.setSingleLine();
								item.setEllipsize(TextUtils.TruncateAt.END);
								item.setTextColor(getResources().getColor(R.color.corporate_identity_text_color));
								
								long realDep = departure.getRealtimeDepartureTime();
								// The remaining time always uses the realtime departure, whichever
								// time was used for sorting.
								long dur = realDep - DateTimeHelper.now();
								String duration = DateTimeHelper.getDurationString(dur, false);
								item.setText(duration + " " + departure.getLineName() + " " + departure.getTowardsText());
								
								content.addView(item);
							}
						}
					}
				}
				
				// No rows were drawn, so the shared error text is shown instead.
				if (content.getChildCount() == 0)
				{
					content.addView(departureError);
				}
			}
		});
	}

	/* ----------------------------------------------------------------------------------------
	 * OdvSuggestHelper.OdvSuggestListener handling
	 * ---------------------------------------------------------------------------------------- */
	@Override
	public void onOdvSuggestFinished()
	{
		// Drops the placeholder; if no match arrived, the error entry is shown instead.
		odvSuggestListAdapter.remove(pleaseWaitOdv);
		if (odvSuggestListAdapter.getCount() == 0)
		{
			// show error view
			odvSuggestListAdapter.add(errorOdv);
		}
	}

	@Override
	public void onOdvSuggestError(String name, String errMsg)
	{
		// show error view
		odvSuggestListAdapter.add(errorOdv);
	}

	@Override
	public void onOdvSuggestNewMatch(String name, final Odv odv)
	{
		// Posted to the view's thread; removing both placeholders first leaves only real matches
		// in the list.
		post(new Runnable() {
			
			@Override
			public void run()
			{
				odvSuggestListAdapter.remove(pleaseWaitOdv);
				odvSuggestListAdapter.remove(errorOdv);
				odvSuggestListAdapter.add(odv);
			}
		});
	}
}
