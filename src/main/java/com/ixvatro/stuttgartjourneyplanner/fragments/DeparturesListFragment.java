/*
 * Shows the departures or arrivals of one stop as a list, filtered per line and enriched with
 * notes held in the global cache. Departures arrive one at a time through the DepartureHelper
 * listener and collect in departuresList. When the request finishes, the fragment either asks for
 * the stop's serving lines and stop details first or goes straight to sorting and rendering.
 * initDepartures rebuilds every row, hides lines whose filter is off, and moves stop-related notes
 * into a header cache that updateHeader reads. Filter choices from the filter screen come back
 * through the global value "Filters" in onResume, and rendering needs the views that initLayout
 * looks up.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.content.DepartureHelper;
import com.ixvatro.efa.http.point.StopFinderRequest;
import com.ixvatro.efa.http.servinglines.ServingLinesRequest;
import com.ixvatro.efa.http.veloc.VelocRequest;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.mobilecommunity.UserMessagesCreateFragment;
import com.ixvatro.stuttgartjourneyplanner.utils.ErrorHelper;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPInfoHelper;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPStateManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts both as the listener for departure results and as the HTTP listener for the serving-lines
 * and stop-finder requests, telling them apart by request type in onResponseReceived.
 */
public class DeparturesListFragment extends SJPFragment implements DepartureHelper.DepartureListener, IHttpListener {

    RelativeLayout rootView;
    private LinearLayout earlierProgressLayout;
    private LinearLayout progressLayout;
    private LinearLayout container;
    private LinearLayout laterProgressLayout;
    /**
     * Its pull gesture and the refresh button both lead to refreshDepartures.
     */
    private SwipeRefreshLayout swipeRefreshContainer;

    /**
     * Set in onCreate from the system service, then replaced in onCreateView by the inflater
     * passed in there; initDepartures inflates each row with it.
     */
    private LayoutInflater inflater;
    private DepartureHelper departureHelper;
    /**
     * Stays null until the first departure arrives in onNewDeparture; onResume uses null to decide
     * between rendering rows and showing the progress layout.
     */
    private ArrayList<Departure> departuresList;
    /**
     * Maps each serving line to whether its departures are shown. getFilterForLine compares keys
     * by line ID rather than by map lookup, and a line with no entry counts as hidden.
     */
    private HashMap<Line,Boolean> filters = new HashMap<>();
    private Odv departurePoint;
    private Date tripDate;
    private boolean didUpdateDate;
    private boolean isArrival;
    private String parentFragment;
    /**
     * Set by onNewDeparture and cleared before each request, so when the request finishes it tells
     * whether at least one departure came back.
     */
    private boolean departuresExist;
    /**
     * Notes about escalators, elevators or stop blocking, taken off the departures and keyed by
     * their reference link. Each value is the matching note from the global cache, and a non-empty
     * map makes the header info icon visible.
     */
    private HashMap<String, Note> stopRelatedNotes = new HashMap<>();
    private ImageView headerInfoIcon;
    /**
     * Set by requestDeparturesFromStop so that onDepartureRequestFinished sorts and renders
     * straight away instead of starting the serving-lines and stop-finder requests again.
     */
    private boolean isRefresh = false;
    /**
     * Read by updateHeader to choose the disruption image; initDepartures clears it whenever a
     * departure carries a stop-blocking note.
     */
    private boolean headerInfoIconIsDisruption = false;

    /**
     * Each note on the departure with a non-null ID takes type, subtype, creation time, validity
     * range, concerned lines and header from the first global note whose ID matches, ignoring
     * case. Notes without a match stay unchanged. The departure's own note objects are changed in
     * place.
     */
    protected void checkWithTheAddInfo (Departure departure) {

        //I need to match the Additional Info and Trip Results additionalInfo
        //if there is something new in the add info set, I use that one

        ArrayList<Note> derherInfoNotes = GlobalDataManager.getInstance().getNotes();
        // Notes without an ID on either side are skipped, since they cannot be matched.
        ArrayList<Note> journeyInfoNotes = departure.getNotes();

        for (Note jourlNote : journeyInfoNotes) {
            if (jourlNote.getId() == null) {
                continue;
            }
            for (Note derherNote : derherInfoNotes) {
                if (derherNote.getId() == null) {
                    continue;
                }
                if (derherNote.getId().equalsIgnoreCase(jourlNote.getId())) {
                    jourlNote.setType(derherNote.getType());
                    jourlNote.setSubType(derherNote.getSubType());
                    jourlNote.setCreationTime(derherNote.getCreationTime());
                    jourlNote.setValidFrom(derherNote.getValidFrom());
                    jourlNote.setValidUntil(derherNote.getValidUntil());
                    // The concerned lines are replaced, not merged, so only the global note's
                    // lines remain.
                    jourlNote.getConcernedLines().clear();
                    for (Line line : derherNote.getConcernedLines()) {
                        jourlNote.addConcernedLine(line);
                    }
                    jourlNote.setHeader(derherNote.getHeader());
                    // Stops at the first match, so a duplicate ID later in the global list has no
                    // effect.
                    break;
                }
            }
        }
    }


    /**
     * Discards all rows and builds one row plus a separator for each departure that passes the
     * line filter. It changes the departures as it goes by removing stop-related and
     * special-traffic notes, and ends by refreshing the header icon.
     */
    private void initDepartures () {
        container.removeAllViews();
        // Row backgrounds alternate: the first row is #ffffff, the second #f5f5f5, the third
        // #ffffff again, counting only rows that are shown.
        String color = "#ffffff";

        // Loops over a copy, so changes to departuresList while rows are built cannot disturb the
        // iteration.
        for (final Departure dep : new ArrayList<>(departuresList)) {

            boolean showDeparture = true;

            // A departure is hidden only when a serving line with the same number and direction,
            // ignoring case, has its filter off. A departure whose line is not among the serving
            // lines is always shown.
            for (Line l : departurePoint.getServingLines()) {
                if (l.getNumber().equalsIgnoreCase(dep.getLine().getNumber()) && dep.getLine().getDirection().equalsIgnoreCase(l.getDirection())) {
                    if (getFilterForLine(l) == false) {
                        showDeparture = false;
                    }
                }
            }

            if (showDeparture==false) {
                continue;
            }

            final View mainItemLayout = inflater.inflate(R.layout.departure_list_item, rootView, false);
            mainItemLayout.setTag(dep);
            mainItemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The departure comes from the view tag set above, not from the loop variable.
                    onDepartureClicked((Departure)v.getTag());
                }
            });
            mainItemLayout.setBackgroundColor(Color.parseColor(color));
            if ("#ffffff".equalsIgnoreCase(color)) {
                color = "#f5f5f5";
            } else {
                color = "#ffffff";
            }

            //set infos for departure
            ImageView departureRealtimeIcon = (ImageView)mainItemLayout.findViewById(R.id.departure_list_item_departure_realtime_icon);
            TextView departureTime = (TextView) mainItemLayout.findViewById(R.id.departure_list_item_departure_time);
            TextView departureDelay = (TextView)mainItemLayout.findViewById(R.id.departure_list_item_departure_delay_time);
            // Without real-time monitoring the real-time icon is hidden and only the planned time
            // shows. A cancelled departure shows the planned time plus a fixed text in the delay
            // field.
            if (!dep.isRealtimeMonitored()) {
                departureRealtimeIcon.setVisibility(View.INVISIBLE);
                departureTime.setText(DateTimeHelper.getTimeString(dep.getPlannedDepartureTime(), getActivity().getString(R.string.timeformat)));
            } else if (dep.isOutfall()) {
                departureTime.setText(DateTimeHelper.getTimeString(dep.getPlannedDepartureTime(), getActivity().getString(R.string.timeformat)));
                departureDelay.setText("Ausf.");
                departureDelay.setVisibility(View.VISIBLE);
            } else {
                departureTime.setText(DateTimeHelper.getTimeString(dep.getPlannedDepartureTime(), getActivity().getString(R.string.timeformat)));
                // The real-time time appears only when it is later than the planned one. For
                // example, planned 10:00 and real time 10:03 give a delay field showing 10:03,
                // while an equal or earlier time leaves the field as the layout defines it.
                if (dep.getRealtimeDepartureTime() - dep.getPlannedDepartureTime() > 0) {
                    departureDelay.setText(DateTimeHelper.getTimeString(dep.getRealtimeDepartureTime(), getActivity().getString(R.string.timeformat)));
                    departureDelay.setVisibility(View.VISIBLE);
                }
            }

            //set infos for line text and line image
            ImageView lineIcon = (ImageView) mainItemLayout.findViewById(R.id.departure_list_item_departure_line_icon);
            TextView lineText = (TextView) mainItemLayout.findViewById(R.id.departure_list_item_departure_line_text);
            lineIcon.setImageBitmap(ImageHelper.getLineIcon(getActivity(), null, null, dep.getMot(), dep.getSubMot()));
            lineText.setText(dep.getLineName());

            //set infos for direction text
            TextView departureDirection = (TextView)mainItemLayout.findViewById(R.id.departure_list_item_direction_text);
            // Tapping the direction text behaves like tapping the whole row.
            departureDirection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainItemLayout.performClick();
                }
            });
            // For arrivals the origin text is preferred and the destination text is the fallback
            // when the origin is null or empty. Departures always show the destination.
            if (isArrival) {
                if (dep.getFromText() != null && !dep.getFromText().isEmpty()) {
                    departureDirection.setText(dep.getFromText());
                }
                else {
                    departureDirection.setText(dep.getTowardsText());
                }

            }
            else {
                departureDirection.setText(dep.getTowardsText());
            }

            //platform
            TextView platform = (TextView)mainItemLayout.findViewById(R.id.departure_list_item_platform_text);
            if (dep.getPlatform() != null) {
                String platformString = dep.getPlatform();
                // Shortens platform labels. For example, "Gleis 3" becomes "Gl. 3" and "Bstg. 2"
                // becomes "2".
                platformString = platformString.replaceAll("Gleis ", "Gl. ");
                platformString = platformString.replaceAll("Bstg. ", "");
                platformString = platformString.replaceAll("Pos. ", "");
                platformString = platformString.replaceAll("Platform ", "");
                platform.setText(platformString);

                // A "platformChange" attribute, whatever its value, colours the platform text.
                if (dep.getGenericAttributes().containsKey("platformChange")) {
                    platform.setTextColor(getResources().getColor(R.color.platform_change_color));
                }
            }

            final ImageView infoIcon = (ImageView)mainItemLayout.findViewById(R.id.departure_list_item_departure_info);
            ArrayList<Note> deleteNotes = new ArrayList<>();
            // Notes are gathered first and removed after the loop, because removing from
            // dep.getNotes() while looping over it would break the iteration.
            for (Note n : dep.getNotes()) {
                if (SJPInfoHelper.isNoteSpecialTrafficInfo(n)) {
                    deleteNotes.add(n);
                }
                else if (SJPInfoHelper.isNoteEscalatorOrElevatorInfo(n) || SJPInfoHelper.isNoteStopBlocking(n)) {
                    deleteNotes.add(n);
                    // A reference link is cached only once; among the global notes matching by ID,
                    // the last one wins.
                    if (!stopRelatedNotes.containsKey(n.getReferenceLink()) && GlobalDataManager.getInstance().getNotes() != null) {
                        for (Note world : GlobalDataManager.getInstance().getNotes()) {
                            if (n.getId() != null && world.getId() != null) {
                                if (n.getId().equals(world.getId())) {
                                    stopRelatedNotes.put(n.getReferenceLink(), world);
                                }
                            }
                        }
                    }
                    //stop blocking notes keep the header icon from switching to the disruption icon
                    if (SJPInfoHelper.isNoteStopBlocking(n)) {
                        headerInfoIconIsDisruption = false;
                    }
                }
            }
            if (deleteNotes.size() > 0) {
                for (Note deleteNote : deleteNotes) {
                    dep.getNotes().remove(deleteNote);
                }
            }
            // An icon from the departure's remaining notes takes priority. If there is none, the
            // user-message icon shows when the line has disruption reports and the user preference
            // allows it; it is off by default.
            String additionalInfoIcon = SJPInfoHelper.iconForNotesInLocation(dep.getNotes(),SJPInfoHelper.SJP_TRIP_DEPARTURES_SCREEN);
            if (additionalInfoIcon != null) {
                infoIcon.setImageBitmap(ImageHelper.getBitmap(context, additionalInfoIcon));
                infoIcon.setVisibility(View.VISIBLE);
                infoIcon.setTag(dep);
            }
            else if (GlobalDataManager.getInstance().getDisruptionReportsForLine(dep.getLine()).size() > 0 && ProfileManager.getInstance().getAppPreferences().getBoolean("SHOW_USER_REPORTS_IN_TRIP_RESULTS", false)) {
                infoIcon.setImageBitmap(ImageHelper.getBitmap(context, "icon_tripview_user_message"));
                infoIcon.setVisibility(View.VISIBLE);
            }

            final RelativeLayout infoLayout = (RelativeLayout)mainItemLayout.findViewById(R.id.departure_list_item_info_layout);
            infoLayout.setTag(dep);
            infoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap does nothing while the info icon is hidden.
                    if (infoIcon.getVisibility() == View.VISIBLE) {
                        Departure dep = (Departure)v.getTag();
                        // Exactly one note and no disruption reports for the line opens that
                        // note's detail screen. Any other case opens the list screen for the whole
                        // departure.
                        if (dep.getNotes().size() == 1 && GlobalDataManager.getInstance().getDisruptionReportsForLine(dep.getLine()).size() == 0) {
                            AdditionalTripInfoDetailFragment additionaltripInfoDetailFragment = new AdditionalTripInfoDetailFragment();
                            Bundle args = new Bundle();
                            args.putSerializable("Note", dep.getNotes().get(0));
                            args.putSerializable("Departure", dep);
                            additionaltripInfoDetailFragment.setArguments(args);
                            mainActivity.addFragment(additionaltripInfoDetailFragment);
                        }
                        else {
                            MasterInfoListFragment masterInfoListFragment = new MasterInfoListFragment();
                            Bundle args = new Bundle();
                            args.putSerializable("Departure", dep);
                            masterInfoListFragment.setArguments(args);
                            mainActivity.addFragment(masterInfoListFragment);
                        }
                    }
                }
            });

            container.addView(mainItemLayout);
            container.addView(UIHelper.generateSeparatorView(getActivity()));
        }
        updateHeader();
    }

    /**
     * Returns the flag of the first filter entry whose line ID, built with the given pattern,
     * equals that of the line. It returns false when no entry matches, which also happens while
     * the map is empty.
     */
    private boolean getFilterForLine (Line line) {

        for (Map.Entry<Line, Boolean> entry : filters.entrySet()) {
            if (entry.getKey().getEfaLineID("<net>:<branch><line>:<lineExt>:<dir>").equals(line.getEfaLineID("<net>:<branch><line>:<lineExt>:<dir>"))) {
                return entry.getValue();
            }
        }
        return false;
    }

    /**
     * The icon becomes visible when stop-related notes were cached during rendering. Otherwise it
     * shows the user-message image when the stop has elevator reports and the preference allows
     * it. This method never hides the icon.
     */
    private void updateHeader () {

        if (stopRelatedNotes.keySet().size() > 0) {
            headerInfoIcon.setVisibility(View.VISIBLE);
            if (headerInfoIconIsDisruption) {
                headerInfoIcon.setImageResource(R.drawable.icon_tripview_disruption);
            }
        }
        else if (GlobalDataManager.getInstance().getElevatorReportsForStop(departurePoint).size() > 0 && ProfileManager.getInstance().getAppPreferences().getBoolean("SHOW_USER_REPORTS_IN_TRIP_RESULTS", false)) {
            headerInfoIcon.setImageBitmap(ImageHelper.getBitmap(context, "icon_tripview_user_message"));
            headerInfoIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the header and list views and wires their click handlers. It must run before any
     * rendering, because container, progressLayout, headerInfoIcon and swipeRefreshContainer are
     * only assigned here.
     */
    private void initLayout() {

        TextView directionText = (TextView)rootView.findViewById(R.id.departure_list_direction_label);
        if (isArrival) {
            directionText.setText(R.string.departure_list_from_direction);
        }

        TextView timeText = (TextView)rootView.findViewById(R.id.departure_list_time_label);
        if (isArrival) {
            timeText.setText(R.string.departure_list_arrival_today);
        }

        TextView stopText = (TextView)rootView.findViewById(R.id.departure_list_header_stop);
        stopText.setText(departurePoint.getFullNameWithoutPlatform());

        TextView dateText = (TextView)rootView.findViewById(R.id.departure_list_header_date);
        // The date line reads the arrival or departure label followed by ", " and then the chosen
        // time. If the user did not choose a time, a "now" text is used.
        String datePrefix = "";
        if (isArrival) {
            datePrefix = datePrefix + getResources().getString(R.string.arrival);
        }
        else {
            datePrefix = datePrefix + getResources().getString(R.string.departure);
        }
        datePrefix = datePrefix + ", ";

        headerInfoIcon = (ImageView)rootView.findViewById(R.id.departure_list_header_info_icon);
        headerInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A single cached note with no reports for the stop opens its detail screen. Any
                // other case opens the list screen with the stop and its cached notes.
                if (stopRelatedNotes.keySet().size() == 1 && GlobalDataManager.getInstance().getReportsForStop(departurePoint).size() == 0) {
                    // The loop runs exactly once here, since the map holds a single note.
                    for (Note note : stopRelatedNotes.values()) {
                        AdditionalTripInfoDetailFragment additionaltripInfoDetailFragment = new AdditionalTripInfoDetailFragment();
                        Bundle args = new Bundle();
                        args.putSerializable("Note", note);
                        additionaltripInfoDetailFragment.setArguments(args);
                        mainActivity.addFragment(additionaltripInfoDetailFragment);
                    }
                }
                else {
                    MasterInfoListFragment masterInfoListFragment = new MasterInfoListFragment();
                    Bundle args = new Bundle();
                    args.putSerializable("Stop", departurePoint);
                    // A copy of the cached notes is passed, so later changes to the map do not
                    // reach the opened screen.
                    args.putSerializable("StopRelatedNotes", new ArrayList<Note>(stopRelatedNotes.values()));
                    masterInfoListFragment.setArguments(args);
                    mainActivity.addFragment(masterInfoListFragment);
                }
            }
        });
        ImageView stopIcon = (ImageView)rootView.findViewById(R.id.departure_list_header_icon);
        stopIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StopDetailFragment stopDetailFragment = new StopDetailFragment();
                Bundle args = new Bundle();
                args.putSerializable("DepartureStop", departurePoint);
                stopDetailFragment.setArguments(args);
                mainActivity.addFragment(stopDetailFragment);
            }
        });

        if (didUpdateDate) {
            // Formats tripDate as day.month.year and 24-hour hour:minute in the default locale. It
            // assumes tripDate is set whenever didUpdateDate is true.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
            dateText.setText(datePrefix + dateFormat.format(tripDate) + " " + timeFormat.format(tripDate));
        }
        else {
            dateText.setText(datePrefix + getString(R.string.request_time_now));
        }

        ImageView refreshButton = (ImageView)rootView.findViewById(R.id.departure_list_refresh_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshDepartures();
            }
        });

        progressLayout = (LinearLayout)rootView.findViewById(R.id.departure_list_progressbar_layout);
        container = (LinearLayout)rootView.findViewById(R.id.departure_list_container);

        swipeRefreshContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.departure_list_swipe_refresh_container);
        swipeRefreshContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Keeps the pull spinner visible; requestDeparturesFromStop turns it off again
                // right after the request is issued.
                swipeRefreshContainer.setRefreshing(true);
                refreshDepartures();
            }
        });
    }

    @Override
    public void onAborted(HttpRequest request) {
        // The dialog is shown only while the fragment is attached; a late abort after leaving the
        // screen is ignored. The error code is 0 and the message comes from the request's return
        // code.
        if (isAdded()) {
            showServerErrorDialog(0, "ERROR_SERVER", ErrorHelper.getErrorMessage(getContext(), request.getReturnCode()));
        }
    }

    @Override
    public boolean onBackPressed() {

        // When opened from the multi-stop list it simply goes back one step. Otherwise it stores
        // the stop globally before opening the main screen, so that screen can pick it up. Both
        // paths report the back press as handled.
        if (parentFragment.equalsIgnoreCase("MultiDeparturesListFragment")) {
            mainActivity.goBackOnFragmentStack();
        }
        else {
            GlobalDataManager.getInstance().saveGlobalValue("Departure", departurePoint);
            mainActivity.openMainFragmentInStack();
        }
        return true;
    }


    /**
     * Reads the stop, arrival mode, chosen date flag, trip date and caller name from the
     * arguments, so the fragment needs arguments with at least "DepartureStop".
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // A retained instance keeps fields such as departuresList and filters across configuration
        // changes, and onResume then re-renders from them.
        setRetainInstance(true);

        inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Bundle bundle = getArguments();
        departurePoint = (Odv) bundle.getSerializable("DepartureStop");
        isArrival = bundle.getBoolean("isArrival");
        didUpdateDate = bundle.getBoolean("didUpdateDate");
        tripDate = (Date)bundle.getSerializable("TripDate");
        parentFragment = bundle.getString("parentFragment");
        // An empty caller name keeps onBackPressed from calling a method on null.
        if (parentFragment == null) {
            parentFragment = "";
        }

        // Publishes the stop under the global key "Departure", the same key that onBackPressed
        // writes and the new-request menu action removes.
        GlobalDataManager.getInstance().saveGlobalValue("Departure", departurePoint);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.departure_list, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        rootView = (RelativeLayout)inflater.inflate(R.layout.fragment_departures_list, container, false);

        //initialise the helpers
        departureHelper = new DepartureHelper(getActivity(), this);

        //initialise the views
        initLayout();

        ((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(R.string.navigation_drawer_item_stop);

        return rootView;
    }

    /**
     * Opens the line's stop sequence. The real-time request gets the new fragment as its listener,
     * so its result goes to that screen rather than this one.
     */
    private void onDepartureClicked(Departure departure) {

        Line line = departure.getLine();

            LineStopSequenceFragment lineStopSequenceFragment = new LineStopSequenceFragment();
            Bundle args = new Bundle();
            args.putBoolean("isComingFromTripResult", false);
            args.putSerializable("LineInfo", line);
            args.putSerializable("currentStop", departure.getDeparturePoint());
            lineStopSequenceFragment.setArguments(args);
            VelocRequest velocRequest = new VelocRequest(line,lineStopSequenceFragment);
            velocRequest.start();
            mainActivity.addFragment(lineStopSequenceFragment);


    }

    @Override
    public void onDepartureError(int errorCode) {
        Log.i("KA", "Error code:" + errorCode);

        if(isAdded()) {
            showServerErrorDialog(errorCode, "ERROR_SERVER", ErrorHelper.getErrorMessage(getContext(), errorCode));
        }

    }

    /**
     * Three outcomes are possible. A first load that found departures requests the serving lines
     * and stop details, and rendering waits for the serving-lines response. No departures shows a
     * no-result dialog. A refresh with departures clears the refresh flag and renders at once.
     */
    @Override
    public void onDepartureRequestFinished(int resultCode) {

        if (isRefresh == false && departuresExist == true) {

            // Clears the modes of transport so onResponseReceived rebuilds them from the serving
            // lines returned.
            departurePoint.getAvailableMots().clear();

            ServingLinesRequest servingLinesRequest = new ServingLinesRequest(departurePoint, this);
            servingLinesRequest.setDeleteAssignedStopEnabled(true);
            // A null trip date is sent as -1, the same value requestDeparturesFromStop uses when
            // no date was chosen.
            if (tripDate != null) {
                servingLinesRequest.setDepartureTime(tripDate.getTime(), isArrival);
            }
            else {
                servingLinesRequest.setDepartureTime(-1, isArrival);
            }
            servingLinesRequest.start();
            StopFinderRequest stopFinderRequest = new StopFinderRequest(departurePoint, AppConfig.getInstance().Map_Name, false, this);
            stopFinderRequest.start();
        }
        else if (departuresExist == false) {
            if (isAdded()) {
                showServerErrorDialog(0, "ERROR_NO_NETWORK", getResources().getString(R.string.error_message_for_no_result));
            }
        }
        else {
            isRefresh = false;
            sortAndInitDepartures();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onErrorDialogCancelClicked(String tag) {
        mainActivity.onBackPressed();
    }

    @Override
    protected void onErrorDialogRetryClicked(String tag) {
        refreshDepartures();
    }

    /**
     * Called once per departure while a request runs. Each one is updated from the global notes
     * before it is appended, and rows are built only when the request finishes.
     */
    @Override
    public void onNewDeparture(Departure departure) {
        departuresExist = true;
        if (departuresList == null) {
            departuresList = new ArrayList<>();
        }

        checkWithTheAddInfo(departure);
        departuresList.add(departure);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Starting a new request drops the stored stop and the stored departure date, so the main
        // screen opens without them.
        if (id == R.id.action_new_request) {
            GlobalDataManager.getInstance().removeGlobalValue("Departure");
            GlobalDataManager.getInstance().removeGlobalValue("UpdatedDepartureDate");
            mainActivity.openMainFragmentInStack();
        }
        else if (id == R.id.action_filter) {
            DeparturesListFilterFragment departuresFilterFragment = new DeparturesListFilterFragment();
            Bundle args = new Bundle();
            // The filter screen receives the live filter map; onResume later reads the chosen
            // filters from the global value "Filters".
            args.putSerializable("Filters", filters);
            args.putSerializable("DepartureStop", departurePoint);
            departuresFilterFragment.setArguments(args);
            mainActivity.addFragment(departuresFilterFragment);
        }
        else if (id == R.id.action_save_favourite) {
            FavouriteAddingFragment saveFavoriteFragment = new FavouriteAddingFragment();
            Bundle args = new Bundle();
            args.putSerializable("Origin", departurePoint);
            args.putSerializable("Lines", filters);
            args.putBoolean("isArrival", isArrival);
            saveFavoriteFragment.setArguments(args);
            mainActivity.addFragment(saveFavoriteFragment);
        }
        else if (id == R.id.action_new_user_message) {
            showNewUserMessageDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The chosen item's position in the dialog array is passed as "Type" to the message-creation
     * screen.
     */
    protected void showNewUserMessageDialog() {
        AlertDialog.Builder newUserMessageDialog = new AlertDialog.Builder(getActivity());
        newUserMessageDialog.setTitle(R.string.new_user_message_dialog_title).setItems(R.array.newUserMessageDialogArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UserMessagesCreateFragment userMessagesCreateFragment = new UserMessagesCreateFragment();
                userMessagesCreateFragment.isComingFromCustomScreen = true;
                Bundle args = new Bundle();
                args.putInt("Type", which);
                userMessagesCreateFragment.setArguments(args);
                mainActivity.addFragment(userMessagesCreateFragment);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        newUserMessageDialog.show();
    }

    /**
     * Serving lines go through the branch check, get a shown filter when no global filters exist,
     * and add their transport mode once. They then replace the stop's serving lines and trigger
     * rendering. A stop-finder result adds the links of the first match with the same ID to the
     * stop.
     */
    @Override
    public void onResponseReceived(HttpRequest httpRequest) {

        if (httpRequest instanceof ServingLinesRequest) {
            ArrayList<Line> journeys = new ArrayList<>();
            for (Line line : ((ServingLinesRequest) httpRequest).getStopWithServingLines().getServingLines()) {
                // Lines with branch "40", "61", "62" or "65" are left out of the serving lines,
                // the filters and the transport modes.
                if (!"40".equals(line.getBranch()) && !"61".equals(line.getBranch()) && !"62".equals(line.getBranch()) && !"65".equals(line.getBranch())) {
                    // Global filters, once set, take precedence, so new serving lines are not
                    // forced back to shown.
                    if (GlobalDataManager.getInstance().getGlobalValue("Filters") == null) {
                        filters.put(line, true);
                    }
                    if (!departurePoint.getAvailableMots().contains(line.getMotType())) {
                        departurePoint.addAvailableMot(line.getMotType());
                    }
                    journeys.add(line);
                }
            }
            departurePoint.setServingLines(journeys);
            sortAndInitDepartures();
        }
        else if (httpRequest instanceof StopFinderRequest) {
            for (Odv possibleMatch : ((StopFinderRequest) httpRequest).getPossibleMatches()) {
                if (possibleMatch.getID().equals(departurePoint.getID())) {
                    departurePoint.getLinks().addAll(possibleMatch.getLinks());
                    break;
                }
            }
        }
    }

    /**
     * Global filters replace the local map on every resume. If every line is unchecked and
     * departures exist, the list is cleared and a notice is shown; otherwise the rows are rebuilt.
     * Without global filters it renders existing departures or shows the progress layout until
     * data arrives.
     */
    @Override
    public void onResume() {
        super.onResume();
        SJPStateManager.getInstance().changeToState(getResources().getString(R.string.state_manager_departures_detail));

        if (GlobalDataManager.getInstance().getGlobalValue("Filters") != null) {
            filters = (HashMap<Line,Boolean>)GlobalDataManager.getInstance().getGlobalValue("Filters");

            boolean noLinesChecked = true;
            // An empty filter map leaves noLinesChecked true, so it is treated like all lines
            // unchecked.
            for (boolean isChecked : filters.values()) {
                if (isChecked) {
                    noLinesChecked = false;
                    break;
                }
            }
            if (departuresList != null && departuresList.size() != 0) {
                if (noLinesChecked) {
                    TextView infoText = (TextView)rootView.findViewById(R.id.departure_list_no_lines_selected);
                    infoText.setVisibility(View.VISIBLE);
                    container.removeAllViews();
                }
                else {
                    initDepartures();
                }
            }
        }
        else {
            if (departuresList != null) {
                initDepartures();
            }
            else {
                container.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onContentUpdate(HttpRequest httpRequest) {}

    private void requestEarlierDepartures() {}

    /**
     * Hides the list and shows the progress layout before requesting, so old rows are not visible
     * while new data loads.
     */
    protected void refreshDepartures() {
        container.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        container.removeAllViews();

        requestDeparturesFromStop();
    }

    /**
     * Does nothing without a stop. The time is -1 unless the user chose a date.
     */
    protected void requestDeparturesFromStop() {
        if (departurePoint == null) {
            return;
        }

        if (departuresList != null) {
            // The existing list is emptied rather than replaced, so new departures are appended to
            // the same object.
            departuresList.clear();
        }

        Odv stop = departurePoint;
        long time = -1;
        if (didUpdateDate) {
            time = tripDate.getTime();
        }

        departuresExist = false;
        isRefresh = true;
        departureHelper.requestDeparturesWithoutAssignedStops(stop, time, isArrival, -1);
        // Stops the pull spinner as soon as the request is issued; the progress layout takes its
        // place until results come in.
        swipeRefreshContainer.setRefreshing(false);
    }

    /**
     * Sorts by planned time, earliest first, then rebuilds the rows on the UI thread. Posting to
     * the UI thread means the view work is safe to schedule from any thread the callback arrives
     * on.
     */
    private void sortAndInitDepartures() {

        Collections.sort(departuresList, new Comparator<Departure>() {
            @Override
            public int compare(Departure lhs, Departure rhs) {
                return ((Long)lhs.getPlannedDepartureTime()).compareTo((Long)rhs.getPlannedDepartureTime());
            }
        });

        // A detached fragment has no activity; rendering is skipped, but the list stays sorted.
        Activity activity = DeparturesListFragment.this.getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the runnable because the fragment may be detached between
                // posting and running.
                if (isAdded()) {
                    initDepartures();
                    progressLayout.setVisibility(View.GONE);
                    container.setVisibility(View.VISIBLE);
                }
            }
        });

    }

}
