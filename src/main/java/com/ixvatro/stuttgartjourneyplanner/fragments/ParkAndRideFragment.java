/*
 * Shows a filterable park-and-ride list, sorted by name, that is fetched again on every resume.
 * requestParkingObjects starts a ParkObjectRequest and registers this fragment for both its
 * results and its live updates. onContentUpdate collects each streamed Odv that has attributes
 * into parkObjects. onResponseReceived or onAborted then update the views on the UI thread. Only
 * callbacks from the request held in the request field take effect, so replies from a replaced
 * request are ignored. Tapping a row or the live map button opens a MapFragment, and the other
 * button opens the configured web page.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.parking.ParkObjectRequest;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerAppConfig;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPStateManager;
import com.ixvatro.stuttgartjourneyplanner.views.JourneyPlannerEditText;
import com.ixvatro.stuttgartjourneyplanner.views.ParkAndRideListAdapter;
import com.ixvatro.stuttgartjourneyplanner.views.WhiteBackgroundButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ParkAndRideFragment extends SJPFragment implements LiveUpdateListener, IHttpListener, ParkAndRideListAdapter.OnParkingObjectSelectedListener {
    private WhiteBackgroundButton linkToVVS;
    private WhiteBackgroundButton linkToLiveMap;
    private LinearLayout rootView;
    private ParkAndRideListAdapter parkAndRideListAdapter;
    private ListView parkAndRideList;
    private RelativeLayout progressLayout;
    /**
     * Filled by onContentUpdate while a request runs and emptied in onResume before each new
     * request; the adapter is refilled from it only once the response arrives.
     */
    ArrayList<Odv> parkObjects = new ArrayList<Odv>();
    private JourneyPlannerEditText filterEditText;
    private LinearLayout parkAndRideButtonsBox;
    private LinearLayout parkAndRideHead;
    /**
     * The latest request started; the callbacks compare their HttpRequest against it by identity
     * and drop anything else.
     */
    private ParkObjectRequest request;

    /**
     * Must run after onCreateView has inflated rootView, since every lookup goes through it; it
     * also builds the adapter that requestParkingObjects and the response handler rely on later.
     */
    private void initLayout() {
        inflater = (LayoutInflater) getActivity().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        parkAndRideButtonsBox = (LinearLayout) rootView.findViewById(R.id.pr_button_box);
        parkAndRideHead = (LinearLayout)rootView.findViewById(R.id.pr_fragment_head);
        parkAndRideList = (ListView) rootView.findViewById(R.id.pr_table_body);
        parkAndRideListAdapter = new ParkAndRideListAdapter(this.context, R.style.EfaView, this);
        parkAndRideList.setAdapter(parkAndRideListAdapter);
        progressLayout = (RelativeLayout) rootView.findViewById(R.id.progressbar_layout);

        filterEditText = (JourneyPlannerEditText) rootView.findViewById(R.id.filter_edit_text);
        filterEditText.setShowCurrentLocationIcon(false);
        // Each keystroke refilters the adapter with the full current text; the adapter's own
        // filter decides how names match.
        filterEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                parkAndRideListAdapter.getFilter().filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        filterEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returns false, leaving the event to default handling, only for a key-down event
                // reported as IME_NULL, such as a hardware Enter press; every other editor action,
                // for example Done from the soft keyboard, is reported as handled here.
                if (actionId != EditorInfo.IME_NULL || event.getAction() != KeyEvent.ACTION_DOWN)
                    return true;
                else
                    return false;

            }
        });

        linkToVVS = (WhiteBackgroundButton) rootView.findViewById(R.id.link_to_p_and_r_list_button);
        linkToVVS.setTitle(getString(R.string.park_and_ride_link_to_list));
        linkToVVS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the park-and-ride address from the app configuration in whatever app
                // handles a VIEW intent for that URI.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(StuttgartJourneyPlannerAppConfig.getInstance().ParkAndRide_FurtherInformation_VVS));
                startActivity(browserIntent);
            }
        });

        linkToLiveMap = (WhiteBackgroundButton) rootView.findViewById(R.id.open_live_map_button);
        linkToLiveMap.setTitle(getString(R.string.park_and_ride_link_live_map));
        linkToLiveMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same map arguments as onParkingObjectSelected, but with no selected object.
                MapFragment mapFragment = new MapFragment();
                Bundle args = new Bundle();
                args.putSerializable("ActionBarTitle", getResources().getString(R.string.map_fragment_actionbar_title_p_and_r_map));
                args.putBoolean("DisableLiveMap", true);
                args.putBoolean("isComingFromParkingList", true);
                mapFragment.setArguments(args);
                mainActivity.addFragment(mapFragment);
            }
        });
    }

    /**
     * Replaces the adapter contents with the sorted parkObjects. Refilling drops any filtered
     * view, so a non-empty filter text is applied again; with empty text the full list stays
     * visible.
     */
    private void initParkAndRideItems() {
        parkAndRideListAdapter.clear();
        parkAndRideListAdapter.addAll(parkObjects);
        parkAndRideListAdapter.notifyDataSetChanged();

        if (filterEditText.getText().toString().length() > 0) {
            //reinit adapter filter.
            parkAndRideListAdapter.getFilter().filter(filterEditText.getText());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_park_and_ride, container, false);

        //update action bar title
        ((StuttgartJourneyPlannerMainActivity)getActivity()).setActionBarTitle("P+R");

        initLayout();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Previously collected sites are discarded before refetching, so returning to the fragment
        // does not keep the old list's entries.
        SJPStateManager.getInstance().changeToState(getResources().getString(R.string.state_manager_park_and_ride));
        parkObjects.clear();
        requestParkingObjects();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onContentUpdate(Object sender, Object content) {
        // Sites arrive one at a time while the request runs; only Odv objects with non-null
        // attributes are kept and anything else is ignored. Sorting and display happen later in
        // onResponseReceived.
        if (content instanceof Odv)
        {
            Odv p = (Odv) content;
            if (p.getAttributes() != null){
                parkObjects.add(p);
            }
        }
    }

    /**
     * Hides the list and shows the spinner until onResponseReceived or onAborted replaces them.
     * Any running request is aborted first so that only the new one can update the views.
     */
    private void requestParkingObjects() {
        parkAndRideList.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);

        if (request != null)
            request.abort();
        request = new ParkObjectRequest(null, this);
        request.setLiveListener(this);

        HashMap<String,String> additionals = new HashMap<String,String>();
        additionals.put("parkingSearchMethod","ALL");
        additionals.put("parkObjInfoRealtime","1");
        additionals.put("parkObjInfo", "1");
        request.setAdditionalParameters(additionals);

        request.start();
    }

    @Override
    public void onAborted(final HttpRequest httpRequest) {
        // The callback can come after the fragment was detached, when getActivity returns null;
        // isAdded guards that, and the view work is posted to the UI thread.
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Ignores callbacks from a request that has since been replaced by a newer
                    // one.
                    if (httpRequest != request) return;
                    // The list is still hidden from requestParkingObjects, so an aborted load
                    // leaves only the buttons, on a transparent background.
                    parkAndRideHead.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.GONE);
                    parkAndRideButtonsBox.setBackgroundColor(Color.TRANSPARENT);
                }
            });
        }
    }

    @Override
    public void onResponseReceived(final HttpRequest httpRequest) {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (httpRequest != request) return;
                    progressLayout.setVisibility(View.GONE);
                    if (parkObjects.size() > 0) {
                        Collections.sort(parkObjects, new Comparator<Odv>() {
                            @Override
                            public int compare(Odv o1, Odv o2) {
                                // Names are lowercased and ä, ö, ü, ß folded to a, o, u, s before
                                // comparing, so umlauts sort with their base letter: "Über"
                                // becomes "uber" and lands before "vaihingen", whereas plain
                                // code-point order puts ü after every ASCII letter.
                                String p1 = o1.getName().toLowerCase();
                                p1 = p1.replace("ä", "a");
                                p1 = p1.replace("ö", "o");
                                p1 = p1.replace("ü", "u");
                                p1 = p1.replace("ß", "s");

                                String p2 = o2.getName().toLowerCase();
                                p2 = p2.replace("ä", "a");
                                p2 = p2.replace("ö", "o");
                                p2 = p2.replace("ü", "u");
                                p2 = p2.replace("ß", "s");

                                return p1.compareToIgnoreCase(p2);
                            }
                        });
                        initParkAndRideItems();
                        parkAndRideHead.setVisibility(View.VISIBLE);
                        parkAndRideList.setVisibility(View.VISIBLE);
                    } else {
                        // No sites were collected: the header and list stay hidden and only the
                        // buttons remain, on a transparent background.
                        parkAndRideHead.setVisibility(View.GONE);
                        parkAndRideButtonsBox.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            });
        }
    }

    @Override
    public void onContentUpdate(HttpRequest httpRequest) {

    }

    @Override
    public void onParkingObjectSelected(Odv selectedParkingObject) {
        MapFragment mapFragment = new MapFragment();
        Bundle args = new Bundle();
        args.putSerializable("ActionBarTitle", getResources().getString(R.string.map_fragment_actionbar_title_p_and_r_map));
        args.putBoolean("DisableLiveMap", true);
        args.putBoolean("isComingFromParkingList", true);
        args.putSerializable("SelectedParkingObject", selectedParkingObject);
        mapFragment.setArguments(args);
        mainActivity.addFragment(mapFragment);
    }
}
