/*
 * Shows one board of departures or arrivals for a stop and the nearby stops served with it,
 * followed by nearby bike and car sharing offers. Departures arrive one at a time through the
 * DepartureHelper callbacks into departuresList. When that request finishes, a serving-lines
 * request builds the line filters, and sortDeparturesList then filters, groups by stop, ranks
 * stops by walking distance, trims the lists and posts initDepartures to the UI thread. For
 * current-time departure boards, the serving-lines response also starts the sharing chain:
 * operating areas are fetched once and cached globally, then a radial coordinate request runs, and
 * initVehSharing appends its sorted matches to the same container. Every HTTP response comes back
 * to this one fragment, and it shares state with other screens through GlobalDataManager values
 * and the RefreshMultiDepList preference.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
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
import com.ixvatro.efa.basic.OpArea;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.content.DepartureHelper;
import com.ixvatro.efa.content.TripHelper;
import com.ixvatro.efa.http.coord.CoordRequest;
import com.ixvatro.efa.http.oparea.OpareaRequest;
import com.ixvatro.efa.http.point.StopFinderRequest;
import com.ixvatro.efa.http.rop.ROPRequest;
import com.ixvatro.efa.http.servinglines.ServingLinesRequest;
import com.ixvatro.efa.http.veloc.VelocRequest;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerAppConfig;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.mobilecommunity.UserMessagesCreateFragment;
import com.ixvatro.stuttgartjourneyplanner.utils.ErrorHelper;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPInfoHelper;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPStateManager;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Acts as listener for DepartureHelper callbacks and for every HttpRequest it starts itself:
 * operating areas, serving lines, coordinates, ROP and stop finder.
 */
public class MultiDeparturesListFragment extends SJPFragment implements DepartureHelper.DepartureListener, IHttpListener {
    /**
     * Assigned only when the operating-area request is first started and never reset, so
     * requestVehSharingPoints starts at most one such request per fragment instance.
     */
    private OpareaRequest opAreaRequest;
    private CoordRequest vehSharingrequest;
    /**
     * Maps each provider ID to its operating areas in insertion order. It is filled from the
     * OpareaRequest response or from the global cache in onCreate, and read to build the numbered
     * vehPId/vehOpArId parameters.
     */
    private LinkedHashMap<String, ArrayList<OpArea>> providerAreas = new LinkedHashMap<>();

    /**
     * Maps each stop ID to that stop's departures in planned-time order and is rebuilt by
     * sortDeparturesList. Each list holds at least one entry, because a list is only created
     * together with its first departure; initDepartures relies on this when it calls get(0).
     */
    private HashMap<String, ArrayList<Departure>> departuresMap = new HashMap<>();
    /**
     * Pairs of stop ID and routed distance string in ascending distance order. This list, not
     * departuresMap, decides which stops initDepartures draws and in which order.
     */
    private ArrayList<Pair<String, String>> distancesToDeparturePoints = new ArrayList<>();
    /**
     * Raw departures collected by onNewDeparture, null until the first one arrives;
     * sortDeparturesList replaces it with a filtered, time-sorted copy.
     */
    private ArrayList<Departure> departuresList;

    /**
     * Alternating row colour: reset to white at the start of each stop block and of the sharing
     * block, and flipped after every row.
     */
    private String backgroundColor = "#ffffff";
    private ArrayList<Odv> vehSharingList = new ArrayList<>();
    /**
     * Escalator, elevator and stop-blocking notes taken out of departures, keyed by reference link
     * and holding the matching note from the global list.
     */
    private HashMap<String, Note> stopRelatedNotes = new HashMap<>();

    public static final String PREF_VEHICLE_SHARING_SETTINGS = "PREF_VEHICLE_SHARING_SETTINGS";

    /**
     * Stops onWalkingRouteClicked from starting a second walking trip request while one is
     * running; every trip callback clears it.
     */
    private boolean isWalkingRouteClicked = false;

    /**
     * Maps each line to a shown/hidden flag. It is filled from the serving lines and replaced in
     * onResume by the map the filter screen leaves under the Filters global. A departure is kept
     * only if its line maps to true here.
     */
    private HashMap<Line, Boolean> filters = new HashMap<>();
    /**
     * Providers skipped when building the coordinate request; initVehSharing reads its own list
     * from preferences and does not use this field.
     */
    private ArrayList<String> disabledProviders = new ArrayList<>();

    /**
     * Copies type, subtype, creation and validity times, header and concerned lines from the
     * global note list onto each of the departure's notes that has an ID, matching IDs without
     * regard to case. The first matching global note wins. Notes without an ID or without a match
     * keep their own data. The concerned lines are cleared first, so they are replaced, not
     * merged.
     */
    protected void checkWithTheAddInfo(Departure departure) {
        ArrayList<Note> allNotes = GlobalDataManager.getInstance().getNotes();
        ArrayList<Note> noteList = departure.getNotes();
        for (Note tmpNote : noteList) {
            if (tmpNote.getId() == null) {
                continue;
            }
            for (Note currentNote : allNotes) {
                if (currentNote.getId() != null && currentNote.getId().equalsIgnoreCase(tmpNote.getId())) {
                    tmpNote.setType(currentNote.getType());
                    tmpNote.setSubType(currentNote.getSubType());
                    tmpNote.setCreationTime(currentNote.getCreationTime());
                    tmpNote.setValidFrom(currentNote.getValidFrom());
                    tmpNote.setValidUntil(currentNote.getValidUntil());
                    tmpNote.getConcernedLines().clear();
                    for (Line tmpLine : currentNote.getConcernedLines()) {
                        tmpNote.addConcernedLine(tmpLine);
                    }
                    tmpNote.setHeader(currentNote.getHeader());
                    break;
                }
            }
        }
    }
    /**
     * Compares branch, number and direction, ignoring case. A serving line that matches an
     * existing key in those three fields is therefore not added again as a separate filter entry.
     */
    private boolean filtersContains(Line line){
        for (Line currentLine: filters.keySet()) {
            if (currentLine.getBranch().equalsIgnoreCase(line.getBranch()) && currentLine.getNumber().equalsIgnoreCase(line.getNumber())
                    && currentLine.getDirection().equalsIgnoreCase(line.getDirection()))
                return true;
        }
        return false;
    }
    /**
     * Looks the line up by its EFA line ID, built from network, branch, line, extension and
     * direction, and returns the stored flag. A line with no entry yields false, so its departures
     * are dropped. This includes lines of the branches that the serving-lines response keeps out
     * of the filter.
     */
    private boolean getFilterForLine(Line line){
        for (Map.Entry<Line, Boolean> entry: filters.entrySet()) {
            if (entry.getKey().getEfaLineID("<net>:<branch><line>:<lineExt>:<dir>").equals(line.getEfaLineID("<net>:<branch><line>:<lineExt>:<dir>")))
                return entry.getValue();
        }
        return false;
    }
    /**
     * Rebuilds the departure part of the container from distancesToDeparturePoints and
     * departuresMap, which sortDeparturesList must have filled first. Each stop gets a header row,
     * its departure rows and a show-all row, each followed by a separator. It must run on the UI
     * thread, and it ends by hiding the progress bar even when there is nothing to draw.
     */
    private void initDepartures(){
        container.removeAllViews();

        boolean isFirst = true;

        for (Pair<String,String> stringDoublePair : distancesToDeparturePoints) {
            // Every listed stop ID has a non-empty list here: both collections are filled in the
            // same loop of sortDeparturesList, and trimming always keeps at least one entry.
            final ArrayList<Departure> departures = departuresMap.get(stringDoublePair.first);

            LinearLayout headerRow = (LinearLayout) inflater.inflate(R.layout.departure_multi_list_header, rootView, false);
            headerRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowAllDepartures(departures.get(0).getDeparturePoint());
                }
            });

            TextView stopNameText = (TextView) headerRow.findViewById(R.id.departure_list_header_stop);
            // The first block is the nearest stop, so its label is hidden; INVISIBLE keeps the
            // space, so all headers line up. Later blocks show the additional departures or
            // arrivals label.
            if (isFirst){
                stopNameText.setVisibility(View.INVISIBLE);
                isFirst = false;
            }
            else
                stopNameText.setVisibility(View.VISIBLE);

            if (isArrival) {
                stopNameText.setText(getResources().getString(R.string.departure_list_additional_arrivals_titel));
            } else
                stopNameText.setText(getResources().getString(R.string.departure_list_additional_departures_titel));
            TextView headerText = (TextView) headerRow.findViewById(R.id.departure_list_header);
            headerText.setText(departures.get(0).getDeparturePoint().getFullName());

            ImageView imageViewWalking = ((ImageView) headerRow.findViewById(R.id.departure_list_walking_icon));
            imageViewWalking.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onWalkingRouteClicked(departures.get(0).getDeparturePoint());
                }
            });


            TextView walkingText = ((TextView) headerRow.findViewById(R.id.departure_walking_distance));
            // For the requested stop itself the walking distance and icon are hidden. Other stops
            // show the routed distance stored in the pair, for example "240 m".
            if (departurePoint.equalsForEFA(departures.get(0).getDeparturePoint())){
                walkingText.setVisibility(View.INVISIBLE);
                imageViewWalking.setVisibility(View.INVISIBLE);
            }
            else {
                walkingText.setText(stringDoublePair.second + " m");
            }
            walkingText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onWalkingRouteClicked(departures.get(0).getDeparturePoint());
                }
            });

            ImageView imageViewInfo = ((ImageView) headerRow.findViewById(R.id.departure_list_header_icon));
            imageViewInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the stop detail for this block's stop through the ROP and stop finder
                    // lookups.
                    onDeparturePointInfoClicked(departures.get(0).getDeparturePoint());
                }
            });
            container.addView(headerRow);
            container.addView(UIHelper.generateSeparatorView(getActivity()));
            // Restarting at white makes each stop's first departure row white, no matter how many
            // rows the previous stop had.
            backgroundColor = "#ffffff";
            for(final Departure dep : departures){

                final View departureRow = inflater.inflate(R.layout.departure_list_item, rootView, false);
                // The departure travels on the tag, so the click handler reads it back from the
                // view.
                departureRow.setTag(dep);
                departureRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDepartureClicked((Departure) v.getTag());
                    }
                });
                // setBackgroundColor
                departureRow.setBackgroundColor(Color.parseColor(backgroundColor));
                // Example: rows one, two and three of a block get white, light grey and white.
                if ("#ffffff".equalsIgnoreCase(backgroundColor))
                    backgroundColor = "#f5f5f5";
                else
                    backgroundColor = "#ffffff";
                // real time icon and departure time
                ImageView realTimeIcon = ((ImageView) departureRow.findViewById(R.id.departure_list_item_departure_realtime_icon));
                TextView departureTimeText = ((TextView) departureRow.findViewById(R.id.departure_list_item_departure_time));
                TextView delayOrOutfallText = ((TextView) departureRow.findViewById(R.id.departure_list_item_departure_delay_time));
                // Planned time is always shown. Without real-time data the real-time icon is
                // hidden. A cancelled trip adds the "Ausf." label. Otherwise a positive delay
                // shows the real-time time beside the planned one: planned 10:00 and real time
                // 10:03 give a delay of 180000 ms, so 10:03 appears, while an early or on-time
                // vehicle shows nothing extra.
                if (!dep.isRealtimeMonitored()) {
                    realTimeIcon.setVisibility(View.INVISIBLE);
                    departureTimeText.setText(DateTimeHelper.getTimeString(dep.getPlannedDepartureTime(), getActivity().getString(R.string.timeformat)));
                } else if (dep.isOutfall()) {
                    departureTimeText.setText(DateTimeHelper.getTimeString(dep.getPlannedDepartureTime(), getActivity().getString(R.string.timeformat)));
                    delayOrOutfallText.setText("Ausf.");
                    delayOrOutfallText.setVisibility(View.VISIBLE);
                } else {
                    departureTimeText.setText(DateTimeHelper.getTimeString(dep.getPlannedDepartureTime(), getActivity().getString(R.string.timeformat)));
                    long delay = dep.getRealtimeDepartureTime() - dep.getPlannedDepartureTime();
                    if (delay > 0) {
                        delayOrOutfallText.setText(DateTimeHelper.getTimeString(dep.getRealtimeDepartureTime(), getActivity().getString(R.string.timeformat)));
                        delayOrOutfallText.setVisibility(View.VISIBLE);
                    }
                }
                // line name with icon
                ImageView lineShortNameWithIcon = ((ImageView) departureRow.findViewById(R.id.departure_list_item_departure_line_icon));
                TextView lineNumberText = ((TextView) departureRow.findViewById(R.id.departure_list_item_departure_line_text));
                // The icon is chosen only by MOT and sub-MOT; the line name is shown as text next
                // to it.
                lineShortNameWithIcon.setImageBitmap(ImageHelper.getLineIcon(getActivity(), null, null, dep.getMot(), dep.getSubMot()));
                lineNumberText.setText(dep.getLineName());


                TextView directionText = ((TextView) departureRow.findViewById(R.id.departure_list_item_direction_text));
                directionText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Forwards taps on the direction text to the row, so they also open the
                        // line's stop sequence.
                        departureRow.performClick();
                    }
                });
                // For arrivals the origin text is preferred; the destination text is used only
                // when the origin text is null or empty.
                if (isArrival) {
                    if (dep.getFromText() == null || dep.getFromText().isEmpty())
                        directionText.setText(dep.getTowardsText());
                    else
                        directionText.setText(dep.getFromText());
                } else {
                    directionText.setText(dep.getTowardsText());
                }


                TextView platformText = ((TextView) departureRow.findViewById(R.id.departure_list_item_platform_text));
                if (dep.getPlatform() != null) {
                    // Shortens platform prefixes, so "Gleis 3" becomes "Gl. 3" and "Bstg. 2"
                    // becomes "2"; a platformChange attribute turns the text to the change colour.
                    String platform = dep.getPlatform().replaceAll("Gleis ", "Gl. ").replaceAll("Bstg. ", "").replaceAll("Pos. ", "").replaceAll("Platform ", "");
                    platformText.setText(platform);
                    if (dep.getGenericAttributes().containsKey("platformChange"))
                        platformText.setTextColor(getResources().getColor(R.color.platform_change_color));
                }


                final ImageView infoIcon = ((ImageView) departureRow.findViewById(R.id.departure_list_item_departure_info));
                // Special traffic notes are removed from the departure. Escalator, elevator and
                // stop-blocking notes are removed too, but kept in stopRelatedNotes. Removal
                // happens after the loop so the list is not changed while being iterated. It
                // changes the departure object itself, so a later redraw from held data no longer
                // sees these notes.
                ArrayList<Note> notesToRemove = new ArrayList<>();
                for (Note tmpNote : dep.getNotes()) {
                    if(SJPInfoHelper.isNoteSpecialTrafficInfo(tmpNote)){
                        notesToRemove.add(tmpNote);
                        continue;
                    }
                    if (SJPInfoHelper.isNoteEscalatorOrElevatorInfo(tmpNote) || SJPInfoHelper.isNoteStopBlocking(tmpNote)) {
                        notesToRemove.add(tmpNote);
                        // Only the first note seen for a reference link is stored, and what is
                        // stored is the global note with the same ID; with no matching ID nothing
                        // is stored.
                        if (!stopRelatedNotes.containsKey(tmpNote.getReferenceLink()) && GlobalDataManager.getInstance().getNotes() != null) {
                            for (Note currNote : GlobalDataManager.getInstance().getNotes()) {
                                if (tmpNote.getId() != null && currNote.getId() != null && tmpNote.getId().equals(currNote.getId()))
                                    stopRelatedNotes.put(tmpNote.getReferenceLink(), currNote);
                            }
                        }
                    }
                }
                if (notesToRemove.size() > 0) {
                    for (Note tmpnote : notesToRemove) {
                        dep.getNotes().remove(tmpnote);
                    }
                }
                String iconForLocationName = SJPInfoHelper.iconForNotesInLocation(dep.getNotes(), SJPInfoHelper.SJP_TRIP_DEPARTURES_SCREEN);
                // Icon priority is a note icon first, then a user-message icon when the line has
                // disruption reports, then an occupancy icon from the latest report. If none
                // applies, the icon keeps the layout's default state.
                if (iconForLocationName != null) {
                    infoIcon.setImageBitmap(ImageHelper.getBitmap(context, iconForLocationName));
                    infoIcon.setVisibility(View.VISIBLE);
                    infoIcon.setTag(dep);
                } else {
                    // User disruption reports only count when the
                    // SHOW_USER_REPORTS_IN_TRIP_RESULTS preference is on; it defaults to off.
                    if (GlobalDataManager.getInstance().getDisruptionReportsForLine(dep.getLine()).size() > 0 && ProfileManager.getInstance().getAppPreferences().getBoolean("SHOW_USER_REPORTS_IN_TRIP_RESULTS", false)) {
                        infoIcon.setImageBitmap(ImageHelper.getBitmap(context, "icon_tripview_user_message"));
                        infoIcon.setVisibility(View.VISIBLE);
                    } else if (GlobalDataManager.getInstance().getLatestOccupancyReportForDeparture(dep) != null && infoIcon.getVisibility() != View.VISIBLE) {
                        // The report content is read as a number: 0 shows low occupancy, 50 shows
                        // medium, and any other value shows high.
                        int occupancyStatus = Integer.parseInt(GlobalDataManager.getInstance().getLatestOccupancyReportForDeparture(dep).getContent());
                        if (occupancyStatus == 0) {
                            infoIcon.setImageBitmap(ImageHelper.getBitmap(getContext(), "occupancy_low_user"));
                        } else if (occupancyStatus == 50) {
                            infoIcon.setImageBitmap(ImageHelper.getBitmap(getContext(), "occupancy_medium_user"));
                        } else {
                            infoIcon.setImageBitmap(ImageHelper.getBitmap(getContext(), "occupancy_high_user"));
                        }
                        infoIcon.setVisibility(View.VISIBLE);
                    }
                }
                RelativeLayout infoLayout = ((RelativeLayout) departureRow.findViewById(R.id.departure_list_item_info_layout));
                infoLayout.setTag(dep);
                infoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps do nothing unless an icon is shown. A single note with no
                        // disruption reports opens that note directly; anything else opens the
                        // full info list for the departure.
                        if (infoIcon.getVisibility() == View.VISIBLE) {
                            Departure departure = (Departure) v.getTag();
                            if (dep.getNotes().size() == 1 && GlobalDataManager.getInstance().getDisruptionReportsForLine(dep.getLine()).size() == 0) {
                                AdditionalTripInfoDetailFragment additionalTripInfoDetailFragment = new AdditionalTripInfoDetailFragment();
                                Bundle updateDetailArguments = new Bundle();
                                updateDetailArguments.putSerializable("Note", dep.getNotes().get(0));
                                updateDetailArguments.putSerializable("Departure", departure);
                                additionalTripInfoDetailFragment.setArguments(updateDetailArguments);
                                mainActivity.addFragment(additionalTripInfoDetailFragment);
                            } else {
                                MasterInfoListFragment masterInfoListFragment = new MasterInfoListFragment();
                                Bundle updateDetailArguments = new Bundle();
                                updateDetailArguments.putSerializable("Departure", departure);
                                masterInfoListFragment.setArguments(updateDetailArguments);
                                mainActivity.addFragment(masterInfoListFragment);
                            }
                        }
                    }
                });

                container.addView(departureRow);
                container.addView(UIHelper.generateSeparatorView(getActivity()));
            }
            // This row and the header both open the full board of this stop.
            View showAllDepRow = inflater.inflate(R.layout.departure_list_show_all_item, rootView, false);
            showAllDepRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowAllDepartures(departures.get(0).getDeparturePoint());
                }
            });
            TextView allDepartures = (TextView) showAllDepRow.findViewById(R.id.departure_list_show_all_text);
            if (isArrival)
                allDepartures.setText(getResources().getString(R.string.departure_list_all_arrivals));
            else
                allDepartures.setText(getResources().getString(R.string.departure_list_all_departures));
            container.addView(showAllDepRow);
            container.addView(UIHelper.generateSeparatorView(getActivity()));
        }
        progressLayout.setVisibility(View.GONE);
    }
    /**
     * Set in onCreateView and used to inflate every row; rootView is passed only as the layout
     * parent, with attachToRoot false.
     */
    private LayoutInflater inflater;
    private RelativeLayout rootView;
    /**
     * This and the container view are looked up in initLayout, so the drawing and refresh methods
     * need initLayout to have run.
     */
    private LinearLayout progressLayout;
    private LinearLayout container;
    /**
     * The stop the screen was opened for, taken from the DepartureStop argument; its MOT list
     * grows as serving lines arrive.
     */
    private Odv departurePoint;
    private DepartureHelper departureHelper;
    /**
     * The chosen date and time. Departure requests use it only when didUpdateDate is set, while
     * serving-line, walking-trip and show-all requests use it whenever it is non-null.
     */
    private Date tripDate;
    private boolean isArrival;
    private boolean didUpdateDate;
    /**
     * True until the first onResume, which skips drawing, so the first data comes only through the
     * departure callbacks.
     */
    private boolean firstStartup;
    private SwipeRefreshLayout swipeRefreshContainer;
    /**
     * The stop whose info icon was tapped. The ROP and stop finder responses add lines, MOTs and
     * links to it before the stop detail opens.
     */
    private Odv selectedStop;


    /**
     * Builds the header text as "dd.MM.yyyy, <arrival or departure label> HH:mm", using tripDate
     * when the date was changed and the current time otherwise. It also wires the refresh, map and
     * pull-to-refresh controls, and looks up the progress and container views the rest of the
     * class uses.
     */
    private void initLayout() {
        String dateString ="";
        if (didUpdateDate){
            dateString +=new SimpleDateFormat("dd.MM.yyyy").format(tripDate);
            dateString +=", ";
            if (isArrival){
                dateString+=getResources().getString(R.string.arrival);
            }else
                dateString += getResources().getString(R.string.departure);
            dateString += " ";
            dateString +=new SimpleDateFormat("HH:mm").format(tripDate);
        }
        else{
            Calendar c = Calendar.getInstance();
            dateString +=new SimpleDateFormat("dd.MM.yyyy").format(c.getTime());
            dateString +=", ";
            if (isArrival){
                dateString+=getResources().getString(R.string.arrival);
            }else
                dateString += getResources().getString(R.string.departure);
            dateString += " ";
            dateString +=new SimpleDateFormat("HH:mm").format(c.getTime());
        }

        ImageView refreshListButton = (ImageView) rootView.findViewById(R.id.departure_multi_list_refresh_button);
        refreshListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshDepartures();
            }
        });
        ImageView showMapButton = (ImageView) rootView.findViewById(R.id.departure_map_button);
        showMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMapClicked(departurePoint);
            }
        });

        final TextView originInput = (TextView) rootView.findViewById(R.id.origin_input);
        originInput.setText(departurePoint.getFullName());

        final TextView dateInput = (TextView) rootView.findViewById(R.id.date_input);
        dateInput.setText(dateString);


        progressLayout = ((LinearLayout) rootView.findViewById(R.id.departure_list_progressbar_layout));
        container = ((LinearLayout) rootView.findViewById(R.id.departure_list_container));

        swipeRefreshContainer = ((SwipeRefreshLayout) rootView.findViewById(R.id.departure_list_swipe_refresh_container));
        swipeRefreshContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // requestDeparturesFromStop stops the spinner again right after the request
                // starts; the progress bar then stands in for it.
                swipeRefreshContainer.setRefreshing(true);
                refreshDepartures();
            }
        });

    }
    /**
     * Appends the sharing block to the container: a header row with its stop label and icons
     * hidden, then one row per kept vehicle or station, or a centred message when none remain. The
     * block is drawn only when sharing is enabled in the app config; the filtering below runs
     * either way.
     */
    private void initVehSharing(){
        ArrayList<String> disabledProviders = loadVehicleSharingDisabledProviders();

        ArrayList<Odv> vehSharingResultList = new ArrayList<>();
        HashMap<String, Integer> providerResultCount = new HashMap<>();
        // Keeps at most this many entries per provider. vehSharingList is sorted by distance, so
        // these are the nearest ones. The first entry of an enabled provider is always taken.
        // Example with a limit of 2 and entries A, A, A, B: the first two A entries and the B
        // entry are kept.
        final int maxStationsPerProvider = StuttgartJourneyPlannerAppConfig.getInstance().Departures_MaxVehSharingPerProvider;
        for (Odv stationOdv : vehSharingList) {
            // Providers switched off in the stored settings are left out entirely.
            if (!disabledProviders.contains(stationOdv.getCoordInfoDetails().providerID)){
                if (!providerResultCount.containsKey(stationOdv.getCoordInfoDetails().providerID)){
                    vehSharingResultList.add(stationOdv);
                    providerResultCount.put(stationOdv.getCoordInfoDetails().providerID,1);
                }else{
                    int currentProviderResultCount = providerResultCount.get(stationOdv.getCoordInfoDetails().providerID);
                    if (currentProviderResultCount < maxStationsPerProvider) {
                        vehSharingResultList.add(stationOdv);
                        providerResultCount.put(stationOdv.getCoordInfoDetails().providerID, currentProviderResultCount + 1);
                    }
                }
            }
        }
        if (StuttgartJourneyPlannerAppConfig.getInstance().Bike_Car_Sharing_Enabled){
            View headerRow = inflater.inflate(R.layout.departure_multi_list_header, rootView, false);
            headerRow.findViewById(R.id.departure_list_header_stop).setVisibility(View.INVISIBLE);
            headerRow.findViewById(R.id.departure_list_walking_icon).setVisibility(View.INVISIBLE);
            headerRow.findViewById(R.id.departure_walking_distance).setVisibility(View.INVISIBLE);
            headerRow.findViewById(R.id.departure_list_header_icon).setVisibility(View.INVISIBLE);

            container.addView(headerRow);
            container.addView(UIHelper.generateSeparatorView(getActivity()));
            backgroundColor = "#ffffff";
            if (!vehSharingResultList.isEmpty()) {
                for (final Odv veh_odv : vehSharingResultList) {
                    if (!disabledProviders.contains(veh_odv.getID())) {
                        View departureRow = inflater.inflate(R.layout.departure_veh_sharing_item, rootView, false);
                        // setBackgroundColor
                        departureRow.setBackgroundColor(Color.parseColor(backgroundColor));
                        if ("#ffffff".equalsIgnoreCase(backgroundColor))
                            backgroundColor = "#f5f5f5";
                        else
                            backgroundColor = "#ffffff";

                        departureRow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onMapClicked(veh_odv);
                            }
                        });
                        ImageView vehSharingIcon = ((ImageView) departureRow.findViewById(R.id.veh_icon));
                        // The icon resource name is built from the provider ID.
                        vehSharingIcon.setImageBitmap(ImageHelper.getBitmap(getActivity(), "vehicle_sharing_" + veh_odv.getCoordInfoDetails().providerID));
                        TextView locationName = ((TextView) departureRow.findViewById(R.id.veh_location));
                        // Free-floating vehicles are labelled with the vehicle address, falling
                        // back to the name; stations use the station address, falling back to the
                        // full name.
                        if (veh_odv.getCoordInfoDetails().type.equalsIgnoreCase("FREEFLOATER")) {
                            if (veh_odv.getCoordInfoDetails().vehicle.address != null) {
                                locationName.setText(veh_odv.getCoordInfoDetails().vehicle.address);
                            } else
                                locationName.setText(veh_odv.getName());
                        } else {
                            if (veh_odv.getCoordInfoDetails().station.address != null) {
                                locationName.setText(veh_odv.getCoordInfoDetails().station.address);
                            } else
                                locationName.setText(veh_odv.getFullName());
                        }

                        ImageView imageViewWalking = ((ImageView) departureRow.findViewById(R.id.departure_list_walking_icon));
                        imageViewWalking.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onWalkingRouteClicked(veh_odv);
                            }
                        });

                        TextView walkingText = ((TextView) departureRow.findViewById(R.id.departure_walking_distance));
                        // Straight-line distance to the requested stop, for example "180m". It is
                        // stored as the routed distance and always ends in "m", so it never equals
                        // "0" and a tap always asks for a walking trip.
                        String walkingDistance = String.valueOf(veh_odv.distanceTo(departurePoint) + "m");
                        walkingText.setText(walkingDistance);
                        veh_odv.setRoutedDistanceToOrigin(walkingDistance);

                        walkingText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onWalkingRouteClicked(veh_odv);
                            }
                        });
                        container.addView(departureRow);
                        container.addView(UIHelper.generateSeparatorView(getActivity()));
                    }
                }
            }else{
                // Converts 20 dp to pixels rounding half up; for example, density 1.33 gives 26.6
                // plus 0.5, truncated to 27.
                int marginAndPaddingIn_dp = 20;
                final float density = getResources().getDisplayMetrics().density;
                int marginAndPadding = (int) (marginAndPaddingIn_dp * density + 0.5f);
                TextView vehSharingNoResults = new TextView(getActivity());
                vehSharingNoResults.setText(getResources().getString(R.string.error_message_vehSharing));
                vehSharingNoResults.setPadding(0, marginAndPadding, marginAndPadding, marginAndPadding);
                vehSharingNoResults.setGravity(Gravity.CENTER);
                container.addView(vehSharingNoResults);
            }
        }
    }
    /**
     * Reads the disabled provider IDs, stored as a JSON string array under
     * PREF_VEHICLE_SHARING_SETTINGS; an unset preference gives an empty list.
     */
    public ArrayList<String> loadVehicleSharingDisabledProviders() {
        String prefKey = PREF_VEHICLE_SHARING_SETTINGS;
        String disabledProvidersJson = ProfileManager.getInstance().getAppPreference(prefKey, "");
        ArrayList<String> disabledProviders = new ArrayList<>();
        if (!"".equalsIgnoreCase(disabledProvidersJson)) {
            Type listType = new TypeToken<ArrayList<String>>() {
            }.getType();
            disabledProviders.addAll(new Gson().fromJson(disabledProvidersJson, listType));
        }
        return disabledProviders;
    }
    @Override
    public void onAborted(HttpRequest request) {
        // Shows the dialog only while the fragment is attached, because the message needs a
        // context.
        if (isAdded())
            showServerErrorDialog(0, "ERROR_SERVER",
                    ErrorHelper.getErrorMessage(getContext(),request.getReturnCode()));
    }

   @Override
    public boolean onBackPressed() {
        // Leaves the stop in the Departure global so the main screen can show it again, then
        // consumes the back press.
        GlobalDataManager.getInstance().saveGlobalValue("Departure", departurePoint);
        mainActivity.openMainFragmentInStack();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Retains the instance, so collected departures, filters and sharing data outlive
        // configuration changes.
        setRetainInstance(true);

        // The fragment must be created with arguments carrying DepartureStop, isArrival,
        // didUpdateDate and TripDate.
        departurePoint = (Odv) getArguments().getSerializable("DepartureStop");
        isArrival = getArguments().getBoolean("isArrival");
        didUpdateDate = getArguments().getBoolean("didUpdateDate");
        tripDate = (Date) getArguments().getSerializable("TripDate");

        firstStartup = true;

        // Clears a refresh flag another screen may have left, so this instance starts from its own
        // arguments.
        ProfileManager.getInstance().removeAppPreference("RefreshMultiDepList");
        GlobalDataManager.getInstance().saveGlobalValue("Departure", departurePoint);

        // Reuses operating areas fetched earlier, which lets requestVehSharingPoints skip the
        // OpareaRequest.
        if (GlobalDataManager.getInstance().hasGlobalValue("VEHICLE_SHARING_PROVIDER_AREAS")) {
            providerAreas = (LinkedHashMap<String, ArrayList<OpArea>>) GlobalDataManager.getInstance().getGlobalValue("VEHICLE_SHARING_PROVIDER_AREAS");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_multi_departure_list, container, false);
        // This fragment is the listener, so departures come back through onNewDeparture and
        // onDepartureRequestFinished.
        departureHelper = new DepartureHelper(getActivity(), this);
        this.inflater = inflater;

        initLayout();

        ((StuttgartJourneyPlannerMainActivity)getActivity()).setActionBarTitle(R.string.navigation_drawer_item_stop);
        return rootView;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.departures_multi_list, menu);
    }
    /**
     * Starts a two-step lookup for the stop: the ROP response adds the serving lines, then a stop
     * finder request adds links, and only after that does the stop detail open.
     */
    private void onDeparturePointInfoClicked(Odv departurePoint) {
        this.selectedStop = departurePoint;
        ROPRequest ropRequest = new ROPRequest(selectedStop.getID(), "odv", this);
        ropRequest.getAdditionalParameters().put("deleteAssignedStops", "1");
        ropRequest.start();
    }

    /**
     * Opens the stop sequence of the departure's line; the VelocRequest reports to the new
     * fragment, not to this one.
     */
    private void onDepartureClicked(Departure dep) {
        Line lineInfoTrip = dep.getLine();
        LineStopSequenceFragment lineStopSequenceFragment = new LineStopSequenceFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("isComingFromTripResult", false);
        arguments.putSerializable("LineInfo", lineInfoTrip);
        arguments.putSerializable("currentStop", dep.getDeparturePoint());
        lineStopSequenceFragment.setArguments(arguments);
        VelocRequest velocRequest = new VelocRequest(lineInfoTrip, lineStopSequenceFragment);
        velocRequest.start();
        mainActivity.addFragment(lineStopSequenceFragment);
    }

    @Override
    public void onDepartureError(int returnCode) {
        if (isAdded())
            showServerErrorDialog(0, "ERROR_SERVER",
                    ErrorHelper.getErrorMessage(getContext(),returnCode));
    }

    @Override
    public void onDepartureRequestFinished(int returnCode) {
        // Only a non-empty result goes on to the serving lines; an empty or missing list is shown
        // as a server error with the return code.
        if (departuresList != null && !departuresList.isEmpty()) {
            requestServingLines();
        } else {
            showServerErrorDialog(0, "ERROR_SERVER",
                    ErrorHelper.getErrorMessage(getContext(), returnCode));
        }
    }

    @Override
    protected void onErrorDialogCancelClicked(String tag) {
        // Cancel in the error dialog leaves the screen the same way back does, while retry below
        // runs the whole departure request again.
        onBackPressed();
    }

    @Override
    protected void onErrorDialogRetryClicked(String tag) {
        refreshDepartures();
    }

    /**
     * Opens the map on the given point, with the requested stop as the alternative home point and
     * sharing shown. The home icon is turned on for anything not of type stop, such as sharing
     * entries.
     */
    private void onMapClicked(Odv stop){
        MapFragment mapFragment = new MapFragment();
        Bundle mapFragmentBundle = new Bundle();
        mapFragmentBundle.putSerializable("Odv", stop);
        mapFragmentBundle.putSerializable("alternativePointForHomeIcon", departurePoint);
        mapFragmentBundle.putSerializable("ActionBarTitle", getResources().getString(R.string.map_selection_dialog_title));
        mapFragmentBundle.putBoolean("VehicleSharingForMultiDeparturesList", true);
        mapFragmentBundle.putBoolean("DisableLiveMap", false);
        if (!stop.getType().equals("stop")){
            mapFragmentBundle.putBoolean("ShowHomeIcon", true);
        }
        mapFragment.setArguments(mapFragmentBundle);
        mainActivity.addFragment(mapFragment);
    }
    @Override
    public void onNewDeparture(Departure dep) {
        // Departures arrive one at a time. The list is created on the first one and afterwards
        // only cleared by requestDeparturesFromStop, never recreated there.
        if (departuresList == null)
            departuresList = new ArrayList<>();
        checkWithTheAddInfo(dep);

        // Departures from other stops get a straight-line distance when their routed distance is
        // "0"; the requested stop keeps its own value.
        if (!departurePoint.equalsForEFA(dep.getDeparturePoint())) {
            if (dep.getDeparturePoint().getRoutedDistanceToOrigin().equals("0")) {
                dep.getDeparturePoint().setRoutedDistanceToOrigin(dep.getDeparturePoint().distanceTo(departurePoint));
            }
        }
        departuresList.add(dep);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_new_request) {
            // A new request drops the saved stop and times, so the main screen starts empty.
            GlobalDataManager.getInstance().removeGlobalValue("Departure");
            GlobalDataManager.getInstance().removeGlobalValue("UpdatedDepartureDate");
            GlobalDataManager.getInstance().removeGlobalValue("DepartureOrArrivalTime");
            mainActivity.openMainFragmentInStack();
        } else if (id == R.id.action_filter) {
            // go to filter page
            if(!filters.isEmpty()) {
                DeparturesListFilterFragment departuresListFilterFragment = new DeparturesListFilterFragment();
                Bundle bListDepartures = new Bundle();
                bListDepartures.putSerializable("Filters", filters);
                bListDepartures.putSerializable("DepartureStop", departurePoint);
                departuresListFilterFragment.setArguments(bListDepartures);
                // The refresh flag makes onResume reload the board after the filter screen returns
                // its map through the Filters global.
                ProfileManager.getInstance().setAppPreference("RefreshMultiDepList", "true");
                mainActivity.addFragment(departuresListFilterFragment);
            }
        } else if (id == R.id.action_save_favourite) {
            FavouriteAddingFragment favFragment = new FavouriteAddingFragment();
            Bundle favBundle = new Bundle();
            favBundle.putSerializable("Origin", departurePoint);
            // The current filter map is handed over as the favourite's line selection.
            favBundle.putSerializable("Lines", filters);
            favBundle.putBoolean("isArrival", isArrival);
            favFragment.setArguments(favBundle);
            mainActivity.addFragment(favFragment);
        } else if (id == R.id.action_new_user_message) {
            showNewUserMessageDialog();
        }else if (id == R.id.action_veh_sharing) {
            MapSettingsFragment fragmentMapSettings = new MapSettingsFragment();
            Bundle settingsFragmentArguments = new Bundle();
            settingsFragmentArguments.putString("MAP_SETTINGS_TYPE",
                    "SETTINGS_TYPE_VEHICLE_SHARING");
            fragmentMapSettings.setArguments(settingsFragmentArguments);
            // After sharing settings change, the board is reloaded on return, which reads the
            // updated disabled providers again.
            ProfileManager.getInstance().setAppPreference("RefreshMultiDepList", "true");
            mainActivity.addFragment(fragmentMapSettings);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResponseReceived(HttpRequest request) {
        // All requests started by this fragment report here, so the branch is chosen by request
        // class.
        if (request instanceof OpareaRequest) {
            try {
                // Groups the areas by provider and caches them globally. requestVehSharingPoints
                // is called even after an exception; with opAreaRequest now set, it goes straight
                // to the coordinate request, or does nothing if no areas exist.
                providerAreas.clear();
                final OpareaRequest op_request = (OpareaRequest) request;
                for (OpArea opArea : op_request.getOpAreas()) {
                    if (!providerAreas.containsKey(opArea.getProviderId())) {
                        providerAreas.put(opArea.getProviderId(), new ArrayList<OpArea>());
                    }
                    providerAreas.get(opArea.getProviderId()).add(opArea);
                }
                GlobalDataManager.getInstance().saveGlobalValue("VEHICLE_SHARING_PROVIDER_AREAS", providerAreas);
            } catch (Exception e) {
                e.printStackTrace();
            }
            requestVehSharingPoints();
        } else if (request instanceof ServingLinesRequest) {
            ServingLinesRequest servingLinesRequest = (ServingLinesRequest) request;
            for (Line line : servingLinesRequest.getStopWithServingLines().getServingLines()) {
                // lines of branches 40, 61, 62 and 65 are kept out of the filter
                if("40".equals(line.getBranch()) || "61".equals(line.getBranch()) || "62".equals(line.getBranch()) || "65".equals(line.getBranch())) {
                } else {
                    // A line not yet present gets a filter entry switched on and its MOT is added
                    // to the stop, so every new line starts visible.
                    if (!filtersContains(line)) {
                        filters.put(line, true);
                    }
                    if (!departurePoint.getAvailableMots().contains(line.getMotType()))
                        departurePoint.addAvailableMot(line.getMotType());
                }
            }
            // sortDeparturesList posts its drawing to the UI thread itself.
            sortDeparturesList();
            // Sharing is looked up only for current-time departure boards, not for arrivals or a
            // chosen date.
            if (!didUpdateDate && !isArrival)
                requestVehSharingPoints();
        } else if (request instanceof CoordRequest) {
            try {
                vehSharingList.clear();
                final CoordRequest coord_request = (CoordRequest) request;
                // The matches replace the list. Sorting them by distance before initVehSharing
                // runs makes its per-provider cap keep the nearest entries.
                vehSharingList = coord_request.getFoundMatches();
                sortVehSharingList();
                // Drawing is posted to the UI thread and skipped if the fragment is no longer
                // added when it runs.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded())
                            initVehSharing();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (request instanceof ROPRequest) {
            ROPRequest ropRequest = (ROPRequest) request;
            for (Line line : ropRequest.getLines()) {
                // selectedStop was set in onDeparturePointInfoClicked before the ROP request
                // started.
                if (!selectedStop.getAvailableMots().contains(line.getMotType())) {
                    selectedStop.addAvailableMot(line.getMotType());
                }
                selectedStop.addServingLine(line);
            }
            StopFinderRequest stopFinderRequest = new StopFinderRequest(selectedStop.getID(), this);
            stopFinderRequest.start();
        } else if (request instanceof StopFinderRequest) {
            StopDetailFragment stopDetailFragment = new StopDetailFragment();
            Bundle stopDetailFragmentBundle = new Bundle();
            StopFinderRequest stopFinderRequest = (StopFinderRequest) request;
            // Only links are taken, from the first match with the same ID; with no match, the stop
            // opens without new links.
            for (Odv odv : stopFinderRequest.getPossibleMatches()) {
                if (odv.getID().equals(selectedStop.getID())) {
                    selectedStop.setLinks(odv.getLinks());
                    break;
                }
            }
            stopDetailFragmentBundle.putSerializable("DepartureStop", selectedStop);
            stopDetailFragmentBundle.putString("parentFragment", "MultiDeparturesListFragment");
            stopDetailFragment.setArguments(stopDetailFragmentBundle);
            mainActivity.addFragment(stopDetailFragment);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SJPStateManager.getInstance().changeToState(getResources().getString(R.string.state_manager_departures_detail));
        // Picks up the filter map left by the filter screen and removes it, so it is applied once.
        if (GlobalDataManager.getInstance().getGlobalValue("Filters") != null) {
            filters = (HashMap<Line, Boolean>) GlobalDataManager.getInstance().getGlobalValue("Filters");
            GlobalDataManager.getInstance().removeGlobalValue("Filters");
        }
        progressLayout.setVisibility(View.VISIBLE);
        // Later resumes either reload everything, when the refresh flag is set, or redraw
        // departures and sharing from the data already held. The flag is removed only in onCreate,
        // so once it is set every later resume reloads.
        if (!firstStartup) {
            if (ProfileManager.getInstance().hasAppPreference("RefreshMultiDepList")) {
                refreshDepartures();
            } else {
                initDepartures();
                initVehSharing();
                progressLayout.setVisibility(View.GONE);
            }
        }else
            firstStartup = false;
    }

    /**
     * Shows the walking route from the requested stop to the given point. A routed distance of "0"
     * opens only the map. Otherwise a pedestrian-only trip is requested and the first trip is
     * shown on the map. Every callback clears the guard flag, so a failed request frees the button
     * again.
     */
    private void onWalkingRouteClicked(final Odv destinationStop) {
        if (isWalkingRouteClicked) return;
        isWalkingRouteClicked = true;
        if (destinationStop.getRoutedDistanceToOrigin().equals("0")) {
            onMapClicked(destinationStop);
            isWalkingRouteClicked = false;
        } else {
            final ArrayList<Trip> trips = new ArrayList<>();
            TripHelper tripHelper = new TripHelper(getActivity().getApplicationContext(), new TripHelper.TripListenerListener() {
                @Override
                public void onNewTrip(Trip trip) {
                    trips.add(trip);
                    isWalkingRouteClicked = false;
                }

                @Override
                public void onTripError(int returnCode) {
                    isWalkingRouteClicked = false;
                }

                @Override
                public void onTripRequestFinished(int returnCode) {
                    if (trips != null && !trips.isEmpty()) {
                        MapFragment mapFragment = new MapFragment();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("Trip", trips.get(0));
                        bundle.putSerializable("Odv", departurePoint);
                        bundle.putSerializable("ActionBarTitle", getResources().getString(R.string.map_fragment_actionbar_title_live_map));
                        bundle.putBoolean("VehicleSharingForMultiDeparturesList", true);
                        mapFragment.setArguments(bundle);
                        mainActivity.addFragment(mapFragment);
                    }
                    isWalkingRouteClicked = false;
                }
            });

            HashMap<String, String> additionalTripParameters = new HashMap<>();
            additionalTripParameters.put("onlyITPedestrian", "1");
            additionalTripParameters.put("computeMonomodalTripPedestrian", "1");
            additionalTripParameters.put("itOptionsActive", "1");

            // Time 0 is passed when no date was chosen.
            if (tripDate != null)
                tripHelper.requestTrips(departurePoint, destinationStop, tripDate.getTime(), isArrival, additionalTripParameters);
            else
                tripHelper.requestTrips(departurePoint, destinationStop, 0, isArrival, additionalTripParameters);
        }
    }

    /**
     * Shows the progress bar and empties the container before requesting, so old rows and the old
     * sharing block disappear until new data is drawn.
     */
    protected void refreshDepartures() {
        progressLayout.setVisibility(View.VISIBLE);
        container.removeAllViews();
        requestDeparturesFromStop();
    }

    protected void requestDeparturesFromStop() {
        if (departurePoint != null) {
            if (departuresList != null)
                departuresList.clear();

            Odv departureOdv = this.departurePoint;

            // -1 asks for the current time; the chosen date is used only when it was changed.
            long departureOrArrivalTime = didUpdateDate ? tripDate.getTime() : -1l;
            departureHelper.requestDeparturesForMultiDepartureOdv(departureOdv, departureOrArrivalTime, isArrival);
            swipeRefreshContainer.setRefreshing(false);
        }
    }
    /**
     * Asks for the lines serving the requested stop. It uses the profile's departure parameters
     * without mergeDep and trITMOTvalue100, plus fixed multi-departure parameters. Its response
     * fills the filters and triggers sorting, so it must run only after all departures have
     * arrived.
     */
    private void requestServingLines() {
        if(departurePoint!=null){
            ServingLinesRequest servingLinesRequest = new ServingLinesRequest(this.departurePoint, this);
            servingLinesRequest.setDeleteAssignedStopEnabled(false);
            if (tripDate != null)
                servingLinesRequest.setDepartureTime(tripDate.getTime(), isArrival);
            else
                servingLinesRequest.setDepartureTime(-1, isArrival);
            HashMap<String, String> additionalParameters = servingLinesRequest.getAdditionalParameters();


            ProfileManager.getInstance().addDepartureParameter(servingLinesRequest.getAdditionalParameters());

            HashMap<String, String> newParameters = new HashMap<>();
            for (String key : additionalParameters.keySet()) {
                if(!key.equals("mergeDep") && !key.equals("trITMOTvalue100"))
                    newParameters.put(key, additionalParameters.get(key));
            }

            // These fixed values are written last, so they win over any profile parameter with the
            // same key.
            newParameters.put("macroMultiDep", "true");
            newParameters.put("depType", "stopEvents");
            newParameters.put("useAllStops", "1");
            newParameters.put("mode", "direct");
            newParameters.put("locationServerActive", "1");
            servingLinesRequest.setAdditionalParameters(newParameters);
            servingLinesRequest.start();
        }
    }
    /**
     * Without cached areas, the first call only starts the OpareaRequest, whose response calls
     * back here. With areas present and valid coordinates, it builds a radial request of 500
     * around the stop. The request lists, numbered from 1, every operating area of each provider
     * that is neither disabled nor switched off in ModeSharing. Example: provider P with areas a1
     * and a2 gives vehPId1=P, vehOpArId1=a1, vehPId2=P, vehOpArId2=a2.
     */
    private void requestVehSharingPoints() {
        // opAreaRequest is never reset, so if the area request returns no areas, the next call
        // takes the else branch, finds providerAreas empty and stops.
        if (providerAreas.isEmpty() && opAreaRequest == null) {
            opAreaRequest = new OpareaRequest(this);
            opAreaRequest.start();
        } else {

            if (departurePoint != null && this.departurePoint.hasValidCoordinates() && !providerAreas.isEmpty()) {
                vehSharingrequest =
                        new CoordRequest(departurePoint.copy(), 500, this, getContext());

                int counter = 1;

                vehSharingrequest.addVehicleSharing(null);
                for (Map.Entry<String, ArrayList<OpArea>> opAreaEntry : providerAreas.entrySet()) {
                    for (OpArea opAreaEntry_opArea : opAreaEntry.getValue()) {
                        if (disabledProviders.contains(opAreaEntry.getKey())) {
                            continue;
                        }

                        if (AppConfig.getInstance().ModeSharing == null
                                || AppConfig.getInstance().ModeSharing.get(opAreaEntry.getKey()) == null
                                || !AppConfig.getInstance().ModeSharing.get(opAreaEntry.getKey()).isEnabled()) {
                            continue;
                        }

                        vehSharingrequest.getAdditionalParameters().put("vehPId" + counter, opAreaEntry.getKey());
                        vehSharingrequest.getAdditionalParameters().put("vehOpArId" + counter, opAreaEntry_opArea.getId());
                        counter++;
                    }
                }
                vehSharingrequest.getAdditionalParameters().put("vehSM", "RADIAL");
                vehSharingrequest.getAdditionalParameters().put("vehSR", "1");
                // The radius parameter carries the stop coordinates and the same radius of 500;
                // the plain coord parameter is removed, so only the radial search applies.
                vehSharingrequest.getAdditionalParameters().put("coordRadius", departurePoint.getCoordX() + ":" + departurePoint.getCoordY() + ":NBWT:500");
                vehSharingrequest.getAdditionalParameters().remove("coord");

                // counter starts at 1 and grows with each area added, so the request is sent only
                // if at least one area passed the checks.
                if (counter > 1) {
                    vehSharingrequest.start();
                }
            }
        }
    }
    /**
     * Opens the full board for one stop with this screen's direction and time settings, using -1
     * when no date is set. The departure request is started for the new fragment before that
     * fragment is added. Afterwards the departureHelper field holds this new helper, whose
     * listener is that fragment.
     */
    private void ShowAllDepartures(Odv departure) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("DepartureStop", departure);
        arguments.putBoolean("isArrival", isArrival);
        arguments.putBoolean("didUpdateDate", didUpdateDate);
        arguments.putSerializable("TripDate", tripDate);
        arguments.putString("parentFragment", "MultiDeparturesListFragment");
        long time = tripDate != null ? tripDate.getTime() : -1l;
        DeparturesListFragment departuresListFragment = new DeparturesListFragment();
        departuresListFragment.setArguments(arguments);
        departureHelper = new DepartureHelper(getActivity(), departuresListFragment);
        departureHelper.requestDeparturesWithoutAssignedStops(departure, time, isArrival, -1);
        mainActivity.addFragment(departuresListFragment);

    }
    /**
     * Offers the message types from the array resource; the chosen index becomes the Type argument
     * of the create screen.
     */
    protected void showNewUserMessageDialog() {
        AlertDialog.Builder builders = new AlertDialog.Builder(getActivity());
        builders.setTitle(R.string.new_user_message_dialog_title)
                .setItems(R.array.newUserMessageDialogArray, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        UserMessagesCreateFragment messagesCreateFragment = new UserMessagesCreateFragment();
                        messagesCreateFragment.isComingFromCustomScreen = true;
                        Bundle bDate = new Bundle();
                        bDate.putInt("Type", which);
                        messagesCreateFragment.setArguments(bDate);
                        mainActivity.addFragment(messagesCreateFragment);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builders.show();
    }
    /**
     * Orders sharing entries by straight-line distance to the requested stop, nearest first; a
     * distance that throws counts as 0 and so sorts to the front.
     */
    private void sortVehSharingList() {
        Collections.sort(vehSharingList, new Comparator<Odv>() {
            @Override
            public int compare(Odv o1, Odv o2) {
                int distanceToDeparturePointLeft = 0;
                int distanceToDeparturePointRight = 0;
                try {
                    distanceToDeparturePointLeft = o1.distanceTo(departurePoint);
                } catch (Exception e) {
                }
                try {
                    distanceToDeparturePointRight = o2.distanceTo(departurePoint);
                } catch (Exception e) {
                }
                if (distanceToDeparturePointLeft > distanceToDeparturePointRight) {
                    return 1;
                } else if (distanceToDeparturePointLeft == distanceToDeparturePointRight) {
                    return 0;
                }
                return -1;
            }
        });
    }

    /**
     * Turns the raw departures into the data that gets drawn. It keeps departures whose line
     * filter is on, sorts them by planned time, groups them by stop ID, ranks stops by routed
     * distance, trims the stop list and each stop's departures, then posts initDepartures to the
     * UI thread. departuresList must be non-null, which holds because onDepartureRequestFinished
     * requests the serving lines only for a non-empty list.
     */
    private void sortDeparturesList() {
        ArrayList<Departure> filteredDepartures = new ArrayList<>();
        for(Departure departure: departuresList){
            if(getFilterForLine(departure.getLine()))
                filteredDepartures.add(departure);
        }
        departuresList = filteredDepartures;

        Collections.sort(departuresList, new Comparator<Departure>() {
            @Override
            public int compare(Departure o1, Departure o2) {
                return Long.valueOf(o1.getPlannedDepartureTime()).compareTo(o2.getPlannedDepartureTime());
            }
        });

        String stopID = "";
        ArrayList<Departure> stopIDList = null;

        departuresMap.clear();
        distancesToDeparturePoints.clear();
        // Departures are already in time order, so each stop's list stays in time order; the
        // stop's distance is taken from its first departure.
        for (Departure dep: departuresList) {
            stopID = dep.getDeparturePoint().getID();
            if (!departuresMap.containsKey(stopID)){
                stopIDList = new ArrayList<>();
                stopIDList.add(dep);
                departuresMap.put(stopID, stopIDList);
                distancesToDeparturePoints.add(new Pair<String, String>(stopID, dep.getDeparturePoint().getRoutedDistanceToOrigin()));
            }else{
                stopIDList = departuresMap.get(stopID);
                departuresMap.remove(stopID);
                stopIDList.add(dep);
                departuresMap.put(stopID, stopIDList);
            }
        }

        // Distances are parsed as integers, and a value that does not parse counts as 0. Example:
        // "0", "350" and "120" sort as 0, 120, 350. The sort is stable, so stops with equal
        // distance keep the order of their earliest departure.
        Collections.sort(distancesToDeparturePoints, new Comparator<Pair<String, String>>() {
            @Override
            public int compare(Pair<String, String> o1, Pair<String, String> o2) {
                int distanceToDeparturePointLeft=0;
                int distanceToDeparturePointRight=0;
                try {
                    distanceToDeparturePointLeft = Integer.parseInt(o1.second);
                }catch(Exception e){

                }
                try{
                    distanceToDeparturePointRight = Integer.parseInt(o2.second);
                }catch (Exception e){

                }
                if (distanceToDeparturePointLeft > distanceToDeparturePointRight){
                    return 1;
                }
                else if (distanceToDeparturePointLeft == distanceToDeparturePointRight){
                    return 0;
                }
                return -1;
            }
        });
        // The list is already sorted by distance, so this cut keeps the five nearest stops. The
        // departures of dropped stops stay in departuresMap but are never drawn, because
        // initDepartures walks only this list.
        if (distancesToDeparturePoints.size() > 5) {
            distancesToDeparturePoints = new ArrayList<Pair<String, String>>(distancesToDeparturePoints.subList(0, 5));
        }
        int maxDeparturesNumber;
        // With only one stop, up to ten of its departures are shown.
        if (departuresMap.size() == 1) {
            maxDeparturesNumber = 10;
            ArrayList<Departure> tmpDepartures = departuresMap.get(distancesToDeparturePoints.get(0).first);
            if (tmpDepartures.size() > maxDeparturesNumber) {
                tmpDepartures = new ArrayList<>(tmpDepartures.subList(0, maxDeparturesNumber));
                departuresMap.put(distancesToDeparturePoints.get(0).first, tmpDepartures);
            }
        }
        // With several stops, the nearest stop keeps at most five departures and every other stop
        // at most three. For example, stops at 0 m, 120 m and 300 m holding 8, 4 and 2 departures
        // end up with 5, 3 and 2 rows.
        if (departuresMap.size()>1) {
            maxDeparturesNumber = 5;
            ArrayList<Departure> tmpDepartures = departuresMap.get(distancesToDeparturePoints.get(0).first);
            if (tmpDepartures.size() > maxDeparturesNumber) {
                tmpDepartures = new ArrayList<>(tmpDepartures.subList(0, maxDeparturesNumber));
                departuresMap.put(distancesToDeparturePoints.get(0).first, tmpDepartures);
            }
            maxDeparturesNumber = 3;
            // i starts at 1 to skip the nearest stop, which already got the larger cap.
            for (int i = 1; i < distancesToDeparturePoints.size(); i++) {
                tmpDepartures =  departuresMap.get(distancesToDeparturePoints.get(i).first);
                if (tmpDepartures.size() > maxDeparturesNumber) {
                    tmpDepartures = new ArrayList<>(tmpDepartures.subList(0, maxDeparturesNumber));
                    departuresMap.put(distancesToDeparturePoints.get(i).first, tmpDepartures);
                }
            }
        }
        // If the fragment has lost its activity, nothing is drawn; isAdded() is checked again
        // inside because the runnable runs later.
        Activity activity = getActivity();
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                 if (isAdded())
                    initDepartures();
            }
        });

    }

    /**
     * Intermediate content updates are not used; only finished, aborted and error callbacks drive
     * this screen.
     */
    @Override
    public void onContentUpdate(HttpRequest request) {
    }

}
