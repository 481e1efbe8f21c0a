/*
 * Lists the stops a user can pick for a departure query and opens the next screen for the chosen
 * one. onCreate reads the starting point, date, arrival flag and candidate stops from the fragment
 * arguments. onCreateView fills the header and then takes one of two paths: it builds one row per
 * candidate at once, or in map mode it first asks a StopFinderRequest for stops near the point's
 * coordinates. The HTTP callbacks replace the candidates with the nearest matches and build the
 * rows on the UI thread. A tap on a row either hands the stop back to the main fragment through
 * GlobalDataManager or opens a DeparturesListFragment for it.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.content.DepartureHelper;
import com.ixvatro.efa.http.point.StopFinderRequest;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class DepartureStopSelectingFragment extends SJPFragment implements IHttpListener
{
    /**
     * The point the list is built around; its coordinates feed the stop search, and its distance
     * to each stop sorts and labels the rows.
     */
    private Odv departure;
    private LayoutInflater inflater;
    private LinearLayout rootView;
    private DepartureHelper departureHelper;
    /**
     * Candidate stops, filled from the arguments and replaced by at most five search matches in
     * map mode; null means no rows are added.
     */
    private ArrayList<Odv> possibleStops;
    private Date selectedDate;
    private boolean isArrival;
    /**
     * False makes stopIsClicked pass -1 as the request date instead of selectedDate.
     */
    private boolean didUpdateDate;
    private Odv mapFromPoint;
    /**
     * Selects map mode: a coordinate search, distance labels on rows, and handing the tapped stop
     * back instead of opening departures.
     */
    private boolean isFromMap;

    @Override
    public int dpToPx(int dp)
    {
        // Scales by xdpi over DENSITY_DEFAULT (160), so at an xdpi of 320, 10 dp gives 20 px.
        float px = (dp * (getActivity().getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return Math.round(px);
    }

    @Override
    public void onAttach(Activity activity)
    {
        // The cast requires the host to be StuttgartJourneyPlannerMainActivity; any other activity
        // throws ClassCastException here.
        super.onAttach(activity);
        ((StuttgartJourneyPlannerMainActivity) activity).onSectionAttached(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Serializable value = getArguments().getSerializable("DepartureStop");
        departure = (Odv) value;
        // Stores the starting point under the global key "Departure", the same key a map-mode tap
        // later overwrites with the chosen stop.
        GlobalDataManager.getInstance().saveGlobalValue("Departure", departure);

        // Bundle.getBoolean returns false for a missing key, so an absent flag means false; absent
        // serializable entries come back as null.
        value = getArguments().getBoolean("isArrival");
        isArrival = (Boolean) value;

        value = getArguments().getBoolean("didUpdateDate");
        didUpdateDate = (Boolean) value;

        value = getArguments().getSerializable("DepartureDate");
        selectedDate = (Date) value;

        value = getArguments().getSerializable("PossibleStops");
        // Unchecked cast; the entry is expected to hold Odv elements, and null passes through
        // unchanged.
        possibleStops = ArrayList.class.cast(value);

        value = getArguments().getBoolean("FromMap");
        isFromMap = (Boolean) value;

        value = getArguments().getSerializable("MapPoint");
        mapFromPoint = (Odv) value;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_departure_stop_selection, container, false);
        ((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(R.string.navigation_drawer_item_stop);
        initLayout();
        return rootView;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void fireCoordRequest()
    {
        // The dialog shown here is hidden at the end of initStopSelections when a response with
        // matches arrives, and otherwise once the request answers without matches or is aborted.
        mainActivity.showProgressDialog();
        new StopFinderRequest(true, departure.getCoordX(), departure.getCoordY(), departure.getMapName(), this).start();
    }

    private void initLayout()
    {
        //Set header
        TextView headerText = (TextView) rootView.findViewById(R.id.departure_stop_selection_header_text);
        headerText.setText(departure.getFullNameWithoutPlatform());

        // Set icon, use alternate icon for current location
       ImageView headerIcon = (ImageView) rootView.findViewById(R.id.departure_stop_selection_header_icon);
       // Icon order: the point's own bitmap, then the address icon for current location or map
       // mode, else a drawable named after the type, e.g. type "stop" loads "stop_big".
       if(departure.getIcon() != null)
           headerIcon.setImageBitmap(departure.getIcon());
       else if(departure.getType().equalsIgnoreCase("current_location") || isFromMap)
           headerIcon.setImageBitmap(ImageHelper.getBitmap(getActivity(), "adress_big"));
       else
           headerIcon.setImageBitmap(ImageHelper.getBitmap(getActivity(), departure.getType() + "_big"));

        TextView title = (TextView) rootView.findViewById(R.id.departure_stop_selection_title);

        // Stop-type points list their assigned stops and any other type lists nearby stops; both
        // comparisons ignore case.
        if(departure.getType().equalsIgnoreCase("any_stop") || departure.getType().equalsIgnoreCase("stop"))
            title.setText("Zugeordnete Haltestellen");
        else
            title.setText("Haltestellen in der Nähe");

        // Map mode builds rows only after the search answers, while the argument list is shown at
        // once.
        if(isFromMap)
            fireCoordRequest();
        else
            initStopSelections();
    }

    //############################################################
    //HTTP LISTENER
    //############################################################
    @Override
    public void onResponseReceived(HttpRequest request)
    {
        // Any other request type, or a response without matches, falls through to hiding the
        // progress dialog.
        if (request instanceof StopFinderRequest)
        {

            StopFinderRequest req = (StopFinderRequest) request;

            if (req.getPossibleMatches() != null && req.getPossibleMatches().size() > 0)
            {

                possibleStops = new ArrayList<Odv>();
                // Keeps the first five matches: the break comes after adding index 4, so eight
                // matches yield indices 0 to 4.
                for (int i = 0; i < req.getPossibleMatches().size(); i++)
                {
                    Odv checked = req.getPossibleMatches().get(i);
                    possibleStops.add(checked);

                    if(i == 4)
                        break;
                }

                // Orders nearest first by distance to the starting point; a stop at 120 m sorts
                // before one at 300 m.
                Collections.sort(possibleStops, new Comparator<Odv>() {
                    @Override
                    public int compare(Odv lhs, Odv rhs) {
                        return lhs.distanceTo(departure) - rhs.distanceTo(departure);
                    }
                });

                // getActivity is null once the fragment is detached, and returning then skips
                // building rows.
                Activity activity = this.getActivity();
                if(activity == null)
                    return;
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        // isAdded skips the rows if the fragment was removed before the posted
                        // work ran.
                        if(isAdded())
                            initStopSelections();
                    }
                });
                return;
            }
        }
        hideProgressOnUiThread();
    }

    @Override
    public void onAborted(HttpRequest request)
    {
        hideProgressOnUiThread();
    }

    /**
     * Posts the hide through runOnUiThread so it runs on the UI thread whichever thread delivers
     * the callback; a detached fragment skips it.
     */
    private void hideProgressOnUiThread()
    {
        Activity activity = getActivity();
        if(activity == null)
            return;
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                mainActivity.hideProgressDialog();
            }
        });
    }

    @Override
    public void onContentUpdate(HttpRequest request)
    {

    }

    /**
     * Appends one tappable row per candidate below the header, each tagged with its stop so the
     * click handler needs no index.
     */
    private void initStopSelections()
    {
        if(possibleStops != null)
        {
            for (final Odv stop : possibleStops)
            {
                //add available stop
                View stopRow = inflater.inflate(R.layout.departure_stop_selection_item, rootView, false);
                TextView text = (TextView) stopRow.findViewById(R.id.departure_stop_selection_item_text);
                text.setText(stop.getFullNameWithoutPlatform());

                if(isFromMap)
                {
                    TextView distanceView = (TextView) stopRow.findViewById(R.id.departure_stop_selection_item_distance);
                    // Distance from the starting point to this stop, shown as e.g. "120 m"; the
                    // view is made visible only in map mode.
                    int distance = departure.distanceTo(stop);
                    distanceView.setText(distance + " m");
                    distanceView.setVisibility(View.VISIBLE);
                }

                //save data to deciding when stop button is clicked
                stopRow.setTag(stop);

                stopRow.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        stopIsClicked((Odv) v.getTag());
                    }
                });

                //add row to content
                rootView.addView(stopRow);
            }
        }
        // Called whether or not a request showed the dialog, so both the direct and the map path
        // end here.
        mainActivity.hideProgressDialog();
    }

    protected void stopIsClicked(Odv stop)
    {
        // Map mode returns the stop through the global "Departure" key and reopens the main
        // fragment without requesting departures.
        if(isFromMap)
        {
            GlobalDataManager.getInstance().saveGlobalValue("Departure", stop);
            mainActivity.openMainFragmentInStack();
        }
        else if(stop != null)
        {
            long date;

            // -1 is sent when the user never changed the date; otherwise the selected date in
            // milliseconds since the epoch.
            if(didUpdateDate == false)
                date = -1;
            else
                date = selectedDate.getTime();

            ProfileManager.getInstance(getActivity()).updateLastOdv(stop);

            // The list fragment gets the stop, flags and date as arguments; selectedDate goes
            // along even when the request itself uses -1.
            DeparturesListFragment fragment = new DeparturesListFragment();
            Bundle arguments = new Bundle();
            arguments.putSerializable("DepartureStop", stop);
            arguments.putBoolean("isArrival", isArrival);
            arguments.putBoolean("didUpdateDate", didUpdateDate);
            arguments.putSerializable("TripDate", selectedDate);
            fragment.setArguments(arguments);

            // DepartureHelper is built with the new fragment, and its request is started before
            // the fragment is added to the stack.
            departureHelper = new DepartureHelper(getActivity(), fragment);
            departureHelper.requestDeparturesWithoutAssignedStops(stop, date, isArrival, -1);

            //Add fragment to stack and show it
            mainActivity.addFragment(fragment);
        }
    }
}
