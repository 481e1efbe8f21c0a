/*
 * Lets the user pick one point (origin, destination, via, departure stop, or a stop for another
 * flow chosen by the POINT_TYPE argument), either by typing with debounced server suggestions
 * merged with matching history entries, or from the history, favourites, map and nearby-stop tabs.
 * The chosen point is usually saved in GlobalDataManager under the point-type key, and pointType
 * decides where navigation goes next. In several flows a stop choice goes on through a
 * StopFinderRequest, while other picks ask the nearby stops for their serving lines before a
 * DepartureStopSelectingFragment opens. The fields point, isOdvSelected and responseList are
 * shared across the text watcher, the suggestion callbacks and the HTTP callbacks. onCreate must
 * read the arguments before onCreateView builds the layout from pointType.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.map.tooltip.TooltipListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.content.DepartureHelper;
import com.ixvatro.efa.content.OdvSuggestHelper;
import com.ixvatro.efa.http.coord.CoordRequest;
import com.ixvatro.efa.http.point.StopFinderRequest;
import com.ixvatro.efa.http.servinglines.ServingLinesRequest;
import com.ixvatro.efa.profile.FavoriteOdv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.odv.OdvView;
import com.ixvatro.stuttgartjourneyplanner.EOSPointPickerActivity;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.adapters.FavouriteOdvAdapter;
import com.ixvatro.stuttgartjourneyplanner.adapters.SJPOdvListAdapter;
import com.ixvatro.stuttgartjourneyplanner.profile.SJPFavoriteOdv;
import com.ixvatro.stuttgartjourneyplanner.profile.SJPProfileManager;
import com.ixvatro.stuttgartjourneyplanner.utils.ErrorHelper;
import com.ixvatro.stuttgartjourneyplanner.utils.ResourceUtil;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPStateManager;
import com.ixvatro.stuttgartjourneyplanner.views.JourneyPlannerEditText;
import com.ixvatro.stuttgartjourneyplanner.views.MinuteSelectionDialog;
import com.ixvatro.stuttgartjourneyplanner.views.WhiteBackgroundButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A fragment for the input of an OD (Origin/Departure/Destination/Via).
 */
public class PointAddingFragment extends SJPFragment implements View.OnClickListener,
        OdvSuggestHelper.OdvSuggestListener, IHttpListener, DepartureHelper.DepartureListener,
        DialogInterface.OnCancelListener, MinuteSelectionDialog.MinuteSelectionDialogListener, TooltipListener {
    /**
     * Fragment-manager tag under which the intermission MinuteSelectionDialog is shown.
     */
    static final String TAG_PAUSE_DIALOG = "PAUSE_DIALOG";

    /**
     * Via-only button that opens the intermission dialog and shows the chosen minutes; it is only
     * looked up when pointType is Via.
     */
    private WhiteBackgroundButton intermissionButton;

    /**
     * Intermission length in minutes as parsed from the dialog, stored in the ViaPoint when the
     * via is added; starts at 0.
     */
    private int intermissionDuration = 0;

    /** XML-View for the header including a textfield to enter the input */
    private JourneyPlannerEditText textView;

    /** Flag, to decide, when the input Odv has been selected */
    protected boolean isOdvSelected;

    /** Type of the input list (e.g Origin,Destination,...) */
    private String pointType = "";

    /** The already selected OD */
    protected Odv point;

    /** Contains all favorit Odvs and already selected Ods */
    private SJPOdvListAdapter historyAdapter;

    /**
     * Adapter for the typing mode list, filled first with history matches and then with the
     * segmented suggestion list.
     */
    private SJPOdvListAdapter odvSuggestListAdapter;

    /** Contains all favorit Odvs */
    private FavouriteOdvAdapter favouriteAdapter;

    /** OnClickListener which handles the click on a odv item in the history/favourite ListView */
    private View.OnClickListener historyFavouritesClickListener;

    /** List, which shows the favorits and history point. */
    private ListView historyFavouriteListView;

    /** List, which shows the request response from the odvSuggestRequest */
    private ListView odvList;

    /**
     * Inflated root view; its window token is used to hide the soft keyboard.
     */
    private View rootView;

    /** Frame layout which hosts the mapFragment */
    private FrameLayout mapLayout;

    // Buttons of the ListTabsView

    private RelativeLayout stopSuggestPanel;
    /**
     * Panel with the tabs, history list and map, shown while the text field is empty or after a
     * via is chosen; stopSuggestPanel is shown in its place while typing.
     */
    private RelativeLayout defaultPanelLayout;

    /**
     * Shown in place of the suggestion list when a suggestion request finishes with no matches.
     */
    private TextView noResultText;

    /**
     * Tab buttons; each hosts its own selection marker view, and the tab handlers compare
     * selectedTab's parent to these to avoid switching a tab that is already active.
     */
    private RelativeLayout historyButton;
    private RelativeLayout mapButton;
    private RelativeLayout favouritesButton;
    private RelativeLayout environmentButton;

    /** Marker of the selected tab */
    private View selectedTab;

    /**
     * Progress indicator shown while nearby stops for the environment tab are loading.
     */
    private LinearLayout progressBar;

    /**
     * Created only when departures for a single stop are handed to a DeparturesListFragment.
     */
    private DepartureHelper departureHelper;

    /** Marker, if the selected time is an arrival time */
    private boolean isArrival;

    /** Marker, if date was changed */
    private boolean didUpdateDate;

    /** Selected Date */
    private Date selectedDate;

    /**
     * History entries whose name or place starts with the typed text, sorted by
     * HistoryMatchedListComparator; rebuilt on each keystroke and put at the top of the suggestion
     * list.
     */
    private ArrayList<Odv> historyMatchedOdvs = new ArrayList<Odv>();

    /**
     * Watcher created in initLayout; refreshHeader detaches it while it sets the text so that a
     * programmatic change does not start a suggestion request.
     */
    private TextWatcher pointTextWatcher;

    /**
     * Runs odvSuggestRunnable after a delay; pending posts are removed on each text change to
     * debounce requests.
     */
    private Handler odvSuggestHandler = new Handler();

    // List with stops, which have serving lines
    private ArrayList<Odv> stopsWithServingLines;
    /**
     * Candidate stops; their count tells when every serving-lines response has arrived. It is
     * filled by the coord request, the stop finder or onNewDeparture.
     */
    private ArrayList<Odv> possibleStops;

    /**
     * Suggestion client that calls back into onOdvSuggestNewMatch, onOdvSuggestFinished and
     * onOdvSuggestError on this fragment.
     */
    private final OdvSuggestHelper odvSuggest = new OdvSuggestHelper(this);

    // HashMap with departures, where every Departure is assigned to a stop
    private HashMap<String, ArrayList<Departure>> departuresMap;
    /**
     * Request for stops around the selected point, kept in a field while it runs.
     */
    private CoordRequest coordRequest;


    /**
     * Matches collected one by one in onOdvSuggestNewMatch; consumed and cleared in
     * onOdvSuggestFinished and cleared again on each text change.
     */
    private ArrayList<Odv> responseList;

    /**
     * Type ranking used by the comparator: loc before stop before poi before street; any other
     * type ranks before all four because indexOf returns -1.
     */
    private List<String> odvTypeComparisonList = new ArrayList<String>(Arrays.asList("loc", "stop", "poi", "street"));

    /**
     * Child map fragment for the map tab; tooltip events from it are routed through this fragment.
     */
    private MapFragment mapFragment;


    /**
     * Deferred suggestion request posted by the text watcher and the retry handler.
     */
    private final Runnable odvSuggestRunnable = new Runnable() {

        @Override
        public void run() {
            requestPossibleMatches();
        }
    };
    /**
     * Via-only button that commits the selected point as via.
     */
    private Button addViaButton;

    /**
     * Output of createSegmentedSuggestList, rebuilt in place each time so the adapter receives a
     * copy of it.
     */
    private ArrayList<Odv> segmentedSuggestList = new ArrayList<>();

    /**
     * One-shot listener for the current-location icon: the first position unregisters it and turns
     * the coordinates into a stop finder query; a stop in updates reports that no position was
     * found.
     */
    private GlobalDataManager.CurrentOdvListener currentPositionListener = new GlobalDataManager.CurrentOdvListener() {

        @Override
        public void onNewCurrentOdv(Odv p) {

            // Callbacks can arrive after the fragment is detached, when getResources and
            // mainActivity use would be invalid.
            if (!isAdded()) return;

            mainActivity.hideProgressDialog();
            // Unregistered right after the first fix so later updates do not fire further stop
            // finder requests.
            GlobalDataManager.getInstance().removeLocationListener(currentPositionListener, false);
            fireStopFinderRequest(p);
        }

        @Override
        public void onUpdatesStopped(GlobalDataManager.CurrentOdvListener.LocationErrors reason) {

            if (!isAdded()) return;

            mainActivity.hideProgressDialog();
            showInformationDialog(getResources().getString(R.string.gps_status_no_current_position));
            Log.e("KA", "Stopped");
        }
    };

    /**
     * Does nothing until a point is selected; otherwise wraps it with the intermission minutes as
     * a ViaPoint under the Via key, records it in history and returns to the main fragment.
     */
    private void addViaButtonIsClicked() {
        if (point != null) {

            ViaPoint viaPoint = new ViaPoint(point, intermissionDuration);

            GlobalDataManager.getInstance().saveGlobalValue("Via", viaPoint);

            ProfileManager.getInstance(getActivity()).updateLastOdv(point);

            mainActivity.openMainFragmentInStack();
        }
    }

    /**
     * Hides the keyboard using the root view's window token, then posts a redraw of the text
     * field.
     */
    @Override
    protected void closeSoftKeyboard() {
        // Get InputMethodManager
        InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Hide the SoftKeyboard if it is displayed
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        textView.postInvalidate();
    }

    /**
     * Combines history list and received result data from odvSuggestRequest.
     */
    @SuppressWarnings("unchecked")
    private void createSegmentedSuggestList() {

        // Takes the first server match as the current candidate; clone keeps responseList
        // untouched by this removal. responseList must not be empty here, which
        // onOdvSuggestFinished checks before calling.
        @SuppressWarnings("unchecked")
        Odv currentOdv = ((ArrayList<Odv>) (responseList.clone())).remove(0);

        // First pass: drops every server match that equals a history match, so one entry does not
        // appear twice.
        Iterator<Odv> iter = responseList.iterator();

        while (iter.hasNext()) {
            Odv m1 = iter.next();
            for (int i = 0; i < historyMatchedOdvs.size(); i++) {
                if (m1.equals(historyMatchedOdvs.get(i))) {
                    iter.remove();
                    break;
                }
            }
        }

        // Removes the first element equal to the candidate so it is not listed again in the
        // trailing section.
        responseList.remove(currentOdv);

        // Second pass by ID: a history entry with the candidate's ID suppresses the candidate, and
        // the first remaining server match with the same ID as each history entry is dropped.
        boolean addCurrentOdv = true;
        for (Odv h : historyMatchedOdvs) {
            if (h.getID().equals(currentOdv.getID()))
                addCurrentOdv = false;

            for (Iterator iterator = responseList.iterator(); iterator.hasNext(); ) {
                Odv m = (Odv) iterator.next();
                if (h.getID().equals(m.getID())) {
                    iterator.remove();
                    break;
                }
            }
        }

        // Layout built here: history matches, SECTION marker, candidate, SECTION marker, remaining
        // matches, with markers only between non-empty parts. Example: history [A], response [X,
        // B, C] gives [A, SECTION, X, SECTION, B, C]; with no history it gives [X, SECTION, B, C].
        segmentedSuggestList.clear();

        // The marker is an empty Odv tagged SECTION, which the list adapter is expected to render
        // as a separator.
        if (historyMatchedOdvs.size() > 0) {
            segmentedSuggestList.addAll(historyMatchedOdvs);
            Odv odvSection = new Odv();
            odvSection.addTag("SECTION");
            segmentedSuggestList.add(odvSection);
        }

        if(addCurrentOdv) {
            segmentedSuggestList.add(currentOdv);
        }

        // The second marker only separates the candidate from the rest, so it is left out when the
        // candidate was suppressed.
        if (responseList.size() > 0) {

            if (addCurrentOdv) {
                Odv odvSection = new Odv();
                odvSection.addTag("SECTION");
                segmentedSuggestList.add(odvSection);
            }

            segmentedSuggestList.addAll(responseList);
        }
    }

    /** Fires a coord request to find the stops near the selected point */
    private void determineNearbyStops() {
        // Stays up until the last serving-lines response opens the stop selection, or until the
        // request is aborted.
        mainActivity.showProgressDialog();

        // Searches around the selected point with radius 1000, limited to stops and at most five
        // results by the filter and count set below.
        coordRequest = new CoordRequest(point, 1000, new IHttpListener() {

            @Override
            public void onResponseReceived(HttpRequest request) {

                // Each found stop gets its own ServingLinesRequest whose responses go to this
                // fragment's onResponseReceived, which counts them against possibleStops.
                if (request instanceof CoordRequest) {
                    // Clones found matches to avoid just one reference
                    possibleStops = (ArrayList<Odv>) ((CoordRequest) request).getFoundMatches()
                            .clone();
                    // Reset per coord request so answers from earlier searches do not count toward
                    // the new total.
                    stopsWithServingLines = new ArrayList<>();

                    for (Odv stop : possibleStops) {
                        ServingLinesRequest servingLinesRequest = new ServingLinesRequest(stop,
                                PointAddingFragment.this);
                        // Serving lines are asked for the chosen date when one was passed in the
                        // arguments.
                        if (selectedDate != null)
                            servingLinesRequest.setDepartureTime(selectedDate.getTime());
                        servingLinesRequest.start();
                    }
                }

            }

            @Override
            public void onContentUpdate(HttpRequest request) {
            }

            // Hides the progress dialog here, then reuses the fragment's abort handler for the
            // error dialog.
            @Override
            public void onAborted(HttpRequest request) {
                if (!isAdded()) return;
                mainActivity.hideProgressDialog();
                PointAddingFragment.this.onAborted(request);
            }
        }, getActivity().getApplicationContext());
        coordRequest.addFilter("STOP");
        coordRequest.setMaxObjectNum(5);
        coordRequest.start();
    }

    /** This method handles the click on the "environment" tab */
    private void environmentTabClicked() {

        // Hides map and list and clears the history adapter so only the nearby stops appear once
        // they arrive.
        mapLayout.setVisibility(View.GONE);
        historyAdapter.clear();
        historyAdapter.notifyDataSetChanged();
        selectedTab.setVisibility(View.INVISIBLE);
        selectedTab = environmentButton.findViewById(R.id.button_tab_selection_selected);
        selectedTab.setVisibility(View.VISIBLE);
        historyFavouriteListView.setVisibility(View.GONE);
        // Without location services the tab only shows as selected; the button handler shows the
        // disabled dialog in that case.
        if (GlobalDataManager.getInstance().locationServicesEnabled()) {
            progressBar.setVisibility(View.VISIBLE);
            getCurrentLocation(this, false);
        }
    }

    /** This method handles the click on the "favourites" tab */
    private void favouriteTabClicked() {

        mapLayout.setVisibility(View.GONE);
        historyFavouriteListView.setVisibility(View.VISIBLE);

        // Favourites come with extra data from the app-specific profile manager; the adapter is
        // recreated on each visit so it reflects current favourites.
        ArrayList<SJPFavoriteOdv> favourits = SJPProfileManager.getInstance(
                getActivity().getApplicationContext()).getFavoriteOdvsWithAdditionalInformation();

        ArrayList<SJPFavoriteOdv> favouritsToPresent = new ArrayList<>();


        // When picking a stop for a user message, only favourites of type stop or any_stop are
        // offered.
        if (pointType.equalsIgnoreCase("NewStopForUserMessage")) {
            for (SJPFavoriteOdv odv : favourits) {
                if (odv.getType().equals("stop") || odv.getType().equals("any_stop")) {
                    favouritsToPresent.add(odv);
                }
            }

            favouriteAdapter = new FavouriteOdvAdapter(getActivity(),
                                                       0, favouritsToPresent);
        } else {
            favouriteAdapter = new FavouriteOdvAdapter(getActivity(),
                                                       0, favourits);
        }


        favouriteAdapter.setViewOnClickListener(historyFavouritesClickListener);
        historyFavouriteListView.setAdapter(favouriteAdapter);
        // Marker and progress bar are only touched when another tab was active.
        if ((RelativeLayout) selectedTab.getParent() != favouritesButton) {
            progressBar.setVisibility(View.GONE);
            selectedTab.setVisibility(View.INVISIBLE);
            selectedTab = favouritesButton.findViewById(R.id.button_tab_selection_selected);
            selectedTab.setVisibility(View.VISIBLE);
        }
    }

    /** Request a StopFinder request. Used for the users current location. */
    private void fireStopFinderRequest(Odv p) {

        // Reverse lookup from the position's coordinates, level and map name; the answer arrives
        // in onResponseReceived as a StopFinderRequest.
        StopFinderRequest stopFinderRequest =
                new StopFinderRequest(p.getCoordX(), p.getCoordY(), p.getLevel(), p.getMapName(),
                                      true, this);
        // Output coordinates are asked in the configured map's format.
        stopFinderRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
        stopFinderRequest.start();
    }

    /**
     * This method handles the click on a odv item in the history/favourite ListView and
     * takes care as well about the click on the current location view.
     */
    protected void historyFavouriteOdvClicked(View view) {

        // Two row kinds reach this handler: OdvView rows from the history adapter, and favourite
        // rows whose tag is the adapter's view holder; any other view leaves odv null and nothing
        // happens.
        Odv odv = null;

        if (view instanceof OdvView) {
            odv = ((OdvView) view).getOdv();
        } else if (view.getTag() != null &&
                view.getTag() instanceof FavouriteOdvAdapter.FavouriteOdvAdapterViewHolder) {
            FavouriteOdvAdapter.FavouriteOdvAdapterViewHolder holder =
                    (FavouriteOdvAdapter.FavouriteOdvAdapterViewHolder) view.getTag();
            odv = holder.odv;
        }

        if (odv != null) {
            // The chosen point replaces any earlier use of the current location and, except for
            // Via, is stored under the point type key.
            GlobalDataManager.getInstance().removeGlobalValue("CurrentLocationUsed");
            if (!"Via".equalsIgnoreCase(pointType))
                GlobalDataManager.getInstance().saveGlobalValue(pointType, odv);
            // Marks the point as chosen so a following text change does not start a new search.
            point = odv;
            isOdvSelected = true;

            // don't save the current location string to history
            if (!odv.getType().equalsIgnoreCase("current_location") && !pointType
                    .equalsIgnoreCase("Departure"))
                ProfileManager.getInstance(getActivity()).updateLastOdv(odv);

            // Dispatch by pointType: Destination, Origin and Multi_Departure return to the main
            // fragment, Via goes through submitOdv, STOP_FOR_EOS hands the point to the picker
            // activity, NewStopForUserMessage pops one fragment, NewStopForUserMessage2 stores it
            // under NewStopForUserMessage and pops two, and any other type is saved as Departure.
            if (point != null) {
                closeSoftKeyboard();
                if (!"Via".equalsIgnoreCase(pointType))
                    GlobalDataManager.getInstance().saveGlobalValue(pointType, point);

                if ("Destination".equalsIgnoreCase(pointType) || "Origin".equalsIgnoreCase(
                        pointType) || "Multi_Departure".equalsIgnoreCase(pointType)) {
                    mainActivity.openMainFragmentInStack();
                } else if ("Via".equalsIgnoreCase(pointType)) {
                    submitOdv(point);
                } else if ("STOP_FOR_EOS".equalsIgnoreCase(pointType)) {
                    ((EOSPointPickerActivity) this.getActivity()).returnResult(point);
                } else if ("NewStopForUserMessage".equalsIgnoreCase(pointType)) {
                    mainActivity.goBackOnFragmentStack();
                } else if ("NewStopForUserMessage2".equalsIgnoreCase(pointType)) {
                    // Saved under the first-stage key so the screen two levels back reads it after
                    // both pops.
                    GlobalDataManager.getInstance().saveGlobalValue("NewStopForUserMessage", point);
                    mainActivity.goBackOnFragmentStack();
                    mainActivity.goBackOnFragmentStack();
                } else {
                    GlobalDataManager.getInstance().saveGlobalValue("Departure", point);
                    mainActivity.openMainFragmentInStack();
                }
            }
        }
    }

    /** This method handles the click on the "history" tab */
    private void historyTabClicked() {
        // Rebuilds the adapter from the stored history on each visit; odvToCompare is cleared
        // because only the nearby-stop list uses it.
        mapLayout.setVisibility(View.GONE);
        historyAdapter.odvToCompare = null;
        historyFavouriteListView.setVisibility(View.VISIBLE);
        ArrayList<Odv> historyAndFavouritesSerialized = ProfileManager
                .getInstance(getActivity().getApplicationContext()).getLastOdvs();
        historyAdapter.clear();

        for (Odv odv : historyAndFavouritesSerialized) {

            // Departure and the stop-picking types only list history entries of type stop or
            // any_stop; other point types list all of them.
            if ((pointType.equalsIgnoreCase("Departure") ||
                    pointType.equalsIgnoreCase("NewStopForUserMessage") ||
                    pointType.equalsIgnoreCase("STOP_FOR_EOS") ||
                    "STOP_FOR_PUSH".equalsIgnoreCase(pointType))) {

                if (odv.getType().equals("stop") || odv.getType().equals("any_stop")) {
                    historyAdapter.addHistoryFavouriteOdv(new FavoriteOdv(odv));
                }
            } else {
                historyAdapter.addHistoryFavouriteOdv(new FavoriteOdv(odv));
            }


        }

        // The adapter is set again because the favourites tab replaces it on the shared list view.
        historyFavouriteListView.setAdapter(historyAdapter);
        if ((RelativeLayout) selectedTab.getParent() != historyButton) {
            progressBar.setVisibility(View.GONE);
            selectedTab.setVisibility(View.INVISIBLE);
            selectedTab = historyButton.findViewById(R.id.button_tab_selection_selected);
            selectedTab.setVisibility(View.VISIBLE);
        }
    }

    /** Inflate layout and setup listeners and views */
    private void initLayout(View v) {

        // Looks up the views once; initLayout must run before any method that touches these
        // fields.
        noResultText = (TextView) v.findViewById(R.id.point_adding_no_result_text);

        odvList = (ListView) v.findViewById(R.id.point_adding_stoprequest_list);
        odvSuggestListAdapter = new SJPOdvListAdapter(getActivity().getApplicationContext(), 0);
        odvSuggestListAdapter.setViewOnClickListener(this);

        defaultPanelLayout =  (RelativeLayout) v.findViewById(R.id.point_adding_default_panel);

        stopSuggestPanel = (RelativeLayout) v.findViewById(R.id.point_adding_stoprequest_result_panel);

        textView = (JourneyPlannerEditText) v.findViewById(R.id.point_adding_point_textview);
        // Focus is requested only when typing is the main input; the stop-picking types start
        // without it.
        if (!"STOP_FOR_EOS".equalsIgnoreCase(pointType) &&
                !"STOP_FOR_PUSH".equalsIgnoreCase(pointType) &&
                !"NewStopForUserMessage".equalsIgnoreCase(pointType))
            textView.requestFocus();

        // The current-location icon is hidden for Destination and Via, since the current position
        // is offered only as a start point.
        if (pointType.equals("Destination") || pointType.equalsIgnoreCase("Via"))
            textView.setShowCurrentLocationIcon(false);

        // Tapping the field's icon shows a cancellable progress dialog (cancel reaches onCancel)
        // and starts location listening with 10000 as the second argument; the result arrives in
        // currentPositionListener.
        textView.drawableClickListener =
                new JourneyPlannerEditText.JourneyPlannerEditTextClickListener() {

                    @Override
                    public void onDrawableClick(JourneyPlannerEditText.JourneyPlannerEditTextClickListener.DrawableType position) {

                        {
                            if (GlobalDataManager.getInstance().locationServicesEnabled()) {

                                mainActivity.showProgressDialog(
                                        getResources().getString(R.string.no_gps),
                                        PointAddingFragment.this);
                                GlobalDataManager.getInstance().startLocationListeners(currentPositionListener, 10000);
                            } else {
                                showLocationServiceDisabledDialog();
                            }
                        }
                    }

                    @Override
                    public void onViewClicked() {
                    }

                };

        // Intermission and add controls are made visible only for the via flow; the label starts
        // at 0 minutes.
        if (pointType.equalsIgnoreCase("Via")) {
            intermissionButton = (WhiteBackgroundButton) v
                    .findViewById(R.id.point_via_adding_intermission);
            intermissionButton.setVisibility(View.VISIBLE);

            ((TextView) intermissionButton.findViewById(R.id.button_white_background_bold_title))
                    .setText(R.string.intermission);

            ((TextView) intermissionButton
                    .findViewById(R.id.button_white_background_light_right_text))
                    .setText("0 Min");

            intermissionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MinuteSelectionDialog pauseDialog = new MinuteSelectionDialog();
                    pauseDialog.listener = PointAddingFragment.this;
                    // The dialog receives the current minutes as a string so it can preselect
                    // them.
                    pauseDialog.selectedIntermission = "" + intermissionDuration;
                    pauseDialog.show(getFragmentManager(), TAG_PAUSE_DIALOG);
                }
            });

            addViaButton = (Button) v.findViewById(R.id.point_adding_add_button);
            addViaButton.setVisibility(View.VISIBLE);
            addViaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addViaButtonIsClicked();
                }
            });
        }

        // The history tab starts as selected; its marker is set visible before the other tabs
        // exist.
        progressBar = (LinearLayout) v.findViewById(R.id.point_adding_progressbar_layout);

        historyButton = (RelativeLayout)
                v.findViewById(R.id.point_adding_history_button);
        ((TextView) historyButton.findViewById(R.id.button_tab_selection_title)).setText(
                R.string.history_capital);
        historyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                historyTabClicked();
            }
        });
        selectedTab = historyButton.findViewById(R.id.button_tab_selection_selected);
        selectedTab.setVisibility(View.VISIBLE);

        mapButton = (RelativeLayout)
                v.findViewById(R.id.point_adding_map_button);
        ((TextView) mapButton.findViewById(R.id.button_tab_selection_title)).setText(
                R.string.map_capital);
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapTabClicked();
            }

        });

        favouritesButton = (RelativeLayout)
                v.findViewById(R.id.point_adding_favourites_button);
        ((TextView) favouritesButton.findViewById(R.id.button_tab_selection_title)).setText(
                R.string.favourites_capital);
        favouritesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                favouriteTabClicked();
            }
        });

        environmentButton = (RelativeLayout) v
                .findViewById(R.id.point_adding_environment_button);
        // The environment tab exists only for STOP_FOR_EOS, STOP_FOR_PUSH and
        // NewStopForUserMessage; for other types it keeps its layout visibility and gets no
        // listener.
        if ("STOP_FOR_EOS".equals(pointType)
                || "STOP_FOR_PUSH".equalsIgnoreCase(pointType)
                || "NewStopForUserMessage".equalsIgnoreCase(pointType)) {
            ((TextView) environmentButton.findViewById(R.id.button_tab_selection_title))
                    .setText(R.string.environment_capital);
            environmentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!GlobalDataManager.getInstance().locationServicesEnabled()) {
                        showLocationServiceDisabledDialog();
                    } else {
                        environmentTabClicked();
                    }
                    // The tab choice is stored as an app preference even when location services
                    // are off.
                    ProfileManager.getInstance().setAppPreference(
                            "CONNECTIONS_DEPARTURES_SELECTED_TAB", "environment");
                }
            });

            environmentButton.setVisibility(View.VISIBLE);
        }

        // Text watcher that drives typing mode; only afterTextChanged does work.
        pointTextWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Nothing
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Cancels a request still waiting, so fast typing sends one query. Example: typing
                // Ha then Hau within 200 ms sends only the Hau request.
                odvSuggestHandler.removeCallbacks(odvSuggestRunnable);
                // Matches from an older query are dropped so they are not mixed into the next
                // result.
                responseList.clear();

                if (textView.getText().length() > 0) {
                    // A programmatic setText of a chosen point's name sets isOdvSelected first;
                    // this branch swallows that one change and resets the flag instead of
                    // searching.
                    if (!isOdvSelected) {
                        matchTextWithHistory();
                        switchToInputSuggestionListMode();
                        odvSuggestHandler.postDelayed(odvSuggestRunnable, 200);
                    } else {
                        isOdvSelected = false;
                    }
                } else if (textView.getText().length() <= 0) {
                    // Clearing the field drops the selection and returns to the tabs.
                    isOdvSelected = false;
                    switchToDefaultLayoutMode();
                    point = null;
                }
            }
        };

        // History list, then map, then header: refreshHeader attaches pointTextWatcher, so the
        // watcher must exist before it runs.
        setUpHistoryOdvList(v, R.id.point_adding_favourites_list_view);

        setUpMapLayout(v, R.id.point_adding_map_layout);
        mapFragment.setToolTipListener(this);

        // Puts the stored point or the hint for this point type into the field before listening
        // for changes.
        refreshHeader();
    }

    /** This method handles the click on the "map" tab */
    private void mapTabClicked() {
        historyFavouriteListView.setVisibility(View.GONE);
        mapLayout.setVisibility(View.VISIBLE);
        if ((RelativeLayout) selectedTab.getParent() != mapButton) {
            progressBar.setVisibility(View.GONE);
            selectedTab.setVisibility(View.INVISIBLE);
            selectedTab = mapButton.findViewById(R.id.button_tab_selection_selected);
            selectedTab.setVisibility(View.VISIBLE);
        }
    }

    /** Match input with data from ProfileManager. Result is used for immediate match of input */
    public void matchTextWithHistory() {

        // Case is ignored by lower-casing both the query and each entry's name and place.
        String textSearched = textView.getText().toString().toLowerCase();

        ArrayList<Odv> searchableOdvs = ProfileManager
                .getInstance(getActivity().getApplicationContext())
                .getLastOdvs();

        historyMatchedOdvs.clear();

        // A null name or place counts as empty, and an empty query would match every entry.
        for (Odv odv : searchableOdvs) {
            String name = "";
            if (odv.getNameWithoutPlatform() != null) {
                name = odv.getNameWithoutPlatform().toLowerCase();
            }
            String placeName = "";
            if (odv.getPlaceName() != null) {
                placeName = odv.getPlaceName().toLowerCase();
            }

            // Prefix match on either field. Example: query sch matches name Schlossplatz or place
            // Schorndorf.
            if ((name.startsWith(textSearched) || placeName.startsWith(textSearched))) {

                // STOP_FOR_EOS and STOP_FOR_PUSH accept stop or any_stop, the
                // NewStopForUserMessage types accept only stop, Departure, Destination and Origin
                // accept all; any other point type, Via included, collects no history matches.
                if (pointType.equals("STOP_FOR_EOS") || "STOP_FOR_PUSH".equalsIgnoreCase(pointType)) {
                    if ("stop".equalsIgnoreCase(odv.getType()) || "any_stop".equalsIgnoreCase
                            (odv.getType())) {
                        historyMatchedOdvs.add(odv);
                    }
                } else if ("NewStopForUserMessage".equalsIgnoreCase(pointType) || "NewStopForUserMessage2".equalsIgnoreCase
                        (pointType)) {
                    if ("stop".equalsIgnoreCase(odv.getType())) {
                        historyMatchedOdvs.add(odv);
                    }
                } else if ("Departure".equalsIgnoreCase(pointType) || "Destination"
                        .equalsIgnoreCase(pointType) || "Origin".equalsIgnoreCase(pointType)) {
                    historyMatchedOdvs.add(odv);
                }
            }
        }
        // History matches are shown at once, before the server answers, and sorted by type rank
        // then place and name.
        Collections.sort(historyMatchedOdvs, new HistoryMatchedListComparator());
        odvSuggestListAdapter.clear();
        // A copy goes to the adapter so the next clear of historyMatchedOdvs does not empty the
        // visible list.
        odvSuggestListAdapter.setOdvList((List<Odv>) historyMatchedOdvs.clone());
        odvSuggestListAdapter.notifyDataSetChanged();

        // Stale server matches are dropped so only answers to the current query are combined
        // later.
        responseList.clear();
        odvList.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAborted(HttpRequest request) {
        if (!isAdded()) return;
        // The header carries the request's return code, and the message comes from ErrorHelper for
        // that code.
        showServerErrorDialog(0, "ERROR_SERVER:" + request.getReturnCode(),
                              ErrorHelper.getErrorMessage(getContext(), request.getReturnCode()));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only the main activity is told of section 20; the EOS picker activity is not.
        if (activity instanceof StuttgartJourneyPlannerMainActivity) {
            ((StuttgartJourneyPlannerMainActivity) activity).onSectionAttached(20);

        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the location progress dialog stops listening, so no stop finder request
        // follows.
        GlobalDataManager.getInstance().removeLocationListener(currentPositionListener, false);
        Log.e("KA", "Cancel button is clicked");
    }

    @Override
    public void onClick(View v) {
        // Rows of the suggestion list; SECTION rows or other views are ignored. Choosing a row
        // drops any earlier current-location marker.
        if (v instanceof OdvView) {
            GlobalDataManager.getInstance().removeGlobalValue("CurrentLocationUsed");
            submitOdv(((OdvView) v).getOdv());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        // Arguments are required: POINT_TYPE sets the flow, the rest is passed on to departure
        // screens; DepartureDate may be absent and then stays null.
        pointType = getArguments().getString("POINT_TYPE");
        isArrival = getArguments().getBoolean("isArrival");
        didUpdateDate = getArguments().getBoolean("didUpdateDate");
        selectedDate = (Date) getArguments().getSerializable("DepartureDate");
        // Created here so the watcher and suggestion callbacks can use it before any view exists.
        responseList = new ArrayList<Odv>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_point_adding, container, false);
        initLayout(rootView);

        // Titles by point type; any type not listed gets the destination title unless the host is
        // the EOS picker.
        if (pointType.equals("Origin")) {
            ((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(R.string.Origin);
        } else if(pointType.equals("Departure")) {
            StuttgartJourneyPlannerMainActivity a = ((StuttgartJourneyPlannerMainActivity) getActivity());
            // The Departure flow creates these collections here because onNewDeparture and
            // onDepartureRequestFinished add to them without creating them.
            a.setActionBarTitle("Haltestelle");
            // The departure flow's collections are created here for the "Departure" point type;
            // determineNearbyStops creates stopsWithServingLines for the others.
            stopsWithServingLines = new ArrayList<>();
            departuresMap = new HashMap<>();
            possibleStops = new ArrayList<>();
        } else if(pointType.equals("Via")) {
            StuttgartJourneyPlannerMainActivity a = ((StuttgartJourneyPlannerMainActivity) getActivity());
            a.setActionBarTitle(R.string.ueber);
        } else if("STOP_FOR_PUSH".equals(pointType) || "NewStopForUserMessage".equals(pointType)) {
            ((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(R.string.fragment_notification_service_select_stop);
        } else if(!(getActivity() instanceof EOSPointPickerActivity)) {
            ((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(R.string.Destination);
        }
        return rootView;
    }

    @Override
    public void onDepartureRequestFinished(int count) {
        // departuresMap is keyed by stop ID, so its size counts distinct stops. With more than one
        // stop the fragment asks each candidate for serving lines and waits for all answers; with
        // none nothing happens.
        if (departuresMap.keySet().size() > 1) {
            for (Odv stop : possibleStops) {
                ServingLinesRequest servingLinesRequest = new ServingLinesRequest(stop, this);
                if (selectedDate != null)
                    servingLinesRequest.setDepartureTime(selectedDate.getTime());
                servingLinesRequest.start();
            }
        } else if (departuresMap.keySet().size() == 1) {
            // With exactly one stop, departures are shown directly for the selected point.
            mainActivity.hideProgressDialog();

            // -1 stands for no time; the selected date is passed only if the user changed it.
            long date = -1;

            if (didUpdateDate && selectedDate != null)
                date = selectedDate.getTime();

            ProfileManager.getInstance(getActivity()).updateLastOdv(point);
            // Create new DeparturesList Fragment
            DeparturesListFragment fragment = new DeparturesListFragment();
            Bundle b = new Bundle();
            b.putSerializable("DepartureStop", point);
            b.putBoolean("isArrival", isArrival);
            b.putBoolean("didUpdateDate", didUpdateDate);
            b.putSerializable("TripDate", selectedDate);
            fragment.setArguments(b);
            // The helper is given the new fragment, so the departures it requests go to that
            // fragment, which is added on top right after.
            departureHelper = new DepartureHelper(getActivity(), fragment);
            departureHelper.requestDeparturesWithoutAssignedStops(point, date, isArrival, -1);
            mainActivity.addFragment(fragment, 1);
        }
    }

    @Override
    public void onDepartureError(int errorCode) {// Unused
    }

    @Override
    protected void onErrorDialogRetryClicked(String errorHeader) {

        if (!isAdded()) return;

        int errorCode;

        // Retry maps the header to an error code only for the case where the network is still
        // down: -2 for no network, -99 otherwise.
        if ("ERROR_NO_NETWORK".equalsIgnoreCase(errorHeader)) {
            errorCode = -2;
        } else {
            errorCode = -99;
        }

        // With network the last query is repeated after 500 ms in suggestion mode.
        if(isNetworkAvailable()) {
            switchToInputSuggestionListMode();
            odvSuggestHandler.postDelayed(odvSuggestRunnable, 500);
        } else {
            showServerErrorDialog(0, "ERROR_SERVER:" + errorCode, ErrorHelper
                    .getErrorMessage(getContext(), errorCode));
        }
    }

    /**
     * Long press asks to delete the entry from history; after deletion the history list is
     * rebuilt.
     */
    protected void onHistoryFavouriteItemLongClicked(final Odv odv) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
        builder1.setMessage(odv.getName());
        builder1.setPositiveButton(getResources().getString(R.string.delete),
                                   new AlertDialog.OnClickListener() {
                                       @Override
                                       public void onClick(DialogInterface dialog, int which) {
                                           // Only stored history is changed; favourites are not
                                           // touched.
                                           ProfileManager.getInstance().removeLastOdv(odv);
                                           reloadOdvList();
                                       }

                                   }).show();
    }

    @Override
    public void onNewDeparture(Departure dp) {
        //put Stop and Departures into a HashMap
        Odv stop = dp.getDeparturePoint();

        // Groups departures by stop ID. Example: d1 at S1, d2 at S2, d3 at S1 gives S1 with [d1,
        // d3] and S2 with [d2], and S1 and S2 are added once each to possibleStops.
        ArrayList<Departure> departures = new ArrayList<Departure>();

        //If the stop is already an entry, get the departures and remove it
        //else add the stop to the stop list
        if (departuresMap.containsKey(stop.getID()))
            departures = departuresMap.remove(stop.getID());
        else
            possibleStops.add(stop);

        // The list is removed and put back under the same key, so order in the map does not matter
        // here.
        departures.add(dp);

        departuresMap.put(stop.getID(), departures);
    }

    @Override
    public void onOdvSuggestError(String message, String detailMessage) {
        if (!isAdded()) {
            return;
        }

        // Maps the detail text to a code: no connection to server -2, HTTP 4xx -400, parsing error
        // -4, HTTP 5xx -500, anything else -99.
        int errorCode;
        if(getContext().getResources().getString(com.ixvatro.common.R.string.error_no_connection_to_server_header).equalsIgnoreCase(detailMessage)) {
            errorCode = -2;
        } else if(context.getResources().getString(com.ixvatro.common.R.string.error_http4xx_header).equalsIgnoreCase(detailMessage)) {
            errorCode = -400;
        } else if(I18n.get("Error_Parsing.Header").equalsIgnoreCase(detailMessage)) {
            errorCode = -4;
        } else if(context.getResources().getString(com.ixvatro.common.R.string.error_http5xx_header).equalsIgnoreCase(detailMessage)) {
            errorCode = -500;
        } else {
            errorCode = -99;
        }

        // The dialog is only shown when an error dialog object exists and is not already on
        // screen.
        if (errorDialog != null && !errorDialog.isShowing()) {
            showServerErrorDialog(0, "ERROR_SERVER", ErrorHelper
                    .getErrorMessage(getContext(), errorCode));
        }
    }

    @Override
    public void onOdvSuggestFinished() {

        // Update UI with data from request
        Activity activity = getActivity();
        // The callback can come after the fragment left its activity; then there is nothing to
        // update.
        if (activity == null) {
            return;
        }
        // View changes are posted with runOnUiThread so they run on the UI thread.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (!isAdded()) return;

                // No server matches: the list is hidden and the no-result text shown, even if
                // history matches were listed.
                if (responseList == null || responseList.size() == 0) {

                    Log.e("KA", "No Result");

                    odvList.setVisibility(View.GONE);
                    noResultText.setVisibility(View.VISIBLE);
                    return;
                }

                // Merges history matches and server matches into the segmented list before it
                // replaces the adapter content.
                createSegmentedSuggestList();

                noResultText.setVisibility(View.GONE);
                odvSuggestListAdapter.clear();
                odvSuggestListAdapter.setOdvList((List<Odv>) segmentedSuggestList.clone());
                odvSuggestListAdapter.notifyDataSetChanged();

                // Cleared after use so the next query starts empty.
                responseList.clear();
                odvList.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onOdvSuggestNewMatch(String query, Odv m) {

        Log.e("KA", "newMatch");

        // For the user-message stop flows, non-stop matches are dropped as they arrive.
        if (pointType.equalsIgnoreCase("NewStopForUserMessage") ||
                pointType.equals("NewStopForUserMessage2")) {
            if (!m.getType().equals("stop")) {

                return;
            }
        }
        // Matches are only collected here; the list is rebuilt once in onOdvSuggestFinished.
        responseList.add(m);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home arrow acts like the back button.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The keyboard and any progress dialog are closed when the fragment leaves the screen.
        closeSoftKeyboard();
        mainActivity.hideProgressDialog();
    }

    @Override
    public void onResponseReceived(HttpRequest request) {

        // Three kinds of answer arrive here: stop finder results (from the location icon, nearby
        // search or a stop choice), serving-lines results (one per candidate stop), and anything
        // else, which is ignored.
        if (request instanceof StopFinderRequest) {

            final StopFinderRequest stopFinderRequest = (StopFinderRequest) request;

            // Departure flow: more than one matching stop opens the stop selection, otherwise the
            // point is saved as departure stop and the main fragment opens.
            if (pointType.equalsIgnoreCase("Departure")) {
                possibleStops = stopFinderRequest.getPossibleMatches();

                //If stopfinder request returns more than one stop go to selection fragment
                if (possibleStops.size() > 1) {

                    // Create new Fragment
                    DepartureStopSelectingFragment fragment = new DepartureStopSelectingFragment();
                    Bundle b = new Bundle();
                    b.putSerializable("DepartureStop", point);
                    b.putSerializable("PossibleStops", possibleStops);
                    b.putSerializable("DepartureDate", selectedDate);
                    b.putBoolean("isArrival", isArrival);
                    b.putBoolean("didUpdateDate", didUpdateDate);
                    fragment.setArguments(b);


                    // The progress dialog shown by requestDepartures is closed before the
                    // selection fragment is added.
                    mainActivity.hideProgressDialog();
                    mainActivity.addFragment(fragment);

                } else {
                    // Show departures for the stop
                    if (!pointType.equals("Via")) {
                        GlobalDataManager.getInstance().saveGlobalValue("Departure", point);
                        mainActivity.openMainFragmentInStack();
                    } else {
                        textView.setText(point.getFullName());
                    }
                }

            } else if (pointType.equalsIgnoreCase("STOP_FOR_EOS") ||
                    "STOP_FOR_PUSH".equalsIgnoreCase(pointType) ||
                    "NewStopForUserMessage".equalsIgnoreCase(pointType)) {

                // Stop-picking flows list the nearby stops in the history list, compared to the
                // current location held by the base fragment.
                final ArrayList<Odv> nearStops = stopFinderRequest.getPossibleMatches();

                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (!isAdded()) return;
                        progressBar.setVisibility(View.GONE);
                        historyAdapter.clear();
                        // The adapter uses odvToCompare with the current location; the history tab
                        // resets it to null.
                        historyAdapter.odvToCompare = currentLocation;
                        for (int i = 0; i < nearStops.size(); i++) {
                            historyAdapter.addHistoryFavouriteOdv(nearStops.get(i));
                        }
                        historyAdapter.notifyDataSetChanged();
                        historyFavouriteListView.setAdapter(historyAdapter);
                        // The list height is set from its rows after the data changes.
                        ResourceUtil.setListViewHeightBasedOnChildren(historyFavouriteListView);
                        historyFavouriteListView.setVisibility(View.VISIBLE);
                    }

                });
            } else {
                // Other point types come from the current-location icon: the first match becomes
                // the point, typed current_location so it is kept out of history; no match means
                // the position is outside the covered area.
                ArrayList<Odv> odvList = stopFinderRequest.getPossibleMatches();

                if (odvList.size() > 0) {
                    final Odv odv = odvList.get(0);

                    // Submit the first match as the current location
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (!isAdded()) return;
                            closeSoftKeyboard();
                            // The type is set before submitOdv, which skips the history update for
                            // current_location.
                            odv.setType("current_location");
                            submitOdv(odv);
                        }
                    });
                } else {
                    showInformationDialog(getResources().getString(R.string.gps_error_outside_vvs_area));
                }
            }
        } else if(request instanceof ServingLinesRequest) {
            // possibleStops must be set when this arrives: the coord response or the Departure
            // setup creates it.
            Odv stop = ((ServingLinesRequest) request).getStopWithServingLines();
            // Nothing is collected when there is no candidate stop. stopsWithServingLines is
            // created in onCreateView for "Departure" and anew for each coord request.
            if (possibleStops.size() > 0) {

                // Add a possible MOT of the serving line to the Odv object
                // (to draw matching Image in SelectionView)
                for (Line servingLine : stop.getServingLines()) {
                    // Each means-of-transport type of the serving lines is added once to the stop,
                    // for the icons in the selection view.
                    if (!stop.getAvailableMots().contains(servingLine.getMotType())) {
                        stop.addAvailableMot(servingLine.getMotType());
                    }
                }

                //add the stop with serving lines to the possible stop list
                stopsWithServingLines.add(stop);

                // The last outstanding answer opens the selection. Example: three candidates open
                // DepartureStopSelectingFragment on the third response, with the three stops in
                // arrival order.
                if (stopsWithServingLines.size() == possibleStops.size()) {
                    // Create new Fragment
                    DepartureStopSelectingFragment fragment = new DepartureStopSelectingFragment();
                    Bundle b = new Bundle();
                    b.putSerializable("DepartureStop", point);
                    b.putSerializable("PossibleStops", stopsWithServingLines);
                    b.putSerializable("DepartureDate", selectedDate);
                    b.putBoolean("isArrival", isArrival);
                    b.putBoolean("didUpdateDate", didUpdateDate);
                    fragment.setArguments(b);

                    mainActivity.hideProgressDialog();
                    mainActivity.addFragment(fragment);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SJPStateManager.getInstance().changeToState("PointAddingFragment");

        // Via is stored as a ViaPoint wrapper, other types as a plain Odv; whatever is stored
        // under the key becomes the current point.
        if (pointType.equalsIgnoreCase("Via")) {
            ViaPoint via1 = (ViaPoint) GlobalDataManager.getInstance().getGlobalValue(pointType);
            if (via1 != null)
                point = via1.getPoint();
        } else {
            point = (Odv) GlobalDataManager.getInstance().getGlobalValue(pointType);
        }


        // isOdvSelected is set before setText so the watcher swallows this change instead of
        // starting a search.
        if (point != null) {
            isOdvSelected = true;
            textView.setText(point.getFullName());
        }

        // The whole text is selected so typing replaces the shown name.
        textView.requestFocus();
        textView.selectAll();
        textView.setCursorVisible(true);
        // The keyboard is opened 200 ms later, and only if the fragment is still added then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                openSoftKeyboard(textView);
            }
        }, 200);
    }

    @Override
    public void onContentUpdate(HttpRequest request) {// Unused
    }

    @Override
    public void onTooltipClicked(Tooltip tooltip) {
        // For the via and user-message stop flows a tooltip tap picks its point; other types leave
        // the tap to the map fragment.
        if (pointType.equalsIgnoreCase("Via") || pointType.equalsIgnoreCase
                ("NewStopForUserMessage") || pointType.equalsIgnoreCase("NewStopForUserMessage2")) {
            // The map's current type defaults to stop when it has none.
            if (mapFragment.currentOdvType == null) {
                mapFragment.currentOdvType = "stop";
            }
            submitOdv(tooltip.getOdv());
            // The type is applied to point after submitOdv has run.
            point.setType(mapFragment.currentOdvType);
            return;
        }
        mapFragment.onTooltipClicked(tooltip);
    }

    @Override
    public void onTooltipOpened(Tooltip tooltip) {
        mapFragment.onTooltipOpened(tooltip);
    }

    private void openSoftKeyboard(View view) {
        // Skipped when the delayed call runs after the fragment is gone, since getActivity would
        // be null.
        if (isAdded()) {
            ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void pauseDialogDoneButtonClicked(String min) {
        // min must be a decimal integer string, or Integer.valueOf throws NumberFormatException.
        // Example: 5 sets the duration to 5 and the label to 5 min.
        intermissionDuration = Integer.valueOf(min);
        ((TextView) intermissionButton.findViewById(R.id.button_white_background_light_right_text))
                .setText(min + " min");
    }

    /** Refreshes hint adapt settings (default/previously selected OD) */
    private void refreshHeader() {
        // The watcher is detached first so this setText does not count as user input.
        textView.removeTextChangedListener(pointTextWatcher);
        if (point != null) {
            textView.setText(point.getFullName());
        } else {
            textView.setText("");
            // Hints by type: Origin and Departure share the origin hint, Via and the three
            // stop-picking types have their own, and all others get the destination hint.
            if (pointType.equals("Origin") || pointType.equals("Departure")) {
                textView.setHint(getResources().getString(R.string.Origin));
            } else if (pointType.equalsIgnoreCase("Via")) {
                textView.setHint(getResources().getString(R.string.ueber));
            } else if (pointType.equals("STOP_FOR_EOS") ||
                    "STOP_FOR_PUSH".equalsIgnoreCase(pointType) ||
                    "NewStopForUserMessage".equalsIgnoreCase(pointType)
                    ) {
                textView.setHint(getResources().getString(R.string.stop));
            } else
                textView.setHint(getResources().getString(R.string.Destination));

        }

        // Add onTextChanged to register changed location

        textView.addTextChangedListener(pointTextWatcher);
    }

    /** Reloads values of the history and favorit list */
    protected void reloadOdvList() {

        // Failures while loading are logged and swallowed, leaving the list as it was.
        try {
            ArrayList<Odv> historyOdvs = ProfileManager.getInstance(getActivity().getApplicationContext()).getLastOdvs();

            ArrayList<FavoriteOdv> favouritesOdvs = ProfileManager
                    .getInstance(getActivity().getApplicationContext()).getFavoriteOdvs();
            reloadOdvList(favouritesOdvs, historyOdvs);
        } catch (Exception e) {
            com.ixvatro.common.hermes.Log.e("ERROR", "reloadOdvList()" + e.getMessage());
        }
    }

    /** Fills history and favourite list with the saved input and favourites */
    protected void reloadOdvList(ArrayList<FavoriteOdv> favourites, ArrayList<Odv> history) {

        // Clears and refills the adapter from the history list alone; the filter matches
        // historyTabClicked, so Departure and the stop-picking types keep only stop and any_stop
        // entries.
        historyAdapter.clear();

        for (Odv odv : history) {
            if ((pointType.equalsIgnoreCase("Departure") ||
                    pointType.equalsIgnoreCase("NewStopForUserMessage") ||
                    pointType.equalsIgnoreCase("STOP_FOR_EOS") ||
                    "STOP_FOR_PUSH".equalsIgnoreCase(pointType))) {

                if (odv.getType().equals("stop") || odv.getType().equals("any_stop")) {
                    historyAdapter.addHistoryFavouriteOdv(odv);

                }
            } else {
                historyAdapter.addHistoryFavouriteOdv(odv);
            }


        }
    }

    private void requestDepartures(boolean clearDepartures) {
        // Request new data from server
        Log.v("DepartureFragment", "Requesting departures...");

        // Removes any departures stored from an earlier request before the new stop lookup starts.
        GlobalDataManager.getInstance().removeGlobalValue("Departures");

        // The progress dialog is shown only when the caller asks for clearing, which submitOdv
        // always does.
        if (clearDepartures)
            mainActivity.showProgressDialog();

        // Request new data from server
        requestDeparturesFromStop();

    }

    /**
     * Fires a StopFinderRequest for the selected point.
     */
    private void requestDeparturesFromStop() {
        // Without a selected point no request is sent; the answer goes to onResponseReceived.
        if (point != null) {
            StopFinderRequest stopFinderRequest = new StopFinderRequest(point,
                                                                        point.getMapName(), true,
                                                                        this);
            stopFinderRequest.start();
        }
    }

    /** Requests possible matches for the users input from the server. */
    public void requestPossibleMatches() {

        String textSearched = textView.getText().toString();

        // Stop-picking flows query stops only; other types query every point kind.
        if ("STOP_FOR_EOS".equalsIgnoreCase(pointType) ||
                "STOP_FOR_PUSH".equalsIgnoreCase(pointType) ||
                "NewStopForUserMessage".equalsIgnoreCase(pointType) ||
                "NewStopForUserMessage2".equalsIgnoreCase(pointType)) {
            odvSuggest.requestOnlyStopMatches(textSearched);
        } else {
            odvSuggest.requestMatches(textSearched);
        }
    }

    /**
     * Initialize the ListTabsView and apply all the click listeners
     * to the corresponding ListView and Buttons
     *
     * @param v
     *         The corresponding view of the fragment
     * @param listViewId
     *         The corresponding id of the ListView
     */
    private void setUpHistoryOdvList(View v, int listViewId) {

        // Row clicks and long clicks come from the adapter's listeners, not from the ListView item
        // callbacks.
        historyFavouritesClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                historyFavouriteOdvClicked(v);
            }
        };

        // Creating the listView, which will be initialized after the tabsLayout
        historyFavouriteListView = ((ListView) v.findViewById(listViewId));

        // Initialize HistoryAdapter
        historyAdapter = new SJPOdvListAdapter(getActivity(), R.layout.odv_view_favourite);
        // Apply click and longclick listener to the HistoryAdapter
        historyAdapter.setViewOnClickListener(historyFavouritesClickListener);
        historyAdapter.setViewOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (v instanceof OdvView) {
                    Odv odv = ((OdvView) v).getOdv();
                    PointAddingFragment.this.onHistoryFavouriteItemLongClicked(odv);
                }
                // Returning false leaves the long click unconsumed after the delete dialog is
                // shown.
                return false;
            }

        });
        // Set the Adapter to the historyListView
        historyFavouriteListView.setAdapter(historyAdapter);

        // Fills the adapter with stored history right after it is created.
        reloadOdvList();
    }

    /**
     * Adds the MapFragment to the mapLayout.
     *
     * @param v
     *         The corresponding view of the fragment.
     * @param layoutId
     *         The corresponding id of the mapLayout.
     */
    private void setUpMapLayout(View v, int layoutId) {
        mapLayout = (FrameLayout) v.findViewById(layoutId);

        // The map fragment is told the point type and that it was opened from point selection
        // before it is added.
        mapFragment = new MapFragment();
        mapFragment.pointType = pointType;
        mapFragment.isComingFromOdvSelection = true;

        // The map is added to mapLayout with a commit, so it is attached asynchronously; its
        // tooltip listener is set in initLayout.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(mapLayout.getId(), mapFragment, "mapFragment");
        transaction.commit();
    }

    protected void submitOdv(Odv odv) {

        // isOdvSelected is set first so text changes made below do not start a search.
        point = odv;
        isOdvSelected = true;

        // A via stays on this screen: its name is shown and the tabs return until the add button
        // commits it. The setText consumes the flag, so switchToDefaultLayoutMode does not write
        // the name again.
        if (pointType.equalsIgnoreCase("Via")) {
            textView.setText(odv.getFullName());
            switchToDefaultLayoutMode();
        } else {
            // Current-location points and departure stops are kept out of history here.
            if (!point.getType().equalsIgnoreCase("current_location") && !pointType
                    .equalsIgnoreCase("Departure"))
                ProfileManager.getInstance(getActivity()).updateLastOdv(point);

            if (point != null) {
                closeSoftKeyboard();

                // Origin, Destination and Departure save the point under their key and return to
                // the main fragment.
                if ("Destination".equalsIgnoreCase(pointType) || "Origin".equalsIgnoreCase(
                        pointType) ||
                        "Departure".equalsIgnoreCase(pointType)) {
                    GlobalDataManager.getInstance().saveGlobalValue(pointType, point);
                    mainActivity.openMainFragmentInStack();
                } else {
                    // The user-message flows store the point and pop one or two fragments, the
                    // second stage storing under the first-stage key.
                    if ("NewStopForUserMessage".equalsIgnoreCase(pointType)) {
                        GlobalDataManager.getInstance().saveGlobalValue(pointType, point);
                        mainActivity.goBackOnFragmentStack();
                    } else if ("NewStopForUserMessage2".equalsIgnoreCase(pointType)) {
                        GlobalDataManager.getInstance().saveGlobalValue("NewStopForUserMessage", point);
                        mainActivity.goBackOnFragmentStack();
                        mainActivity.goBackOnFragmentStack();
                    } else {
                        // Other types look up departures: a stop goes to the stop finder with
                        // saved filters removed, any other point first looks for nearby stops.
                        if (point.getType().equals("stop") || point.getType().equals("any_stop")) {
                            // Show departures for the stop
                            GlobalDataManager.getInstance().removeGlobalValue("Filters");
                            requestDepartures(true);
                        } else {
                            determineNearbyStops();
                        }
                    }
                }
                // This listener should only be active, if the route planning is triggered from the EOS detail view.
                if (this.getActivity() instanceof EOSPointPickerActivity) {
                    ((EOSPointPickerActivity) this.getActivity()).returnResult(point);
                }
            }
        }
    }

    /**
     * Change the layout to the default panel mode. The default panels shows, the full size history
     * list with its button and the map below. This mode is used to show the history odvs and the local map.
     */
    private void switchToDefaultLayoutMode() {
        // The name of a chosen point is written back only while the selection flag is still set,
        // then the history list is refreshed.
        defaultPanelLayout.setVisibility(View.VISIBLE);
        stopSuggestPanel.setVisibility(View.GONE);
        if (point != null && isOdvSelected) {
            textView.setText(point.getFullName());
        }
        reloadOdvList();
    }

    /**
     * Change the layout to the input history / suggestions panel mode. This panel is
     * used when the user types input in the searchbar. All result will be shown in a list view
     */
    private void switchToInputSuggestionListMode() {
        // The suggestion adapter is set each time this mode starts, so the list shows its current
        // contents.
        defaultPanelLayout.setVisibility(View.GONE);
        stopSuggestPanel.setVisibility(View.VISIBLE);
        odvList.setAdapter(odvSuggestListAdapter);
    }

    /**
     * Orders points by the rank of their type in odvTypeComparisonList, then by place name and
     * name without platform, ignoring case.
     */
    public class HistoryMatchedListComparator implements Comparator<Odv> {

        @Override
        public int compare(Odv m1, Odv m2) {

            // A type outside the list gets index -1 and so sorts before loc.
            int m1OdvId = odvTypeComparisonList.indexOf(m1.getType());
            int m2OdvId = odvTypeComparisonList.indexOf(m2.getType());

            if (m1OdvId > m2OdvId) {
                return 1;
            } else if (m1OdvId < m2OdvId) {
                return -1;
            } else {
                // Null parts become the text null when concatenated. Example: Stuttgart
                // Hauptbahnhof sorts before Stuttgart Rotebühlplatz.
                String compareString1 = m1.getPlaceName() + " " + m1.getNameWithoutPlatform();
                String compareString2 = m2.getPlaceName() + " " + m2.getNameWithoutPlatform();

                return compareString1.compareToIgnoreCase(compareString2);
            }
        }
    }
}
