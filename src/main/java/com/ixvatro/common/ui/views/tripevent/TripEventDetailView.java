/*
 * Fills one row of a trip detail list from a TripEvent by reusing a fixed set of child views. init
 * looks up those views by resource name. displayContent then picks a branch based on the event's
 * action and its predecessor or successor, and fills titles, platform, line, notes, reports,
 * booking buttons and realtime hints. While rendering, it appends spoken text to a StringBuilder
 * that becomes the row's content description. The helper methods that append to that builder
 * depend on displayContent having created it first, so init must run before displayContent and the
 * helpers only run inside it. Clicks go to the inherited clickListener, and showingMotInstructions
 * records whether the passed-stop or footpath list is expanded.
 */
package com.ixvatro.common.ui.views.tripevent;

import static com.ixvatro.common.util.ui.UIHelper.convertDpToPixelAsInt;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Sign;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.basic.TripEvent.Action;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Renders a single event row in the trip detail view. Responsible for
 * displaying the line, departure/arrival location and time, notes, custom
 * realtime information, booking information, etc.
 */
public class TripEventDetailView extends TripEventContentView
{
    /**
     * Main line of the row. Depending on the branch in displayContent, it holds a station name,
     * the predecessor's station, a passed stop's name or a built turn-instruction sentence.
     */
    protected TextView titleText;
    /**
     * Shows the platform string, or for connection-info events a localized description resolved by
     * resource name.
     */
    protected TextView platformText;
    /**
     * Receives the line icon or line name and the "towards" text. displayContent makes it visible
     * only once it has children.
     */
    protected FlowLayout motDescriptionLayout;
    /**
     * Holds one entry per road sign of a turn instruction. setSignDescription clears and refills
     * it.
     */
    protected LinearLayout signDescriptionLayout;
    
    /**
     * Created anew as a TextView on each render that needs it. The field keeps only the latest
     * instance.
     */
    protected TextView motText;
    protected TextView destinationText;

    /**
     * Cleared at the start of displayContent. Afterwards it receives the additional note view and
     * the realtime custom view, in that order.
     */
    private LinearLayout contentLayout;
    /**
     * Forced to a fixed 35dp height for passed-stop rows.
     */
    private LinearLayout mainGroup;
    /**
     * Gets a disruption icon and note text from addNotes. It becomes visible only when children
     * were added.
     */
    private LinearLayout noteLayout;
    /**
     * Gets the community report icon and text from addReports.
     */
    private LinearLayout reportLayout;
    /**
     * Shows a warning icon and the event's date when the event falls on a day other than the
     * selected one.
     */
    private LinearLayout anotherDayLayout;
    /**
     * Collects the booking link button, the phone booking button with its note, and any customizer
     * booking view.
     */
    private LinearLayout bookingLayout;
    /**
     * Container for the collapsible passed-stops summary or the footpath summary. Tapping it
     * toggles showingMotInstructions.
     */
    private LinearLayout motInstructionsLayout;
    /**
     * Receives a partial-trip ticket view from the ticketing customizer when
     * shouldShowPartialTripTickets allows it.
     */
    private LinearLayout partialTripTicketLayout;
    /**
     * Realtime view from the detail customizer or from standartRealTime. It is appended to
     * contentLayout near the end of displayContent when non-null.
     */
    private View customView;
    /**
     * Extra note view from the detail customizer. It is appended to contentLayout before
     * customView.
     */
    private View additionalNoteView;
    /**
     * Expanded state of the instructions list. The click listeners flip it, and
     * setMotInstructionsTitle reads it to choose the arrow drawable.
     */
    public boolean showingMotInstructions = false;
    /**
     * Navigation icon shown for turn instructions when getNavigationIcon returns a bitmap.
     */
    private ImageView actionIcon;

    /**
     * Spoken text for accessibility, recreated in every displayContent call. Helpers append
     * sentence fragments ending in "." and the result is set as the row's content description at
     * the end.
     */
    private StringBuilder contentDescriptionStringBuilder;
    /**
     * Initializes the layout by looking up all view elements.
     * 
     * @param l
     *            The layout which will be used to render the content.
     * @param ctx
     *            The activity context in which the event list will be shown.
     */
    @Override
    public void init(LinearLayout l, Context ctx)
    {
        // The superclass init runs first, before any of the lookups below.
        super.init(l, ctx);

        // Ids are resolved by name in the app's package at runtime. getIdentifier returns 0 when
        // the inflated layout resources define no such id, so the matching field stays null and a
        // layout may leave out any of these views.
        int id = l.getResources()
                .getIdentifier("content_layout", "id", ctx.getPackageName());
        if (id > 0)
            contentLayout = (LinearLayout) l.findViewById(id);

        id = l.getResources().getIdentifier("main_group_layout", "id",
                ctx.getPackageName());
        if (id > 0)
            mainGroup = (LinearLayout) l.findViewById(id);
        
        id = l.getResources().getIdentifier("action", "id", ctx.getPackageName());
        // Only present in layouts that show turn-instruction icons. displayContent checks it for
        // null before use.
        if (id > 0)  actionIcon = (ImageView) l.findViewById(id);

        id = l.getResources().getIdentifier("location_text", "id",
                ctx.getPackageName());
        if (id > 0)
            titleText = (TextView) l.findViewById(id);

        id = l.getResources().getIdentifier("platform_text", "id",
                ctx.getPackageName());
        if (id > 0)
            platformText = (TextView) l.findViewById(id);

        id = l.getResources().getIdentifier("mot_description_layout", "id",
                ctx.getPackageName());
        // Cast to the project's FlowLayout, so the view with this id must be a FlowLayout or the
        // cast fails.
        if (id > 0)
            motDescriptionLayout = (FlowLayout) l.findViewById(id);

        id = l.getResources().getIdentifier("sign_description_layout", "id",
                ctx.getPackageName());
        if (id > 0)
            signDescriptionLayout = (LinearLayout) l.findViewById(id);
        
        id = l.getResources().getIdentifier("note_layout", "id",
                ctx.getPackageName());
        if (id > 0)
            noteLayout = (LinearLayout) l.findViewById(id);

        id = l.getResources().getIdentifier("report_layout", "id",
                ctx.getPackageName());
        if (id > 0)
            reportLayout = (LinearLayout) l.findViewById(id);

        id = l.getResources().getIdentifier("another_day_layout", "id",
                ctx.getPackageName());
        if (id > 0)
            anotherDayLayout = (LinearLayout) l.findViewById(id);

        id = l.getResources().getIdentifier("booking_layout", "id",
                ctx.getPackageName());
        if (id > 0)
            bookingLayout = (LinearLayout) l.findViewById(id);

        id = l.getResources().getIdentifier("mot_instruction_layout", "id",
                ctx.getPackageName());
        if (id > 0)
            motInstructionsLayout = (LinearLayout) l.findViewById(id);

        id = l.getResources().getIdentifier("partial_trip_ticket_layout", "id",
                ctx.getPackageName());
        if (id > 0)
            partialTripTicketLayout = (LinearLayout) l.findViewById(id);
    }

    /**
     * Renders the given TripEvent by modifying the views that were identified
     * by the {@link #init(LinearLayout, Context) init} method to represent the
     * given event. As this class resuses the same LinearLayout object for
     * rendering, the underlying views will have to be re-initialized.
     * 
     * @param tripEvent
     *            The TripEvent that should be rendered.
     */
    @Override
    public void displayContent(final TripEvent tripEvent)
    {
        // Clears views appended at the end of the previous render (additional note and custom
        // realtime view), because the same layout object is reused for every event.
        contentLayout.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(context);
        // Only notes at or above the minimum alert priority count when deciding whether exactly
        // one note is present.
        ArrayList<Note> notes = Note.getNotes(tripEvent.getNotes(),
                Note.MINIMUM_ALERT_PRIORITY);
        final boolean singleNote = notes != null && notes.size() == 1;
        // A lone note's header is shown as text only when there is exactly one qualifying note and
        // the configuration does not force the "more information" option. In every other case
        // addNotes shows the generic hint text.
        final boolean isSingleNoteTextOnly = singleNote && (!AppConfig.getInstance().TripEvents_Always_Show_MoreInformation_Option);
        // A fresh builder per render, so spoken text from a previous event never leaks into this
        // one.
        contentDescriptionStringBuilder = new StringBuilder();

        if (contentLayout != null)
        {
            // First event of the trip and a walk: the title shows the predecessor's location,
            // which is where the walk starts, and the spoken text names the walk's target
            // location.
            if (isFirstEvent(tripEvent) &&
                tripEvent.getAction() == Action.WALK)
            {
                // Check first if it start as a walk leg
                titleText.setText(tripEvent.getPredecessor().getLocation().getFullNameWithoutPlatform());

                // Content description: time and walk destination
                setTimeForContentDescription(tripEvent);
                // The spoken text becomes "<time>.<walk phrase> <destination>".
                // setTimeForContentDescription has already appended the time.
                contentDescriptionStringBuilder.append(I18n.get("TripAction.WALK.WithLocation"));
                contentDescriptionStringBuilder.append(" ");
                contentDescriptionStringBuilder.append(tripEvent.getLocation().getFullNameWithoutPlatform());

                // Add the notes
                if (Note.hasNotes(tripEvent.getNotes(),
                        Note.MINIMUM_ALERT_PRIORITY))
                    addNotes(tripEvent,isSingleNoteTextOnly);

                // The footpath summary is built only when the walk has child events to expand.
                if (tripEvent.hasChildEvents())
                    setMotInstructionsTitle(tripEvent);
            }
            else if(tripEvent.isTurnInstruction() && !(tripEvent.getAction() == Action.WALK_ARRIVE))    // it is turnInstruction event.
            {
                // Turn instructions except WALK_ARRIVE get a sentence title and optional road
                // signs. WALK_ARRIVE falls through to the later branches.
                setTurnInstructionText(tripEvent);
                setSignDescription(tripEvent);
            }
            else if (tripEvent.getAction() == Action.PASS_THROUGH_STOP ||
                     tripEvent.getAction() == Action.PASS_THROUGH_STOP_END ||
                     tripEvent.getAction() == Action.PASS_THROUGH_STOP_START)
            {
                // Passed stops.
                if (mainGroup != null)
                    mainGroup.setLayoutParams(new LinearLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT, convertDpToPixelAsInt(
                                    35, context)));

                // Passed stops use a compact 35dp row with the stop name filling the row and
                // vertically centered in secondary text size.
                titleText.setText(tripEvent.getLocationText());
                setTimeForContentDescription(tripEvent);
                contentDescriptionStringBuilder.append(" ");
                contentDescriptionStringBuilder.append(tripEvent.getLocationText());

                // The cast assumes titleText's parent is a LinearLayout.
                LinearLayout.LayoutParams Params = (LinearLayout.LayoutParams)titleText.getLayoutParams ();
                Params.height = LayoutParams.MATCH_PARENT;
                Params.width = LayoutParams.MATCH_PARENT;
                Params.gravity = Gravity.CENTER_VERTICAL;
                titleText.setLayoutParams(Params);

                titleText.setGravity(Gravity.CENTER_VERTICAL);
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context
                        .getResources().getDimension(R.dimen.text_size_secondary));
            }
            else if(isWalkAfterPT(tripEvent) || isWalkAfterWalk(tripEvent))
            {
                // For a walk that follows a vehicle or another walk, the row describes the point
                // where the walk starts, so both the title and the spoken time come from the
                // predecessor.
                titleText.setText(tripEvent.getPredecessor()
                        .getLocation().getFullNameWithoutPlatform());

                setTimeForContentDescription(tripEvent.getPredecessor());

                // The spoken phrase says "get out of vehicle" after public transport and "arrival"
                // after a walk.
                if(isWalkAfterPT(tripEvent))
                    contentDescriptionStringBuilder.append(context.getString(R.string.accessibility_get_out_vehicle));
                else
                    contentDescriptionStringBuilder.append(context.getString(R.string.accessibility_arrival));
                contentDescriptionStringBuilder.append(" ");
                contentDescriptionStringBuilder.append(tripEvent.getPredecessor().getLocation().getFullNameWithoutPlatform());
                // The platform is shown and spoken only when the predecessor has a non-empty
                // platform string. Otherwise the platform view is hidden so no stale platform from
                // a reused row remains.
                if (tripEvent.getPredecessor().getLocation().getPlatformString() != null
                          && !tripEvent.getPredecessor().getLocation().getPlatformString().isEmpty())
                {
                    platformText.setText(tripEvent.getPredecessor().getLocation().getPlatformString());
                    platformText.setVisibility(View.VISIBLE);
                    contentDescriptionStringBuilder.append(" ");
                    contentDescriptionStringBuilder.append(tripEvent.getPredecessor().getLocation().getPlatformString());
                }
                else
                    platformText.setVisibility(View.GONE);
                // Separates the arrival sentence from the walk sentence. A full example reads
                // "<time>.<get out> Main St 3.<walk phrase> Park".
                contentDescriptionStringBuilder.append(".");
                contentDescriptionStringBuilder.append(I18n.get("TripAction.WALK.WithLocation"));
                contentDescriptionStringBuilder.append(" ");
                contentDescriptionStringBuilder.append(tripEvent.getLocation().getFullNameWithoutPlatform());

                // Add the notes
                if (Note.hasNotes(tripEvent.getNotes(),
                        Note.MINIMUM_ALERT_PRIORITY))
                    addNotes(tripEvent,isSingleNoteTextOnly);

                // When child events exist, the expandable footpath summary is used. Only
                // otherwise, and only for a positive duration, a plain duration line is shown.
                boolean tickerCreated = false;
                if (tripEvent.hasChildEvents())
                {
                    setMotInstructionsTitle(tripEvent);
                    tickerCreated = true;
                }
                if (!tickerCreated && tripEvent.getDuration() > 0)
                {
                    setWalkDurationTitle(tripEvent);
                }
            }
            else
            {
                // Vehicle events, connection infos and arrival at the destination
                if (tripEvent.getAction() == Action.EXIT_VEHICLE)
                {
                    // Leaving a vehicle: title and spoken text use this event's own location and
                    // platform.
                    titleText.setText(tripEvent.getLocation()
                            .getFullNameWithoutPlatform());

                    setTimeForContentDescription(tripEvent);
                    contentDescriptionStringBuilder.append(context.getString(R.string.accessibility_get_out_vehicle));
                    contentDescriptionStringBuilder.append(" ");
                    contentDescriptionStringBuilder.append(tripEvent.getLocation().getFullNameWithoutPlatform());

                    if (tripEvent.getLocation().getPlatformString() != null
                            && !tripEvent.getLocation().getPlatformString().isEmpty())
                    {
                        platformText.setText(tripEvent.getLocation().getPlatformString());
                        platformText.setVisibility(View.VISIBLE);
                    }
                    else
                        platformText.setVisibility(View.GONE);

					// Exit rows use a realtime view only from the detail customizer. The standard
					// realtime view is not used here.
					if ( AppConfig.getInstance().TripEvents_DetailCustomizer != null )
                    	customView = AppConfig.getInstance().TripEvents_DetailCustomizer.customRealtimeView(tripEvent, context );
                }
                else if (tripEvent.getAction() == Action.CONNECTION_INFO_97)
                {
                    // Connection info 97 rows add nothing to the spoken text apart from notes.
                    setConnectionInfo97Details(tripEvent);
                    if (Note.hasNotes(tripEvent.getNotes(),Note.MINIMUM_ALERT_PRIORITY))
                      addNotes(tripEvent,isSingleNoteTextOnly);
                }
                else if (tripEvent.getAction() == Action.CONNECTION_INFO_98)
                {
                    // For connection info 98, platformText shows a localized description looked up
                    // by name. If that string resource is missing, platformText is left as it is.
                    titleText.setText(tripEvent.getLocation().getFullNameWithoutPlatform());

                    int id = context.getResources().getIdentifier(
                            "Connection_info_98_description", "string",
                            context.getPackageName());
                    if (id > 0)
                    {
                        platformText.setText(id);
                        platformText.setVisibility(View.VISIBLE);
                    }
                    if (Note.hasNotes(tripEvent.getNotes(),Note.MINIMUM_ALERT_PRIORITY))
                    addNotes(tripEvent,isSingleNoteTextOnly);
                }
                else if (tripEvent.getAction() == Action.ENTER_VEHICLE)
                {
                    // Boarding a vehicle. The spoken text becomes "<time>.<station>
                    // <platform>.<get in>.<line> <towards> <destination>." with the platform and
                    // towards parts present only when they exist.
                    titleText.setText(tripEvent.getLocation()
                            .getFullNameWithoutPlatform());
                    setTimeForContentDescription(tripEvent);
                    // Set platform and mot (line) name
                    if (tripEvent.getLocation().getPlatformString() != null
                            && !tripEvent.getLocation().getPlatformString().isEmpty())
                    {
                        platformText.setText(tripEvent.getLocation().getPlatformString());
                        platformText.setVisibility(View.VISIBLE);
                        contentDescriptionStringBuilder.append(tripEvent.getLocation().getFullNameWithoutPlatform()
                                +" "+tripEvent.getLocation().getPlatformString());
                    }
                    else
                    {
                        platformText.setVisibility(View.GONE);
                        contentDescriptionStringBuilder.append(tripEvent.getLocation().getFullNameWithoutPlatform());
                    }
                    contentDescriptionStringBuilder.append(".");
                    contentDescriptionStringBuilder.append(context.getString(R.string.accessibility_get_in_vehicle));
                    contentDescriptionStringBuilder.append(".");
                    // A line with custom icon information gets a drawn line icon at a fixed 25dp
                    // height. Any other line gets a bold text label.
                    if (CustomLineIconHelper.hasCustomLineIconInformation(tripEvent.getLineName()))
                    {
                        ViewGroup.LayoutParams lineParameters = new ViewGroup.LayoutParams(
                                LayoutParams.WRAP_CONTENT,
                                convertDpToPixelAsInt(25, context));
                        CustomLineIconView lineIcon = CustomLineIconHelper.getCustomLineIcon(tripEvent.getLineName(), context);

                        // The icon carries the line name as its own content description so screen
                        // readers can announce it.
                        lineIcon.setContentDescription(tripEvent.getLineName());
                        lineIcon.setPadding(0, convertDpToPixelAsInt(5, context), convertDpToPixelAsInt(3, context), 0);
                        motDescriptionLayout.addView(lineIcon, lineParameters);
                        contentDescriptionStringBuilder.append(tripEvent.getLineName());
                        contentDescriptionStringBuilder.append(" ");
                    }
                    else
                    {
                        // A new TextView per render. motDescriptionLayout is not cleared in this
                        // method.
                        motText = new TextView(context);
                        motText.setPadding(0, convertDpToPixelAsInt(5, context),
                                          convertDpToPixelAsInt(8, context), 0);
                        motText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

                        motText.setText(tripEvent.getDisplayLineName());
                        motText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                                .getDimension(R.dimen.text_size_secondary));
                        motDescriptionLayout.addView(motText);
                        contentDescriptionStringBuilder.append(tripEvent.getDisplayLineName());
                        contentDescriptionStringBuilder.append(" ");
                    }

                    // The towards text is shown and spoken only when isITEvent is false and a
                    // towards text exists.
                    if (!tripEvent.isITEvent() && tripEvent.getTowardsText() != null)
                    {
                        destinationText = new TextView(context);
                        destinationText.setPadding(0,
                                convertDpToPixelAsInt(5, context), 0, 0);

                        String towards = context
                                .getString(R.string.towards)
                                + " " + tripEvent.getTowardsText();
                        destinationText.setText(towards);
                        destinationText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                context.getResources().getDimension(
                                        R.dimen.text_size_secondary));
                        motDescriptionLayout.addView(destinationText);
                        contentDescriptionStringBuilder.append(towards);
                        contentDescriptionStringBuilder.append(".");
                    }

                    // The ticketing customizer may return null. In that case the ticket layout
                    // stays unchanged and hidden.
                    if (shouldShowPartialTripTickets(tripEvent))
                    {
                        View view = AppConfig.getInstance().Ticketing_Customizer.showPartialTripTicketsInDetails(context, tripEvent);
                        if (view != null) {
                            partialTripTicketLayout.addView(view);
                            partialTripTicketLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    if (Note.hasNotes(tripEvent.getNotes(),
                            Note.MINIMUM_ALERT_PRIORITY))
                        addNotes(tripEvent,isSingleNoteTextOnly);

                    // The reports section is added only when the event carries at least one
                    // report.
                    if (tripEvent.getReports() != null
                            && tripEvent.getReports().size() > 0)
                        addReports(tripEvent);

						// The customizer's additional note view is only stored here. It is
						// attached to contentLayout near the end, ahead of the realtime view.
						if ( AppConfig.getInstance().TripEvents_DetailCustomizer != null )
							additionalNoteView = AppConfig.getInstance().TripEvents_DetailCustomizer.additionalNoteview(tripEvent,context);

						// A non-null booking-demand view from the customizer is added to the
						// booking layout before any booking buttons from addBookingInfo.
						if ( AppConfig.getInstance().TripEvents_DetailCustomizer != null )
						{
							View view = AppConfig.getInstance().TripEvents_DetailCustomizer.customBookingDemandView(
								tripEvent,
								context );
							if ( view != null )
								bookingLayout.addView( view );
						}

                    // Compare the date of the event to the selected (or current) date
                    Long deviceDateTime = (Long) GlobalDataManager
                            .getInstance().getGlobalValue("DateTime");
                    // "DateTime" holds the selected date. A missing or non-positive value falls
                    // back to the current time.
                    if (deviceDateTime == null || deviceDateTime <= 0)
                        deviceDateTime = System.currentTimeMillis();
                    String deviceDate = DateTimeHelper.getDateString(
                            deviceDateTime,
                            context.getString(R.string.dateformat), false);
                    String eventDate = DateTimeHelper.getDateString(
                            tripEvent.getTime(),
                            context.getString(R.string.dateformat), false);
                    // Both times are formatted with the same date pattern, so differing strings
                    // mean different calendar days. A time of -1 or lower is excluded, so an event
                    // with an unknown time never shows the banner.
                    if (tripEvent.getTime() >= 0 && !deviceDate.equals(eventDate))
                    {
                        // These paddings are raw pixel values, not converted from dp.
                        anotherDayLayout.setPadding(0, 40, 0, 40);
                        ImageView icon = new ImageView(context);

                        int daywarning = context.getResources()
                                .getIdentifier("different_date_warning",
                                        "drawable", context.getPackageName());
                        // Uses the app's different_date_warning drawable if the package defines
                        // one. Otherwise it falls back to the library's realtime_notify icon.
                        if (daywarning > 0)
                            icon.setImageResource(daywarning);
                        else
                            icon.setImageResource(R.drawable.realtime_notify);
                        icon.setPadding(0, 0, 20, 0);
                        anotherDayLayout.addView(icon);

                        DateFormat pattern = new SimpleDateFormat("dd.MM.yyyy");
                        String date = pattern.format((new Date(tripEvent.getTime())));
                        TextView text = new TextView(context);
                        text.setText(date);
                        text.setTextColor(Color.RED);
                        anotherDayLayout.addView(text);
                    }

                    // The booking section is built when the event has booking info, or when phone
                    // booking links are enabled and the event has notes that addBookingInfo can
                    // scan for a "Tel." entry.
                    if (tripEvent.getBookingInfo() != null || (AppConfig.getInstance().TripEvents_ShowCallBookingLink && tripEvent.getNotes() != null ))
                    {
                        addBookingInfo(tripEvent,inflater);
                    }

                    // The realtime view comes from the customizer when one is configured.
                    // Otherwise the standard delay hint is used, but only when the display type is
                    // "Standard" (case-insensitive).
                    if ( AppConfig.getInstance().TripEvents_DetailCustomizer != null )
                    	customView = AppConfig.getInstance().TripEvents_DetailCustomizer.customRealtimeView(tripEvent, context );
                    else
                    {
                        if("Standard".equalsIgnoreCase(AppConfig.getInstance().TripEvents_DisplayType))
                            customView = standartRealTime(tripEvent);
                    }
                    // Adds the expandable passed-stops summary when the event has child events.
                    setPassedStopInformation(tripEvent);
                }
                else if (isWalkBeforeReachDestination(tripEvent) || isPTBeforeReachDestination(tripEvent))
                {
                    // Arrival at the destination after a walk or a vehicle: the title names the
                    // predecessor's location, while the spoken time falls back to the predecessor
                    // only when this event's time is -1.
                    titleText.setText(tripEvent.getPredecessor().getLocation().getFullNameWithoutPlatform());

                    setTimeForContentDescription(tripEvent);
                    if(isPTBeforeReachDestination(tripEvent))
                        contentDescriptionStringBuilder.append(context.getString(R.string.accessibility_get_out_vehicle));
                    else
                        contentDescriptionStringBuilder.append(context.getString(R.string.accessibility_arrival));
                    contentDescriptionStringBuilder.append(" ");
                    contentDescriptionStringBuilder.append(tripEvent.getPredecessor().getLocation().getFullNameWithoutPlatform());
                    if (tripEvent.getPredecessor().getLocation().getPlatformString() != null
                            && !tripEvent.getPredecessor().getLocation().getPlatformString().isEmpty())
                    {
                        platformText.setText(tripEvent.getPredecessor().getLocation()
                                .getPlatformString());
                        platformText.setVisibility(View.VISIBLE);
                        contentDescriptionStringBuilder.append(" ");
                        contentDescriptionStringBuilder.append(tripEvent.getPredecessor().getLocation().getPlatformString());

                    }
                    else
                        platformText.setVisibility(View.GONE);

                    // Only the public-transport case shows a realtime view, and it is built for
                    // the predecessor, which is the vehicle event that carries the realtime data.
                    if(isPTBeforeReachDestination(tripEvent))
                    {
						if ( AppConfig.getInstance().TripEvents_DetailCustomizer != null )
							customView = AppConfig.getInstance().TripEvents_DetailCustomizer.customRealtimeView( tripEvent.getPredecessor(), context );
						else
						{
							if ( "Standard".equalsIgnoreCase( AppConfig.getInstance().TripEvents_DisplayType ) )
								customView = standartRealTime( tripEvent.getPredecessor() );
						}
                    }
                }
            }

            // Check for and change state of mot layout
            if (motDescriptionLayout != null
                    && motDescriptionLayout.getChildCount() > 0)
            {
                // Each optional container is switched to visible only if a branch added children
                // to it. No container is hidden here.
                motDescriptionLayout.setVisibility(View.VISIBLE);
            }

            if (noteLayout != null && noteLayout.getChildCount() > 0)
            {
                noteLayout.setVisibility(View.VISIBLE);
            }

            if (reportLayout != null && reportLayout.getChildCount() > 0)
            {
                reportLayout.setVisibility(View.VISIBLE);
            }

            if (anotherDayLayout != null && anotherDayLayout.getChildCount() > 0)
            {
                anotherDayLayout.setVisibility(View.VISIBLE);
            }

            if (bookingLayout != null && bookingLayout.getChildCount() > 0)
                bookingLayout.setVisibility(View.VISIBLE);

            // Order matters: the additional note view is added above the realtime custom view.
            if (additionalNoteView != null )
            {
                contentLayout.addView( additionalNoteView );
            }

            if (customView != null)
                contentLayout.addView(customView);

            if (motInstructionsLayout != null
                    && motInstructionsLayout.getChildCount() > 0)
                motInstructionsLayout.setVisibility(View.VISIBLE);
           
            // The navigation icon is set only for turn instructions and only when a bitmap is
            // available. Otherwise the icon keeps its current state.
            if (actionIcon != null && tripEvent.isTurnInstruction())
            {
                Bitmap bitmap = getNavigationIcon(tripEvent);
                if (bitmap != null)
                {
                    actionIcon.setImageBitmap(bitmap);
                    actionIcon.setVisibility(View.VISIBLE);
                }
            }

            // The listener is replaced on every render so it captures the current event. It does
            // nothing while clickListener is null.
            layout.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    if (clickListener != null)
                    {
                        // On arrival, display the detail of the destination
                        // stop instead of the detail of the walk section
                        if (tripEvent.getAction() == Action.REACHED_DESTINATION)
                            clickListener.eventDetailClicked(tripEvent.getPredecessor());
                        else
                            clickListener.eventDetailClicked(tripEvent);
                    }
                }
            });
            // Set once, after every helper has appended its part of the spoken text.
            layout.setContentDescription(contentDescriptionStringBuilder.toString());
        }
    }

    /**
     * Appends the spoken time. When the event is on a day other than the selected date,
     * "dd.MM.yyyy." comes first, followed by the time in R.string.timeformat and ".". Used by most
     * branches of displayContent before their location text.
     */
    private void setTimeForContentDescription(TripEvent tripEvent){
        Long deviceDateTime = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
        if (deviceDateTime == null || deviceDateTime <= 0)
            deviceDateTime = System.currentTimeMillis();
        String deviceDate = DateTimeHelper.getDateString(deviceDateTime,context.getString(R.string.dateformat), false);
        String eventDate = DateTimeHelper.getDateString(tripEvent.getTime(), context.getString(R.string.dateformat), false);
        // Same day test as the date banner in displayContent. Negative times never produce a date
        // prefix.
        if (tripEvent.getTime() >= 0 && !deviceDate.equals(eventDate)){
            DateFormat pattern = new SimpleDateFormat("dd.MM.yyyy");
            String date = pattern.format((new Date(tripEvent.getTime())));
            contentDescriptionStringBuilder.append(date);
            contentDescriptionStringBuilder.append(".");
        }
        long time = tripEvent.getTime();
        // An unknown time of -1 is replaced by the predecessor's time, so this call needs a
        // predecessor whenever the event time is -1.
        if (time == -1)
            time = tripEvent.getPredecessor().getTime();
        String timeString = DateTimeHelper.getTimeString(time, true, context.getString(R.string.timeformat));
        contentDescriptionStringBuilder.append(timeString);
        contentDescriptionStringBuilder.append(".");
    }

    /**
     * All four conditions must hold: the layout exists, partial trip fares are enabled, no
     * partial-trip ticket key is configured, and the event has at least one ticket. For example,
     * setting the ticket key disables the section.
     */
    private boolean shouldShowPartialTripTickets(TripEvent event) {
        return partialTripTicketLayout != null
                && AppConfig.getInstance().TripCalculation_UsePartialTripFareInformation
                && AppConfig.getInstance().TripCalculation_PartialTripTripTicketKey == null
                && event.getTickets().size() > 0;
    }

    /**
     * Builds up to two booking entries. The first is a link button when the event has booking
     * info. The second is a phone button, preceded by its note, for the first note that
     * isCallBookingNote accepts. Both buttons use the same params object.
     */
    private void addBookingInfo(final TripEvent tripEvent, LayoutInflater inflater)
    {
        LinearLayout.LayoutParams bookingButtonParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // The button layout is looked up by name. If it is missing, no link button is built.
        int id = context.getResources().getIdentifier("trip_detail_booking_button", "layout", context.getPackageName());
        TextView bookingTitle = null;

        if(tripEvent.getBookingInfo()!=null && id > 0)
        {
            View bookingButton = inflater.inflate(id, bookingLayout, false);
            int bookingId = context.getResources().getIdentifier("booking_button_title", "id", context.getPackageName());
            if (bookingId > 0)
                bookingTitle = (TextView) bookingButton.findViewById(bookingId);
            bookingTitle.setText(I18n.get("BookingRequired"));
            bookingTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // The booking link is opened through an ACTION_VIEW intent, so whichever app
                    // handles the link shows it.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tripEvent.getBookingInfo().getBookingLink()));
                    context.startActivity(intent);
                }
            });
            bookingLayout.addView(bookingButton, bookingButtonParams);
        }
        // Scans the event's unfiltered notes in order. The loop ends at the first note that
        // produces a button.
        if(AppConfig.getInstance().TripEvents_ShowCallBookingLink && tripEvent.getNotes() != null)
        {
            for (int i = 0; i < tripEvent.getNotes().size(); i++)
            {
                    if (isCallBookingNote(tripEvent.getNotes().get(i)))
                    {
                        // The number is expected to start right after the four characters of
                        // "Tel." in the note text, where isCallBookingNote also makes its
                        // match.
                        int beginTelNumberId = tripEvent.getNotes().get(i).getText().indexOf("Tel.") + 4;
                        String telNumberInFormat = tripEvent.getNotes().get(i).getText().substring(beginTelNumberId);
                        String phoneNrButton = "";
                        // Extracts the dial string from the text: digits, '/' and spaces are
                        // kept, while '(', ')' and ':' are skipped without stopping. Any other
                        // character ends the number. For example, the text after "Tel." of ":
                        // (0123) 45/67 ab" yields " 0123 45/67 ".
                        for (int j = 0; j < telNumberInFormat.length(); j++)
                        {
                            if (Character.isDigit(telNumberInFormat.charAt(j)) || (telNumberInFormat.charAt(j) == '/') || telNumberInFormat.charAt(j) == ' ')
                            {
                                phoneNrButton = phoneNrButton + telNumberInFormat.charAt(j);
                            }
                            else
                            {
                                if (telNumberInFormat.charAt(j) != '(' && telNumberInFormat.charAt(j) != ')' && telNumberInFormat.charAt(j) != ':')
                                    break;
                            }
                        }
                        // A 5dp top margin is set only when the layout already has a child, so a
                        // phone button stacked under another entry is spaced from it.
                        if(bookingLayout.getChildCount() > 0)
                            bookingButtonParams.setMargins(0, convertDpToPixelAsInt(5,context), 0, 0);

                        id = context.getResources().getIdentifier("trip_detail_booking_button", "layout", context.getPackageName());
                        View bookingButton = null;
                        if(id > 0)
                            bookingButton = inflater.inflate(id, bookingLayout, false);
                        // Without a button layout, no phone button can be built, so the scan stops
                        // entirely.
                        if (bookingButton == null)
                            break;

                        id = context.getResources().getIdentifier("booking_button_title", "id", context.getPackageName());
                        if (id > 0)
                            bookingTitle = (TextView) bookingButton.findViewById(id);
                        // The phone button shows the localized "BookingRequiredPhone" label.
                        bookingTitle.setText(I18n.get("BookingRequiredPhone"));

                        // A final copy is needed because the anonymous listener cannot capture the
                        // reassigned local string.
                        final String phoneNrButton1 = phoneNrButton;
                        bookingTitle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // ACTION_DIAL opens the dialer with the extracted number filled
                                // in. It does not place the call.
                                Intent intentPhone = new Intent(Intent.ACTION_DIAL);
                                intentPhone.setData(Uri.parse("tel:" + phoneNrButton1));
                                context.startActivity(intentPhone);
                            }
                        });

                        // The note's header view goes to index 0, above any existing entries. The
                        // phone button is appended below everything.
                        View noteDescription = generateNoteDescriptionView(tripEvent.getNotes().get(i));
                        bookingLayout.addView(noteDescription, 0);
                        bookingLayout.addView(bookingButton, bookingButtonParams);
                        // Only the first matching note gets a phone button.
                        break;
                    }
            }
        }
    }

    /**
     * Shows the communal list of reports referring to this event.
     *
     * @param event
     *            The TripEvent which has the reports associated
     */
    private void addReports(TripEvent event)
    {
        // Adds an icon and a text of at most two lines to reportLayout, and appends the same text
        // to the spoken description.
        ImageView iv = new ImageView(context);
        iv.setPadding(0, 0, convertDpToPixelAsInt(5, context), 0);

        Bitmap bitmap = ImageHelper.getBitmap(context, "community_disruption");

        // The icon is added only if the community_disruption bitmap exists. The text is always
        // added.
        if (bitmap != null)
        {
            iv.setImageBitmap(bitmap);
            reportLayout.addView(iv);
        }

        TextView reportText = new TextView(context);
        reportText.setEllipsize(TruncateAt.END);
        reportText.setMaxLines(2);

        reportText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.text_size_secondary));

        // Without a most important report, the generic localized warning is shown. With one, the
        // report's description is shown, plus its first referenced note on a second line when it
        // has any.
        String text = I18n.get("CommunityReportsAvailableWarning");
        Report report = event.getMostImportantReport();
        if (report != null)
        {
            text = report.getViewDescription();

            if (report.getReferencedNotes().size() != 0)
                text = text + "\n" + report.getReferencedNotes().get(0);
        }
        reportText.setText(text);

        reportLayout.addView(reportText);

        reportLayout.setPadding(0, convertDpToPixelAsInt(5, context), 0,
                convertDpToPixelAsInt(5, context));
        contentDescriptionStringBuilder.append(text);
        contentDescriptionStringBuilder.append(".");
    }

    /**
     * Shows the notes attached to this event: the text of a single note, or
     * a hint that notes are available.
     *
     * @param event
     *            The TripEvent which has the notes associated
     */
    private void addNotes(TripEvent event, boolean singleNoteIsHTML)
    {
        // The flag is the single-note text flag from displayContent. When phone booking links are
        // on and the lone note is a call-booking note, nothing is added, because addBookingInfo
        // shows that note next to its dial button instead.
        if(singleNoteIsHTML && AppConfig.getInstance().TripEvents_ShowCallBookingLink){
            // Safe to take element 0 here: the flag is only true when the filtered list has
            // exactly one note.
            if(isCallBookingNote(Note.getNotes(event.getNotes(), Note.MINIMUM_ALERT_PRIORITY).get(0)))
                return;
        }

        // The background color is optional and resolved by name. Without it, the layout keeps its
        // existing background.
        int id = layout.getResources().getIdentifier(
                "trip_note_layout_background", "color",
                context.getPackageName());
        if (id > 0)
            noteLayout.setBackgroundColor(context.getResources()
                    .getColor(id));

        Bitmap bitmap = null;
        // Picks a priority-specific icon: a priority P looks up "network_disruption_" plus P in
        // lower case. It then falls back to the generic network_disruption and finally to
        // realtime_notify.
        Note mostImportantNote = Note.getMostImportantNote(event.getNotes());
        if (mostImportantNote != null
                && mostImportantNote.getPriority() != null)
            bitmap = ImageHelper.getBitmap(context, "network_disruption_"
                  + mostImportantNote.getPriority().toLowerCase());
        if (bitmap == null)
        {
            bitmap = ImageHelper.getBitmap(context, "network_disruption");
            if (bitmap == null)
                bitmap = ImageHelper.getBitmap(context, "realtime_notify");
        }

        ImageView iv = new ImageView(context);
        iv.setPadding(0, 0, convertDpToPixelAsInt(5, context), 0);
        iv.setImageBitmap(bitmap);
        noteLayout.addView(iv);

        TextView noteText = new TextView(context);
        // A noteTextColor of 0 means no custom color, so the TextView keeps its default.
        if (AppConfig.getInstance().TripEvents_DetailCustomizer != null && AppConfig.getInstance().TripEvents_DetailCustomizer.noteTextColor != 0)
        	noteText.setTextColor( AppConfig.getInstance().TripEvents_DetailCustomizer.noteTextColor );
        noteText.setEllipsize(TruncateAt.END);
        noteText.setMaxLines(2);

        noteText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.text_size_secondary));

        // Default text, a hint that notes are available. It is replaced only for a lone note shown
        // as text.
        String noteDescription = context.getResources().getString(R.string.hints_available_warning);
        if(singleNoteIsHTML)
        {
            // Falls back to the first unfiltered note when no most important note is found.
            if(mostImportantNote == null)
                mostImportantNote = event.getNotes().get(0);
            // The header is converted from HTML to plain text, then leftover markup is stripped.
            // Because "&lt;" and "&gt;" are turned into "<" and ">" first, an escaped "<p>" that
            // survives fromHtml is also removed by the last step. "&szlig;" becomes the sharp s
            // character.
            noteDescription = Html.fromHtml(mostImportantNote.getHeader()).
                                 toString().trim().replaceAll("&lt;", "<")
                    .replaceAll("&gt;", ">").replaceAll("<!\\[CDATA\\[", "")
                    .replaceAll("\\]\\]>", "").replaceAll("//", "")
                    .replaceAll("&szlig;", "\u00df").replaceAll("<p>", "");
        }
        else
            noteLayout.setGravity(Gravity.CENTER_VERTICAL);
        // Two lines at most, ellipsized at the end, so long headers are cut.
        noteText.setText(noteDescription);
        noteLayout.addView(noteText);

        noteLayout.setPadding(0, convertDpToPixelAsInt(5, context), 0,
                convertDpToPixelAsInt(5, context));
        // The same text, hint or header, is spoken.
        contentDescriptionStringBuilder.append(noteDescription);
        contentDescriptionStringBuilder.append(".");
    }

    /**
     * Any note whose text contains "Tel." is accepted. The two patterns match only texts that also
     * contain "Tel.".
     */
    private boolean isCallBookingNote(Note note){
        return note.getText().matches(".*Tel. 0.*/.*") || note.getText().matches(".*Tel. \\(0.*\\).*") || note.getText().contains("Tel.");
    }

    /**
     * Builds a view showing the icon and the header of the given note.
     */
    private View generateNoteDescriptionView(Note note)
    {
        // Builds the same icon-plus-header row as addNotes, but with no line limit, no custom
        // color, and nothing added to the spoken text. The caller decides where the row goes.
        LinearLayout singleNoteLayout = new LinearLayout(context);
        singleNoteLayout.setOrientation(LinearLayout.HORIZONTAL);

        Bitmap bitmap = null;
        // Same icon fallback chain as addNotes: priority icon, then network_disruption, then
        // realtime_notify.
        if (note.getPriority() != null)
            bitmap = ImageHelper.getBitmap(context, "network_disruption_" + note.getPriority().toLowerCase());
        if (bitmap == null)
        {
            bitmap = ImageHelper.getBitmap(context, "network_disruption");
            if (bitmap == null)
                bitmap = ImageHelper.getBitmap(context, "realtime_notify");
        }

        ImageView iv = new ImageView(context);
        iv.setPadding(0, 0, convertDpToPixelAsInt(5, context), 0);
        iv.setImageBitmap(bitmap);
        singleNoteLayout.addView(iv);

        TextView noteText = new TextView(context);
        noteText.setEllipsize(TruncateAt.END);

        noteText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.text_size_secondary));

        // Same header cleanup as addNotes, so both views show identical text for the same note.
        String noteDescription = Html.fromHtml(note.getHeader()).toString().trim().replaceAll("&lt;", "<")
                .replaceAll("&gt;", ">").replaceAll("<!\\[CDATA\\[", "")
                .replaceAll("\\]\\]>", "").replaceAll("//", "")
                .replaceAll("&szlig;", "\u00df").replaceAll("<p>", "");
        noteText.setText(noteDescription);
        singleNoteLayout.addView(noteText);

        singleNoteLayout.setPadding(0, convertDpToPixelAsInt(5, context), 0,
                convertDpToPixelAsInt(5, context));
        return singleNoteLayout;
    }

    /**
     * Returns null unless the event has a known time, is realtime monitored, and its time differs
     * from the planned time. For example, planned 08:00 and current 08:05 give an icon plus
     * "<planned label> 08:00", which is also spoken.
     */
    private View standartRealTime(TripEvent tripEvent)
    {
        LinearLayout linearLayoutSecond = null;

        if (tripEvent.getTime() != -1 && tripEvent.isRealtimeMonitored()
                && tripEvent.getPlannedTime() != tripEvent.getTime())
        {
            // The trip is realtime monitored and the estimated time has
            // changed.
            // Display the notify icon and then the planned time
            linearLayoutSecond = new LinearLayout(context);
            ImageView iv = new ImageView(context);
            Bitmap bitmap = ImageHelper.getBitmap(context, "realtime_notify");
            iv.setImageBitmap(bitmap);
            iv.setPadding(0, 0, convertDpToPixelAsInt(2, context), 0);
            linearLayoutSecond.addView(iv);

            TextView text = new TextView(context);
            text.setEllipsize(TruncateAt.END);
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    context.getResources().getDimension(R.dimen.text_size_secondary));

            // The row shows the planned time, formatted with R.string.timeformat, next to the
            // notify icon.
            String estimatedText = DateTimeHelper.getTimeString(tripEvent.getPlannedTime(), true, context.getString(R.string.timeformat));

            String planned = context.getString(R.string.planned_time) + " " + estimatedText;
            text.setText(planned);
            linearLayoutSecond.addView(text);
            contentDescriptionStringBuilder.append(planned);
            contentDescriptionStringBuilder.append(".");
        }
        return linearLayoutSecond;
    }

    /**
     * Renders the details of a passed stop. To keep it efficient, only the
     * number of stops are displayed instead of the literal names of the stops
     * in the complete list of passed stops.
     *
     * @param tripEvent
     *            The TripEvent whose details are shown
     */
    protected void setPassedStopInformation(final TripEvent tripEvent)
    {
        // Only events with child events (the passed stops) get a summary. Otherwise the method
        // adds nothing.
        if (tripEvent.hasChildEvents())
        {
            final ArrayList<TripEvent> passedStopsEvents = tripEvent.getChildEvents();
            // The arrow is added only if the more_arrow_vec drawable exists, but the click
            // listener below still changes its image.
            motInstructionsLayout.setGravity(Gravity.CENTER_VERTICAL);

            // Right arrow
            final ImageView arrow = new ImageView(context);
            arrow.setPadding(0, 0, convertDpToPixelAsInt(3, context), 0);
            // Resolved by name so each app can supply its own arrow drawable.
            int arrowId = context.getResources().getIdentifier("more_arrow_vec", "drawable",context.getPackageName());
            if ( arrowId > 0 )
            {
                arrow.setImageResource(arrowId);
                motInstructionsLayout.addView(arrow);
            }

            // Duration
            long duration = -1;
            // The ride duration is the successor's time minus this event's time. A
            // connection-info-97 successor contributes its location's realtime instead. Without a
            // successor, the duration stays -1 and is not shown.
            if(tripEvent.getSuccessor() != null)
            {
                if (tripEvent.getSuccessor().getAction() == Action.CONNECTION_INFO_97)
                    duration = tripEvent.getSuccessor().getLocation().getRealTime() - tripEvent.getTime();
                else
                    duration = tripEvent.getSuccessor().getTime() - tripEvent.getTime();
            }

            // Just display the number of intermediate stops, do not write
            // out the complete list
            TextView intermediateStops = new TextView(context);
            intermediateStops.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    context.getResources().getDimension(R.dimen.text_size_secondary));
            // The count adds one for the destination stop. For example, three child events with a
            // positive duration D give "4 <stops>, D", formatted as numbers only or as a duration
            // string, optionally in parentheses.
            final StringBuilder passedStopText = new StringBuilder();

            // add the +1 to include the destination stop, too
            passedStopText.append(passedStopsEvents.size() + 1).append(" ").append(context.getResources().getString(R.string.stops));

            // Append the duration to the stops event (also including the
            // destination).
            if (duration > 0 )
            {
                passedStopText.append(", ");
                // The number-only format takes precedence over the parenthesis option.
                if ( AppConfig.getInstance().TripView_ShowDurationWithJustNumbers)
                    passedStopText.append(DateTimeHelper.getDurationStringJustNumbers( duration ));
                else
                {
                    String timeText = DateTimeHelper.getDurationString( duration, false );
                    if ( AppConfig.getInstance().TripView_ShowDurationParenthesis )
                        passedStopText.append("(" + timeText + ")");
                    else
                        passedStopText.append(timeText);
                }
            }
            intermediateStops.setText(passedStopText.toString());
            motInstructionsLayout.addView(intermediateStops);

            // 10dp vertical padding so the tappable summary has a larger touch area.
            motInstructionsLayout.setPadding(0, convertDpToPixelAsInt(10, context), 0, convertDpToPixelAsInt(10, context));

            // Add an onclick listener to the layout to show/hide the list
            // of passed stops.
            motInstructionsLayout.setOnClickListener(new OnClickListener()
            {
                // Each tap flips the arrow and showingMotInstructions, then calls
                // clickListener.motInstructionsClicked with this event.
                public void onClick(View v)
                {
                    int arrowId;
                    if (showingMotInstructions)
                    {
                        arrowId = context.getResources().getIdentifier("more_arrow_vec", "drawable",context.getPackageName());
                        arrow.setImageResource(arrowId);
                        showingMotInstructions = false;
                    }
                    else
                    {
                        arrowId = context.getResources().getIdentifier("less_arrow_vec", "drawable",context.getPackageName());
                        arrow.setImageResource(arrowId);
                        showingMotInstructions = true;
                    }
                    // Unlike the row listener, this call does not check clickListener for null.
                    clickListener.motInstructionsClicked(tripEvent);
                }
            });
        }
    }

    /**
     * Shows the details of a Connection_info_97.
     *
     * @param tripEvent
     *            The TripEvent which is a Connection_info_97 instruction
     */
    protected void setConnectionInfo97Details(TripEvent tripEvent)
    {
        // Fills title, a "from here as" label, line and towards text for a connection-info-97
        // event, then adds the passed-stops summary. It adds nothing to the spoken description.
        int id;
        String destinationTextForDisplay;

        // Set Station Name
        titleText.setText(tripEvent.getLocation().getFullNameWithoutPlatform());

        // Set "from here as" Text
        id = context.getResources()
                .getIdentifier("connection_97_from_here_as", "string",
                        context.getPackageName());
        // The label is optional and resolved by name. When it is missing, platformText is not
        // changed.
        if (id > 0)
        {
            platformText.setText(id);
            platformText.setVisibility(View.VISIBLE);
        }

        // Set mot (line) name
        if (CustomLineIconHelper.hasCustomLineIconInformation(tripEvent.getLineName()))
        {
            // A custom line icon is shown at a fixed 25dp height when the line has icon
            // information.
            ViewGroup.LayoutParams lineParameters = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, convertDpToPixelAsInt(25, context));
            CustomLineIconView lineIcon = CustomLineIconHelper.getCustomLineIcon(tripEvent.getLineName(), context);

            lineIcon.setPadding(0, convertDpToPixelAsInt(5, context), convertDpToPixelAsInt(3, context), 0);
            motDescriptionLayout.addView(lineIcon, lineParameters);
        }
        else
        {
            // Without a custom icon, the bold label uses the long line name, unlike the
            // enter-vehicle branch, which uses the display line name.
            motText = new TextView(context);
            motText.setPadding(0, convertDpToPixelAsInt(5, context), convertDpToPixelAsInt(3, context), 0);
            motText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

            motText.setText(tripEvent.getLongLineName());
            motText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    context.getResources().getDimension(R.dimen.text_size_secondary));
            motDescriptionLayout.addView(motText);
        }

        // Towards
        if (!tripEvent.isITEvent() && tripEvent.getTowardsText() != null)
        {
            // Shown only when isITEvent is false and a towards text exists, with extra left
            // padding compared with the enter-vehicle branch.
            destinationText = new TextView(context);
            destinationTextForDisplay = context.getString(R.string.towards)+ " "+ tripEvent.getTowardsText();
            destinationText.setText(destinationTextForDisplay);

            destinationText.setPadding(convertDpToPixelAsInt(5, context), convertDpToPixelAsInt(5, context), 0, 0);
            destinationText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    context.getResources().getDimension(R.dimen.text_size_secondary));

            motDescriptionLayout.addView(destinationText);
        }
        setPassedStopInformation(tripEvent);
    }

    /**
     * Renders the detail information of a TurnInstruction event
     *
     * @param tripEvent
     *            The TripEvent which is a turn instruction
     */
    private void setTurnInstructionText(TripEvent tripEvent)
    {
        // Without a predecessor, the title is the action name, followed by the location text for
        // non-CUSTOM actions. For CUSTOM, getActionName already returns the location text.
        StringBuilder actionStringBuilder = new StringBuilder();
        if(tripEvent.getPredecessor()==null)
        {
            if (tripEvent.getAction() == Action.CUSTOM)
            {
                actionStringBuilder.append(getActionName(tripEvent.getActionName(), tripEvent.getMot(),tripEvent));
            }
            else
            {
                actionStringBuilder.append(getActionName(tripEvent.getActionName(), tripEvent.getMot(),tripEvent));
                actionStringBuilder.append(" ");
                actionStringBuilder.append(tripEvent.getLocationText());
            }
        }
        else
        {
            // With a predecessor, the distance walked since that event fills the "<Distance>" and
            // "<Text>" placeholders of a localized template.
            String TurnInstructionTemplateText,rawActionName;

            TurnInstructionTemplateText = I18n.get("TripAction.Companion.Template");

            // The distance comes from the predecessor, meaning the way covered before this turn.
            int distance = tripEvent.getPredecessor().getDistance();

            // A distance of zero or less skips the template and shows only the action name.
            if (distance > 0)
            {
                DecimalFormat df = new DecimalFormat("0.00");

                // With feet as the unit of length, the miles template is used. For example, 250 m
                // becomes 250 * 3.2808399 / 5280 ≈ 0.1553, formatted as "0.16".
                if ("ft".equals(AppConfig.getInstance().App_UnitOfLength))
                {
                    TurnInstructionTemplateText = I18n.get("TripAction.Companion.Template.Miles");

                    TurnInstructionTemplateText = TurnInstructionTemplateText.replace("<Distance>", "" + df.format(convertMetersToMiles(distance)));
                    rawActionName = getActionName(tripEvent.getActionName(), tripEvent.getMot(),tripEvent);
                    TurnInstructionTemplateText = TurnInstructionTemplateText.replace("<Text>", rawActionName);
                }
                else
                {
                    // In metric mode, the raw meter count is inserted, for example "250".
                    TurnInstructionTemplateText = TurnInstructionTemplateText.replace("<Distance>", ""+ distance);
                    rawActionName = getActionName(tripEvent.getActionName(), tripEvent.getMot(),tripEvent);
                    TurnInstructionTemplateText = TurnInstructionTemplateText.replace("<Text>", rawActionName);
                }
                actionStringBuilder.append(TurnInstructionTemplateText);
            }
            else
            {
                actionStringBuilder.append(getActionName(tripEvent.getActionName(), tripEvent.getMot(),tripEvent));
            }
            // The location text is appended after the sentence except for CUSTOM actions, whose
            // text already is the location.
            if (tripEvent.getAction() != Action.CUSTOM)
            {
                actionStringBuilder.append(" ");
                actionStringBuilder.append(tripEvent.getLocationText());
            }
        }

        titleText.setText(actionStringBuilder.toString());
        // Turn instruction titles use the smaller secondary text size.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,context.getResources().getDimension(R.dimen.text_size_secondary));
    }

    /**
     * Sets the sign information for the turn instruction in details
     *
     * @param tripEvent
     *            The TripEvent which is turn instruction has sign information
     */
    private void setSignDescription(TripEvent tripEvent)
    {
        // The sign list is rebuilt only when the layout exists and at least one sign is present.
        // Otherwise the previous content and visibility stay as they are.
        if(signDescriptionLayout != null && tripEvent.getSigns() != null && tripEvent.getSigns().size() != 0)
        {
            signDescriptionLayout.removeAllViews();
            for(int i = 0; i<tripEvent.getSigns().size(); i++)
            {
                final Sign curSign = tripEvent.getSigns().get(i);
                LinearLayout subSignDescLayout = new LinearLayout(context);
                ViewGroup.LayoutParams subSignParam = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
                subSignDescLayout.setLayoutParams(subSignParam);

                TextView signTextView = new TextView(context);
                LinearLayout.LayoutParams signTextParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
                signTextParam.weight = 8f;
                int padding = convertDpToPixelAsInt(3,context);
                signTextView.setPadding(padding,padding,padding,padding);
                signTextView.setLayoutParams(signTextParam);
                // The sign text is quoted into the template's "%text%" placeholder. A sign reading
                // Exit 4 yields the template with "\"Exit 4\"" inserted.
                signTextView.setText(context.getString(R.string.sign_follow_direction_template).replace("%text%","\""+curSign.getText()+"\""));
                subSignDescLayout.addView(signTextView);

                // Only signs with a non-empty URL get an icon and a tap action. Plain text signs
                // are not clickable.
                if(curSign.getUrl()!= null && curSign.getUrl().length()>0)
                {
                    int iconSize = convertDpToPixelAsInt(24,context);
                    ImageView roadSignIcon = new ImageView(context);
                    LinearLayout.LayoutParams roadSignParam = new LinearLayout.LayoutParams(iconSize,iconSize);
                    roadSignParam.gravity = Gravity.CENTER_VERTICAL;
                    roadSignParam.setMargins(0,padding,padding,padding);
                    roadSignIcon.setLayoutParams(roadSignParam);
                    roadSignIcon.requestLayout();
                    // The 24dp icon is loaded from the URL asynchronously, so it may appear after
                    // the row is shown.
                    UIHelper.loadBitmapAsynchronously(roadSignIcon, curSign.getUrl());

                    subSignDescLayout.addView(roadSignIcon);

                    // Tapping the sign row opens a dialog with a larger copy of the icon, loaded
                    // again from the same URL.
                    subSignDescLayout.setOnClickListener(new OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            final Dialog dialog = new Dialog(context);
                            ImageView enlargeIcon = new ImageView(context);
                            UIHelper.loadBitmapAsynchronously(enlargeIcon, curSign.getUrl());
                            dialog.setContentView(enlargeIcon);
                            dialog.show();
                        }
                    });
                }
                signDescriptionLayout.addView(subSignDescLayout);
            }
            // Made visible only after at least one sign entry was added.
            signDescriptionLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Renders the title of a walk event by showing the distance and the
     * duration of the footpath and, for interchange walks, the waiting time
     *
     * @param tripEvent
     *            The walk TripEvent whose details are shown
     */
    private void setMotInstructionsTitle(TripEvent tripEvent)
    {
        // Builds a vertical block with a horizontal footpath row (arrow plus distance and
        // duration) and, for interchange walks, a waiting-time line. The block toggles expansion
        // like the passed-stops summary.
        long duration;
        int distance;

        // Vertical orientation stacks the footpath row above the optional waiting line.
        motInstructionsLayout.setGravity(Gravity.CENTER_VERTICAL);
        motInstructionsLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout footpathLayout = new LinearLayout(context);
        footpathLayout.setGravity(Gravity.CENTER_VERTICAL);
        footpathLayout.setOrientation(LinearLayout.HORIZONTAL);

        // Right arrow
        final ImageView arrow = new ImageView(context);
        arrow.setPadding(0, 0, convertDpToPixelAsInt(3, context), 0);

        // The arrow reflects the current expansion state, so a re-render of an expanded list keeps
        // showing the "less" arrow.
        int arrowId = context.getResources().getIdentifier("more_arrow_vec", "drawable",context.getPackageName());
        if (showingMotInstructions)
        {
            arrowId = context.getResources().getIdentifier("less_arrow_vec",
                    "drawable", context.getPackageName());
        }
        if (arrowId > 0)
        {
            arrow.setImageResource(arrowId);
            footpathLayout.addView(arrow);
        }

        TextView distanceText = new TextView(context);
        distanceText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.text_size_secondary));

        // Append the title for the footpath (duration and / or distance) display
        StringBuilder footpathText = new StringBuilder();
        // Text format: with distance 400 and duration D, "<Footpath>: 400 <Meters>, D". Without a
        // distance, it is "<Footpath> D" with no colon.
        footpathText.append(I18n.get("Footpath"));

        // If there is information about the walk distance, then add it to text
        distance = tripEvent.getDistance();
        if (distance > 0)
        {
            if ("ft".equals(AppConfig.getInstance().App_UnitOfLength))
            {
                DecimalFormat df = new DecimalFormat("0.00");
                // Imperial lengths are shown as miles with two decimals, through
                // convertMetersToMiles, which never returns less than 0.01.
                footpathText.append(": ").append(df.format(convertMetersToMiles(distance))).append(" ").append(I18n.get("Miles"));
            }
            else
                footpathText.append(": ").append(distance).append(" ").append(I18n.get("Meters"));
        }

        // Append the duration of the walk.
        duration = tripEvent.getDuration();
        if (duration > 0)
        {
            // The comma is needed only when a distance precedes the duration.
            if (distance > 0)
                footpathText.append(",");
            footpathText.append(" ");
            if (AppConfig.getInstance().TripView_ShowDurationWithJustNumbers)
                footpathText.append(DateTimeHelper.getDurationStringJustNumbers( duration));
            else
            {
                String timeText = DateTimeHelper.getDurationString(duration, false);
                if (AppConfig.getInstance().TripView_ShowDurationParenthesis)
                    footpathText.append("(").append(timeText).append(")");
                else
                    footpathText.append(timeText);
            }
        }
        distanceText.setText(footpathText.toString());
        footpathLayout.addView(distanceText);
        motInstructionsLayout.addView(footpathLayout);
        // The waiting line reads the times of both neighbours of the walk. For example, a
        // predecessor at 100, a successor at 700 and a walk duration of 400 leave a wait of 200 in
        // the same time units.
        if(isInterchangeWalk(tripEvent)){
            TextView waitingTimeText = new TextView(context);
            waitingTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    context.getResources().getDimension(R.dimen.text_size_secondary));

            // Append the title for the waiting time display
            StringBuilder waitingDisplayText = new StringBuilder();
            waitingDisplayText.append(I18n.get("TripAction.WAIT")).append(": ");
            // Waiting time: time between the events minus the walk duration
            duration = tripEvent.getSuccessor().getTime() - tripEvent.getPredecessor().getTime() - tripEvent.getDuration();
            // A wait of zero or less adds no waiting line.
            if (duration > 0)
            {
                // Waiting time ignores the number-only duration option and always uses the
                // duration string.
                if ( AppConfig.getInstance().TripView_ShowDurationParenthesis)
                    waitingDisplayText.append("(").append(DateTimeHelper.getDurationString(duration, false)).append(")");
                else
                    waitingDisplayText.append( DateTimeHelper.getDurationString( duration, false ));
                waitingTimeText.setText(waitingDisplayText.toString());
                motInstructionsLayout.addView(waitingTimeText);
            }
        }
        motInstructionsLayout.setPadding(0, convertDpToPixelAsInt(10, context), 0, convertDpToPixelAsInt(10, context));
        // Same toggle behaviour as the passed-stops summary: it flips the arrow and state, then
        // notifies clickListener.
        motInstructionsLayout.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                int arrowId;
                if (showingMotInstructions)
                {
                    arrowId = context.getResources().getIdentifier(
                            "more_arrow_vec", "drawable",
                            context.getPackageName());
                    arrow.setImageResource(arrowId);
                    showingMotInstructions = false;
                }
                else
                {
                    arrowId = context.getResources().getIdentifier(
                            "less_arrow_vec", "drawable",
                            context.getPackageName());
                    arrow.setImageResource(arrowId);
                    showingMotInstructions = true;
                }
                clickListener.motInstructionsClicked(tripEvent);
            }
        });
    }

    /**
     * Renders the details of a walk event by showing the total duration of
     * the walk and, for interchange walks, the waiting time
     *
     * @param tripEvent
     *            The walk TripEvent whose details are shown
     */
    private void setWalkDurationTitle(TripEvent tripEvent)
    {
        // Non-expandable footpath line, used only for walks without child events and with a
        // positive duration. It has no arrow and no click listener.
        long duration;
        motInstructionsLayout.setGravity(Gravity.CENTER_VERTICAL);
        motInstructionsLayout.setOrientation(LinearLayout.VERTICAL);

        TextView durationText = new TextView(context);
        durationText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.text_size_secondary));

        // Append the duration of the walk.
        StringBuilder footpathText = new StringBuilder();
        // The colon is always present here because no distance part precedes the duration.
        footpathText.append(I18n.get("Footpath")).append(": ");
        if (AppConfig.getInstance().TripView_ShowDurationWithJustNumbers)
            footpathText.append(DateTimeHelper.getDurationStringJustNumbers(tripEvent.getDuration()));
        else
        {
            String timeText = DateTimeHelper.getDurationString(tripEvent.getDuration(), false);
            if (AppConfig.getInstance().TripView_ShowDurationParenthesis)
                footpathText.append("(").append(timeText).append(")");
            else
                footpathText.append(timeText);
        }
        durationText.setText(footpathText.toString());

        motInstructionsLayout.addView(durationText);
        // Same waiting-time calculation and display as in setMotInstructionsTitle.
        if(isInterchangeWalk(tripEvent)){
            TextView waitingTimeText = new TextView(context);
            waitingTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    context.getResources().getDimension(R.dimen.text_size_secondary));

            // Append the title for the waiting time display
            StringBuilder waitingDisplayText = new StringBuilder();
            waitingDisplayText.append(I18n.get("TripAction.WAIT")).append(": ");
            // Waiting time: time between the events minus the walk duration
            duration = tripEvent.getSuccessor().getTime() - tripEvent.getPredecessor().getTime() - tripEvent.getDuration();
            if (duration > 0)
            {
                if (AppConfig.getInstance().TripView_ShowDurationParenthesis)
                    waitingDisplayText.append("(").append(DateTimeHelper.getDurationString(duration, false)).append(")");
                else
                    waitingDisplayText.append(DateTimeHelper.getDurationString(duration, false));
                waitingTimeText.setText(waitingDisplayText.toString());
                motInstructionsLayout.addView(waitingTimeText);
            }
        }
        motInstructionsLayout.setPadding(0, convertDpToPixelAsInt(10, context), 0, convertDpToPixelAsInt(10, context));
    }

    /**
     * Resolves the localized action text in this order: "TripAction.<mot>.<action>.WithLocation"
     * when the location has a non-empty name, "TripAction.<mot>.<action>",
     * "TripAction.<action>.WithLocation", and finally "TripAction.<action>". For example, mot 2
     * and action TURN_LEFT try "TripAction.2.TURN_LEFT.WithLocation" first.
     */
    protected String getActionName(String action,int mot,TripEvent tripEvent)
    {
        // CUSTOM actions return the location text unchanged, with no lower-casing.
        if(Action.CUSTOM.name().equals(action))
        {
            return tripEvent.getLocationText();
        }
        else
        {
            String underStr = "";
            String rawAction = "TripAction." + mot + "." + action;
            String result;

            // The WithLocation variant requires a location with a non-empty name.
            if (I18n.has(rawAction + ".WithLocation")
                    && tripEvent.getLocation() != null
                    && tripEvent.getLocation().getName() != null
                    && (tripEvent.getLocation().getName().length() > 0))
            {
                result = I18n.get(rawAction + ".WithLocation");
            }
            else if (I18n.has(rawAction))
            {
                result = I18n.get(rawAction);
            }
            else
            {
                // If nothing mode-specific is defined, it falls back to mode-independent keys.
                rawAction = "TripAction." + action;
                if (I18n.has(rawAction + ".WithLocation")
                    && tripEvent.getLocation() != null
                    && tripEvent.getLocation().getName() != null
                    && (tripEvent.getLocation()
                            .getName()
                            .length() > 0))
                {
                    result = I18n.get(rawAction + ".WithLocation");
                }
                else if (rawAction.equals("TripAction.CONNECTION_INFO_98") && tripEvent != null && tripEvent.getLocation() != null && tripEvent.getLocation().getPlatformString() != null)
                {
                    // Connection info 98 appends the platform to the generic text when a platform
                    // string exists.
                    underStr = tripEvent.getLocation().getPlatformString();
                    result = I18n.get(rawAction)+" "+underStr;
                }
                else
                    result = I18n.get(rawAction);
            }
            // The first character is lower-cased so the text can follow a template or distance
            // prefix, for example "Turn left" becomes "turn left". A result of one character or
            // less is returned as is.
            if (result.length() > 1)
            {
                underStr = result.substring(0, 1);
                underStr = underStr.toLowerCase();
                result = underStr + result.substring(1);
            }
            return result;
        }
    }

    /**
     * Converts Meters to Miles.
     * @param meters, the meters will be converted.
     * @return double, the result appears in the format of double
     */
    public double convertMetersToMiles(double meters)
    {
        // Converts through feet: meters times 3.2808399 gives feet, and feet divided by 5280 gives
        // miles.
        final double MetersToFeet = 3.2808399;		// Meters to feet
        final double FeetPerMile = 5280.0;		// Feet per mile
        final double MinimumValue = 0.01;

        double miles = meters * MetersToFeet / FeetPerMile;
        // Small values are clamped to 0.01, so a few meters never show as "0.00". For example, 5 m
        // gives about 0.0031, which becomes 0.01, while 1000 m gives about 0.6214.
        if (miles < MinimumValue) return (MinimumValue);
        return (miles);
    }
}
