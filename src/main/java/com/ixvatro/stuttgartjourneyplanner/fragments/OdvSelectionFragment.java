/*
 * Hosts the netplan and map screens as tabs for picking a point whose kind comes from the
 * "POINT_TYPE" argument. onCreate reads that argument and the last tab index stored in app
 * preferences. onCreateView sets the action bar title and selectorType from the point kind, builds
 * the tabs, creates the child fragments, and then selects a tab. Each selection goes through
 * onTabChanged, which swaps the matching child into R.id.tab_1 and saves the index. Only the
 * NETPLAN and MAP tabs are added; the POI branches are kept in onTabChanged, updateTab and
 * onBackPressed.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.stuttgartjourneyplanner.R;

public class OdvSelectionFragment extends SJPFragment implements TabHost.OnTabChangeListener {

    private static final String TAG = "FragmentTabs";
    public static final String TAB_MAP = "MAP";
    public static final String TAB_POI = "POI";
    public static final String TAB_NETPLAN = "NETPLAN";
    public static final String SELECTOR_DEPARTURE = "SELECTOR_DEPARTURE";
    public static final String SELECTOR_TRIP = "SELECTOR_TRIP";
    /**
     * A preference key shared by every instance, so the last chosen tab persists between openings
     * of this screen.
     */
    public static final String CURRENT_TAB = "CURRENT_TAB";

    private View rootView;

    private TabHost mTabHost;
    private int mCurrentTab = 0;
    /**
     * Trip is the default; only the Departure and STOP_FOR_EOS kinds switch it to the departure
     * selector.
     */
    public String selectorType = SELECTOR_TRIP;
    private String pointType;

    private MapFragment mapFragment;
    private PoiHierarchyFragment poiHierarchyFragment;
    private InteractiveNetplanFragment interactiveNetplanFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The fragment must be created with an arguments bundle, since getArguments is
        // dereferenced directly.
        pointType = getArguments().getString("POINT_TYPE");
        mCurrentTab = ProfileManager.getInstance().getAppPreferences().getInt(OdvSelectionFragment.CURRENT_TAB, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_odv_selection, container, false);

        String visualName = "";
        // An unknown kind leaves the title empty and the selector set to trip.
        if ("Origin".equals(pointType)) {
            visualName = getResources().getString(R.string.Origin);
        } else if ("Destination".equals(pointType)) {
            visualName = getResources().getString(R.string.Destination);
        } else if ("Departure".equals(pointType)) {
            visualName = getResources().getString(R.string.departure);
            selectorType = SELECTOR_DEPARTURE;
        } else if ("STOP_FOR_EOS".equals(pointType)) {
            visualName = getResources().getString(R.string.stop);
            selectorType = SELECTOR_DEPARTURE;
        }

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(visualName);

        mTabHost = rootView.findViewById(android.R.id.tabhost);

        setupTabs();

        // init the containing layout
        initLayout();

        // register listener to get notified about tab switches
        mTabHost.setOnTabChangedListener(this);

        // fragment to add to the content view(s)
        mapFragment = new MapFragment();
        // These fields are set directly on the new instances before any transaction attaches them.
        mapFragment.pointType = pointType;
        mapFragment.titleForActionBar = visualName;
        mapFragment.isComingFromOdvSelection = true;
        poiHierarchyFragment = new PoiHierarchyFragment();
        poiHierarchyFragment.pointType = pointType;
        interactiveNetplanFragment = new InteractiveNetplanFragment();
        interactiveNetplanFragment.pointType = pointType;

        // TabHost already makes tab 0 current when the first tab is added, and selecting the
        // current index again raises no change event. Switching to 1 and back to 0 forces
        // onTabChanged, so the netplan child is actually placed and index 0 is saved.
        if (mCurrentTab == 0) {
            mTabHost.setCurrentTab(1);
            mTabHost.setCurrentTab(0);
        } else {
            mTabHost.setCurrentTab(mCurrentTab);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map child is removed only while it is still registered and resumed; the reference is
        // dropped in every case.
        if (mapFragment != null && getFragmentManager().findFragmentById(mapFragment.getId()) != null) {
            if (mapFragment.isResumed()) {
                getFragmentManager().beginTransaction().remove(mapFragment).commit();
            }

        }
        mapFragment = null;
    }

    private void initLayout() {
    }

    /**
     * TabHost.TabSpec setup
     */
    private void setupTabs() {
        mTabHost.setup(); // you must call this before adding your tabs!
        // Both tabs use R.id.tab_1 as their content, so one container is shared and updateTab
        // replaces whatever child it holds.
        mTabHost.addTab(newTab(TAB_NETPLAN, R.string.odv_selection_tab_netplan, R.id.tab_1));
        mTabHost.addTab(newTab(TAB_MAP, R.string.odv_selection_tab_map, R.id.tab_1));

        TabWidget widget = mTabHost.getTabWidget();
        for (int i = 0; i < widget.getChildCount(); i++) {
            View v = widget.getChildAt(i);

            // Look for the title view to ensure this is an indicator and not a divider.
            TextView tv = (TextView) v.findViewById(android.R.id.title);
            if (tv == null) {
                continue;
            }

            // Only tab indicators, the children that have a title view, get the custom background.
            v.setBackgroundResource(R.drawable.tab_indicator_ab_example);
        }
    }

    private TabHost.TabSpec newTab(String tag, int labelId, int tabContentId) {
        TabHost.TabSpec tab = mTabHost.newTabSpec(tag);
        tab.setIndicator(getResources().getString(labelId));
        tab.setContent(tabContentId);
        return tab;
    }

    @Override
    public void onTabChanged(String tabId) {
        Log.d("KA", "onTabChanged(): tabId=" + tabId);

        if (TAB_NETPLAN.equals(tabId)) {
            updateTab(tabId, R.id.tab_1);
            mCurrentTab = 0;
        } else if (TAB_MAP.equals(tabId)) {
            updateTab(tabId, R.id.tab_1);
            mCurrentTab = 1;
        } else if (TAB_POI.equals(tabId)) {
            updateTab(tabId, R.id.tab_3);
            mCurrentTab = 2;
        }
        // The index is committed on every change, which is what onCreate reads back the next time
        // this screen opens.
        ProfileManager.getInstance().getAppPreferences().edit().putInt(CURRENT_TAB, mCurrentTab).commit();
    }

    private void updateTab(String tabId, int placeholder) {
        FragmentManager fm = getFragmentManager();
        if (TAB_MAP.equalsIgnoreCase(tabId)) {
            // Each replace uses the tab id as the fragment tag and the fragment's own manager, not
            // a child manager.
            fm.beginTransaction().replace(placeholder, mapFragment, tabId).commit();
        } else if (TAB_POI.equalsIgnoreCase(tabId)) {
            fm.beginTransaction().replace(placeholder, poiHierarchyFragment, tabId).commit();
        } else if (TAB_NETPLAN.equalsIgnoreCase(tabId)) {
            fm.beginTransaction().replace(placeholder, interactiveNetplanFragment, tabId).commit();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is passed to the POI child only when index 2 is current; returning false lets the
        // caller handle back as usual.
        if (mCurrentTab == 2) {
            if (poiHierarchyFragment.onBackPressed()) {
                return true;
            }
        }

        return false;
    }
}
