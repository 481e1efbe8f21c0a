/*
 * Shows the stop list of one transit line, reached either from a line search or from a trip result
 * leg, and moves vehicle markers along the stop rows as live positions arrive. onCreateView starts
 * a LineStopsRequest; its answer goes through onResponseReceived into initLineStops, which filters
 * the stops into passedStops and builds one row per stop whose view id is its index. Once the rows
 * are laid out, the global-layout listener records row tops, adds one marker ImageView per vehicle
 * with the row index as its id, and starts a 3-second VelocRequest polling loop. Each vehicle
 * answer merges into vehiclesPositions, drops vehicles that are no longer reported, and then
 * either rebuilds every marker or animates the ones that moved and rewrites the time text of the
 * affected rows. A refresh state string is kept in GlobalDataManager under a key chosen by the
 * entry point, so a recreated view can pick up vehicle data again.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Veloc;
import com.ixvatro.efa.http.linestop.LineStopsRequest;
import com.ixvatro.efa.http.linestop.LineTripStopsRequest;
import com.ixvatro.efa.http.rop.ROPRequest;
import com.ixvatro.efa.http.veloc.VelocRequest;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPStateManager;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPViewFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Every request answer arrives in onResponseReceived and is dispatched by request type. Rows in
 * scrollViewContainer and markers in animationContainer share one id scheme: the index of the stop
 * in passedStops.
 */
public class LineStopSequenceFragment extends SJPFragment implements IHttpListener {

    /**
     * Gates the polling request and picks the branch in onResponseReceived: while false, a vehicle
     * answer only replaces vehiclesPositions and touches no views; while true, the markers on
     * screen are updated.
     */
    boolean isAutoRefreshActive;
    boolean isComingFromTripResult;

    /**
     * Holds one entry per vehicle known to the layout, matched across answers by vehicle id
     * ignoring case; each entry keeps the row index it sits on and the one it came from.
     */
    private final ArrayList<VehiclePositionOnLayout> vehiclesPositions = new ArrayList<VehiclePositionOnLayout>();
    /**
     * The stops that are actually shown; index i is the id of row i and of any marker on that row.
     */
    private ArrayList<Odv> passedStops = new ArrayList<Odv>();
    // position on layout
    private final ArrayList<Integer> stopsTopPoisitionOnLayout = new ArrayList<Integer>();

    /**
     * Header views, looked up in initLayout and filled by initLineDetails and
     * refreshVehicleLocation.
     */
    private TextView headerLineNumber;
    private TextView headerLineDesc;
    private TextView headerRefreshUpdateTime;
    private ImageView headerMotIcon;

    private LinearLayout scrollViewContainer;
    private RelativeLayout animationContainer;
    private RelativeLayout rootView;
    /**
     * Set in onDestroyView. Because the instance is retained, passedStops survives, and on the
     * next initLayout the rows are rebuilt from it straight away.
     */
    boolean doNotRemoveStops = false;
    /**
     * Drawable used for every marker, picked from the transport mode in initLineDetails.
     */
    protected int velocVehicleDrawable;
    protected int leftMarginForVehicle;
    /**
     * Marker height measured at default density, so it is in the same units as rowHeight. Top
     * margin is row top + dpToPx((rowHeight - vehicleheight) / 2); for example a height of 25
     * gives (45 - 25) / 2 = 10 dp, which is 20 px at density 2. Integer division means a height of
     * 24 also gives 10.
     */
    int vehicleheight;
    int rowHeight = 45;

    private RelativeLayout pleaseWaitProgressBar;
    private LinearLayout mapButton;
    private LayoutInflater inflater;

    private PartialTrip partialTrip;
    private Line lineStopSequence;
    private ImageView autorefreshToggle;

    private Line line;

    private ProgressDialog ropProgressDialog;

    /**
     * When true, the next vehicle answer removes and redraws all markers instead of animating
     * them. It is set on resume and when auto refresh is switched on, and cleared by
     * reloadVehiclesPositions.
     */
    boolean refreshVehiclesOnLayout = false;

    /**
     * The stop whose serving lines are being requested; set before the ROPRequest starts so the
     * answer handler can fill it.
     */
    private Odv selectedStop;

    /**
     * Set true once the rows are built. The layout listener acts only while it is true and clears
     * it, so markers are placed once per rebuild and not on every layout pass.
     */
    boolean initState = false;
    private Odv currentStop;

    /**
     * Holds "Init" or "Refresh", or null when nothing was saved under the key. onPause sets
     * "Refresh", onDestroyView saves it, and onDestroy saves "Init" again.
     */
    private String refreshState = "Init";
    private String stateKeyText = "";
    /**
     * Created with the thread that builds the fragment, so the polling runnable runs on that
     * thread's looper.
     */
    final Handler handler = new Handler();
    /**
     * The runnable reposts itself on every run, whether or not auto refresh is on, so once started
     * only stopRequestTimer ends the loop; while the flag is off a tick only reschedules. The
     * request uses line, which is set by a stop or vehicle answer.
     */
    final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAutoRefreshActive) {
                new VelocRequest(line, LineStopSequenceFragment.this).start();
            }
            handler.postDelayed(refreshRunnable, 3000);
        }
    };

    /**
     * An aborted request changes nothing on screen.
     */
    @Override
    public void onAborted(HttpRequest request) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((StuttgartJourneyPlannerMainActivity) activity).onSectionAttached(0);
    }

    @Override
    public boolean onBackPressed() {
        // Leaves a flag under a shared key for whoever reads it next; returning false does not
        // consume the back press here.
        GlobalDataManager.getInstance().saveGlobalValue("LinesFragmentHideKeyboard", true);
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A retained instance keeps passedStops, vehiclesPositions and the trip and line objects
        // across configuration changes. onCreate is not run again, so the arguments below are read
        // only once.
        setRetainInstance(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Either LineInfo (from a line search) or PartialTrip together with isComingFromTripResult
        // is expected; initLineDetails dereferences the one chosen by that flag.
        partialTrip = (PartialTrip) getArguments().getSerializable("PartialTrip");
        isComingFromTripResult = getArguments().getBoolean("isComingFromTripResult", false);
        lineStopSequence = (Line) getArguments().getSerializable("LineInfo");
        currentStop = (Odv) getArguments().getSerializable("currentStop");

        inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Two separate keys keep the saved refresh state of the two entry points apart.
        if (isComingFromTripResult) {
            stateKeyText = "LineStopSequenceStateFromTrip";
        } else {
            stateKeyText = "LineStopSequenceStateFromLine";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the saved state is "Refresh", the view is being rebuilt after a pause. Auto refresh
        // is forced off so the vehicle answer takes the non-UI branch and only refills
        // vehiclesPositions, partialTrip and line before the rows exist.
        refreshState = (String) (GlobalDataManager.getInstance().getGlobalValue(stateKeyText));

        if (refreshState != null && refreshState.equals("Refresh")) {
            isAutoRefreshActive = false;
            initState = false;
            if (lineStopSequence != null) {
                new VelocRequest(lineStopSequence, this).start();

            } else if (partialTrip != null) {
                new VelocRequest(partialTrip, this).start();
            }
        }

        // rootView has to be assigned before initLayout, because initLayout looks up the map
        // button through the field and not through its parameter.
        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_linestopsequence, container, false);

        // Set actionbar title
        ((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(R.string.extended_line_title);
        
        // initLayout runs first because initLineDetails writes into the header views that
        // initLayout looks up.
        initLayout(rootView);
        initLineDetails();

        // requested once the rows' container exists, which the answer fills
        if (lineStopSequence != null) {
            new LineStopsRequest(lineStopSequence, true, this).start();

        } else if (partialTrip != null) {
            // if coming from TripResult
            new LineStopsRequest(partialTrip.getLine(), true, this).start();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Saving "Init" when the fragment is finally destroyed means a later instance with the
        // same key starts without the refresh path.
        refreshState = "Init";
        GlobalDataManager.getInstance().saveGlobalValue(stateKeyText, refreshState);
        Log.e("KA", "Fragment is destroyed");

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After onPause the state saved here is "Refresh", which the next onCreateView reads.
        doNotRemoveStops = true;
        GlobalDataManager.getInstance().saveGlobalValue(stateKeyText, refreshState);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.e("KA", "Fragment is detached");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar up arrow is handled the same way as the back key.
        if (id == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Polling is stopped but isAutoRefreshActive keeps its value, so onResume can start it
        // again.
        if (isAutoRefreshActive) {
            stopRequestTimer();
        }
        refreshState = "Refresh";

        GlobalDataManager.getInstance().saveGlobalValue("isAutoRefreshActive", isAutoRefreshActive);
    }

    @Override
    public void onResponseReceived(HttpRequest request) {
        // View changes in this branch are posted with runOnUiThread and checked with isAdded,
        // because the fragment may be gone by the time they run.
        if (request instanceof VelocRequest) {
            VelocRequest vr = (VelocRequest) request;
            final ArrayList<Veloc> vehicles = vr.getVehicles();
            final Activity activity = getActivity();

            if (isAutoRefreshActive) {
                // update vehicles
                for (Veloc v : vehicles) {
                    // If tripCode is not equal do nothing
                    if (partialTrip != null && partialTrip.getTripCode() != null &&
                            !partialTrip.getTripCode().equals(v.getTripCode())) {
                        continue;
                    }

                    boolean add = true;

                    // check if vehicle has not changed
                    for (VehiclePositionOnLayout vp : vehiclesPositions) {
                        if (vp.vehicle.getId().equalsIgnoreCase(v.getId())) {
                            vp.vehicle = v;
                            add = false;
                            break;
                        }
                    }

                    if (add) {
                        vehiclesPositions.add(new VehiclePositionOnLayout(v));
                    }
                }

                // remove old zombie vehicles
                for (final VehiclePositionOnLayout vp : new ArrayList<VehiclePositionOnLayout>(vehiclesPositions)) {

                    boolean remove = true;

                    // An entry is dropped when its id is missing from this answer's full vehicle
                    // list, not only from the trip-filtered part.
                    for (Veloc v : vehicles) {
                        if (vp.vehicle.getId().equalsIgnoreCase(v.getId())) {
                            remove = false;
                            break;
                        }
                    }

                    if (remove) {
                        vehiclesPositions.remove(vp);

                        // remove vehicle from the view
                        if (activity != null) activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (isAdded()) {
                                    // The marker is found by its id, which is its row index, and
                                    // removed; refreshDelayTimes is then called with the same
                                    // index twice to rewrite that row.
                                    animationContainer.removeView(animationContainer.findViewById(vp.position));
                                    refreshDelayTimes(vp.vehicle, vp.position, vp.position);
                                    Odv currentStop = null;

                                    // The position can be -1 or outside the list, so only a valid
                                    // index reads a stop.
                                    if (vp.position < passedStops.size() && vp.position >= 0) {
                                        currentStop = passedStops.get(vp.position);
                                    }

                                    if (currentStop != null && vp.position >= 0) {
                                        View stopView = scrollViewContainer.findViewById(vp.position);
                                        TextView time = (TextView) stopView.findViewById(R.id.line_stop_item_time);

                                        // Changes the shared Odv object in passedStops before its
                                        // time text is redrawn with the passed flag false.
                                        currentStop.setPlannedTime(0);

                                        SJPViewFactory.setPassedStopViewTimeText(vp.vehicle, time, currentStop, getActivity().getResources(), false, false);
                                        SJPViewFactory.updateVelocIcon((ImageView) stopView.findViewById(R.id.line_stop_item_additional_icon),
                                                partialTrip, line, false);
                                    }
                                }
                            }
                        });
                    }


                }

                // One UI pass per answer: a full marker rebuild after resume or after switching
                // auto refresh on, otherwise incremental moves.
                if (activity != null) activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (isAdded()) {
                            if (refreshVehiclesOnLayout) {
                                reloadVehiclesPositions();
                            } else {
                                refreshVehicleLocation();
                            }
                        }
                    }
                });
            } else {
                // With auto refresh off, the list is replaced wholesale with the vehicles that
                // have realtime data. A leg whose trip code is null matches neither condition, so
                // nothing is added in that case.
                vehiclesPositions.clear();
                // add vehicles
                for (Veloc v : vr.getVehiclesWithRealtime()) {
                    if (partialTrip != null && partialTrip.getTripCode() != null &&
                            partialTrip.getTripCode().equals(v.getTripCode())) {

                        vehiclesPositions.add(new VehiclePositionOnLayout(v));
                    } else if (partialTrip == null) {
                        vehiclesPositions.add(new VehiclePositionOnLayout(v));
                    }
                }

                // Adopts the trip and line carried by the request; the map button and the polling
                // loop use them later.
                this.partialTrip = ((VelocRequest) request).getPartialTrip();
                this.line = ((VelocRequest) request).getLine();
            }
        } else if (request instanceof LineStopsRequest) {
            initLineStops(request);
        } else if (request instanceof LineTripStopsRequest) {
            initLineStops(request);
        } else if (request instanceof ROPRequest) {
            // Serving-line answer: each line's transport mode is added to selectedStop once, each
            // line is added as a serving line, and then a StopDetailFragment for that stop is
            // added with index 1.
            StopDetailFragment fragment = new StopDetailFragment();
            Bundle bundle = new Bundle();

            for (Line line : ((ROPRequest) request).getLines()) {

                    if (!selectedStop.getAvailableMots().contains(line.getMotType())) {
                        selectedStop.addAvailableMot(line.getMotType());
                    }

                    selectedStop.addServingLine(line);
            }

            // The blocking dialog is closed before the new fragment is added.
            hideROPProgressDialog();

            bundle.putSerializable("DepartureStop", selectedStop);
            fragment.setArguments(bundle);
            mainActivity.addFragment(fragment, 1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isAutoRefreshActive) {
            // The first answer after a resume redraws every marker, since the row layout may have
            // changed while paused.
            refreshVehiclesOnLayout = true;
            startRequestTimer();
        }

        // Reports the stop-sequence screen state to the shared state manager.
        SJPStateManager.getInstance().changeToState(getResources().getString(R.string.state_manager_lines_stopsequence));

    }

    @Override
    public void onContentUpdate(HttpRequest request) {
    }

    private void initLayout(View view) {
        mapButton = (LinearLayout) rootView.findViewById(R.id.linestopsequence_map_button);

        mapButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MapFragment myMap = new MapFragment();
                Bundle args = new Bundle();

                // Nothing opens until a stop answer has set line. A missing description is taken
                // from the main stop sequence before the line is passed on.
                if (line != null) {
                    if (line.getDescription() == null) {
                        line.setDescription(line.getMainLineStopSequence().getDescription());
                    }
                    args.putSerializable("Line", line);
                    args.putSerializable("PartialTrip", partialTrip);
                    args.putSerializable("ActionBarTitle", getResources().getString(R.string.map_fragment_actionbar_title_line_map));
                    myMap.setArguments(args);
                    mainActivity.addFragment(myMap);
                }
            }
        });

        headerMotIcon = (ImageView) view.findViewById(R.id.linestopsequence_header_icon);
        headerLineNumber = (TextView) view.findViewById(R.id.linestopsequence_header_line_number);
        headerLineDesc = (TextView) view.findViewById(R.id.linestopsequence_header_line_description);
        headerRefreshUpdateTime = (TextView) view.findViewById(R.id.linestopsequence_header_refresh_time);

        autorefreshToggle = (ImageView) view.findViewById(R.id.linestopsequence_header_autorefresh);
        autorefreshToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ImageView imageView = (ImageView) v;

                // Switching on also sets refreshVehiclesOnLayout, so the first answer redraws all
                // markers; the first request goes out 3 s after the tap.
                if (isAutoRefreshActive) {
                    imageView.setImageResource(R.drawable.refresh_auto_off);
                    isAutoRefreshActive = false;
                    stopRequestTimer();
                    Toast.makeText(getActivity(), getResources().getString(R.string.auto_refresh_off), Toast.LENGTH_SHORT).show();
                } else {
                    imageView.setImageResource(R.drawable.refresh_auto_on);
                    isAutoRefreshActive = true;
                    refreshVehiclesOnLayout = true;
                    startRequestTimer();
                    Toast.makeText(getActivity(), getResources().getString(R.string.auto_refresh_on), Toast.LENGTH_SHORT).show();

                }
            }
        });

        pleaseWaitProgressBar = (RelativeLayout) view.findViewById(R.id.linestopsequence_please_wait_bar);

        scrollViewContainer = (LinearLayout) view.findViewById(R.id.linestopsequence_scrollview_container);
        // Runs on every layout pass of the container; the work is limited by initState to the
        // first pass after a rebuild.
        scrollViewContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (initState) {
                    Log.e("KA", "observer");
                    initState = false;

                    // Row tops are taken relative to scrollViewContainer and later used as marker
                    // top margins in animationContainer; rows that cannot be found are skipped.
                    stopsTopPoisitionOnLayout.clear();
                    for (int i = 0; i < passedStops.size(); i++) {
                        if (scrollViewContainer.findViewById(i) != null) {
                            stopsTopPoisitionOnLayout.add(scrollViewContainer.findViewById(i).getTop());
                        }
                    }

                    for (VehiclePositionOnLayout vp : vehiclesPositions) {
                        if (scrollViewContainer.findViewById(vp.position) == null) {
                            continue;
                        }
                        int stopRowTopPos = scrollViewContainer.findViewById(vp.position).getTop();
                        // Example: a row 900 px wide gives a left margin of 100 px.
                        leftMarginForVehicle = scrollViewContainer.findViewById(vp.position).getWidth() / 9;  // center of smallest Icon

                        ImageView vehicleImage = new ImageView(getActivity());
                        vehicleImage.setId(vp.position);
                        vehicleImage.setImageResource(velocVehicleDrawable);
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT
                        );
                        // -1 is RelativeLayout.TRUE, so the marker is anchored to the left edge
                        // before the margins apply.
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
                        layoutParams.leftMargin = leftMarginForVehicle;
                        layoutParams.topMargin = stopRowTopPos + dpToPx((rowHeight - vehicleheight) / 2);
                        vehicleImage.setLayoutParams(layoutParams);

                        animationContainer.addView(vehicleImage, layoutParams);
                    }

                    // Every rebuild ends with auto refresh switched on and polling started,
                    // whatever it was before; the toggle icon is not changed here.
                    isAutoRefreshActive = true;
                    startRequestTimer();
                }
            }
        });

        animationContainer = (RelativeLayout) view.findViewById(R.id.linestopsequence_scrollview_animation_container);

        // The bitmap is decoded scaled to default density (160), so its height is in dp-sized
        // pixels and can be subtracted from rowHeight.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
        vehicleheight = BitmapFactory.decodeResource(getResources(), R.drawable.u_veloc, opt).getHeight();
        // Only a view recreated with the retained instance rebuilds rows here from the stops kept
        // in memory. The stop request sent in onCreateView still answers later and rebuilds them
        // again.
        if (doNotRemoveStops) {
            // init passed stops
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (isAdded() && passedStops != null) {

                        // The first two children are kept; everything after them, from an earlier
                        // build, is removed before the rows are added again.
                        if (scrollViewContainer.getChildCount() > 2) {
                            scrollViewContainer.removeViews(2, scrollViewContainer.getChildCount() - 2);
                        }

                        // Zone header state carried from row to row: zoneCompare holds the last
                        // zone text seen, and firstTerfZone flips whenever a new single-zone text
                        // starts.
                        String zoneCompare = "";
                        boolean firstTerfZone = false;

                        for (int i = 0; i < passedStops.size(); i++) {
                            String zoneText = "";

                            LinearLayout passedStopHolder = new LinearLayout(getActivity());
                            passedStopHolder.setId(i);
                            passedStopHolder.setOrientation(LinearLayout.HORIZONTAL);
                            passedStopHolder.setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                            ));

                            final Odv stop = passedStops.get(i);

                            passedStopHolder.setTag(stop);

                            // creating a zone header

                            if (!stop.getTariffZones().isEmpty()) {
                                String bothZones = "";
                                for (String z : stop.getTariffZones()) {
                                    bothZones += "/" + z;
                                }
                                // Drops the leading slash; the list is known to be non-empty here.
                                bothZones = bothZones.substring(1);

                                if (!zoneCompare.equalsIgnoreCase(bothZones)) {
                                    zoneCompare = bothZones;
                                    if (!bothZones.contains("/")) {
                                        firstTerfZone = !firstTerfZone;
                                    }
                                } else {
                                    bothZones = "";
                                }

                                zoneText = bothZones;
                            }

                            View zoneHeader = SJPViewFactory.createPassedStopZoneView(getActivity(), zoneCompare, zoneText, firstTerfZone, 1);
                            passedStopHolder.addView(zoneHeader);

                            // creating a stop view
                            View stopHolder = SJPViewFactory.createPassedStopView(getActivity(), stop, partialTrip, lineStopSequence, isComingFromTripResult, vehiclesPositions, false);

                            passedStopHolder.addView(stopHolder);

                            // A tap opens the stop detail at once with the stop as shown, then
                            // asks for serving lines for a copy; that answer adds another detail
                            // fragment with the enriched copy.
                            passedStopHolder.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    StopDetailFragment newFragment = new StopDetailFragment();
                                    Bundle args = new Bundle();

                                    args.putSerializable("DepartureStop", stop);
                                    newFragment.setArguments(args);
                                    mainActivity.addFragment(newFragment);

                                    requestServingLinesForStop(stop.copy());
                                }
                            });

                            scrollViewContainer.addView(passedStopHolder);
                        }

                        scrollViewContainer.addView(UIHelper.generateSeparatorView(getActivity()));

                        pleaseWaitProgressBar.setVisibility(View.GONE);
                        scrollViewContainer.setVisibility(View.VISIBLE);

                        // Maps each vehicle to the row of its current stop by id ignoring case. If
                        // the id appears more than once, the last match wins; a vehicle whose stop
                        // is not listed keeps its old position.
                        for (int i = 0; i < vehiclesPositions.size(); i++) {
                            for (int j = 0; j < passedStops.size(); j++) {
                                if (vehiclesPositions.get(i).vehicle.getCurrentStop().getID().equalsIgnoreCase(passedStops.get(j).getID())) {
                                    vehiclesPositions.get(i).position = j;
                                }
                            }
                        }
                        scrollViewContainer.setVisibility(View.VISIBLE);

                        // Lets the next layout pass place the markers and start polling.
                        initState = true;
                    }
                }
            });
        }
    }

    /**
     * The dialog is shown before the request and selectedStop is set before start, so the answer
     * handler always finds both.
     */
    private void requestServingLinesForStop(Odv stop) {
        showROPProgressDialog();

        selectedStop = stop;
        ROPRequest rr = new ROPRequest(stop.getID(), "odv", this);
        rr.getAdditionalParameters().put("deleteAssignedStops", "1");
        rr.start();
    }

    /**
     * Header text and mode come from the trip leg or from the line, depending on the entry point;
     * the one chosen must be non-null.
     */
    private void initLineDetails() {
        String number = "";
        String desc = "";
        int mot = 0;

        if (isComingFromTripResult) {
            number = partialTrip.getLineName();
            desc = partialTrip.getTowardsText();
            mot = partialTrip.getMot();
        } else {
            number = lineStopSequence.getNumber();
            desc = lineStopSequence.getDestination();
            mot = lineStopSequence.getMotType();
        }

        headerLineNumber.setText(number);
        headerLineDesc.setText(desc);

        // The mode code picks the marker drawable. Codes 9 and 11 share one, and 4, 10, 0 and any
        // unlisted code fall to the default.
        switch (mot) {
            case 1:
                this.velocVehicleDrawable = R.drawable.u_veloc_down;
                break;
            case 2:
                this.velocVehicleDrawable = R.drawable.s_veloc_down;
                break;
            case 3:
                this.velocVehicleDrawable = R.drawable.bus_veloc_down;
                break;
            case 9:
            case 11:
                this.velocVehicleDrawable = R.drawable.zacke_veloc_down;
                break;
            case 4:
            case 10:
            case 0:
            default:
                this.velocVehicleDrawable = R.drawable.r_veloc_down;
                break;
        }

        // The header icon bitmap is looked up by name, for example "mot3" for mode 3; when none is
        // found, the layout's image stays.
        Bitmap b = ImageHelper.getBitmap(getActivity(), "mot" + mot);
        if (b != null) {
            headerMotIcon.setImageBitmap(b);
        }
    }

    /**
     * Builds passedStops from the first line in the answer and then rebuilds the rows on the UI
     * thread. It returns early, leaving the wait bar up, when the line has no main stop sequence
     * or the view has not been created.
     */
    private void initLineStops(HttpRequest request) {

        // Assumes the answer holds at least one line.
        line = ((LineStopsRequest) request).getLines().get(0);

        if (line.getMainLineStopSequence() == null) {
            return;
        }

        ArrayList<Odv> tempStops = new ArrayList<Odv>();
        Odv previousStop = null;
        Odv lastPassedStop = null;

        ArrayList<Odv> lineMainStopList = new ArrayList<>(line.getMainLineStopSequence().getStops());

        // Collapses consecutive stops with the same id ignoring case: A, A, B, A becomes A, B, A.
        for (Odv stop : lineMainStopList) {
            // skip consecutive stops with the same ID
            if (previousStop == null || !previousStop.getID().equalsIgnoreCase(stop.getID())) {
                tempStops.add(stop);
            }
            previousStop = stop;
        }

        if (scrollViewContainer == null) {
            return;
        }

        // init passed stops
        if (isComingFromTripResult) {
            // A shallow copy, so removing entries leaves the trip's own list intact while the Odv
            // objects stay shared. Stops with a planned time of -1 are dropped.
            passedStops = (ArrayList<Odv>) partialTrip.getPassedStops().clone();

            for (Iterator<Odv> odvIterator = passedStops.iterator(); odvIterator.hasNext(); ) {
                Odv s = odvIterator.next();
                if (s.getPlannedTime() == -1) {
                    odvIterator.remove();
                }
            }

            //Selecting out stops matching tripResults passedStops from all stops from StopSequence
            int a = 0;
            for (Odv stop : tempStops) {
                if (a != passedStops.size() && passedStops.get(a).getID().equalsIgnoreCase(stop.getID())) {
                    stop.addTag("TripResult");
                    stop.setRealTime(passedStops.get(a).getRealTime());
                    stop.setPlannedTime(passedStops.get(a).getPlannedTime());

                    if (passedStops.get(a).hasRealTimeDescription()) {
                        stop.setRealTimeDescription(passedStops.get(a).getRealTimeDescription());
                    }
                    a++;
                    lastPassedStop = stop;
                }
            }

            if (lastPassedStop != null) {
                lastPassedStop.addTag("LastPassedStop");
            }

            // Collects the untagged stops between the first tagged stop and the last passed one.
            // In the example above, A is kept, B starts the span, C goes into rest, and D ends it,
            // so E is kept too. The shown list becomes A B D E.
            ArrayList<Odv> rest = new ArrayList<>();
            boolean isbetweenTripResult = false;


            for (Odv s : tempStops) {

                //If current stop has TripResult tag - we are inside tripResult area
                if (s.getTags().contains("TripResult") && !isbetweenTripResult) {
                    isbetweenTripResult = true;
                }

                if (isbetweenTripResult && !s.getTags().contains("TripResult")) {
                    //Put every stop which does not have TripResult tag to rest ArrayList
                    rest.add(s);
                }

                if (s.getTags().contains("LastPassedStop")) {
                    isbetweenTripResult = false;
                }

                /* It overwrites real stop name on stop sequence */
                for (Odv p : passedStops) {
                    if (p.getID() != null && p.getID().equals(s.getID())) {
                        s.setName(p.getName());
                        break;
                    }
                }
            }
            passedStops.clear();
            // tempStops without the collected stops becomes the new passedStops.
            tempStops.removeAll(rest);
            passedStops = (ArrayList<Odv>) tempStops.clone();
        } else {
            passedStops = (ArrayList<Odv>) tempStops.clone();
        }

        // Requires at least one stop; a single stop gets both the Start and the Destination tag.
        passedStops.get(0).addTag("Start");
        passedStops.get(passedStops.size() - 1).addTag("Destination");

        // Null when the fragment was detached while the request ran.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Be sure that activity was not cancelled
                if (isAdded()) {
                    if (scrollViewContainer.getChildCount() > 2) {
                        scrollViewContainer.removeViews(2, scrollViewContainer.getChildCount() - 2);
                    }

                    String zoneCompare = "";
                    boolean firstTerfZone = false;

                    for (int i = 0; i < passedStops.size(); i++) {
                        String zoneText = "";

                        LinearLayout passedStopHolder = new LinearLayout(getActivity());
                        passedStopHolder.setId(i);
                        passedStopHolder.setOrientation(LinearLayout.HORIZONTAL);
                        passedStopHolder.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        ));

                        final Odv stop = passedStops.get(i);

                        passedStopHolder.setTag(stop);

                        // creating a zone header

                        if (!stop.getTariffZones().isEmpty()) {
                            // Example: zone lists [1], [1], [1,2], [2] become texts "1", "1",
                            // "1/2", "2". Row 1 shows "1" and flips firstTerfZone to true; row 2
                            // shows nothing; row 3 shows "1/2" without a flip because it contains
                            // a slash; row 4 shows "2" and flips back. A stop without zones reuses
                            // the previous zoneCompare with an empty text.
                            String bothZones = "";
                            for (String z : stop.getTariffZones()) {
                                bothZones += "/" + z;
                            }
                            bothZones = bothZones.substring(1);

                            if (!zoneCompare.equalsIgnoreCase(bothZones)) {
                                zoneCompare = bothZones;
                                if (!bothZones.contains("/")) {
                                    firstTerfZone = !firstTerfZone;
                                }
                            } else {
                                bothZones = "";
                            }

                            zoneText = bothZones;
                        }

                        View zoneHeader = SJPViewFactory.createPassedStopZoneView(getActivity(), zoneCompare, zoneText, firstTerfZone, 1);
                        passedStopHolder.addView(zoneHeader);

                        // creating a stop view
                        View stopHolder = SJPViewFactory.createPassedStopView(getActivity(), stop, partialTrip, lineStopSequence, isComingFromTripResult, vehiclesPositions, false);

                        passedStopHolder.addView(stopHolder);

                        scrollViewContainer.addView(passedStopHolder);

                        passedStopHolder.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                StopDetailFragment newFragment = new StopDetailFragment();
                                Bundle args = new Bundle();

                                args.putSerializable("DepartureStop", stop);
                                newFragment.setArguments(args);
                                mainActivity.addFragment(newFragment);

                                requestServingLinesForStop(stop.copy());
                            }
                        });
                    }

                    scrollViewContainer.addView(UIHelper.generateSeparatorView(getActivity()));

                    pleaseWaitProgressBar.setVisibility(View.GONE);
                    scrollViewContainer.setVisibility(View.VISIBLE);

                    for (int i = 0; i < vehiclesPositions.size(); i++) {
                        for (int j = 0; j < passedStops.size(); j++) {
                            if (vehiclesPositions.get(i).vehicle.getCurrentStop().getID().equalsIgnoreCase(passedStops.get(j).getID())) {
                                vehiclesPositions.get(i).position = j;
                            }
                        }
                    }
                    scrollViewContainer.setVisibility(View.VISIBLE);

                    // initState hands marker placement to the layout listener.
                    initState = true;
                    if (currentStop != null) {
                        // Posting to the main looper runs the scroll after the current work, once
                        // the new rows have been added; the row to scroll to is found through the
                        // Odv stored as its tag.
                        new Handler(context.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < scrollViewContainer.getChildCount(); i++) {
                                    View view = scrollViewContainer.getChildAt(i);
                                    if (view.getTag() != null) {
                                        String stopID = currentStop.getID();

                                        if (stopID.equals(((Odv) view.getTag()).getID())) {
                                            ScrollView scrollview = (ScrollView) rootView.findViewById(R.id.linestopsequence_scrollview);
                                            scrollview.scrollTo(0, view.getTop());
                                            break;
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Moves the marker from the previousPosition row to the position row. The marker is found by
     * its old id and re-identified with the new row index, so later lookups by row find it.
     */
    private void animateVehicle(final VehiclePositionOnLayout vp) {
        final int nextPosition = vp.position;
        final int currentPositon = vp.previousPosition;

        final ImageView img = (ImageView) animationContainer.findViewById(currentPositon);
        if (img != null) {
            img.setId(nextPosition);

            // Slides downward by one row height, dpToPx(44) + 1 px (89 px at density 2), over 500
            // ms, however many rows were skipped; the end handler then sets the exact top from the
            // recorded row positions.
            TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, dpToPx(44) + 1);
            animation.setDuration(500);

            // Fill is turned off when either end is the last row.
            if (vp.position == passedStops.size() - 1 || vp.previousPosition == passedStops.size() - 1) {
                animation.setFillEnabled(false);
            } else {
                animation.setFillEnabled(true);
            }

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (animation.hasEnded()) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) img.getLayoutParams();

                        // Needs a recorded top for the new row index, which the layout listener or
                        // reloadVehiclesPositions stores.
                        int stopRowTopPos = stopsTopPoisitionOnLayout.get(nextPosition);
                        layoutParams.topMargin = stopRowTopPos + dpToPx((rowHeight - vehicleheight) / 2);
                        layoutParams.leftMargin = leftMarginForVehicle;
                        img.setLayoutParams(layoutParams);

                        refreshDelayTimes(vp.vehicle, vp.position, currentPositon);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }

            });
            img.startAnimation(animation);

            // Also called right away, so the times update without waiting for the 500 ms
            // animation; the end handler repeats it.
            refreshDelayTimes(vp.vehicle, vp.position, currentPositon);

        }
    }

    /**
     * In trip mode, the previous row is redrawn as passed only when it belongs to the trip, the
     * current row is redrawn as passed, flagged when it is not a trip stop, and only the current
     * row's icon is switched on. In line mode, the previous row gets a delay of 0 and the current
     * one the vehicle's delay, only when realtime data is available. Any exception, such as an
     * index of -1, is caught and printed.
     */
    private void refreshDelayTimes(Veloc vehicle, int position, int previousPosition) {

        try {
            if (isComingFromTripResult) {
                Odv stopPrevious = passedStops.get(previousPosition);
                boolean passed = (isComingFromTripResult && stopPrevious.hasTag("TripResult"));

                View convertViewPrevious = scrollViewContainer.findViewById(previousPosition);

                if (convertViewPrevious != null) {
                    TextView time = (TextView) convertViewPrevious.findViewById(R.id.line_stop_item_time);
                    SJPViewFactory.setPassedStopViewTimeText(vehicle, time, stopPrevious, getActivity().getResources(), passed, false);

                    SJPViewFactory.updateVelocIcon((ImageView) convertViewPrevious.findViewById(R.id.line_stop_item_additional_icon),
                            partialTrip, line, false);
                }

                Odv stopCurrent = passedStops.get(position);
                View convertViewCurrent = scrollViewContainer.findViewById(position);

                if (convertViewCurrent != null) {
                    if (vehicle.isRealtimeAvailable()) {
                        TextView time = (TextView) convertViewCurrent.findViewById(R.id.line_stop_item_time);
                        boolean isDublicate = isComingFromTripResult && !stopCurrent.hasTag("TripResult");
                        SJPViewFactory.setPassedStopViewTimeText(vehicle, time, stopCurrent, getActivity().getResources(), true, isDublicate);
                    }

                    SJPViewFactory.updateVelocIcon((ImageView) convertViewCurrent.findViewById(R.id.line_stop_item_additional_icon),
                            partialTrip, line, true);
                }
            } else {
                View convertViewPrevious = scrollViewContainer.findViewById(previousPosition);

                if (convertViewPrevious != null) {
                    if (vehicle.isRealtimeAvailable()) {
                        TextView time = (TextView) convertViewPrevious.findViewById(R.id.line_stop_item_time);
                        SJPViewFactory.setPassedStopViewTimeText(time, 0, getActivity().getResources(), false);
                    }

                    SJPViewFactory.updateVelocIcon((ImageView) convertViewPrevious.findViewById(R.id.line_stop_item_additional_icon),
                            partialTrip, line, false);
                }

                View convertViewCurrent = scrollViewContainer.findViewById(position);

                if (convertViewCurrent != null) {
                    if (vehicle.isRealtimeAvailable()) {
                        TextView time = (TextView) convertViewCurrent.findViewById(R.id.line_stop_item_time);
                        SJPViewFactory.setPassedStopViewTimeText(time, vehicle.getDelay(), getActivity().getResources(), true);
                    }
                    SJPViewFactory.updateVelocIcon((ImageView) convertViewCurrent.findViewById(R.id.line_stop_item_additional_icon),
                            partialTrip, line, true);
                }
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    private void refreshVehicleLocation() {

        // The update time is hidden until the first refresh and then stays visible.
        if (headerRefreshUpdateTime.getVisibility() == View.GONE) {
            headerRefreshUpdateTime.setVisibility(View.VISIBLE);
        }

        // Uses the device clock in its default time zone, so an update at 14:05 shows "14:05".
        SimpleDateFormat format1 = new SimpleDateFormat("HH:mm");
        headerRefreshUpdateTime.setText(format1.format(Calendar.getInstance().getTime()));

        for (VehiclePositionOnLayout vp : vehiclesPositions) {
            // A vehicle not yet placed is put on row 0 with a new marker. If row 0 is missing, the
            // exception is caught and logged while the position stays 0.
            if (vp.position == -1) {
                vp.position = 0;
                vp.previousPosition = 0;
                try {
                    int stopRowTopPos = scrollViewContainer.findViewById(0).getTop();
                    leftMarginForVehicle = scrollViewContainer.findViewById(vp.position).getWidth() / 9;  // center of smallest Icon

                    ImageView vehicleImage = new ImageView(getActivity());
                    vehicleImage.setId(vp.position);
                    vehicleImage.setImageResource(velocVehicleDrawable);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT
                    );
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
                    layoutParams.leftMargin = leftMarginForVehicle;
                    layoutParams.topMargin = stopRowTopPos + dpToPx((rowHeight - vehicleheight) / 2);
                    vehicleImage.setLayoutParams(layoutParams);

                    animationContainer.addView(vehicleImage, layoutParams);

                    refreshDelayTimes(vp.vehicle, vp.position, vp.previousPosition);

                } catch (Exception e) {
                    Log.e("ERROR", "refreshVehicleLocation() :" + e.getMessage());
                }
            } else {
                // show vehicle position
                vp.previousPosition = vp.position;

                // Finds the row of the vehicle's current stop by id ignoring case, with the last
                // match winning. A stop that is not listed leaves the position unchanged, so no
                // animation runs.
                for (int i = 0; i < passedStops.size(); i++) {
                    if (vp.vehicle.getCurrentStop().getID().equalsIgnoreCase(passedStops.get(i).getID())) {
                        vp.position = i;
                    }
                }

                if (vp.position != vp.previousPosition) {
                    animateVehicle(vp);
                }
            }
        }
    }

    /**
     * Throws away every marker and recreates it from the stored row indices, recording row tops
     * again first so later animations use the current layout.
     */
    private void reloadVehiclesPositions() {
        Log.e("KA", "reloadVehiclePositions");
        animationContainer.removeAllViews();

        stopsTopPoisitionOnLayout.clear();
        for (int i = 0; i < passedStops.size(); i++) {
            stopsTopPoisitionOnLayout.add(
                    scrollViewContainer.findViewById(i).getTop()
            );
        }

        for (VehiclePositionOnLayout vp : vehiclesPositions) {

            if (scrollViewContainer.findViewById(vp.position) == null) {
                continue;
            }
            int stopRowTopPos = scrollViewContainer.findViewById(vp.position).getTop();
            leftMarginForVehicle = scrollViewContainer.findViewById(vp.position).getWidth() / 9;  // center of smallest Icon

            ImageView vehicleImage = new ImageView(getActivity());
            vehicleImage.setId(vp.position);
            vehicleImage.setImageResource(velocVehicleDrawable);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
            layoutParams.leftMargin = leftMarginForVehicle;
            layoutParams.topMargin = stopRowTopPos + dpToPx((rowHeight - vehicleheight) / 2);
            vehicleImage.setLayoutParams(layoutParams);

            animationContainer.addView(vehicleImage, layoutParams);
        }

        animationContainer.invalidate();
        // Later answers take the incremental path through refreshVehicleLocation.
        refreshVehiclesOnLayout = false;
    }

    /**
     * The first request goes out 3 s after this call; the runnable keeps rescheduling itself from
     * then on.
     */
    public void startRequestTimer() {
        handler.postDelayed(refreshRunnable, 3000);
    }

    /**
     * Removes the pending tick only; a request already sent still answers.
     */
    public void stopRequestTimer() {
        handler.removeCallbacks(refreshRunnable);
    }

    /**
     * Closes any earlier dialog first, so only one stays open. It cannot be cancelled, so it stays
     * until the serving-line answer hides it.
     */
    public void showROPProgressDialog() {
        hideROPProgressDialog();

        ropProgressDialog = new ProgressDialog(context);
        ropProgressDialog.setMessage(context.getResources().getString(R.string.please_wait_with_dots));
        ropProgressDialog.setCancelable(false);
        ropProgressDialog.show();
    }

    /**
     * Exceptions from dismiss are swallowed, so hiding a dialog whose window is already gone does
     * nothing.
     */
    protected void hideROPProgressDialog() {
        if (ropProgressDialog != null) {
            try {
                ropProgressDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public int dpToPx(int dp) {
        // Reads the metrics through getActivity(), so it needs an attached activity. Rounding
        // makes 11 dp at density 1.5 (16.5) come out as 17 px.
        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        // Scales by the density bucket, like the layout's dp values. At density 2, dpToPx(10) is
        // 20.
        return Math.round(dp * displayMetrics.density);
    }
}
