/*
 * Renders one step of a trip itinerary as an Android view, and manages whole lists of such views.
 * It inflates a layout and looks up optional child widgets by resource name. When setTripEvent is
 * called, refreshView fills those widgets from the TripEvent, using a display mode and other
 * settings read from AppConfig. Events carrying an INDOOR_TYPE attribute take a separate indoor
 * rendering path instead. Static helpers act on a LinearLayout of these views: they build the
 * views from a Trip, insert or remove child-event rows under a parent, and recompute progress bars
 * and the event nearest the user from the clock and the current location. Widgets exist only after
 * a constructor has run init, and refreshView does nothing until an event has been set.
 */
package com.ixvatro.efa.ui.views.trip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.FlowLayout;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Sign;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.ui.views.ProgressIndicatorVertical;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A FrameLayout whose only child is the inflated event layout. Every widget reference below points
 * into that child tree.
 */
public class TripEventView extends FrameLayout {

	public static final int EVENT_TYPE_WAIT = 0;
	public static final int EVENT_TYPE_WALK = 1;
	public static final int EVENT_TYPE_ENTER_VEHICLE = 2;
	public static final int EVENT_TYPE_EXIT_VEHICLE = 3;
	public static final int EVENT_TYPE_TURN_INSTRUCTION = 4;
	public static final int EVENT_TYPE_CONNECTION_INFO = 5;

    /**
     * Picked in init from the TripEvents_DisplayType config string. refreshView branches on it to
     * choose between real-time and planned time and to decide how delays and monitored departures
     * are marked.
     */
    public static enum TripEventDisplayType {DELAY_ONLY, DELAY_ONLY_COLORED, MARK_AND_COLOR_MONITORED_TRIPS, ONLY_MARK_MONITORED_TRIPS, 
    	STANDARD, MARK_MONITORED_TRIPS_WITH_REAL_AND_PLANNED, ONLY_MARK_ONTIME_TRIPS};

    /**
     * One animation shared by every child row that showChildTripEvents inserts. It scales the row
     * vertically from zero to full height over 300 ms, with the width left unchanged.
     */
    private static ScaleAnimation growAnimation = new ScaleAnimation(1.0f,1.0f,0.0f,1.0f);
    static {
    	growAnimation.setDuration(300);
    }
    
	/**
	 * Written by showChildTripEvents and hideChildTripEvent through setChildEventsShown, which
	 * also triggers a refresh.
	 */
	private boolean areChildEventsShown = false;
	private boolean isClosestToUser = false;
	private boolean isFirstTripEvent = false;
	private boolean isLastTripEvent = false;
	/**
	 * Defaults to true for top-level rows; child rows are set to false. refreshView passes it to
	 * the progress indicator.
	 */
	private boolean isMajorEvent = true;
	/**
	 * Fill percentage handed to the progress indicator. -1 is the reset value updateTripProgress
	 * writes before recomputing, and 100 marks a passed event.
	 */
	private int progress = -1;
	/**
	 * Attribute keys filled once in init from the trips customizer. For each key present on the
	 * event, refreshView and the indoor path show an icon named after the key and its value.
	 */
	private final ArrayList<String> propertiesToShowIconsFor = new ArrayList<String>();
	private boolean showSeparator = true;
	/**
	 * Stays null until setTripEvent; refreshView returns at once while it is null.
	 */
	private TripEvent tripEvent = null;
	
	/**
	 * This and the widget fields below are looked up by resource name in init. They stay null when
	 * the inflated layout has no view with that id, which is why each widget section of
	 * refreshView is wrapped in a null test on its widget.
	 */
	private TextView date;
	
	private ImageView motIcon;
	
	private Button bookingButton;
	private Button callForBookingButton;
	
	private ImageView actionIcon;
	private FlowLayout mainTextFlow;
	private TextView absoluteTime;
	private TextView actionName;
	private TextView delay;
	private TextView lineName;
	private TextView locationName;
	private TextView priceText;
	private TextView realtimeText;
	private TextView relativeTime;
	private TextView towards;
	private TextView distance;
	private TextView towardsLabel;
	private ImageView realtimeIcon;
	private TextView communityText;
	private ImageView communityIcon;
	private TextView notesText;
	private ImageView notesIcon;
	
	private LinearLayout realtimeDeparturesGroup;
	private LinearLayout propertyIconContainer;
	private ImageView realtimeDeparturesIcon;
	private TextView realtimeDeparturesLabel;
	private TextView realtimeDeparturesText;
	
	private ProgressIndicatorVertical progressIndicator;

	/**
	 * Replaced in setTripEvent by the customizer from AppConfig, so a value given to setCustomizer
	 * lasts only until the next event is set. Both refresh paths call it last, so it can override
	 * anything they have drawn.
	 */
	private TripEventViewCustomizer customizer;
	/**
	 * Recomputed in every setTripEvent call. When true, the notes text shows the cleaned header of
	 * the single alert note instead of a generic warning.
	 */
	private boolean showNoteInline;
	/**
	 * If the config string matches none of the known names and is not "Standard", this stays null,
	 * and none of the mode-specific branches in refreshView apply.
	 */
	private TripEventDisplayType displayType;
	/**
	 * Found by a fixed R.id rather than by name lookup, so it is null when the layout lacks that
	 * id.
	 */
	private ImageView separator;
	
	
	/**
	 * The two XML constructors let a layout attribute pick which layout is inflated, with
	 * trip_event_view as the default.
	 */
	public TripEventView(Context context, AttributeSet attrs) {
		super(context,attrs);
		init(getLayoutID(context,attrs));
	}
	
	public TripEventView(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs,defStyle);
		init(getLayoutID(context,attrs));
	}
	
	/**
	 * Programmatic construction with the default event layout, as used by generateFromTrip.
	 */
	public TripEventView(Context context) {
		super(context);			
		init(R.layout.trip_event_view);
	}
	
	/**
	 * Lets callers choose the inflated layout directly; showChildTripEvents uses this constructor
	 * with the plain child-row layout.
	 */
	public TripEventView(Context context, int layoutID) {
		super(context);
		init(layoutID);
	}
	
	/**
	 * Scans the styled attributes for the layoutid entry and returns its resource id. Without the
	 * attribute, the default event layout is used.
	 */
	protected int getLayoutID(Context context, AttributeSet attrs) {
		int resourceId = R.layout.trip_event_view;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TripEventView);
		final int N = a.getIndexCount();
		for (int i = 0; i < N; ++i)
	    {
	        int attr = a.getIndex(i);
			if (attr == R.styleable.TripEventView_layoutid) {
				resourceId = a.getResourceId(attr, R.layout.trip_event_view);
				// The first layoutid entry found wins; the remaining attributes are not examined.
				break;
			}
	    }
	    // The TypedArray must be recycled after reading. Skipping this would leak the pooled
	    // array.
	    a.recycle();
	    
		return resourceId;
	}

	public boolean areChildEventsShown() {
		return areChildEventsShown;
	}

	public TextView getAbsoluteTime() {
		return absoluteTime;
	}

	public ImageView getActionIcon() {
		return actionIcon;
	}

	public TextView getActionName() {
		return actionName;
	}

	/**
	 * Convenience overload that resolves the label against this view's current event.
	 */
	protected String getActionName(String actionName, int mot) {
		return getActionName(actionName,mot,tripEvent);
	}
	/**
	 * The translated label comes from tripEvent.getAction(); the actionName argument only forms
	 * the i18n keys "TripAction.<name>" and "TripAction.<name>.WithLocation". For
	 * CONNECTION_INFO_98, when the location has a platform string, that string is appended to the
	 * label.
	 */
	protected String getActionName(String actionName,int mot, TripEvent tripEvent) {
		String tripdisplay = "TripAction."+actionName;
		if(tripdisplay.equals("TripAction.CONNECTION_INFO_98") && tripEvent!=null 
				&& tripEvent.getLocation()!=null && tripEvent.getLocation().getPlatformString()!=null) {
			actionName = I18n.getTripAction(tripEvent.getAction()) + " " + tripEvent.getLocation().getPlatformString();
		}
		else {
			actionName = I18n.getTripAction(tripEvent.getAction());
		}
		// Lowercases the first letter so the label reads as part of a sentence, for example a
		// translation "Board" becomes "board". A one-character label is left unchanged.
		if (actionName.length()>1) {
			actionName = actionName.substring(0,1).toLowerCase() + actionName.substring(1);
		}

		String actionNameWithInfo = tripdisplay+".WithLocation";
		// When a ".WithLocation" translation exists and the location has a non-empty name, the
		// localized "on" word is appended. The indoor path relies on this check by blanking the
		// name to suppress the suffix.
		if (I18n.has(actionNameWithInfo) && tripEvent.getLocation()!=null
				&& tripEvent.getLocation().getName()!=null && tripEvent.getLocation().getName().length()>0) {
			actionName+=" " + getContext().getString(R.string.trip_event_action_on);
		}
		
		return actionName;
	}

	public Button getBookingButton() {
		return bookingButton;
	}
	
	public Button getCallForBookingButton() {
		return callForBookingButton;
	}

	public ImageView getCommunityIcon() {
		return communityIcon;
	}

	public TextView getCommunityText() {
		return communityText;
	}

	public TripEventViewCustomizer getCustomizer() {
		return customizer;
	}

	public TextView getDate() {
		return date;
	}
	public TextView getDelay() {
		return delay;
	}

	public TripEventDisplayType getDisplayType() {
		return displayType;
	}

	public TextView getDistance() {
		return distance;
	}

	public TextView getLineName() {
		return lineName;
	}

	public TextView getLocationName() {
		return locationName;
	}

	public FlowLayout getMainTextFlow() {
		return mainTextFlow;
	}

	public ImageView getMotIcon() {
		return motIcon;
	}

	public ImageView getNotesIcon() {
		return notesIcon;
	}

	public TextView getNotesText() {
		return notesText;
	}

	public TextView getPriceText() {
		return priceText;
	}
	
	public int getProgress() {
		return progress;
	}
	
	public ProgressIndicatorVertical getProgressIndicator() {
		return progressIndicator;
	}

	public ArrayList<String> getPropertiesToShowIconsFor() {
		return propertiesToShowIconsFor;
	}

	public LinearLayout getPropertyIconContainer() {
		return propertyIconContainer;
	}

	public LinearLayout getRealtimeDeparturesGroup() {
		return realtimeDeparturesGroup;
	}

	public ImageView getRealtimeDeparturesIcon() {
		return realtimeDeparturesIcon;
	}

	public TextView getRealtimeDeparturesLabel() {
		return realtimeDeparturesLabel;
	}

	public TextView getRealtimeDeparturesText() {
		return realtimeDeparturesText;
	}

	public ImageView getRealtimeIcon() {
		return realtimeIcon;
	}

	public TextView getRealtimeText() {
		return realtimeText;
	}

	public TextView getRelativeTime() {
		return relativeTime;
	}
	public ImageView getSeparator() {
		return separator;
	}

	public TextView getTowards() {
		return towards;
	}

	public TextView getTowardsLabel() {
		return towardsLabel;
	}

	public TripEvent getTripEvent() {
		return tripEvent;
	}

	/**
	 * Resolves the display mode, loads the property keys, inflates the layout and binds every
	 * optional widget. The constructors call this once; calling it again replaces the child tree.
	 */
	public void init(int layoutId) {
		
		//determine TripEventDisplayType
		
		String displayTypeStr = AppConfig.getInstance().TripEvents_DisplayType;
		// A null setting and "Standard" both give STANDARD, and each recognised name maps to one
		// enum value. Any other string leaves displayType untouched.
		if ((displayTypeStr!=null) && !displayTypeStr.equals("Standard")) {
			if (displayTypeStr.equals("DelayOnly")) {
				displayType = TripEventDisplayType.DELAY_ONLY;
			}
			else if (displayTypeStr.equals("DelayOnlyWithColor")) {
				displayType = TripEventDisplayType.DELAY_ONLY_COLORED;
			}
			else if (displayTypeStr.equals("MarkAndColorMonitoredTrips")) {
				displayType = TripEventDisplayType.MARK_AND_COLOR_MONITORED_TRIPS;
			}
			else if (displayTypeStr.equals("OnlyMarkMonitoredTrips")) {
				displayType = TripEventDisplayType.ONLY_MARK_MONITORED_TRIPS;
			}
			else if (displayTypeStr.equals("MarkMonitoredTripsWithRealAndPlanned")) {
				displayType = TripEventDisplayType.MARK_MONITORED_TRIPS_WITH_REAL_AND_PLANNED;
			}
			
			else if (displayTypeStr.equals("OnlyMarkOnTimeDepartures")) {
				displayType = TripEventDisplayType.ONLY_MARK_ONTIME_TRIPS;
			}
		}
		else {
			displayType = TripEventDisplayType.STANDARD;
		}
		
		// available icons for properties
		getPropertiesToShowIconsFor().addAll(AppConfig.getInstance().Trips_Customizer.getPropertiesToShowIconsFor());
		
		// Removes any earlier inflated tree so a repeated init call does not stack layouts.
		this.removeAllViews();
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated without a parent, so its root's layout attributes are not applied
		// before addView attaches it.
		View v = inflater.inflate(layoutId, null);
		
		this.addView(v);
		
		// Each id is resolved by name at runtime. getIdentifier returns 0 for a name not defined
		// in the app's resources, which the >0 test filters out, so a layout may omit any of these
		// widgets.
		int resourceID = this.getResources().getIdentifier("progress_indicator", "id", getContext().getPackageName()); 
		if (resourceID>0) {
			progressIndicator = (ProgressIndicatorVertical)this.findViewById(resourceID);
		}
		
		resourceID = this.getResources().getIdentifier("event_date", "id", getContext().getPackageName()); 
		if (resourceID>0) {
			// Searched from the inflated child v; the other lookups search from this view, which
			// reaches the same tree.
			date = (TextView)v.findViewById(resourceID);
		}
		
		resourceID = this.getResources().getIdentifier("absolute_time", "id", getContext().getPackageName()); 
		if (resourceID>0) {
			absoluteTime = (TextView)this.findViewById(resourceID);
		}

		resourceID = this.getResources().getIdentifier("delay", "id", getContext().getPackageName()); 
		if (resourceID>0) {
			delay = (TextView)this.findViewById(resourceID);
		}
		
		resourceID = this.getResources().getIdentifier("relative_time", "id", getContext().getPackageName()); 
		if (resourceID>0) {
			relativeTime = (TextView)this.findViewById(resourceID);
		}
		
		resourceID = this.getResources().getIdentifier("event_group", "id", getContext().getPackageName());
		if (resourceID>0) {
			mainTextFlow = (FlowLayout)this.findViewById(resourceID);
		}
		
		resourceID = this.getResources().getIdentifier("action_icon", "id", getContext().getPackageName());
		if (resourceID>0) {
			actionIcon = (ImageView)this.findViewById(resourceID);
			if(actionIcon!=null) {
				// Kept hidden until setActionIcon(Bitmap) receives an image, so events without a
				// matching action bitmap show no icon.
				actionIcon.setVisibility(View.GONE);
			}
		}

		resourceID = this.getResources().getIdentifier("action_name", "id", getContext().getPackageName()); 
		if (resourceID>0) {
			actionName = (TextView)this.findViewById(resourceID);
		}

		resourceID = this.getResources().getIdentifier("location_name", "id", getContext().getPackageName()); 
		if (resourceID>0) {
			locationName = (TextView)this.findViewById(resourceID);
		}

		resourceID = this.getResources().getIdentifier("mot_icon", "id", getContext().getPackageName()); 
		if (resourceID>0) {
			motIcon = (ImageView)this.findViewById(resourceID);
		}

		resourceID = this.getResources().getIdentifier("line_name", "id", getContext().getPackageName()); 
		if (resourceID>0) {
			lineName = (TextView)this.findViewById(resourceID);
		}
		
		resourceID = this.getResources().getIdentifier("towards_label", "id", getContext().getPackageName()); 
		if (resourceID>0) {
			towardsLabel = (TextView)this.findViewById(resourceID);
		}

		resourceID = this.getResources().getIdentifier("towards", "id", getContext().getPackageName()); 
		if (resourceID>0) {
			towards = (TextView)this.findViewById(resourceID);
		}

		resourceID = this.getResources().getIdentifier("distance", "id", getContext().getPackageName()); 
		if (resourceID>0) {
			distance = (TextView)this.findViewById(resourceID);
		}
		
		resourceID = this.getResources().getIdentifier("price_text", "id", getContext().getPackageName()); 
		if (resourceID>0) {
			priceText = (TextView)this.findViewById(resourceID);
		}
		
		resourceID = this.getResources().getIdentifier("realtime_icon", "id", getContext().getPackageName()); 
		if (resourceID>0) {
			realtimeIcon = (ImageView)this.findViewById(resourceID);
		}

		resourceID = this.getResources().getIdentifier("realtime_notify_text", "id", getContext().getPackageName()); 
		if (resourceID>0) {
			realtimeText = (TextView)this.findViewById(resourceID);
		}
		
		resourceID = this.getResources().getIdentifier("realtime_next_departures", "id", getContext().getPackageName()); 
		if (resourceID>0) {
			realtimeDeparturesGroup = (LinearLayout)this.findViewById(resourceID);
		}

		resourceID = this.getResources().getIdentifier("realtime_departures_icon", "id", getContext().getPackageName()); 
		if (resourceID>0) {
			realtimeDeparturesIcon = (ImageView)this.findViewById(resourceID);
		}

		resourceID = this.getResources().getIdentifier("realtime_departures_label", "id", getContext().getPackageName()); 
		if (resourceID>0) {
			realtimeDeparturesLabel = (TextView)this.findViewById(resourceID);
		}
		
		resourceID = this.getResources().getIdentifier("realtime_departures_text", "id", getContext().getPackageName()); 
		if (resourceID>0) {
			realtimeDeparturesText = (TextView)this.findViewById(resourceID);
		}
		
		resourceID = this.getResources().getIdentifier("community_icon", "id", getContext().getPackageName()); 
		if (resourceID>0) {
			communityIcon = (ImageView)this.findViewById(resourceID);
		}

		resourceID = this.getResources().getIdentifier("community_notify_text", "id", getContext().getPackageName()); 
		if (resourceID>0) {
			communityText = (TextView)this.findViewById(resourceID);
		}

		resourceID = this.getResources().getIdentifier("notes_icon", "id", getContext().getPackageName()); 
		if (resourceID>0) {
			notesIcon = (ImageView)this.findViewById(resourceID);
		}

		resourceID = this.getResources().getIdentifier("notes_notify_text", "id", getContext().getPackageName()); 
		if (resourceID>0) {
			notesText = (TextView)this.findViewById(resourceID);
		}
		
		
		
		resourceID = this.getResources().getIdentifier("event_property_icon_container", "id", getContext().getPackageName()); 
		if (resourceID>0) {
			propertyIconContainer = (LinearLayout)this.findViewById(resourceID);
		}

		
		resourceID = this.getResources().getIdentifier("booking_link", "id", getContext().getPackageName()); 
		if (resourceID>0) {
			bookingButton = (Button)this.findViewById(resourceID);
		}
   		
		resourceID = this.getResources().getIdentifier("call_for_booking", "id", getContext().getPackageName());
		if (resourceID>0) {
			callForBookingButton = (Button)this.findViewById(resourceID);
		}
		
		// The last binding made here. refreshView later toggles the separator from showSeparator.
		separator = (ImageView)this.findViewById(R.id.separator);
	}

	public boolean isAreChildEventsShown() {
		return areChildEventsShown;
	}

	public boolean isClosestToUser() {
		return isClosestToUser;
	}
	
	public boolean isFirstTripEvent() {
		return isFirstTripEvent;
	}

	public boolean isLastTripEvent() {
		return isLastTripEvent;
	}

	public boolean isMajorEvent() {
		return isMajorEvent;
	}

	public boolean isShowNoteInline() {
		return showNoteInline;
	}

	public boolean isShowSeparator() {
		return showSeparator;
	}

	/**
	 * Shows the next real-time departures for events whose mot value is below 96 and which carry a
	 * departures list. Otherwise the group is hidden. refreshView calls this only when the group
	 * widget exists.
	 */
	protected void refreshNextRealtimeDepartures() {
		
		if ((tripEvent.getMot()<96) && (tripEvent.getNextRealtimeDepartures()!=null)) {
			realtimeDeparturesGroup.setVisibility(View.VISIBLE);
			
			// With departures, the icon and text are shown. With an empty list they are hidden and
			// the label switches to the no-data message.
			if (tripEvent.getNextRealtimeDepartures().size()>0) {
				realtimeDeparturesIcon.setVisibility(View.VISIBLE);
				realtimeDeparturesText.setVisibility(View.VISIBLE);
				
				if (realtimeDeparturesIcon!=null) {
					realtimeDeparturesIcon.setImageBitmap(ImageHelper.getBitmap(this.getContext(), "realtime_departures"));
				}
				
				// The request timestamp replaces the "-time-" placeholder in the label pattern, so
				// the label shows when the departures were fetched.
				String timePattern = this.getContext().getString(R.string.timeformat);
				String refTime = getContext().getString(R.string.realtime_departures_pattern).replaceAll("-time-",DateTimeHelper.getTimeString(
						tripEvent.getNextRealtimeDeparturesRequestStamp(), true, timePattern));
				realtimeDeparturesLabel.setText(refTime);
				
				// Joins the formatted times with ", " and no trailing separator, so three
				// departures give "t1, t2, t3".
				String departuresText = "";
				for (int i=0;i<tripEvent.getNextRealtimeDepartures().size();i++) {
					departuresText+=DateTimeHelper.getTimeString(tripEvent.getNextRealtimeDepartures().get(i), timePattern);
					if (i<tripEvent.getNextRealtimeDepartures().size()-1) {
						departuresText+=", ";
					}
				}
				realtimeDeparturesText.setText(departuresText);
				
				// Tapping the group opens a disclaimer dialog whose single neutral button just
				// dismisses it.
				realtimeDeparturesGroup.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Context context = getContext();
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle(context.getString(R.string.next_departures_disclaimer));
						builder.setMessage(context.getString(R.string.next_departures_disclaimer_text));
						builder.setNeutralButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
						AlertDialog alert = builder.create();
						alert.show();						
					}
				});
			}
			else {
				realtimeDeparturesIcon.setVisibility(View.GONE);
				realtimeDeparturesText.setVisibility(View.GONE);
				realtimeDeparturesLabel.setText(getContext().getString(R.string.next_departures_no_data));
			}
		}
		else {
			realtimeDeparturesGroup.setVisibility(View.GONE);
		}
		
		
	}
	
	/**
	 * Rebuilds every widget from the current event and the state flags, one widget section at a
	 * time, each guarded by its null test. Indoor events branch off early. The customizer runs
	 * last, followed by a layout request.
	 */
	protected void refreshView() {
		
		if (tripEvent==null) {
			return;
		}
		
		// Runs first, before any of the addWordWrapForTextView calls further down.
		if (mainTextFlow!=null) {
			mainTextFlow.removeClonedViews();
		}
		
		// A first event draws no lead-in line and a last event no lead-out line. For a single
		// event both are off.
		if (progressIndicator!=null) {
			if (isFirstTripEvent) {
				progressIndicator.setDrawLeadIn(false);
			}
			else {
				progressIndicator.setDrawLeadIn(true);
			}
			
			if (isLastTripEvent) {
				progressIndicator.setDrawLeadOut(false);
			}
			else {
				progressIndicator.setDrawLeadOut(true);
			}

			progressIndicator.setMajorEvent(isMajorEvent);
			progressIndicator.setNearUser(isClosestToUser);
			progressIndicator.setPercentageFilled(progress);
		}

		
		// Indoor events are rendered by refreshViewForIndoor and stop here. The progress-indicator
		// settings above still apply to them.
		if (this.tripEvent.getAttributes().containsKey("INDOOR_TYPE")) {
			refreshViewForIndoor();
			return;
		}
		
		// The real-time value is used only for monitored events outside the two delay-only modes.
		// Those modes show the planned time and put the difference into the delay field instead.
		long eventTime = tripEvent.getTime();
		if (!tripEvent.isRealtimeMonitored() || (displayType==TripEventDisplayType.DELAY_ONLY) || (displayType==TripEventDisplayType.DELAY_ONLY_COLORED)) {
			eventTime = tripEvent.getPlannedTime();
		}
		
		if (date!=null) {
			// The reference date is the global "DateTime" value, or the system clock when that
			// value is missing or not positive.
			Long currentDateTime = (Long)GlobalDataManager.getInstance().getGlobalValue("DateTime");
			if (currentDateTime==null || currentDateTime<=0) {
				currentDateTime = System.currentTimeMillis();
			}
			String currentDate = DateTimeHelper.getDateString(currentDateTime, getContext().getString(R.string.dateformat),false);
			String eventDate = DateTimeHelper.getDateString(eventTime, getContext().getString(R.string.dateformat),false);
			// The date appears only when the event falls on a different day from the reference
			// date; a negative event time hides it.
			if (eventTime>=0 && !currentDate.equals(eventDate)) {
				this.date.setVisibility(View.VISIBLE);
				// Puts a zero-width space after every dot, so a narrow field can wrap the date
				// after a dot without showing any extra character.
				eventDate = eventDate.replace(".", ".\u200B");
				this.date.setText(eventDate);
			}
			else {
				this.date.setVisibility(View.GONE);
			}
		}

		// Hidden by default. It is shown only when the ticketing customizer's most important
		// ticket has a positive fare.
		if (priceText!=null) {
			priceText.setVisibility(View.GONE);
			if (tripEvent.getTickets().size()>0) {
				Ticket t = AppConfig.getInstance().Ticketing_Customizer.getMostImportantTicket(tripEvent);
				if (t.getFare()>0) {
					String priceString = t.getFormattedFare();
					priceText.setVisibility(View.VISIBLE);
					priceText.setText(priceString);
				}
			}
		}
		
		if (absoluteTime!=null) {
			// The clock time is shown only for a non-negative time on events with zero distance.
			// Events that cover a distance hide it.
			if (eventTime>=0 && tripEvent.getDistance()==0) {
			
				String timePattern = this.getContext().getString(R.string.timeformat);
				String refTime = DateTimeHelper.getTimeString(eventTime, true, timePattern);
				absoluteTime.setVisibility(View.VISIBLE);
				absoluteTime.setText(refTime);
				
				// In this mode a monitored event turns red when it is late. When
				// Realtime_MarkEarlyDepsAsDelay is set, any deviation turns it red. Example:
				// planned 10:00 and real 10:03 is red; real 09:58 is red only with that flag.
				// Otherwise a fixed colour constant is used.
				if (displayType==TripEventDisplayType.MARK_AND_COLOR_MONITORED_TRIPS) {
			    	if (tripEvent.isRealtimeMonitored() && 
			    			((AppConfig.getInstance().Realtime_MarkEarlyDepsAsDelay && tripEvent.getLocation().getRealTime()!=tripEvent.getLocation().getPlannedTime()) ||
			    					tripEvent.getLocation().getRealTime()>tripEvent.getLocation().getPlannedTime())) {
						absoluteTime.setTextColor(Color.RED);
			    	}
			    	else if (tripEvent.isRealtimeMonitored()) {
			    		absoluteTime.setTextColor(0xFF03A64F);
			    	}					
				}
				
			}
			else {
				absoluteTime.setVisibility(View.GONE);
			}
		}
		
		if (relativeTime!=null) {
			long time = tripEvent.getTime();
			String refTime = "";
			// Shown only for monitored boarding or pass-through events, and computed from the
			// real-time value rather than eventTime.
			if (tripEvent.isRealtimeMonitored() && 
					((tripEvent.getAction()==TripEvent.Action.ENTER_VEHICLE) || 
						tripEvent.getAction()==TripEvent.Action.PASS_THROUGH_STOP)) {
				
				// Integer division truncates toward zero. Example: 90 s ahead gives 1 ("in 1
				// min"), 30 s ahead gives 0 ("now"), and 150 s past gives -2 ("2 min ago").
				int diffMinutes = (int)((time-DateTimeHelper.now()) / (1000*60));
				relativeTime.setVisibility(View.VISIBLE);
				// Differences of 60 minutes or more in either direction match no branch. The field
				// then stays visible with empty text.
				if (diffMinutes < 0 && diffMinutes > -60) {
					refTime = getContext().getString(R.string.departure_min_ago).replaceAll("-min-", ""+Math.abs(diffMinutes));
				}
				else if (diffMinutes == 0) {
					refTime = getContext().getString(R.string.now);
				}
				else if (diffMinutes > 0 && diffMinutes < 60) {
					refTime = getContext().getString(R.string.departure_in_min).replaceAll("-min-", ""+diffMinutes);
				}
				relativeTime.setText(refTime);
			}
			else {
				relativeTime.setVisibility(View.GONE);
			}
		}

		if (actionName!=null) {
			String text = null;
			
			if (tripEvent.getAttributes()!=null 
			        && tripEvent.getAttributes().containsKey("META_BIKE_TRACK_TYPE")
                    && tripEvent.getAttributes().get("META_BIKE_TRACK_TYPE").equals("WALK_BIKE")) {
			    // this is a walking action
	            text = getActionName(tripEvent.getActionName(),1071);
			}
			else {
				// Events with bike-track type WALK_BIKE pass a fixed mot value in place of the
				// event's own, handled in the branch above. Both branches use the same label
				// builder.
				text = getActionName(tripEvent.getActionName(),tripEvent.getMot(),tripEvent);
			}
			
			// A null or empty label hides the field so no blank line is left.
			if (text!=null && text.length()>0) {
				actionName.setVisibility(View.VISIBLE);
				actionName.setText(text);
			}
			else {
				actionName.setVisibility(View.GONE);
			}
		}

		if (delay!=null) {
			
			// The delay field is used only in the two delay-only modes, for monitored events with
			// a time other than -1.
			if (eventTime!=-1 && tripEvent.isRealtimeMonitored() && 
					((displayType==TripEventDisplayType.DELAY_ONLY) || (displayType==TripEventDisplayType.DELAY_ONLY_COLORED))) {
				// Minutes are truncated toward zero. Example: 3 min 40 s late gives "+3", 2 min
				// early gives "-2", and on time gives "+0".
				int diffMinutes = (int)((tripEvent.getTime() - tripEvent.getPlannedTime()) / (1000*60));
				String text = (diffMinutes>=0 ? "+" : "") + diffMinutes;
				if (diffMinutes == 0 && !tripEvent.isRealtimeMonitored()) {
					text = "";
				}
				delay.setVisibility(View.VISIBLE);
				// Both delay-only modes colour the field the same way: red for a positive delay,
				// otherwise a fixed colour constant.
				int color = 0xFF00AA00;
				if (diffMinutes>0) {
					color = Color.RED;
				}
				delay.setTextColor(color);
				delay.setText(text);
			}
			else {
				delay.setVisibility(View.GONE);
			}
		}
		
		if (locationName!=null) {
			// The location name is left out for boarding and CONNECTION_INFO_98 events; for the
			// latter, the label may already carry the platform. With word wrap on, the name is
			// placed into the flow and the standalone field is hidden.
			if (AppConfig.getInstance().TripEvents_UseWordWrap && mainTextFlow!=null 
					&& tripEvent.getLocation()!=null && tripEvent.getLocation().getName()!=null
					&& tripEvent.getAction()!=TripEvent.Action.ENTER_VEHICLE
					&& tripEvent.getAction()!=TripEvent.Action.CONNECTION_INFO_98) {
				mainTextFlow.addWordWrapForTextView(tripEvent.getLocation().getFullName(), locationName);
				locationName.setVisibility(View.GONE);
			}
			else if (tripEvent.getLocation()!=null && tripEvent.getLocation().getName()!=null
					&& tripEvent.getAction()!=TripEvent.Action.ENTER_VEHICLE
					&& tripEvent.getAction()!=TripEvent.Action.CONNECTION_INFO_98) {
				locationName.setVisibility(View.VISIBLE);
				locationName.setText(tripEvent.getLocation().getFullName());
			}
			else {
				locationName.setVisibility(View.GONE);
			}
		}
		
		// The display line name is shared by the mode-of-transport icon and the line field. Later
		// sections reuse this variable as scratch text.
		String text = tripEvent.getDisplayLineName();
		
		if (motIcon!=null) {
			motIcon.setVisibility(View.GONE);
			if (text!=null && text.length()>0) {
				// The icon appears only for a non-empty line name for which ImageHelper returns a
				// bitmap.
				Bitmap b = ImageHelper.getLineIcon(this.getContext(),tripEvent.getLineName(),tripEvent.getLineIDFields(0),tripEvent.getMot(),tripEvent.getSubMot());
				if (b!=null) {
					motIcon.setVisibility(View.VISIBLE);
					motIcon.setImageBitmap(b);
				}
			}
		}
		
		if (lineName!=null) {
			// Cycle events skip this section entirely, so the line field keeps whatever visibility
			// it already had.
			if (!tripEvent.isCycle()) {
				if (AppConfig.getInstance().TripEvents_UseWordWrap && mainTextFlow!=null) {
					mainTextFlow.addWordWrapForTextView(text,lineName);
					lineName.setVisibility(View.GONE);
				}
				else {
					if (text!=null && text.length()>0) {
						lineName.setVisibility(View.VISIBLE);
						lineName.setText(text);
					}
					else {
						lineName.setVisibility(View.GONE);
					}
				}
			}
		}
	
		// Direction text is suppressed when the event's mot value appears in
		// TripEvents_SuppressDirectionForMots.
		boolean suppressDirectionText = false;
		if (AppConfig.getInstance().TripEvents_SuppressDirectionForMots!=null) {
			for (int m : AppConfig.getInstance().TripEvents_SuppressDirectionForMots) {
				if (tripEvent.getMot()==m) {
					suppressDirectionText = true;
					break;
				}
			}
		}

		if (towardsLabel!=null) {
			if (tripEvent.getTowardsText()!=null && tripEvent.getTowardsText().length()>0 && !suppressDirectionText) {
				towardsLabel.setVisibility(View.VISIBLE);
				towardsLabel.setText(getContext().getString(R.string.towards));
			}
			else {
				towardsLabel.setVisibility(View.GONE);
			}
		}
		
		if (towards!=null) {
			if (tripEvent.getTowardsText()!=null && tripEvent.getTowardsText().length()>0 && !suppressDirectionText) {
				// This section reads Departures_UseWordWrap, not the TripEvents_UseWordWrap flag
				// used for the location and line fields.
				if (AppConfig.getInstance().Departures_UseWordWrap) {
					if (mainTextFlow!=null) {
						mainTextFlow.addWordWrapForTextView(tripEvent.getTowardsText(),towards);
						towards.setVisibility(View.GONE);
					}
					else {
						towards.setVisibility(View.VISIBLE);
						towards.setText(tripEvent.getTowardsText());
					}
				}
				else {
					towards.setVisibility(View.VISIBLE);
					towards.setText(tripEvent.getTowardsText());
				}
			}
			else {
				towards.setVisibility(View.GONE);
			}
		}
		
		if (distance!=null) {
			// Shows the distance of the predecessor event, the leg leading here, and only when
			// that distance is positive.
			if (tripEvent.getPredecessor()!=null && tripEvent.getPredecessor().getDistance()>0) {
				distance.setVisibility(View.VISIBLE);
				String distanceText = generateDistanceString(tripEvent.getPredecessor());
				distance.setText(distanceText);				
			}
			else {
				distance.setVisibility(View.GONE);
			}
		}
		
		if (realtimeIcon!=null) {
			// The icon chain is tested in order and the first match wins. In STANDARD mode this
			// branch keeps whatever image the layout defines, while the later branches set their
			// own image. The last branch applies in every mode to mot values listed in
			// Realtime_MOTDisclaimer whose times differ.
			if ((eventTime!=-1) && (displayType==TripEventDisplayType.STANDARD) && (tripEvent.getTime()>0) &&
					tripEvent.getPlannedTime()!=tripEvent.getTime() && tripEvent.isRealtimeMonitored()) {
				realtimeIcon.setVisibility(View.VISIBLE);
			}
			else if ((displayType==TripEventDisplayType.ONLY_MARK_ONTIME_TRIPS) && tripEvent.isRealtimeMonitored() &&
					tripEvent.getPlannedTime()==tripEvent.getTime() && tripEvent.getAction()==TripEvent.Action.ENTER_VEHICLE) {
				// On-time boarding events get the on-time bitmap; any other event in this mode
				// falls through to the later branches.
				realtimeIcon.setImageBitmap(ImageHelper.getBitmap(this.getContext(), "realtime_on_time"));
				realtimeIcon.setVisibility(View.VISIBLE);
			}
			else if ((eventTime!=-1) && (displayType==TripEventDisplayType.MARK_AND_COLOR_MONITORED_TRIPS) &&
						tripEvent.getAction()==TripEvent.Action.ENTER_VEHICLE
						&& tripEvent.isRealtimeMonitored()) {
				realtimeIcon.setVisibility(View.VISIBLE);
		    	// Uses the same late-or-deviating rule as the absolute-time colouring above, so
		    	// the icon and the time colour agree.
		    	if (tripEvent.isRealtimeMonitored() && 
		    			((AppConfig.getInstance().Realtime_MarkEarlyDepsAsDelay && tripEvent.getLocation().getRealTime()!=tripEvent.getLocation().getPlannedTime()) ||
		    					tripEvent.getLocation().getRealTime()>tripEvent.getLocation().getPlannedTime())) {
					realtimeIcon.setImageBitmap(ImageHelper.getBitmap(this.getContext(), "realtime_delayed"));
		    	}
		    	else {
		    		realtimeIcon.setImageBitmap(ImageHelper.getBitmap(this.getContext(), "realtime_on_time"));
		    	}
			}
			else if ((displayType==TripEventDisplayType.ONLY_MARK_MONITORED_TRIPS) && tripEvent.isRealtimeMonitored() &&
					tripEvent.getAction()==TripEvent.Action.ENTER_VEHICLE) {
				realtimeIcon.setVisibility(View.VISIBLE);
				realtimeIcon.setImageResource(R.drawable.realtime_notify);
			}
			else if ((displayType==TripEventDisplayType.MARK_MONITORED_TRIPS_WITH_REAL_AND_PLANNED) &&
					tripEvent.isRealtimeMonitored() &&
					tripEvent.getAction()==TripEvent.Action.ENTER_VEHICLE) {
				realtimeIcon.setVisibility(View.VISIBLE);
				// Compares the location's planned and real times, not the event's times, to choose
				// the delayed or on-time bitmap.
				if (tripEvent.getLocation().getPlannedTime()!=tripEvent.getLocation().getRealTime()) {
					realtimeIcon.setImageBitmap(ImageHelper.getBitmap(this.getContext(), "realtime_delayed"));
				}
				else {
					realtimeIcon.setImageBitmap(ImageHelper.getBitmap(this.getContext(), "realtime_on_time"));
				}
			}
			
			else if (AppConfig.getInstance().Realtime_MOTDisclaimer.containsKey(tripEvent.getMot()) &&
					eventTime!=-1 && tripEvent.getTime()>0 && tripEvent.getPlannedTime()!=tripEvent.getTime()) {
				// A fallback for mot values configured with a disclaimer key, for events whose
				// real and planned times differ.
				realtimeIcon.setVisibility(View.VISIBLE);
				realtimeIcon.setImageResource(R.drawable.realtime_notify);
			}
			else {
				realtimeIcon.setVisibility(View.GONE);
			}
		}
		
		if (realtimeText!=null) {
			// The branches mirror the icon chain above in the same order, so the icon and this
			// text always describe the same case. In STANDARD mode the text reads the planned time
			// prefixed by its label.
			if ((eventTime!=-1) && (displayType==TripEventDisplayType.STANDARD) && (tripEvent.getTime()>0) && 
					tripEvent.getPlannedTime()!=tripEvent.getTime() && tripEvent.isRealtimeMonitored()) {
				realtimeText.setVisibility(View.VISIBLE);
				String timePattern = this.getContext().getString(R.string.timeformat);
				String refTime = DateTimeHelper.getTimeString(tripEvent.getPlannedTime(), true, timePattern);
				refTime = getContext().getString(R.string.planned_time) + " " + refTime;
				realtimeText.setText(refTime);
			}
			else if ((displayType==TripEventDisplayType.ONLY_MARK_ONTIME_TRIPS) && tripEvent.isRealtimeMonitored() &&
					tripEvent.getPlannedTime()==tripEvent.getTime() && tripEvent.getAction()==TripEvent.Action.ENTER_VEHICLE) {
				realtimeText.setText(getContext().getString(R.string.realtime_notify_on_time));
				realtimeText.setVisibility(View.VISIBLE);
			}
			else if ((eventTime!=-1) && (displayType==TripEventDisplayType.MARK_AND_COLOR_MONITORED_TRIPS) &&
						tripEvent.getAction()==TripEvent.Action.ENTER_VEHICLE
						&& tripEvent.isRealtimeMonitored()) {
				realtimeText.setVisibility(View.VISIBLE);
		    	if (tripEvent.isRealtimeMonitored() && 
		    			((AppConfig.getInstance().Realtime_MarkEarlyDepsAsDelay && tripEvent.getLocation().getRealTime()!=tripEvent.getLocation().getPlannedTime()) ||
		    					tripEvent.getLocation().getRealTime()>tripEvent.getLocation().getPlannedTime())) {
					// The template's "-time-" placeholder gets the planned time and the result is
					// rendered as HTML, so the template may carry markup.
					text = getContext().getString(R.string.planned_time_notify_template)
								.replaceAll("-time-",DateTimeHelper.getTimeString(tripEvent.getLocation().getPlannedTime(),null));
					realtimeText.setTextColor(Color.RED);
					realtimeText.setText(Html.fromHtml(text));
		    	}
		    	else {
		    		text = getContext().getString(R.string.realtime_notify_on_time);
					realtimeText.setTextColor(0xFF03A64F);
					realtimeText.setText(text);
		    	}
			}
			else if ((displayType==TripEventDisplayType.ONLY_MARK_MONITORED_TRIPS) && tripEvent.isRealtimeMonitored() &&
					tripEvent.getAction()==TripEvent.Action.ENTER_VEHICLE) {
				realtimeText.setVisibility(View.VISIBLE);
				realtimeText.setText(getContext().getString(R.string.realtime_is_monitored));
			}
			else if ((displayType==TripEventDisplayType.MARK_MONITORED_TRIPS_WITH_REAL_AND_PLANNED) &&
					tripEvent.isRealtimeMonitored() &&
					tripEvent.getAction()==TripEvent.Action.ENTER_VEHICLE) {
				realtimeText.setVisibility(View.VISIBLE);
				if (tripEvent.getLocation().getPlannedTime()!=tripEvent.getLocation().getRealTime()) {

			        String timePattern = this.getContext().getString(R.string.timeformat);
			        text = getContext().getString(R.string.planned_time) + 
			                " " + DateTimeHelper.getTimeString(tripEvent.getLocation().getPlannedTime(),true,timePattern);
					realtimeText.setText(text);
				}
				else {
					realtimeText.setText(getContext().getString(R.string.realtime_is_monitored));
				}
			}
			else if (AppConfig.getInstance().Realtime_MOTDisclaimer.containsKey(tripEvent.getMot()) &&
					eventTime!=-1 && tripEvent.getTime()>0 && tripEvent.getPlannedTime()!=tripEvent.getTime()) {

				realtimeText.setVisibility(View.VISIBLE);
				// The config maps the mot value to an i18n key, which is translated before
				// display.
				text = AppConfig.getInstance().Realtime_MOTDisclaimer.get(tripEvent.getMot());
				realtimeText.setText(I18n.get(text));

			}
			else {
				realtimeText.setVisibility(View.GONE);
			}
		}

	
		// Delegates to refreshNextRealtimeDepartures, which uses the icon, label and text widgets
		// of this group.
		if (realtimeDeparturesGroup!=null) {
			refreshNextRealtimeDepartures();
		}
		
		if (communityIcon!=null) {
			if (tripEvent.getReports()!=null && tripEvent.getReports().size()>0) {
				communityIcon.setVisibility(View.VISIBLE);
			}
			else {
				communityIcon.setVisibility(View.GONE);
			}
		}

		if (communityText!=null) {
			if (tripEvent.getReports()!=null && tripEvent.getReports().size()>0) {
				communityText.setVisibility(View.VISIBLE);
				text = getContext().getString(R.string.community_reports_available_warning);

				// Starts with a generic warning. When a most important report exists, the warning
				// is replaced by that report's description followed, on a new line, by its first
				// referenced note.
				Report r = tripEvent.getMostImportantReport();
				if (r!=null) {
					text = r.getViewDescription();
					if (r.getReferencedNotes().size()!=0) {
						text+="\n" + r.getReferencedNotes().get(0);
					}
				}
				communityText.setText(text);
			}
			else {
				communityText.setVisibility(View.GONE);
			}
		}

		
		if (notesIcon!=null) {
			// Shown only when some note reaches Note.MINIMUM_ALERT_PRIORITY.
			if (Note.hasNotes(tripEvent.getNotes(), Note.MINIMUM_ALERT_PRIORITY)) {
				notesIcon.setVisibility(View.VISIBLE);
				
				Note n = Note.getMostImportantNote(tripEvent.getNotes());
				Bitmap b = null;
				if (n!=null && n.getPriority()!=null) {
					
					// Tries a bitmap named after the most important note's priority in lower case.
					// It falls back to the generic disruption bitmap and then to realtime_notify.
					b = ImageHelper.getBitmap(getContext(),"network_disruption_" + n.getPriority().toLowerCase());
				}
				if (b==null) {
					b = ImageHelper.getBitmap(getContext(),"network_disruption");
					if (b==null) {
						b = ImageHelper.getBitmap(getContext(),"realtime_notify");
					}
				}
				
				notesIcon.setImageBitmap(b);
			}
			else {
				notesIcon.setVisibility(View.GONE);
			}
		}

		if (notesText!=null) {
			if (Note.hasNotes(tripEvent.getNotes(), Note.MINIMUM_ALERT_PRIORITY)) {
				notesText.setVisibility(View.VISIBLE);
				text = getContext().getString(R.string.hints_available_warning);

				// Inline display uses the header of the single alert-priority note. In all other
				// cases a generic warning is shown.
				if (showNoteInline) {
					// The header is reduced to plain text, then leftover escaped angle brackets,
					// CDATA markers, double slashes, an ß entity and <p> tags are stripped or
					// converted.
					text = Html.fromHtml(Note.getNotes(tripEvent.getNotes(), Note.MINIMUM_ALERT_PRIORITY).get(0).getHeader()).toString().trim()
						.replaceAll("&lt;", "<").replaceAll("&gt;", ">")
						.replaceAll("<!\\[CDATA\\[", "").replaceAll("\\]\\]>","")
						.replaceAll("//","").replaceAll("&szlig;", "\u00df")
						.replaceAll("<p>", "");
					// Headers of 100 characters or more are cut to their first 100 and get "..."
					// appended. Example: a 130-character header becomes 103 characters, and a
					// header of exactly 100 is also cut.
					if (text.length()>=100) {
						text = text.substring(0, 100) + "...";
					}
				}
				
				notesText.setText(text);
			}
			else {
				notesText.setVisibility(View.GONE);
			}
		}

		if (propertyIconContainer!=null) {
			propertyIconContainer.removeAllViews();
			for (String propertyKey : propertiesToShowIconsFor) {
				if (getTripEvent().getAttributes().containsKey(propertyKey)) {
					// The icon name is key, underscore and value, all in lower case. An empty
					// value leaves a trailing underscore that the next step removes, so key "X"
					// with value "" gives "x".
					String attValue = (propertyKey + "_" + getTripEvent().getAttributes().get(propertyKey)).toLowerCase();
					if (attValue.endsWith("_")) {
						attValue = attValue.substring(0,attValue.length()-1);
					}
					Bitmap b = ImageHelper.getBitmap(this.getContext(), attValue);
					if (b!=null) {
						LinearLayout.LayoutParams myLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						myLayoutParams.gravity = Gravity.RIGHT;

						ImageView imageView = new ImageView(getContext());
						imageView.setLayoutParams(myLayoutParams);
						imageView.setPadding(2, 2, 2, 2);
						imageView.setImageBitmap(b);
						propertyIconContainer.addView(imageView);
					}
				}
			}
			
			// postInvalidate schedules a redraw after the icon children have been rebuilt.
			propertyIconContainer.postInvalidate();
		}
		if (bookingButton!=null) {
		   	if (tripEvent.getBookingInfo()!=null) {
				bookingButton.setVisibility(View.VISIBLE);
		    	bookingButton.setText(getContext().getString(R.string.booking_required));

		    	// The line icon becomes the button's left compound drawable, so the booking prompt
		    	// shows which line needs booking.
		    	Bitmap b = ImageHelper.getLineIcon(this.getContext(),tripEvent.getLineName(),tripEvent.getLineIDFields(0),tripEvent.getMot(),tripEvent.getSubMot());
		    	BitmapDrawable icon = new BitmapDrawable(getResources(), b); 
		    	bookingButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		    	bookingButton.requestLayout();

				bookingButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
				    	// Opens the event's booking link with ACTION_VIEW, which the system hands
				    	// to a browser or another app that can handle it.
				    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tripEvent.getBookingInfo().getBookingLink()));
				    	getContext().startActivity(browserIntent);						
					}
				});

		    }
		   	else {
		    	bookingButton.setVisibility(View.GONE);
		    }
			
		}
		if (callForBookingButton!=null) {
			// Hidden first, so it is shown only when a note below yields a phone number.
			callForBookingButton.setVisibility(View.GONE);
		    if (AppConfig.getInstance().TripEvents_ShowCallBookingLink) {
				if( tripEvent.getNotes() != null ) {
				    for( int i = 0; i < tripEvent.getNotes().size(); ++i ) {
				    	// A note qualifies when its text contains "Tel. 0" followed later by "/",
				    	// or "Tel. (0...)". The number itself is then taken from the note's
				    	// header, and a header without "Tel. " skips that note.
				    	if (tripEvent.getNotes().get(i).getText().matches(".*Tel. 0.*/.*")
				    			|| tripEvent.getNotes().get(i).getText().matches(".*Tel. \\(0.*\\).*")) {

				    		int phoneNrPos = tripEvent.getNotes().get(i).getHeader().indexOf("Tel. ");
				    		if (phoneNrPos<0) {
				    			continue;
				    		}
				    		String phoneNr = tripEvent.getNotes().get(i).getHeader().substring(phoneNrPos+5);
				    		String phoneNrText = "";
				    		// Keeps digits, '/' and spaces, skips parentheses and stops at any
				    		// other character. Example: "(0123) 45/67 ab" gives "0123 45/67 ".
				    		for(int j = 0; j < phoneNr.length(); j++) {
				    			if((!Character.isDigit(phoneNr.charAt(j)))
				    					&& (phoneNr.charAt(j) != '/')
				    					&& (phoneNr.charAt(j) != ' ')) {
				    				// parentheses are skipped, anything else ends the number
				    				if((phoneNr.charAt(j) == '(')
				    						|| (phoneNr.charAt(j) == ')')) {
				    					continue;
				    				}
				    				break;
				    			}
				    			phoneNrText += phoneNr.charAt(j);
				    		}
				    	
				    		callForBookingButton.setVisibility(View.VISIBLE);
				    		callForBookingButton.setText(getContext().getString(R.string.booking_required_phone));
				    		// When a phone option exists, the online button is relabelled so the
				    		// two buttons read as alternatives.
				    		bookingButton.setText(getContext().getString(R.string.booking_required_online));

						    final String phoneNrButton = phoneNrText;
						
						    callForBookingButton.setOnClickListener(new View.OnClickListener() {
						    	public void onClick(View v) {
						    		Intent callIntent = new Intent(Intent.ACTION_DIAL);
						    		callIntent.setData(Uri.parse("tel:" + phoneNrButton));
						    		getContext().startActivity(callIntent);						
						    	}
						    });
							// Only the first qualifying note is used.
							break;
						}
					}
				}
			}
		}
		
		if (separator!=null) {
			if (showSeparator) {
				separator.setVisibility(VISIBLE);
			}
			else {
				separator.setVisibility(GONE);
			}
		}
		
		// The customizer receives the event and this view and refreshes after all built-in
		// sections, so its changes are the last ones applied.
		if (customizer!=null) {
			customizer.setTripEvent(tripEvent);
			customizer.setTripEventView(this);
			customizer.refreshView();
		}
		
		this.requestLayout();
	}

	/**
	 * Formats the distance of this view's own event.
	 */
	private String generateDistanceString() {
		return generateDistanceString(tripEvent);
	}
	
	/**
	 * Formats a leg distance in metres using the configured unit. "ft" gives miles with two
	 * decimals. Otherwise the result is metres, or kilometres with one decimal above 1000. The
	 * result fills the "-distance-" and "<duration>" placeholders of the template.
	 */
	private String generateDistanceString(TripEvent te) {
		String distanceText = "";
		double distance = te.getDistance();
		// DecimalFormat follows the default locale, so the decimal separator may be a comma.
		DecimalFormat df = new DecimalFormat("0");
		if ("ft".equals(AppConfig.getInstance().App_UnitOfLength)) {
			distanceText = this.getContext().getString(R.string.distance_template_miles);
			// Converts metres to feet and feet to miles. Example: 1609 m is about 5278.9 ft,
			// giving "1.00".
			double miles = (distance) * 3.2808399 / 5280;
			// Any short leg, including zero, is shown as at least 0.01 miles.
			if (miles<0.01) {
				miles = 0.01d;
			}
			df = new DecimalFormat("0.00");
			distanceText = distanceText.replaceAll("-distance-", df.format(miles));
		}
		else if (distance>0) {
			distanceText = this.getContext().getString(R.string.distance_template);
			// Example: 2500 m becomes "2.5" with the km template, and 800 m stays "800" with the
			// metre template.
			if (distance>1000) {
				distance /= 1000;
				df = new DecimalFormat("0.0");
				// Builds the kilometre template by replacing every "m" in the metre template with
				// "km".
				distanceText = this.getContext().getString(R.string.distance_template).replace("m","km");
			}
			distanceText = distanceText.replaceAll("-distance-", df.format(distance));
		}
		else {
			distanceText = "";
		}

		// The duration comes from this view's event, not from te. A non-positive duration blanks
		// the placeholder.
		if (tripEvent.getDuration()>0) {
			distanceText = distanceText.replaceAll("<duration>", DateTimeHelper.getDurationString(tripEvent.getDuration(), false));
		}
		else {
			distanceText = distanceText.replaceAll("<duration>", "");
		}
		// After trimming, one leading and one trailing comma are dropped. This way a template
		// whose duration or distance part came out empty does not keep the comma that joined them.
		distanceText = distanceText.trim();
		if (distanceText.endsWith(",")) {
			distanceText = distanceText.substring(0,distanceText.length()-1);
		}
		if (distanceText.startsWith(",")) {
			distanceText = distanceText.substring(1);
		}
		
		return distanceText;
	}
	
	/**
	 * Indoor rendering. It hides the outdoor widgets and builds a movement label for escalators,
	 * lifts, stairs, walkways and traffic lights, then shows signs and property icons. The event's
	 * INDOOR_TYPE attribute selects the case.
	 */
	private void refreshViewForIndoor() {

		String indoorType = tripEvent.getAttributes().get("INDOOR_TYPE");
		
		//hide components not needed for indoor events
		if (absoluteTime!=null) {
			absoluteTime.setVisibility(GONE);
		}
		if (relativeTime!=null) {
			relativeTime.setVisibility(GONE);
		}
		if (date!=null) {
			date.setVisibility(GONE);
		}
		if (delay!=null) {
			delay.setVisibility(GONE);
		}
		if (locationName!=null) {
			locationName.setVisibility(GONE);
		}
		if (priceText!=null) {
			priceText.setVisibility(GONE);
		}
		if (motIcon!=null) {
			motIcon.setVisibility(GONE);
		}
		if (lineName!=null) {
			lineName.setVisibility(GONE);
		}
		if (towardsLabel!=null) {
			towardsLabel.setVisibility(GONE);
		}
		if (towards!=null) {
			towards.setVisibility(GONE);
		}
		if (distance!=null) {
			distance.setVisibility(GONE);
		}
		if (realtimeDeparturesGroup!=null) {
			realtimeDeparturesGroup.setVisibility(GONE);
		}
		if (realtimeIcon!=null) {
			realtimeIcon.setVisibility(GONE);
		}
		if (realtimeText!=null) {
			realtimeText.setVisibility(GONE);
		}
		if (communityIcon!=null) {
			communityIcon.setVisibility(GONE);
		}
		if (communityText!=null) {
			communityText.setVisibility(GONE);
		}
		if (notesIcon!=null) {
			notesIcon.setVisibility(GONE);
		}
		if (notesText!=null) {
			notesText.setVisibility(GONE);
		}
		if (bookingButton!=null) {
			bookingButton.setVisibility(GONE);
		}
		if (callForBookingButton!=null) {
			callForBookingButton.setVisibility(GONE);
		}
		
		
		
		// The original name is kept here because the traffic-light case appends it to the label.
		String targetName = tripEvent.getLocation().getName();
		String text;
		// A copy of the location with its name removed is passed to getActionName, so the "on"
		// suffix, which needs a non-empty name, is never appended for indoor events.
		TripEvent tmpEv = new TripEvent(tripEvent.getLocation().copy(), tripEvent.getAction());
		tmpEv.getLocation().setName(null);
		
        if (tripEvent.getAttributes()!=null 
                && tripEvent.getAttributes().containsKey("META_BIKE_TRACK_TYPE")
                && tripEvent.getAttributes().get("META_BIKE_TRACK_TYPE").equals("WALK_BIKE")) {
            // this is a walking action
            text = getActionName(tripEvent.getActionName(),100,tmpEv);
        }
        else {
            text = getActionName(tripEvent.getActionName(),tripEvent.getMot(),tmpEv);
        }

        if (text.length()>0) {
            text = text.substring(0,1).toLowerCase() + text.substring(1);
        }
        
		// The escalator, lift and stairs cases read the level from the successor event's location,
		// so those events need a successor. A lower target level means down; an equal or higher
		// level means up. The label ends with the target level number.
		if (indoorType.equals("ESCALATOR")) {
			int targetLevel = tripEvent.getSuccessor().getLocation().getLevel();
			if (actionIcon!=null) {
				if (targetLevel<tripEvent.getLocation().getLevel()) {
					actionIcon.setImageBitmap(ImageHelper.getBitmap(this.getContext(), "escalator_down"));
				}
				else {
					actionIcon.setImageBitmap(ImageHelper.getBitmap(this.getContext(), "escalator_up"));
				}
				actionIcon.setVisibility(View.VISIBLE);
			}
			if (targetLevel<tripEvent.getLocation().getLevel()) {
				text = getContext().getString(R.string.trip_event_action_escalator_down) + " " + targetLevel ;
			}
			else {
				text = getContext().getString(R.string.trip_event_action_escalator_up) + " " + targetLevel;
			}
		}
		else if (indoorType.equals("LIFT") || indoorType.equals("ELEVATOR")) {
			int targetLevel = tripEvent.getSuccessor().getLocation().getLevel();
			if (targetLevel<tripEvent.getLocation().getLevel()) {
				if (actionIcon!=null) {
					actionIcon.setImageBitmap(ImageHelper.getBitmap(this.getContext(), "lift_down"));
					actionIcon.setVisibility(View.VISIBLE);
				}
				text = getContext().getString(R.string.trip_event_action_lift_down) + " " + targetLevel;
			}
			else {
				if (actionIcon!=null) {
					actionIcon.setImageBitmap(ImageHelper.getBitmap(this.getContext(), "lift_up"));
					actionIcon.setVisibility(View.VISIBLE);
				}
				text = getContext().getString(R.string.trip_event_action_lift_up) + " " + targetLevel;
			}					
		}
		else if (indoorType.equals("BUILDING_WAY")) {
			// Walkway types prefix their localized phrase to the lowercased action label built
			// above.
			text = getContext().getString(R.string.trip_event_action_building_way) + " " + text;
		}
		else if (indoorType.equals("STAIRS")) {
			int targetLevel = tripEvent.getSuccessor().getLocation().getLevel();
			if (actionIcon!=null) {
				if (targetLevel<tripEvent.getLocation().getLevel()) {
					actionIcon.setImageBitmap(ImageHelper.getBitmap(this.getContext(), "stairs_down"));
				}
				else {
					actionIcon.setImageBitmap(ImageHelper.getBitmap(this.getContext(), "stairs_up"));
				}
				actionIcon.setVisibility(View.VISIBLE);
			}
			if (targetLevel<tripEvent.getLocation().getLevel()) {
				text = getContext().getString(R.string.trip_event_action_stairs_down) + " " + targetLevel ;
			}
			else {
				text = getContext().getString(R.string.trip_event_action_stairs_up) + " " + targetLevel;
			}
		}
		else if (indoorType.equals("TRAFFICLIGHT")) {
			// Traffic lights use the real event, so the "on" suffix may appear, followed by the
			// original location name and a capitalised first letter.
			text = getActionName(tripEvent.getActionName(),tripEvent.getMot(),tripEvent) + " " + targetName;
			text = text.substring(0,1).toUpperCase() + text.substring(1);
		}
		else if (indoorType.equals("PLATFORM_WAY")) { 
			text = getContext().getString(R.string.trip_event_action_platform_way) + " " + text;
		}
		else {
			// For any other indoor type the label is only capitalised. It is written straight into
			// the action field, which the next step then hides.
			if (text.length()>0) {
				text = text.substring(0,1).toUpperCase() + text.substring(1);
			}
			if (actionName!=null) actionName.setText(text);
		}
		
		// Whenever the action field exists, the label goes into the text flow if there is one, and
		// the standalone field is hidden either way.
		if (this.actionName!=null && text!=null) {
			if (mainTextFlow!=null) {
			    if(actionName!=null)
			        mainTextFlow.addWordWrapForTextView(text,actionName);
			}
			this.actionName.setVisibility(View.GONE);
		}
		
		// Unlike the outdoor path, any non-zero predecessor distance is shown here.
		if (this.distance!=null && tripEvent.getPredecessor()!=null && tripEvent.getPredecessor().getDistance()!=0) {
			this.distance.setVisibility(View.VISIBLE);
			String distanceText = generateDistanceString(tripEvent.getPredecessor());
			this.distance.setText(distanceText);				
		}
		
		// Only the first sign is used. A sign with a URL shows a generic follow-the-image message;
		// otherwise its text replaces "-sign-" in the pattern.
		if (this.tripEvent.getSigns().size()>0) {
			Sign sign = tripEvent.getSigns().get(0);
			if (notesText!=null) {
				notesText.setVisibility(View.VISIBLE);
				if (sign.getUrl()!=null && sign.getUrl().length()>0) {
					notesText.setText(getContext().getString(R.string.turn_instruction_follow_sign_image_pattern));
				}
				else {
					text = getContext().getString(R.string.turn_instruction_follow_sign_pattern).replace("-sign-",sign.getText());
					notesText.setText(text);
				}
			}
			if (notesIcon!=null) {
				if (sign.getUrl()!=null && sign.getUrl().length()>0) {
					// The icon is resized to 24 dp square before the sign image is loaded
					// asynchronously into it.
					int pixels = UIHelper.convertDpToPixelAsInt(24,getContext());
					notesIcon.getLayoutParams().height = pixels;
					notesIcon.getLayoutParams().width = pixels;
					notesIcon.requestLayout();
					UIHelper.loadBitmapAsynchronously(notesIcon, sign.getUrl());
				}
				else {
					notesIcon.setImageResource(R.drawable.sign);
				}
				notesIcon.setVisibility(View.VISIBLE);
			}
		}
		
		// Builds the property icons the same way as the outdoor path.
		if (propertyIconContainer!=null) {
			propertyIconContainer.removeAllViews();
			for (String propertyKey : propertiesToShowIconsFor) {
				if (getTripEvent().getAttributes().containsKey(propertyKey)) {
					String attValue = (propertyKey + "_" + getTripEvent().getAttributes().get(propertyKey)).toLowerCase();
					if (attValue.endsWith("_")) {
						attValue = attValue.substring(0,attValue.length()-1);
					}
					Bitmap b = ImageHelper.getBitmap(this.getContext(), attValue);
					if (b!=null) {
						LinearLayout.LayoutParams myLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						myLayoutParams.gravity = Gravity.RIGHT;

						ImageView imageView = new ImageView(getContext());
						imageView.setLayoutParams(myLayoutParams);
						imageView.setPadding(2, 2, 2, 2);
						imageView.setImageBitmap(b);
						propertyIconContainer.addView(imageView);
					}
				}
			}
			
			propertyIconContainer.postInvalidate();
		}

		if (separator!=null) {
			if (showSeparator) {
				separator.setVisibility(VISIBLE);
			}
			else {
				separator.setVisibility(GONE);
			}
		}
		
		// As in refreshView, the customizer runs last and a layout request follows.
		if (customizer!=null) {
			customizer.setTripEvent(tripEvent);
			customizer.setTripEventView(this);
			customizer.refreshView();
		}
		this.requestLayout();
		
	}

	public void setAbsoluteTime(TextView absoluteTime) {
		this.absoluteTime = absoluteTime;
	}

	/**
	 * Besides setting the image, this shows the action icon that init hid. It does nothing if the
	 * layout has no action icon.
	 */
	public void setActionIcon(Bitmap b) {
		if (actionIcon!=null) {
			actionIcon.setVisibility(VISIBLE);
			actionIcon.setImageBitmap(b);
		}
	}
	
	public void setActionIcon(ImageView actionIcon) {
		this.actionIcon = actionIcon;
	}

	public void setActionName(TextView actionName) {
		this.actionName = actionName;
	}

	public void setAreChildEventsShown(boolean areChildEventsShown) {
		this.areChildEventsShown = areChildEventsShown;
	}

	public void setBookingButton(Button bookingButton) {
		this.bookingButton = bookingButton;
	}
	
	public void setCallForBookingButton(Button callForBookingButton) {
		this.callForBookingButton = callForBookingButton;
	}

	/**
	 * Unlike setAreChildEventsShown, this also calls refreshView.
	 */
	public void setChildEventsShown(boolean areChildEventsShown) {
		this.areChildEventsShown = areChildEventsShown;
		refreshView();
	}

	/**
	 * Does not refresh; updateTripProgress calls refreshView itself after marking the nearest
	 * event.
	 */
	public void setClosestToUser(boolean isClosestToUser) {
		this.isClosestToUser = isClosestToUser;
	}
	
	public void setCommunityIcon(ImageView communityIcon) {
		this.communityIcon = communityIcon;
	}

	public void setCommunityText(TextView communityText) {
		this.communityText = communityText;
	}

	/**
	 * The value lasts only until the next setTripEvent, which loads the customizer from AppConfig.
	 */
	public void setCustomizer(TripEventViewCustomizer customizer) {
		this.customizer = customizer;
	}

	public void setDate(TextView date) {
		this.date = date;
	}

	public void setDelay(TextView delay) {
		this.delay = delay;
	}

	/**
	 * Does not refresh; the new mode takes effect on the next refreshView.
	 */
	public void setDisplayType(TripEventDisplayType displayType) {
		this.displayType = displayType;
	}

	public void setDistance(TextView distance) {
		this.distance = distance;
	}

	/**
	 * The set... variants of the first, last and major flags only store the value. The setIs...
	 * variants also call refreshView.
	 */
	public void setFirstTripEvent(boolean isFirstTripEvent) {
		this.isFirstTripEvent = isFirstTripEvent;
	}

	public void setIsFirstTripEvent(boolean isFirstTripEvent) {
		this.isFirstTripEvent = isFirstTripEvent;
		refreshView();
	}
	
	public void setIsLastTripEvent(boolean isLastTripEvent) {
		this.isLastTripEvent = isLastTripEvent;
		refreshView();
	}

	public void setIsMajorEvent(boolean isMajorEvent) {
		this.isMajorEvent = isMajorEvent;
		refreshView();
	}

	public void setLastTripEvent(boolean isLastTripEvent) {
		this.isLastTripEvent = isLastTripEvent;
	}

	public void setLineName(TextView lineName) {
		this.lineName = lineName;
	}
	public void setLocationName(TextView locationName) {
		this.locationName = locationName;
	}

	public void setMainTextFlow(FlowLayout mainTextFlow) {
		this.mainTextFlow = mainTextFlow;
	}
	
	public void setMajorEvent(boolean isMajorEvent) {
		this.isMajorEvent = isMajorEvent;
	}

	public void setMotIcon(ImageView motIcon) {
		this.motIcon = motIcon;
	}

	public void setNotesIcon(ImageView notesIcon) {
		this.notesIcon = notesIcon;
	}

	public void setNotesText(TextView notesText) {
		this.notesText = notesText;
	}

	public void setPriceText(TextView priceText) {
		this.priceText = priceText;
	}

	/**
	 * Stores without refreshing; setProgressOfTripEvent stores and refreshes.
	 */
	public void setProgress(int progress) {
		this.progress = progress;
	}
	
	public void setProgressIndicator(ProgressIndicatorVertical progressIndicator) {
		this.progressIndicator = progressIndicator;
	}
	
	public void setProgressOfTripEvent(int progress) {
		this.progress = progress;
		refreshView();
	}
	
	public void setPropertyIconContainer(LinearLayout propertyIconContainer) {
		this.propertyIconContainer = propertyIconContainer;
	}

	public void setRealtimeDeparturesGroup(LinearLayout realtimeDeparturesGroup) {
		this.realtimeDeparturesGroup = realtimeDeparturesGroup;
	}

	public void setRealtimeDeparturesIcon(ImageView realtimeDeparturesIcon) {
		this.realtimeDeparturesIcon = realtimeDeparturesIcon;
	}

	public void setRealtimeDeparturesLabel(TextView realtimeDeparturesLabel) {
		this.realtimeDeparturesLabel = realtimeDeparturesLabel;
	}

	public void setRealtimeDeparturesText(TextView realtimeDeparturesText) {
		this.realtimeDeparturesText = realtimeDeparturesText;
	}

	public void setRealtimeIcon(ImageView realtimeIcon) {
		this.realtimeIcon = realtimeIcon;
	}

	public void setRealtimeText(TextView realtimeText) {
		this.realtimeText = realtimeText;
	}
	public void setRelativeTime(TextView relativeTime) {
		this.relativeTime = relativeTime;
	}

	public void setSeparator(ImageView separator) {
		this.separator = separator;
	}

	/**
	 * Overwritten by the next setTripEvent, which recomputes the flag.
	 */
	public void setShowNoteInline(boolean showNoteInline) {
		this.showNoteInline = showNoteInline;
	}

	/**
	 * Also calls refreshView. When no event is set yet, that call returns without doing anything.
	 */
	public void setShowSeparator(boolean showSeparator) {
		this.showSeparator = showSeparator;
		refreshView();
	}
	
	public void setTowards(TextView towards) {
		this.towards = towards;
	}

	public void setTowardsLabel(TextView towardsLabel) {
		this.towardsLabel = towardsLabel;
	}

	/**
	 * Binds an event and redraws. It resets the inline-note flag, loads the customizer, decides
	 * inline display, sets the action icon and then refreshes. The event must not be null because
	 * its notes are read immediately.
	 */
	public void setTripEvent(TripEvent tripEvent) {
		this.tripEvent = tripEvent;
		this.showNoteInline = false;

		customizer = AppConfig.getInstance().TripEventView_Customizer;
		if (customizer!=null) {
			customizer.setTripEventView(this);
		}
		
		// A note is shown inline only when it is the single alert-priority note, has no links, and
		// the config does not force the more-information option.
		ArrayList<Note> allNotes = Note.getNotes(this.tripEvent.getNotes(), Note.MINIMUM_ALERT_PRIORITY);
		if (allNotes!=null && allNotes.size()==1
				&& allNotes.get(0).getLinks().size()==0
				&& !AppConfig.getInstance().TripEvents_Always_Show_MoreInformation_Option) {
			showNoteInline = true;
		}
		// Must run before refreshView so the action icon is already in place; when no bitmap
		// matches, the icon stays hidden.
		setActionIconFromAction(getContext(), this);

		this.refreshView();
	}
	
	/**
	 * Walks the container's children in order and gives every event view before currentEvent the
	 * new progress, skipping non-event children. If currentEvent is not in the container, every
	 * event view receives the value.
	 */
	public static void setAllPredecessorsProgressTo(LinearLayout tripEventContainer, TripEventView currentEvent, int newProgress) {
		for (int i=0; i<tripEventContainer.getChildCount();i++) {
			if (tripEventContainer.getChildAt(i) instanceof TripEventView) {
				TripEventView v = (TripEventView)tripEventContainer.getChildAt(i);
				if (v==currentEvent) {
					break;
				}
				v.setProgressOfTripEvent(newProgress);
			}
		}
	}
	
	/**
	 * Recomputes progress for every event view from the current time and marks the event nearest
	 * the user's location. It reads the current Odv and, for the destination, the global
	 * "SelectedTrip".
	 */
	public static void updateTripProgress(LinearLayout tripEventContainer) {
		
		long now = System.currentTimeMillis();
		Odv currentLocation = GlobalDataManager.getInstance().getCurrentOdv();
		TripEventView nearestEvent = null;
		for (int i=0; i<tripEventContainer.getChildCount();i++) {
			if (tripEventContainer.getChildAt(i) instanceof TripEventView) {
				TripEventView v = (TripEventView)tripEventContainer.getChildAt(i);
				// Each view is first reset to -1 and not-nearest. The setter triggers a refresh,
				// so every row redraws at least once per call.
				v.setProgressOfTripEvent(-1);
				v.setClosestToUser(false);
				
				// For an event already passed, all earlier rows become 100 and this row's fill
				// reflects how far the clock has moved toward the next time.
				if (v.getTripEvent().getTime()>0 && now>v.getTripEvent().getTime()) {
					setAllPredecessorsProgressTo(tripEventContainer,v,100);

					if (v.getTripEvent().getSuccessor()!=null && v.getTripEvent().getSuccessor().getTime()>0) {
						if (now>v.getTripEvent().getSuccessor().getTime()) {
							v.setProgressOfTripEvent(100);
						}
						else {
							long timespan = v.getTripEvent().getSuccessor().getTime()-v.getTripEvent().getTime();
							// The fraction of the way to the successor's time. Example: event at
							// 10:00, successor at 10:10, now 10:04 gives 40.
							int progress = (int)(100l*(now-v.getTripEvent().getTime()) / timespan);
							v.setProgressOfTripEvent(progress);
						}
					}
					else if (v.getTripEvent().getParentEvent()!=null 
								&& v.getTripEvent().getParentEvent().getSuccessor()!=null
								&& v.getTripEvent().getParentEvent().getSuccessor().getTime()>0) {
						// A child event without its own successor measures against its parent's
						// successor. A zero span gives 100 instead of dividing.
						long timespan = v.getTripEvent().getParentEvent().getSuccessor().getTime()-v.getTripEvent().getTime();
						if (timespan==0) {
							//catch division by zero
							v.setProgressOfTripEvent(100);
						}
						else {
							int progress = (int)(100l*(now-v.getTripEvent().getTime()) / timespan);
							v.setProgressOfTripEvent(progress);
						}
					}
					else {
						v.setProgressOfTripEvent(100);
					}
				}
				else if (v.getTripEvent().getSuccessor()==null && v.getTripEvent().getParentEvent()==null) {
					//dest location for trip
					
					TripEvent lastInTrip = v.getTripEvent().getPredecessor();
					// The destination row fills, along with all rows before it, once the preceding
					// event's time or the selected trip's real-time arrival has passed.
					if (lastInTrip.getTime()>0 && now>lastInTrip.getTime()) {
						v.setProgressOfTripEvent(100);
						setAllPredecessorsProgressTo(tripEventContainer,v,100);
					}
					else if (now>((Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTrip")).getRealtimeArrivalStamp()) {
						v.setProgressOfTripEvent(100);
						setAllPredecessorsProgressTo(tripEventContainer,v,100);
					}
				}
				
				// Only events whose locations have valid coordinates compete, and only when the
				// current location does too.
				if (currentLocation.hasValidCoordinates() && 
						v.getTripEvent().getLocation().hasValidCoordinates()) {
					if (nearestEvent==null) {
						nearestEvent = v;
					}
					else {
						int distToOld = currentLocation.distanceTo(v.getTripEvent().getLocation());
						int distToCurrent = currentLocation.distanceTo(nearestEvent.getTripEvent().getLocation());
						// A candidate replaces the current nearest only when it is strictly
						// closer, so on a tie the earlier row stays nearest.
						if (distToOld<distToCurrent) {
							nearestEvent = v;
						}
					}
				}
			}
		}
		
		if (AppConfig.getInstance().TripEvents_MarkClosestEvent && nearestEvent!=null) {
			int distToNearest = currentLocation.distanceTo(nearestEvent.getTripEvent().getLocation());
			// The nearest event is marked only when enabled in the config and within 100 units of
			// distanceTo. An explicit refresh follows because setClosestToUser does not redraw.
			if (distToNearest<=100) {
				nearestEvent.setClosestToUser(true);
				nearestEvent.refreshView();
			}
		}
		
	}
	
	/**
	 * Inserts one plain-layout row per child event directly after the parent row, animated open.
	 * The parent is then marked as expanded and loses its separator, so parent and children read
	 * as one block.
	 */
	public static void showChildTripEvents(LinearLayout container, TripEventView parentTripEventView, View.OnClickListener clickListener) {
		TripEvent parentTripEvent = parentTripEventView.getTripEvent();
		if (parentTripEvent.hasChildEvents()) {
			int parentIndex = findTripEventViewIndex(container,parentTripEvent);
			for (int i=0; i<parentTripEvent.getChildEvents().size(); i++) {
				TripEvent childEvent = parentTripEvent.getChildEvents().get(i);
			    // Child rows are built with the application context and the plain child-row
			    // layout.
			    TripEventView v = new TripEventView(container.getContext().getApplicationContext(),R.layout.trip_event_plain);
			    // These setters refresh, but no event is bound yet, so their refresh returns
			    // early. The real drawing happens in setTripEvent.
			    v.setIsMajorEvent(false);
			    // Only the last child draws a separator, which closes the expanded group.
			    v.setShowSeparator(i==parentTripEvent.getChildEvents().size()-1);
			    v.setTripEvent(childEvent);
			    v.setOnClickListener(clickListener);
			    v.startAnimation(growAnimation);
			    // Inserting at parentIndex+i+1 keeps the children in their original order. If the
			    // parent row is not found, the index is -1 and the children go to the top.
			    container.addView(v,parentIndex+i+1);
			}
			parentTripEventView.setChildEventsShown(true);
			parentTripEventView.setShowSeparator(false);
		}
	}
	
	/**
	 * Collapses a group. It accepts either the parent row or one of its child rows.
	 */
	public static void hideChildTripEvent(LinearLayout container, TripEventView tripEventView) {
		
		TripEvent tripEvent = tripEventView.getTripEvent();
		// A row with no children but with a parent is treated as a click on a child, so the parent
		// event and its row are looked up instead.
		if (!tripEvent.hasChildEvents() && tripEvent.getParentEvent()!=null) {
			tripEvent = tripEvent.getParentEvent();
			int index = findTripEventViewIndex(container,tripEvent);
			tripEventView = (TripEventView)container.getChildAt(index);
		}
		
		if (tripEvent.getChildEvents().size()>0) {
			// Children are removed last-first, each located by event equality.
			for (int i=tripEvent.getChildEvents().size()-1; i>=0; i--) {
				TripEvent childEvent = tripEvent.getChildEvents().get(i);
				int index = findTripEventViewIndex(container,childEvent);
				View v = container.getChildAt(index);
				container.removeView(v);
			}
			tripEventView.setChildEventsShown(false);
			tripEventView.setShowSeparator(true);
		}
	}
	
	/**
	 * Returns the position of the first event view whose event equals the given one, or -1 when
	 * none matches. Children that are not event views are skipped.
	 */
	private static int findTripEventViewIndex(LinearLayout container, TripEvent tripEvent) {
		int result = -1;
		int cnt = container.getChildCount();
		for (int i=0;i<cnt;i++) {
			View v = container.getChildAt(i);
			if (v instanceof TripEventView) {
				if (((TripEventView)v).getTripEvent().equals(tripEvent)) {
					return i;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Builds one standard row per event that TripEvent.generateFromTrip returns for the trip. The
	 * first row and the last row get their lead-line flags, and a single-event trip gets both.
	 */
	public static ArrayList<TripEventView> generateFromTrip(Context context, Trip selectedTrip) {
		ArrayList<TripEventView> events = new ArrayList<TripEventView>();
		List<TripEvent> tripevents = TripEvent.generateFromTrip(selectedTrip, false);
		for (TripEvent evt : tripevents) {
			TripEventView v = new TripEventView(context);
			v.setTripEvent(evt);
			// The first-event flag is set after setTripEvent and triggers a second refresh, so the
			// missing lead-in is drawn.
			if (events.size()==0) {
				v.setIsFirstTripEvent(true);
			}
			events.add(v);
		}
		
		if (events.size()>0) {
			events.get(events.size()-1).setIsLastTripEvent(true);
		}
		
		return events;
	}
	
	/**
	 * Sets the action icon only when a bitmap is found; otherwise the icon keeps the hidden state
	 * from init.
	 */
	public static void setActionIconFromAction(Context ctx,TripEventView view) {
		Bitmap b = getTripActionImage(ctx, view.getTripEvent());
		
		if (b!=null) {
			view.setActionIcon(b);
		}
	}
	
	/**
	 * Maps the event's action to a named bitmap. The listed actions use fixed names, and any other
	 * action looks up "direction_" plus its lowercased action name. The result is null when
	 * ImageHelper has no matching bitmap.
	 */
	public static Bitmap getTripActionImage(Context ctx,TripEvent tripEvent) {
		Bitmap b = null;

		if (tripEvent.getAction() == TripEvent.Action.CONNECTION_INFO_97) {
			b = ImageHelper.getBitmap(ctx,"mot97");
		}
		else if (tripEvent.getAction() == TripEvent.Action.CONNECTION_INFO_98) {
			b = ImageHelper.getBitmap(ctx,"mot98");
		}
		else if ((tripEvent.getAction() == TripEvent.Action.WALK) ||
				(tripEvent.getAction() == TripEvent.Action.WALK_PT)) {
			b = ImageHelper.getBitmap(ctx,"mot100");
		}
		else if ((tripEvent.getAction() == TripEvent.Action.PARK)) {
			b = ImageHelper.getBitmap(ctx,"mot104");
		}
		else if ((tripEvent.getAction() == TripEvent.Action.DRIVING)) {
			b = ImageHelper.getBitmap(ctx,"mot106");
		}
		else if ((tripEvent.getAction() == TripEvent.Action.CYCLING)) {
			b = ImageHelper.getBitmap(ctx,"mot107");
		}
		else if ((tripEvent.getAction() == TripEvent.Action.LEAVE)) {
			b = ImageHelper.getBitmap(ctx,"exit_vehicle");
		}
		else if (tripEvent.getAction() == TripEvent.Action.ENTER) {
			b = ImageHelper.getBitmap(ctx,"enter_vehicle");
		}
		else {
			b = ImageHelper.getBitmap(ctx,"direction_" + tripEvent.getActionName().toLowerCase());
		}
		
		return b;
	}

	
}
