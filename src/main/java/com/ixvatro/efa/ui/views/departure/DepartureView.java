/*
 * Renders one departure or trip event as an Android view. Its child widgets come from an
 * inflatable layout and are found by resource name, so any of them may be absent. init reads the
 * display mode from AppConfig, inflates the layout and caches the child references. setDeparture
 * and the other setters store state and then call refreshView, which rewrites text, icons, colours
 * and visibility from the Departure, the configured display type and AppConfig flags. refreshView
 * ends by passing the view to an optional DepartureViewCustomizer and then builds the
 * accessibility content description from the resulting visibility.
 */
package com.ixvatro.efa.ui.views.departure;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.FlowLayout;
import com.ixvatro.common.ui.views.CustomLineIconHelper;
import com.ixvatro.common.ui.views.CustomLineIconView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.ui.views.ProgressIndicatorVertical;

import java.util.ArrayList;

/**
 * A FrameLayout whose only child is the inflated layout; the fields below cache that child's
 * sub-views, and each stays null when the layout has no view with the matching id name.
 */
public class DepartureView extends FrameLayout {
    /**
     * Set by init from the AppConfig string and protected so subclasses can read or change it
     * before a refresh. It starts as STANDARD, which is what remains on first construction when
     * the config value matches none of the known names.
     */
    protected DepartureDisplayType displayType = DepartureDisplayType.STANDARD;
    private ProgressIndicatorVertical progressIndicator = null;
    private LinearLayout dateGroup = null;
    private TextView date = null;
    private TextView absoluteTime = null;
    private TextView delay = null;
    private FlowLayout mainTextFlow = null;
    private LinearLayout lineGroup = null;
    private CustomLineIconView customLineIcon = null;
    private ImageView motIcon = null;
    private TextView lineName = null;
    private TextView towardsLabel = null;
    private TextView towards = null;
    private TextView platform = null;
    private TextView locationName = null;
    private TextView relativeTime = null;
    private ImageView realtimeIcon = null;
    private TextView realtimeText = null;
    private LinearLayout realtimeDeparturesGroup = null;
    private ImageView realtimeDeparturesIcon = null;
    private TextView realtimeDeparturesLabel = null;
    private TextView realtimeDeparturesText = null;
    private ImageView communityIcon = null;
    private TextView communityText = null;
    private ImageView notesIcon = null;
    private TextView notesText = null;
    private ImageView separator = null;

    /**
     * Optional hook that runs at the end of every refresh. setDeparture replaces it with the one
     * from AppConfig, so a value given through setCustomizer lasts only until the next
     * setDeparture.
     */
    private DepartureViewCustomizer customizer;

    /**
     * Default text colour of the absolute-time view, captured in init. In
     * MARK_AND_COLOR_MONITORED_TRIPS mode it restores the absolute time's colour for unmonitored
     * departures. It stays 0 when the layout has no absolute_time view.
     */
    private int textDefaultColor;
    private Departure departure;
    /**
     * Trip progress in percent, forwarded unchanged to the progress indicator; it is -1 until
     * setProgressOfTripEvent is called.
     */
    private int progress = -1;
    /**
     * isFirstTripEvent and isLastTripEvent turn off the progress indicator's lead-in and lead-out
     * lines for the ends of a trip.
     */
    private boolean isLastTripEvent = false;
    private boolean isFirstTripEvent = false;
    private boolean areChildEventsShown;
    /**
     * Set by setDeparture when the single alert note can be shown directly in place of the generic
     * hint text.
     */
    private boolean showNoteInline;
    /**
     * The separator is shown by default; setShowSeparator(false) hides it on the next refresh.
     */
    private boolean showSeparator = true;

    /**
     * Uses the shared departure_view layout. The (Context, int) constructor below lets an app
     * supply its own layout, which only needs to contain the ids it wants filled.
     */
    public DepartureView(Context context) {
        super(context);
        init(R.layout.departure_view);
    }

    public DepartureView(Context context, int layout) {
        super(context);
        init(layout);
    }

    public DepartureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(R.layout.departure_view);
    }

    public DepartureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(R.layout.departure_view);
    }

    /**
     * areChildEventsShown and isAreChildEventsShown return the same flag; the rendering code in
     * this class never reads it.
     */
    public boolean areChildEventsShown() {
        return areChildEventsShown;
    }

    /**
     * These getters expose the cached child views so a DepartureViewCustomizer or a subclass can
     * adjust them after the built-in refresh; each returns null when the inflated layout lacks
     * that view.
     */
    public TextView getAbsoluteTime() {
        return absoluteTime;
    }

    public ImageView getCommunityIcon() {
        return communityIcon;
    }

    public TextView getCommunityText() {
        return communityText;
    }

    public TextView getDate() {
        return date;
    }

    public LinearLayout getDateGroup() {
        return dateGroup;
    }

    public TextView getDelay() {
        return delay;
    }

    public Departure getDeparture() {
        return departure;
    }

    public DepartureDisplayType getDisplayType() {
        return displayType;
    }

    public TextView getLineName() {
        return lineName;
    }

    public LinearLayout getLineGroup() {
        return lineGroup;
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

    public TextView getPlatform() {
        return platform;
    }

    public int getProgress() {
        return progress;
    }

    public ProgressIndicatorVertical getProgressIndicator() {
        return progressIndicator;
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

    public int getTextDefaultColor() {
        return textDefaultColor;
    }

    public TextView getTowards() {
        return towards;
    }

    public TextView getTowardsLabel() {
        return towardsLabel;
    }

    /**
     * Public, so it can be re-run with another layout: the display type is parsed again, the
     * previous child is removed and the references are looked up once more in the new child.
     */
    public void init(int layout) {

        // First get some layout configurations
        // Read the name of the displayType from the AppConfig and set 'displayType' to the fitting enum value
        String ds = AppConfig.getInstance().Departures_DisplayType;

        // The config string is matched exactly and case-sensitively. A null value selects
        // STANDARD, while an unknown string leaves displayType at its current value.
        if (ds == null || ds.equals("Standard")) { // This is also the default if there was no appconfig value set
            displayType = DepartureDisplayType.STANDARD;
        } else if (ds.equals("DelayOnly")) {
            displayType = DepartureDisplayType.DELAY_ONLY;
        } else if (ds.equals("DelayOnlyWithColor")) {
            displayType = DepartureDisplayType.DELAY_ONLY_COLORED;
        } else if (ds.equals("PlannedAndRealtime")) {
            displayType = DepartureDisplayType.PLANNED_AND_REALTIME;
        } else if (ds.equals("MarkAndColorMonitoredTrips")) {
            displayType = DepartureDisplayType.MARK_AND_COLOR_MONITORED_TRIPS;
        } else if (ds.equals("OnlyMarkMonitoredTrips")) {
            displayType = DepartureDisplayType.ONLY_MARK_MONITORED_TRIPS;
        } else if (ds.equals("MarkMonitoredTripsWithRealAndPlanned")) {
            displayType = DepartureDisplayType.MARK_MONITORED_TRIPS_WITH_REAL_AND_PLANNED;
        } else if(ds.equals("Customizer")){
            displayType = DepartureDisplayType.CUSTOM;
        } else if(ds.equals("OnlyMarkOnTimeDepartures")){
        	displayType = DepartureDisplayType.ONLY_MARK_ONTIME_DEPARTURES;
        }

        // Remove old view(s)
        removeAllViews();

        // Inflate XML with layout
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated layout becomes the sole child, because all earlier children were removed
        // just above.
        View v = inflater.inflate(layout, null);
        addView(v);

        // Set references to child-views.
        // The resource ids are looked up by name, so views missing from the layout are simply skipped.
        // This removes the need to specify all resource ids in the layout XML, since this file may
        // be customized by the inheriting app

        // Progress indicator
        int progressIndicatorId = getResources().getIdentifier("progress_indicator", "id", getContext().getPackageName());
        // Id names are resolved against the running app's package rather than this library's R
        // class, so an app can define its own ids. An id that exists in the app but not in this
        // particular layout still produces a null reference.
        if (progressIndicatorId > 0) {
            progressIndicator = (ProgressIndicatorVertical) findViewById(progressIndicatorId);
        }

        // Date
        int departureViewDate = getResources().getIdentifier("departure_view_date", "id", getContext().getPackageName());
        if (departureViewDate > 0) {
            date = (TextView) v.findViewById(departureViewDate);
        }

        // dateGroup
        int date_group = getResources().getIdentifier("departure_date_group", "id", getContext().getPackageName());
        if (date_group > 0) {
            dateGroup = (LinearLayout) findViewById(date_group);
        }

        // Absolute Time
        int absoluteResId = getResources().getIdentifier("absolute_time", "id", getContext().getPackageName());
        if (absoluteResId > 0) {
            this.absoluteTime = (TextView) findViewById(absoluteResId);
            // The layout's default colour is captured before any refresh recolours the view, so
            // refreshView can restore it later.
            this.textDefaultColor = this.absoluteTime.getTextColors().getDefaultColor();
        }

        // (Delay to running line)
        int delayId = getResources().getIdentifier("delay", "id", getContext().getPackageName());
        if (delayId > 0) {
            this.delay = (TextView) findViewById(delayId);
        }

        // Main group
        int departureGroup = getResources().getIdentifier("departure_group", "id", getContext().getPackageName());
        if (departureGroup > 0) {
            this.mainTextFlow = (FlowLayout) findViewById(departureGroup);
        }

        // Line group (MOT-icon + Line name)
        int line_group = getResources().getIdentifier("line_group", "id", getContext().getPackageName());
        if (line_group > 0) {
            lineGroup = (LinearLayout) findViewById(line_group);
        }

        // (MOT ICON)
        int motIconId = getResources().getIdentifier("mot_icon", "id", getContext().getPackageName());
        if (motIconId > 0) {
            this.motIcon = (ImageView) findViewById(motIconId);
        }

        // (Custom MOT ICON)
        int customLineIconId = getResources().getIdentifier("custom_icon", "id", getContext().getPackageName());
        if (customLineIconId > 0) {
            this.customLineIcon = (CustomLineIconView) findViewById(customLineIconId);
        }

        // (Line name)
        int lineNameId = getResources().getIdentifier("line_name", "id", getContext().getPackageName());
        if (lineNameId > 0) {
            this.lineName = (TextView) findViewById(lineNameId);
        }

        // Towards label
        int towardsLabelId = getResources().getIdentifier("towards_label", "id", getContext().getPackageName());
        if (towardsLabelId > 0) {
            this.towardsLabel = (TextView) findViewById(towardsLabelId);
        }

        // Towards
        int towardsId = getResources().getIdentifier("towards", "id", getContext().getPackageName());
        if (towardsId > 0) {
            this.towards = (TextView) findViewById(towardsId);
        }

        // (Platform)
        int platformId = getResources().getIdentifier("platform", "id", getContext().getPackageName());
        if (platformId > 0) {
            this.platform = (TextView) findViewById(platformId);
        }

        // (Location Name)
        int locNameId = getResources().getIdentifier("location_name", "id", getContext().getPackageName());
        if (locNameId > 0) {
            this.locationName = (TextView) findViewById(locNameId);
        }

        // (Relative Time)
        int relativeId = getResources().getIdentifier("relative_time", "id", getContext().getPackageName());
        if (relativeId > 0) {
            this.relativeTime = (TextView) findViewById(relativeId);
        }

        // Realtime
        int realtimeIconId = getResources().getIdentifier("realtime_icon", "id", getContext().getPackageName());
        if (realtimeIconId > 0) {
            this.realtimeIcon = (ImageView) findViewById(realtimeIconId);
        }

        // Realtime Text
        int realtimeTextId = getResources().getIdentifier("realtime_notify_text", "id", getContext().getPackageName());
        if (realtimeTextId > 0) {
            this.realtimeText = (TextView) findViewById(realtimeTextId);
        }

        // Next Realtime Departures
        int nextDepartures_layoutId = getResources().getIdentifier("realtime_next_departures", "id", getContext().getPackageName());
        if (nextDepartures_layoutId > 0) {
            this.realtimeDeparturesGroup = (LinearLayout) findViewById(nextDepartures_layoutId);
        }

        // Realtime Departures Icon
        int nextDepartures_iconId = getResources().getIdentifier("realtime_departures_icon", "id", getContext().getPackageName());
        if (nextDepartures_iconId > 0) {
            this.realtimeDeparturesIcon = (ImageView) findViewById(nextDepartures_iconId);
        }

        // Realtime Departures Label
        int nextDepartures_labelId = getResources().getIdentifier("realtime_departures_label", "id", getContext().getPackageName());
        if (nextDepartures_labelId > 0) {
            this.realtimeDeparturesLabel = (TextView) findViewById(nextDepartures_labelId);
        }

        // Realtime Departures Text
        int nextDepartures_textId = getResources().getIdentifier("realtime_departures_text", "id", getContext().getPackageName());
        if (nextDepartures_textId > 0) {
            this.realtimeDeparturesText = (TextView) findViewById(nextDepartures_textId);
        }

        // Community Icon
        int communityIconId = getResources().getIdentifier("community_icon", "id", getContext().getPackageName());
        if (communityIconId > 0) {
            this.communityIcon = (ImageView) findViewById(communityIconId);
        }

        // Community Text
        int communityTextId = getResources().getIdentifier("community_notify_text", "id", getContext().getPackageName());
        if (communityTextId > 0) {
            this.communityText = (TextView) findViewById(communityTextId);
        }

        // Notes Icon
        int notesIconId = getResources().getIdentifier("notes_icon", "id", getContext().getPackageName());
        if (notesIconId > 0) {
            this.notesIcon = (ImageView) findViewById(notesIconId);
        }

        // Notes Text
        int notesTextId = getResources().getIdentifier("notes_notify_text", "id", getContext().getPackageName());
        if (notesTextId > 0) {
            this.notesText = (TextView) findViewById(notesTextId);
        }

        // Separator
        this.separator = (ImageView) findViewById(R.id.separator);
    }

    public boolean isAreChildEventsShown() {
        return areChildEventsShown;
    }

    public boolean isFirstTripEvent() {
        return isFirstTripEvent;
    }

    public boolean isLastTripEvent() {
        return isLastTripEvent;
    }

    public boolean isShowNoteInline() {
        return showNoteInline;
    }

    public boolean isShowSeparator() {
        return showSeparator;
    }

    /**
     * Shows the group only for departures whose mot is below 96 and that carry a next-departures
     * list, even an empty one; refreshView calls this only when realtimeDeparturesGroup exists. A
     * non-empty list fills the label with the current time and the text with the listed times. An
     * empty list hides the icon and text and shows a no-data label instead.
     */
    protected void refreshNextRealtimeDepartures() {
        if (departure.getMot() < 96 && departure.getNextRealtimeDepartures() != null) {
            realtimeDeparturesGroup.setVisibility(View.VISIBLE);

            if (departure.getNextRealtimeDepartures().size() > 0) {
                if (realtimeDeparturesIcon != null)
                    realtimeDeparturesIcon.setVisibility(View.VISIBLE);
                if (realtimeDeparturesText != null)
                    realtimeDeparturesText.setVisibility(View.VISIBLE);

                // Icon
                if (realtimeDeparturesIcon != null) {
                    realtimeDeparturesIcon.setImageBitmap(ImageHelper.getBitmap(getContext(), "realtime_departures"));
                }

                // Label
                String timeFormat = getContext().getString(R.string.timeformat);
                // The label shows the time of this refresh, not the departure time; every <time>
                // placeholder in the translated pattern is replaced with it.
                String currentTimeString = DateTimeHelper.getTimeString(DateTimeHelper.now(), true, timeFormat);
                String label = I18n.get("RealtimeDeparturesPattern").replaceAll("<time>", currentTimeString);
                realtimeDeparturesLabel.setText(label);

                // Times
                String timesString = "";
                // Joins the times with a comma and a space, with nothing after the last one. For
                // example, three entries at 10:02, 10:12 and 10:22 give "10:02, 10:12, 10:22", and
                // a single entry gives just its time.
                for (int i = 0; i < departure.getNextRealtimeDepartures().size(); i++) {
                    String timeString = DateTimeHelper.getTimeString(departure.getNextRealtimeDepartures().get(i), timeFormat);
                    timesString += timeString;
                    if (i < departure.getNextRealtimeDepartures().size() - 1) {
                        timesString += ", ";
                    }
                }
                if (realtimeDeparturesText != null)
                    realtimeDeparturesText.setText(timesString);

                // Disclaimer
                if (I18n.has("NextDeparturesDisclaimerText")) {
                    // The tap-to-open disclaimer is attached only when a translation for its text
                    // exists. The dialog has a title, that text and a single Close button that
                    // cancels it.
                    realtimeDeparturesGroup.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Show Popup
                            Context context = getContext();
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);

                            builder.setTitle(I18n.get("NextDeparturesDisclaimer"));
                            builder.setMessage(I18n.get("NextDeparturesDisclaimerText"));

                            builder.setNeutralButton(I18n.get("Close"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });
                }
            } else {
                // An empty list still shows the group, but only the label stays visible, set to
                // the no-data string.
                if (realtimeDeparturesIcon != null)
                    realtimeDeparturesIcon.setVisibility(View.GONE);
                if (realtimeDeparturesText != null)
                    realtimeDeparturesText.setVisibility(View.GONE);
                realtimeDeparturesLabel.setText(getContext().getString(R.string.next_departures_no_data));
            }
        } else {
            // A mot of 96 or more, or no list at all, hides the whole group.
            realtimeDeparturesGroup.setVisibility(View.GONE);
        }
    }


    /**
     * Refresh summary view. Either refresh the whole view or show/hide the
     * summary-elements
     */
    private void refreshView() {
        // Runs on every setter call and returns without touching the views until setDeparture has
        // supplied a departure. The blocks run in a fixed order because later ones read values
        // computed earlier, such as minutes, the departed-trip flag and lineName's visibility. The
        // customizer and the content description come last so they see the finished view.
        int minutes;
        int delayVal;
        String delayString;

        if (this.departure == null)
            return;

        // Refresh (Lead vertical) indicators
        if (this.progressIndicator != null) {
            // A lead-in is drawn for every event except the first, and a lead-out for every event
            // except the last, so only the ends of a trip lack a connecting line.
            if (this.isFirstTripEvent) {
                this.progressIndicator.setDrawLeadIn(false);
            } else {
                this.progressIndicator.setDrawLeadIn(true);
            }

            if (this.isLastTripEvent) {
                this.progressIndicator.setDrawLeadOut(false);
            } else {
                this.progressIndicator.setDrawLeadOut(true);
            }

            // The progress value is passed unchanged, including the initial -1 before
            // setProgressOfTripEvent is called.
            this.progressIndicator.setPercentageFilled(this.progress);
        }

        // Date label
        if (dateGroup != null) {
            //starting date will use DateTime from GlobalData
            Long dateTime = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
            // The reference date is the value held in global data under "DateTime"; the device
            // clock is used instead when that value is absent or not positive.
            if (dateTime == null || dateTime <= 0)
                dateTime = System.currentTimeMillis();

            String currentDate = DateTimeHelper.getDateString(dateTime, getContext().getString(R.string.dateformat), false);
            String entryDate = DateTimeHelper.getDateString(departure.getRealtimeDepartureTime(), getContext().getString(R.string.dateformat), false);

            // The date row appears only when the departure's formatted date differs from the
            // reference date, for example a departure shortly after midnight viewed on the evening
            // before.
            if (!currentDate.equals(entryDate)) {
                dateGroup.setVisibility(View.VISIBLE);
                if (date != null)
                    date.setText(entryDate);
            } else
                dateGroup.setVisibility(View.GONE);
        }

        // Minutes until departure
        if (AppConfig.getInstance().Departures_RoundUpRelativeTime) {
            // Example: a realtime departure 90 s ahead gives ceil(1.5) = 2 when rounding up and 1
            // when truncating. One 90 s in the past gives -1 either way, and one 30 s in the past
            // gives 0 either way, so it still counts as now.
            minutes = (int) Math.ceil((departure.getRealtimeDepartureTime() - DateTimeHelper.now()) / 60000.0);
        } else {
            minutes = (int) ((departure.getRealtimeDepartureTime() - DateTimeHelper.now()) / 60000);
        }

        //Check if realtime info should be displayed for departed trains
        boolean hideRealtimeInfoForDepartedTrains = !AppConfig.getInstance().Departures_ShowRealtime_InPast && (minutes < 0);

        // Absolute time
        if (absoluteTime != null) {
            // Shows the realtime time by default. The DELAY_ONLY, DELAY_ONLY_COLORED and CUSTOM
            // types switch to the planned time and leave the deviation to the delay view or the
            // customizer.
            String timeString = DateTimeHelper.getTimeString(departure.getRealtimeDepartureTime(), getContext().getString(R.string.timeformat));

            if (displayType != null) {
                if (displayType == DepartureDisplayType.DELAY_ONLY || displayType == DepartureDisplayType.DELAY_ONLY_COLORED || displayType == DepartureDisplayType.CUSTOM) {
                    timeString = DateTimeHelper.getTimeString(departure.getPlannedDepartureTime(), getContext().getString(R.string.timeformat));
                }
            }

            // Only this display type recolours the absolute time. A monitored departure gets the
            // negative colour when it runs late, or, with Realtime_MarkEarlyDepsAsDelay, when it
            // differs from the plan in either direction. For example, planned 10:00 and realtime
            // 09:59 is positive without the flag and negative with it. Unmonitored departures get
            // back the default colour captured in init.
            if(this.displayType == DepartureDisplayType.MARK_AND_COLOR_MONITORED_TRIPS) {
                // Change the color of the absolute time for monitored trips
                if (departure.isRealtimeMonitored() && ((AppConfig.getInstance().Realtime_MarkEarlyDepsAsDelay && departure.getRealtimeDepartureTime() != departure.getPlannedDepartureTime()) || departure.getRealtimeDepartureTime() > departure.getPlannedDepartureTime())) {
                    this.absoluteTime.setTextColor(getResources().getColor(R.color.realtime_negative));
                } else if (departure.isRealtimeMonitored()) {
                    this.absoluteTime.setTextColor(getResources().getColor(R.color.realtime_positive));
                } else {
                    this.absoluteTime.setTextColor(this.textDefaultColor);
                }
            }

            this.absoluteTime.setText(timeString);
        }

        // Delay/early of line if monitored
        if (delay != null) {
            // Shown only for monitored, non-cancelled departures in the two delay-only types. It
            // is also hidden for past departures when Departures_ShowRealtime_InPast is off, which
            // is when the computed minutes are negative.
            if (departure.isRealtimeMonitored() && !departure.isOutfall() && (displayType == DepartureDisplayType.DELAY_ONLY ||
                    displayType == DepartureDisplayType.DELAY_ONLY_COLORED) && !hideRealtimeInfoForDepartedTrains) {
                delay.setVisibility(View.VISIBLE);
                // Whole minutes by truncation: +180 s gives "+3" in the negative colour, and -120
                // s gives "-2" in the positive colour, with the minus sign coming from the number
                // itself. A deviation of under a minute either way gives "+0" in the positive
                // colour.
                delayVal = (int) ((departure.getRealtimeDepartureTime() - departure.getPlannedDepartureTime()) / 60000);

                if (delayVal < 0) {
                    delayString = "";
                } else {
                    delayString = "+";
                }
                delayString += delayVal;

                int color;
                if (delayVal <= 0) {
                    color = getResources().getColor(R.color.realtime_positive);
                } else {
                    color = getResources().getColor(R.color.realtime_negative);
                }

                delay.setTextColor(color);
                delay.setText(delayString);
            } else {
                delay.setVisibility(View.GONE);
            }
        }

        // MOT symbol
        if (customLineIcon != null && CustomLineIconHelper.hasCustomLineIconInformation(departure.getLine().getName())) {
            customLineIcon.setIconInformation(CustomLineIconHelper.getCustomLineIconInformation(departure.getLine().getName()));
            customLineIcon.setVisibility(VISIBLE);

            if (motIcon != null)
                motIcon.setVisibility(GONE);

        } else if (motIcon != null) {
            Bitmap bmp = ImageHelper.getLineIcon(getContext(), departure.getLineName(), departure.getLine().getNet(), departure.getMot(), getDeparture().getSubMot());
            motIcon.setImageBitmap(bmp);
            motIcon.setVisibility(View.VISIBLE);

            if (customLineIcon != null)
                customLineIcon.setVisibility(GONE);
        }

        // Remove all cloned views before the word wrap texts below are added again
        if (mainTextFlow != null) {
            mainTextFlow.removeClonedViews();
        }

        // Line name
        if (lineName != null) {
            // With a line group the name is always shown as plain text; word wrap applies only to
            // layouts without a line group.
            if (lineGroup != null) {
                lineName.setVisibility(View.VISIBLE);
                lineName.setText(departure.getLineName());
            }
            // WordWrap which can be used for correct text-flowing and text-folding
            else if (AppConfig.getInstance().Departures_UseWordWrap) {
                if (mainTextFlow != null) {
                    // With word wrap the flow layout takes the text and the original view is set
                    // INVISIBLE, which keeps its space in the layout but draws nothing.
                    mainTextFlow.addWordWrapForTextView(departure.getLineName(), lineName);
                    lineName.setVisibility(INVISIBLE);
                } else {
                    lineName.setVisibility(View.VISIBLE);
                    lineName.setText(departure.getLineName());
                }
            } else {
                lineName.setVisibility(View.VISIBLE);
                lineName.setText(departure.getLineName());
            }

            // Final visibility pass: a line with custom icon information always hides its name,
            // even when the layout has no custom icon view. Otherwise an INVISIBLE set by the
            // word-wrap path is kept and any other state becomes VISIBLE.
            if (CustomLineIconHelper.hasCustomLineIconInformation(departure.getLine().getName()))
                lineName.setVisibility(View.GONE);
            else if (lineName.getVisibility() != INVISIBLE)
                lineName.setVisibility(View.VISIBLE);
        }

        // Check if mots exists for suppressing the towards direction
        boolean suppressDirection = false;
        // The direction is dropped for any mot listed in Departures_SuppressDirectionForMots; a
        // null list suppresses nothing.
        if (AppConfig.getInstance().Departures_SuppressDirectionForMots != null) {
            for (int suppressedMot : AppConfig.getInstance().Departures_SuppressDirectionForMots) {
                if (departure.getMot() == suppressedMot) {
                    suppressDirection = true;
                    break;
                }
            }
        }

        // Towards label
        if (towardsLabel != null) {
            // The label is only ever hidden here and never made visible again; resetView restores
            // it when setDeparture supplies a new departure.
            if (!suppressDirection && departure.getTowardsText() != null && departure.getTowardsText().length() > 0) {
                towardsLabel.setText((getContext().getString(R.string.towards)));
            } else {
                towardsLabel.setVisibility(View.GONE);
            }
        }

        // Towards
        if (towards != null) {
            if (!suppressDirection) {
                String fromText = departure.getTowardsText();

                // An arrival with a known origin switches to an origin text: the label is hidden
                // and the from_small string plus a space is placed before the origin, or the
                // origin stands alone when that string is empty. An arrival without origin text
                // keeps its towards text.
                if (departure.isArrival()) {
                    boolean hasOrigin = departure.getFromText() != null && departure.getFromText().length() > 0;

                    if (hasOrigin) {
                        // Hide "towards" label
                        if (towardsLabel != null) {
                            towardsLabel.setVisibility(View.GONE);
                        }

                        // Use "from" text instead of "towards"
                        fromText = getContext().getString(R.string.from_small);
                        if (fromText.length() > 0)
                            fromText += " ";
                        fromText += departure.getFromText();
                    }
                }

                // When neither text is available the towards view is left untouched; resetView in
                // setDeparture has already cleared its text.
                if (fromText != null && fromText.length() > 0) {
                    // WordWrap which can be used for correct text-flowing and text-folding
                    if (AppConfig.getInstance().Departures_UseWordWrap) {
                        if (mainTextFlow != null) {
                            mainTextFlow.addWordWrapForTextView(fromText, towards);
                            towards.setVisibility(INVISIBLE);
                        } else {
                            towards.setVisibility(View.VISIBLE);
                            towards.setText(fromText);
                        }
                    } else {
                        towards.setVisibility(View.VISIBLE);
                        towards.setText(fromText);
                    }
                }
            } else {
                // A suppressed mot hides the towards text completely; the block above has already
                // hidden the label.
                towards.setVisibility(View.GONE);
            }
        }

        // (Location)
        if (locationName != null) {
            // The departure point is dereferenced without a check, so every departure shown here
            // must have one; only its name may be null.
            if (departure.getDeparturePoint().getName() != null) {
                locationName.setVisibility(View.VISIBLE);
                locationName.setText(departure.getDeparturePoint().getName());
            } else {
                locationName.setVisibility(View.GONE);
            }
        }

        // (Platform)
        if (platform != null) {
            // Builds the platform line from the from_platform_departure string. If it has a
            // -platform- placeholder, a platform made of a single word gets the mot-specific
            // prefix from I18n.getPlatformWrapper: "3" is prefixed but "3 a" is not, and empty
            // pieces from repeated spaces are not counted. Without the placeholder, the raw
            // platform is appended after a space.
            if (departure.getPlatform() != null && departure.getPlatform().length() > 0) {
                platform.setVisibility(View.VISIBLE);
                String depText = getContext().getString(R.string.from_platform_departure);
                String pltfrm;
                int mot = departure.getMot();

                if (depText.contains("-platform-")) {
                    pltfrm = departure.getPlatform();
                    String[] words = pltfrm.split(" ");
                    int reworkedLength = 0;
                    for (String w : words) {
                        if (!w.equalsIgnoreCase("")) {
                            reworkedLength++;
                        }
                    }
                    // Get platform prefix for mot
                    if (reworkedLength == 1) {
                        pltfrm = I18n.getPlatformWrapper(mot) + pltfrm;
                    }
                    depText = depText.replaceAll("-platform-", pltfrm);
                } else {
                    depText += " " + departure.getPlatform();
                }
                platform.setText(depText);
            } else {
                platform.setVisibility(View.GONE);
            }
        }

        // Relative time
        if (relativeTime != null) {
            relativeTime.setVisibility(View.VISIBLE);
            String minutesAgoVal = "";

            // Only the hour on either side of now gets text. -59 to -1 minutes use
            // departure_min_ago, 0 uses now, and 1 to 59 use departure_in_min, each with -min-
            // replaced. For example, 5 gives the in-min string with "5", while 60 or more in
            // either direction leaves the view visible but empty.
            if (minutes < 0 && minutes > -60) {
                minutesAgoVal = getContext().getString(R.string.departure_min_ago).replaceAll("-min-", ("" + Math.abs(minutes)));
            } else if (minutes == 0) {
                minutesAgoVal = getContext().getString(R.string.now);
            } else if (minutes > 0 && minutes < 60) {
                minutesAgoVal = getContext().getString(R.string.departure_in_min).replaceAll("-min-", ("" + minutes));
            } else {
                // More than one hour
            }

            relativeTime.setText(minutesAgoVal);
        }

        // Realtime icon
        if(this.realtimeIcon != null) {
            //Check if realtime info should be displayed for departed trains
            if(hideRealtimeInfoForDepartedTrains) {
                // The departed-trip flag is true only when Departures_ShowRealtime_InPast is off
                // and minutes is negative. So with round-up timing, a departure that left 30 s ago
                // still counts as 0 and keeps its icon.
                this.realtimeIcon.setVisibility(View.GONE);
            } else {
                // The branches below are tried in order and the first match wins, so a
                // cancellation outranks every display type. STANDARD reveals the layout's own icon
                // whenever realtime is set and differs from the plan. A departure that matches
                // none of the type-specific branches can still get the disclaimer icon if
                // AppConfig lists its mot and its realtime differs from the plan.
                if (departure.isOutfall()) {
                    // Falls back to the generic disruption bitmap when the very-high variant is
                    // not available.
                    Bitmap img = ImageHelper.getBitmap(getContext(), "network_disruption_veryhigh");
                    if (img == null) {
                        img = ImageHelper.getBitmap(getContext(), "network_disruption");
                    }

                    this.realtimeIcon.setVisibility(View.VISIBLE);
                    this.realtimeIcon.setImageBitmap(img);
                } else if (displayType == DepartureDisplayType.STANDARD && departure.getRealtimeDepartureTime() > 0 && departure.getPlannedDepartureTime() != departure.getRealtimeDepartureTime()) {
                    // Standard display type
                    this.realtimeIcon.setVisibility(View.VISIBLE);
                } else if (displayType == DepartureDisplayType.ONLY_MARK_ONTIME_DEPARTURES && departure.isRealtimeMonitored() &&  departure.getPlannedDepartureTime() == departure.getRealtimeDepartureTime()){
                	// ONLY_MARK_ONTIME_DEPARTURES marks only monitored departures that are exactly
                	// on plan; a monitored late one falls through to the later branches.
                	realtimeIcon.setImageBitmap(ImageHelper.getBitmap(getContext(), "realtime_on_time"));
                	this.realtimeIcon.setVisibility(View.VISIBLE);
                } else if (departure.getPlannedDepartureTime() != -1 && displayType == DepartureDisplayType.MARK_AND_COLOR_MONITORED_TRIPS && departure.isRealtimeMonitored()) {
                    // Requires a known planned time (not -1) and uses the same late-or-early rule
                    // as the absolute-time colouring above to choose between the delayed and
                    // on-time bitmaps.
                    this.realtimeIcon.setVisibility(View.VISIBLE);

                    if((AppConfig.getInstance().Realtime_MarkEarlyDepsAsDelay && departure.getRealtimeDepartureTime() != departure.getPlannedDepartureTime()) || departure.getRealtimeDepartureTime() > departure.getPlannedDepartureTime()) {
                        // Delayed
                        this.realtimeIcon.setImageBitmap(ImageHelper.getBitmap(getContext(), "realtime_delayed"));
                    } else {
                        // On time
                        this.realtimeIcon.setImageBitmap(ImageHelper.getBitmap(getContext(), "realtime_on_time"));
                    }
                } else if (displayType == DepartureDisplayType.ONLY_MARK_MONITORED_TRIPS && departure.isRealtimeMonitored()) {
                    this.realtimeIcon.setVisibility(View.VISIBLE);
                    // Uses the bundled drawable rather than a bitmap looked up by name.
                    realtimeIcon.setImageResource(R.drawable.realtime_notify);
                } else if (displayType == DepartureDisplayType.MARK_MONITORED_TRIPS_WITH_REAL_AND_PLANNED && departure.isRealtimeMonitored()) {
                    // Any difference from the plan, early or late, selects the delayed bitmap; the
                    // icon is hidden if the chosen bitmap cannot be loaded.
                    Bitmap icon = null;

                    if (departure.getRealtimeDepartureTime() != departure.getPlannedDepartureTime()) {
                        icon = ImageHelper.getBitmap(getContext(), "realtime_delayed");
                    } else {
                        icon = ImageHelper.getBitmap(getContext(), "realtime_on_time");
                    }

                    if (icon != null) {
                        this.realtimeIcon.setImageBitmap(icon);
                        this.realtimeIcon.setVisibility(View.VISIBLE);
                    } else {
                        this.realtimeIcon.setVisibility(View.GONE);
                    }
                } else if (AppConfig.getInstance().Realtime_MOTDisclaimer.containsKey(departure.getMot()) && departure.getRealtimeDepartureTime() > 0 && departure.getPlannedDepartureTime() != departure.getRealtimeDepartureTime()) {
                    // Mot-specific display type
                    this.realtimeIcon.setVisibility(View.VISIBLE);
                    this.realtimeIcon.setImageResource(R.drawable.realtime_notify);
                } else {
                    // Hides any icon left over from a previous departure when no case applies.
                    this.realtimeIcon.setVisibility(View.GONE);
                }
            }
        }

        // Realtime Text
        if(this.realtimeText != null) {
            //Check if realtime info should be displayed for departed trains
            if(hideRealtimeInfoForDepartedTrains) {
                this.realtimeText.setVisibility(View.GONE);
            } else {
                if (departure.isOutfall()) {
                    this.realtimeText.setVisibility(View.VISIBLE);
                    // The optional suffix is looked up under a key ending in the mot number, for
                    // example "Departure.Realtime.Suffix.Mot4" for mot 4. A result equal to the
                    // key is treated as having no translation, and nothing is appended.
                    String zugausfalltext = I18n.get("DepartureOutFall");

                    //Network specific suffix, found using mot
                    String customizedCancellationResult = I18n.get("Departure.Realtime.Suffix.Mot" + departure.getMot());
                    if (!customizedCancellationResult.equals("Departure.Realtime.Suffix.Mot" + departure.getMot())) {
                        zugausfalltext += " " + customizedCancellationResult;
                    }

                    this.realtimeText.setVisibility(View.VISIBLE);
                    this.realtimeText.setText(zugausfalltext);
                } else if (displayType == DepartureDisplayType.STANDARD && departure.getRealtimeDepartureTime() > 0 && departure.getPlannedDepartureTime() != departure.getRealtimeDepartureTime()) {
                    this.realtimeText.setVisibility(View.VISIBLE);

                    // STANDARD shows the planned time when realtime differs from it. For example,
                    // planned 10:00 and realtime 10:05 shows the planned_time string followed by
                    // 10:00.
                    String departureTime = DateTimeHelper.getTimeString(departure.getPlannedDepartureTime(), true, getContext().getString(R.string.timeformat));
                    String depText = getContext().getString(R.string.planned_time) + " " + departureTime;

                    String branch;
                    // Get branch from line
                    try {
                        // Any exception while reading the branch gives an empty branch, so the
                        // suffix key then ends in a dot, for example
                        // "Departure.Realtime.Suffix.Mot4.".
                        branch = departure.getLine().getBranch();
                    } catch (Exception e) {
                        branch = "";
                    }

                    // Append a network specific suffix for mot and branch, if a translation exists
                    String customizedResult = I18n.get("Departure.Realtime.Suffix.Mot" + departure.getMot() + "." + branch);
                    if (!customizedResult.equals("Departure.Realtime.Suffix.Mot" + departure.getMot() + "." + branch)) {
                        depText += " " + customizedResult;
                    }

                    this.realtimeText.setText(depText);
                } else if (displayType == DepartureDisplayType.ONLY_MARK_ONTIME_DEPARTURES && departure.isRealtimeMonitored() &&  departure.getPlannedDepartureTime() == departure.getRealtimeDepartureTime()){
                	this.realtimeText.setText(getContext().getString(R.string.realtime_notify_on_time));
                	this.realtimeText.setVisibility(View.VISIBLE);
                } else if (departure.getPlannedDepartureTime() != -1 && displayType == DepartureDisplayType.MARK_AND_COLOR_MONITORED_TRIPS && departure.isRealtimeMonitored()) {
                    this.realtimeText.setVisibility(View.VISIBLE);

                    if((AppConfig.getInstance().Realtime_MarkEarlyDepsAsDelay && departure.getRealtimeDepartureTime() != departure.getPlannedDepartureTime()) || departure.getRealtimeDepartureTime() > departure.getPlannedDepartureTime()) {
                        // A late departure, or with the early flag any off-plan one, shows the
                        // template with -time- replaced by the planned time, parsed as HTML and
                        // drawn in the negative colour. An on-time departure gets the on-time text
                        // in the positive colour.
                        String realtimeNotifyTimePlanned = getContext().getString(R.string.planned_time_notify_template);
                        realtimeNotifyTimePlanned = realtimeNotifyTimePlanned.replaceAll("-time-", DateTimeHelper.getTimeString(departure.getPlannedDepartureTime(), null));
                        this.realtimeText.setTextColor(getResources().getColor(R.color.realtime_negative));
                        this.realtimeText.setText(Html.fromHtml(realtimeNotifyTimePlanned));
                    } else {
                        String realtimeNotifyTimePlanned = getContext().getString(R.string.realtime_notify_on_time);
                        this.realtimeText.setTextColor(getResources().getColor(R.color.realtime_positive));
                        this.realtimeText.setText(realtimeNotifyTimePlanned);
                    }
                } else if (displayType == DepartureDisplayType.ONLY_MARK_MONITORED_TRIPS && departure.isRealtimeMonitored()) {
                    this.realtimeText.setVisibility(View.VISIBLE);
                    this.realtimeText.setText(getContext().getString(R.string.realtime_is_monitored));
                } else if (displayType == DepartureDisplayType.MARK_MONITORED_TRIPS_WITH_REAL_AND_PLANNED && departure.isRealtimeMonitored()) {
                    this.realtimeText.setVisibility(View.VISIBLE);

                    // An off-plan departure shows its planned time as in STANDARD; an on-plan one
                    // only says that the trip is monitored.
                    if (departure.getRealtimeDepartureTime() != departure.getPlannedDepartureTime()) {
                        String departureTime = DateTimeHelper.getTimeString(departure.getPlannedDepartureTime(), true, getContext().getString(R.string.timeformat));
                        String depText = getContext().getString(R.string.planned_time) + " " + departureTime;
                        this.realtimeText.setText(depText);
                    } else {
                        this.realtimeText.setText(getContext().getString(R.string.realtime_is_monitored));
                    }
                } else if (AppConfig.getInstance().Realtime_MOTDisclaimer.containsKey(departure.getMot()) && departure.getRealtimeDepartureTime() > 0 && departure.getPlannedDepartureTime() != departure.getRealtimeDepartureTime()) {
                    this.realtimeText.setVisibility(View.VISIBLE);
                    // The AppConfig map gives an I18n key for each mot, and that key is translated
                    // here.
                    String disclaimer = AppConfig.getInstance().Realtime_MOTDisclaimer.get(departure.getMot());
                    this.realtimeText.setText(I18n.get(disclaimer));
                } else {
                    this.realtimeText.setVisibility(View.GONE);
                }
            }
        }

        // Next real time departures
        if (this.realtimeDeparturesGroup != null) {
            // refreshNextRealtimeDepartures dereferences the group, so it is called only when that
            // view exists.
            refreshNextRealtimeDepartures();
        }

        // Community icon
        if(communityIcon != null) {
            // The icon and the text below both follow whether the departure has any community
            // reports.
            if (departure.getReports().size() > 0) {
                this.communityIcon.setVisibility(View.VISIBLE);
            } else {
                this.communityIcon.setVisibility(View.GONE);
            }
        }

        // Community text
        if(communityText != null) {
            if (departure.getReports().size() > 0) {
                this.communityText.setVisibility(View.VISIBLE);
                // The generic warning is replaced by the most important report's description when
                // there is one, with its first referenced note appended on a new line.
                String text = I18n.get("CommunityReportsAvailableWarning");

                Report importantReport = departure.getMostImportantReport();

                if (importantReport != null) {
                    text = importantReport.getViewDescription();

                    if (importantReport.getReferencedNotes().size() != 0)	// Append the first referenced note, if available
                        text = text + "\n" + importantReport.getReferencedNotes().get(0);
                }

                this.communityText.setText(text);
            } else {
                this.communityText.setVisibility(View.GONE);
            }
        }

        // Notes icon
        if(notesIcon != null) {
            // The icon and the text below both appear only when Note.hasNotes reports notes at
            // MINIMUM_ALERT_PRIORITY.
            if (Note.hasNotes(departure.getNotes(), Note.MINIMUM_ALERT_PRIORITY)) {
                this.notesIcon.setVisibility(View.VISIBLE);

                // Set Icon based on Notes
                Note importantNote = Note.getMostImportantNote(departure.getNotes());
                Bitmap icon = null;

                if(importantNote != null) {
                    if(importantNote.getPriority() != null) {
                        // The bitmap name is built from the most important note's priority in
                        // lower case, so a priority of "High" looks up "network_disruption_high".
                        // A missing note, priority or bitmap falls back to network_disruption and
                        // then to realtime_notify.
                        icon = ImageHelper.getBitmap(getContext(), "network_disruption_" + importantNote.getPriority().toLowerCase());
                    }
                }

                if(icon == null) {
                    // Get default icon (as backup)
                    icon = ImageHelper.getBitmap(getContext(), "network_disruption");

                    if(icon == null) {
                        icon = ImageHelper.getBitmap(getContext(), "realtime_notify");
                    }
                }

                notesIcon.setImageBitmap(icon);
            } else {
                this.notesIcon.setVisibility(View.GONE);
            }
        }

        // Notes text
        if(notesText != null) {
            if (Note.hasNotes(departure.getNotes(), Note.MINIMUM_ALERT_PRIORITY)) {
                this.notesText.setVisibility(View.VISIBLE);
                String text = getContext().getResources().getString(R.string.hints_available_warning);

                // Should we maybe show directly the first hint
                if (showNoteInline) {
                    // Inline mode shows the header of the first filtered note in place of the hint
                    // text. The HTML is parsed and trimmed, and leftover escapes, CDATA markers,
                    // double slashes and paragraph tags are then stripped.
                    text = Html.fromHtml(Note.getNotes(this.departure.getNotes(), Note.MINIMUM_ALERT_PRIORITY).get(0).getHeader()).toString().trim();

                    // Clean up remaining markup in the header text
                    text = text.replaceAll("&lt;", "<");
                    text = text.replaceAll("&gt;", ">");
                    text = text.replaceAll("<!\\[CDATA\\[", "");
                    text = text.replaceAll("\\]\\]>", "");
                    text = text.replaceAll("//", "");
                    text = text.replaceAll("&szlig;", "ß");
                    text = text.replaceAll("<p>", "");

                    // Headers of 100 characters or more are cut to their first 100 and given
                    // "...", so a 150-character header becomes 103 characters; a header of exactly
                    // 100 characters also gets the suffix.
                    if (text.length() >= 100)
                        text = text.substring(0, 100) + "...";
                }

                this.notesText.setText(text);
            } else {
                this.notesText.setVisibility(View.GONE);
            }
        }

        // Separator
        if(separator != null) {
            if (showSeparator) {
                separator.setVisibility(View.VISIBLE);
            } else {
                separator.setVisibility(View.GONE);
            }
        }

        //Give DepartureViewCustomizer access to this view and refresh it
        if(customizer != null) {
            // The customizer runs after all built-in updates so its changes take effect last. It
            // runs before the content description, so that description reflects any visibility the
            // customizer changes.
            customizer.setDepartureView(this);
            customizer.refreshView();
        }

        // Content description
        createContentDescription(minutes);
    }

    /**
     * Creates and sets the correct Content Description (summarizes
     * the Departure for visually impaired users)
     */
    private void createContentDescription(int minuteDifference) {
        // Builds one spoken summary from the rendered views, joined with periods: the date if
        // shown, then the realtime departure time, the planned time, the relative minutes, the
        // line with its MOT name, the direction, the platform and any cancellation.
        StringBuilder str = new StringBuilder();

        // Date group
        if(dateGroup != null && dateGroup.getVisibility() == View.VISIBLE && date != null) {
            str.append(date.getText());
            str.append(".");
        }

        // The deviation in milliseconds between realtime and planned time decides whether the
        // planned time is also read out.
        long delay = (departure.getRealtimeDepartureTime() - departure.getPlannedDepartureTime());

        // Departure time
        str.append(getResources().getString(R.string.departure));
        str.append(" ");
        str.append(DateTimeHelper.getTimeString(departure.getRealtimeDepartureTime(), getContext().getString(R.string.timeformat)));
        str.append(". ");

        // Planned time
        if(delay > 60) {
            str.append(getContext().getString(R.string.planned_time));
            str.append(" ");
            str.append(DateTimeHelper.getTimeString(departure.getPlannedDepartureTime(), getContext().getString(R.string.timeformat)));
            str.append(". ");
        }

        // Relative time
        if(relativeTime != null) {
            // Uses the same minute ranges as the visible relative time but with I18n TalkBack
            // strings and a <min> placeholder. Outside the hour the piece is empty, and ". " is
            // still appended.
            String minutesAgoVal = "";

            if (minuteDifference < 0 && minuteDifference > -60) {
                minutesAgoVal = I18n.get("TalkBack.DepartureMinAgo").replaceAll("<min>", ("" + Math.abs(minuteDifference)));
            } else if (minuteDifference == 0) {
                minutesAgoVal = I18n.get("Now");
            } else if (minuteDifference > 0 && minuteDifference < 60) {
                minutesAgoVal = I18n.get("TalkBack.DepartureInMin").replaceAll("<min>", ("" + minuteDifference));
            } else {
                // More than one hour
            }

            str.append(minutesAgoVal);
            str.append(". ");
        }

        // Line name
        if(lineName != null && lineName.getVisibility() == View.VISIBLE) {
            // Reads the text actually shown. A word-wrapped name, whose view is INVISIBLE, and a
            // name hidden for a custom icon are not spoken.
            String name = (String) lineName.getText();

            // The MOT name from I18n.getMot is placed before the line only when it is non-empty
            // and differs from "TalkBack.Mot_<mot>", for example "TalkBack.Mot_4" for mot 4.
            String customizedResult = "TalkBack.Mot_" + departure.getMot();
            String resultValue = I18n.getMot(departure.getMot());

            if (!resultValue.equals(customizedResult) && resultValue.length() > 0) { // Replacement has worked
                name = resultValue + " " + name;
            }

            str.append(name.trim());
            str.append("  ");
        }

        // Towards label
        if(towardsLabel != null && towardsLabel.getVisibility() == View.VISIBLE) {
            str.append(towardsLabel.getText());
            str.append(" ");
        }

        // Towards
        if(towards != null && towards.getVisibility() == View.VISIBLE) {
            // When the towards view is missing or not VISIBLE, the departure's own towards text is
            // read instead. This covers the INVISIBLE word-wrap case and also applies when the
            // direction was hidden for its mot.
            str.append(towards.getText());
        } else {
            str.append(departure.getTowardsText());
        }
        str.append(". ");

        // Platform
        if(platform != null && platform.getVisibility() == View.VISIBLE) {
            str.append(platform.getText());
            str.append(". ");
        }

        // Disruption
        if(departure.isOutfall()) {
            // Reads the same cancellation text and optional mot suffix as the realtime text above.
            String zugausfalltext = I18n.get("DepartureOutFall");

            //Network specific suffix, found using mot
            String customizedResult = I18n.get("Departure.Realtime.Suffix.Mot" + departure.getMot());

            if (!customizedResult.equals("Departure.Realtime.Suffix.Mot" + departure.getMot())) {
                zugausfalltext += " " + customizedResult;
            }
            str.append(zugausfalltext);
            str.append(". ");
        }


        // The whole description is replaced on every refresh.
        setContentDescription(str.toString());
    }

    /**
     * Reset the view
     */
    private void resetView() {
        // Reset 'towards' if it was overridden before
        if (this.towardsLabel != null) {
            // refreshView only ever hides the towards label, so it is made visible again here
            // before a new departure is drawn. The towards text is cleared because refreshView
            // leaves it untouched when no direction text exists.
            this.towardsLabel.setVisibility(View.VISIBLE);
        }

        if (this.towards != null) {
            this.towards.setText("");
        }
    }

    public void setChildEventsShown(boolean areChildEventsShown) {
        // The flag is only stored; the redraw does not depend on it.
        this.areChildEventsShown = areChildEventsShown;
        refreshView();
    }

    /**
     * The order matters: the departure, the inline-note flag and the customizer must all be set
     * before resetView and refreshView draw them.
     */
    public void setDeparture(Departure departure) {
        this.departure = departure;

        // Should we maybe show directly the first hint
        this.showNoteInline = false;

        //Check if there is a customizer for the departureView
        this.customizer = AppConfig.getInstance().DepartureView_Customizer;

        // The customizer is taken from AppConfig on every call, replacing any set through
        // setCustomizer, and is given this view before the refresh.
        if(this.customizer != null) {
            this.customizer.setDepartureView(this);
        }

        // If there is only 1 Note available and that has no links we replace the content of the first note
        ArrayList<Note> availableNotes = Note.getNotes(departure.getNotes(), Note.MINIMUM_ALERT_PRIORITY);
        // Inline mode needs exactly one qualifying note with no links, and
        // Departures_Always_Show_MoreInformation_Option must be off. Two notes, or one note with a
        // link, keep the generic hint text.
        if (availableNotes.size() == 1 && availableNotes.get(0).getLinks().size() == 0 && !AppConfig.getInstance().Departures_Always_Show_MoreInformation_Option) {
            this.showNoteInline = true;
        }

        //Update view with new content
        resetView();
        refreshView();
    }

    public void setFirstTripEvent(boolean isFirstTripEvent) {
        // This setter and the ones after it store their value and redraw at once; while no
        // departure is set, the redraw returns immediately.
        this.isFirstTripEvent = isFirstTripEvent;
        refreshView();
    }

    public void setLastTripEvent(boolean isLastTripEvent) {
        this.isLastTripEvent = isLastTripEvent;
        refreshView();
    }

    /**
     * Set progress of trip-event in departure view (between departure and arrival stop)
     *
     * @param progress	Progress in percent
     */
    public void setProgressOfTripEvent(int progress) {
        // Expected in percent; it is passed straight to the progress indicator's fill.
        this.progress = progress;
        refreshView();
    }

    public void setShowSeparator(boolean showSeparator) {
        this.showSeparator = showSeparator;

        refreshView();
    }

    public DepartureViewCustomizer getCustomizer(){
        return this.customizer;
    }

    public void setCustomizer(DepartureViewCustomizer customizer){
        // Does not refresh the view, and the next setDeparture overwrites it with the customizer
        // from AppConfig.
        this.customizer = customizer;
    }

    /**
     * Enumeration containing all display types for a departure view
     */
    public enum DepartureDisplayType {
        /**
         * init chooses each value from its exact config string, for example "DelayOnly" gives
         * DELAY_ONLY and "Customizer" gives CUSTOM; STANDARD is also chosen when the value is
         * null.
         */
        STANDARD,
        DELAY_ONLY,
        DELAY_ONLY_COLORED,
        PLANNED_AND_REALTIME,
        MARK_AND_COLOR_MONITORED_TRIPS,
        ONLY_MARK_MONITORED_TRIPS,
        MARK_MONITORED_TRIPS_WITH_REAL_AND_PLANNED,
        CUSTOM,
        ONLY_MARK_ONTIME_DEPARTURES
    }
}
