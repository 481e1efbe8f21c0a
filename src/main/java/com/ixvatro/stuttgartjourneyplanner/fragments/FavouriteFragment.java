/*
 * Shows the user's saved favourites in one list under two tabs, journeys between places and single
 * stops; a tap starts a search and a long press offers edit or delete. Both tabs share one
 * ListView. Each tab change goes through onTabChanged, which reloads the list with a fresh adapter
 * sorted by label and records the tab index in mCurrentTab. The click handlers read that same
 * index to know which item type the list holds, so it must stay in step with the adapter. A tap
 * hands the chosen item to other screens through GlobalDataManager values and then switches the
 * activity's foreground stack.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.profile.FavoriteConnection;
import com.ixvatro.efa.profile.FavoriteOdv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.adapters.FavouriteOdvAdapter;
import com.ixvatro.stuttgartjourneyplanner.adapters.HistoryFavouriteMonitoredTripsAdapter;
import com.ixvatro.stuttgartjourneyplanner.profile.SJPFavoriteOdv;
import com.ixvatro.stuttgartjourneyplanner.profile.SJPProfileManager;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPStateManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FavouriteFragment extends SJPFragment implements TabHost.OnTabChangeListener {

    private View rootView;
    private TabHost mTabHost;
    /**
     * Index of the tab whose data the list currently shows: 0 for journeys, 1 for stops. It lives
     * on the fragment instance, so it outlasts a rebuilt view, and onCreateView uses it to reopen
     * the same tab.
     */
    private int mCurrentTab;
    /**
     * Tags compared with the tabId in onTabChanged; setupTabs passes the same literals, so the two
     * must match.
     */
    public final String TAB_CONNECTIONS = "TAB_CONNECTIONS";
    public final String TAB_POINTS = "TAB_POINTS";
    private HistoryFavouriteMonitoredTripsAdapter tripsAdapter;
    /**
     * Single list shared by both tabs; its adapter is swapped on each tab change.
     */
    private ListView favouritesList;
    /**
     * Shown instead of list content when the current tab has no favourites.
     */
    private TextView favouriteEmptyMessage;
    private FavouriteOdvAdapter pointsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);

        // The host activity must be an AppCompatActivity that has a support action bar, or this
        // cast and call fail.
        AppCompatActivity appCompatActivity = (AppCompatActivity)getActivity();
        appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reports this screen to the app-wide state manager each time it becomes visible, not only
        // on first creation.
        SJPStateManager.getInstance().changeToState(getResources().getString(R.string.state_manager_favourites));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_favourites, container, false);

        ((StuttgartJourneyPlannerMainActivity)this.getActivity()).setActionBarTitle(getResources().getString(R.string.navigation_drawer_item_favourites));

        mTabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
        // Tabs must exist before the listener is attached and before a tab is selected below.
        setupTabs();

        initLayout();

        mTabHost.setOnTabChangedListener(this);

        // TabHost ignores a request for the tab that is already current, and after addTab tab 0
        // already is. Selecting 1 and then 0 therefore forces onTabChanged to run and load the
        // journey list. Any other saved index differs from the default, so one call is enough.
        if (mCurrentTab == 0)
        {
            mTabHost.setCurrentTab(1);
            mTabHost.setCurrentTab(0);
        }
        else
        {
            mTabHost.setCurrentTab(mCurrentTab);
        }

        return rootView;
    }

    private void initLayout()
    {
        favouriteEmptyMessage = rootView.findViewById(R.id.favourites_empty_message);
        favouritesList = rootView.findViewById(R.id.favourites_list);
        // A tap starts a search, and mCurrentTab decides which item type to cast to, so it must
        // match the adapter set by the last tab change.
        favouritesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mCurrentTab == 0) {
                    FavoriteConnection item = (FavoriteConnection) favouritesList.getItemAtPosition(position);
                    GlobalDataManager.getInstance().saveGlobalValue("Origin", item.getOrigin());
                    GlobalDataManager.getInstance().saveGlobalValue("Destination", item.getDestination());
                    // Only the first via stop is passed on; a null or empty via list writes no Via
                    // value.
                    if (item.getVias() != null && item.getVias().size() > 0) {
                        GlobalDataManager.getInstance().saveGlobalValue("Via", item.getVias().get(0));
                    }
                    // Stores a StartCalculating entry with an empty value next to the places
                    // before switching to stack 0.
                    GlobalDataManager.getInstance().saveGlobalValue("StartCalculating", "");
                    mainActivity.changeForegroundStack(0);
                } else {
                    SJPFavoriteOdv item = (SJPFavoriteOdv) favouritesList.getItemAtPosition(position);
                    GlobalDataManager.getInstance().saveGlobalValue("Departure", item);
                    GlobalDataManager.getInstance().saveGlobalValue("StartCalculating", "");
                    // Stops go to stack 1, journeys to stack 0.
                    mainActivity.changeForegroundStack(1);
                }
            }
        });

        favouritesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (mCurrentTab == 0)
                {
                    FavoriteConnection trip = (FavoriteConnection) favouritesList.getItemAtPosition(position);
                    onFavouriteTripItemLongClicked(trip);
                }
                else
                {
                    SJPFavoriteOdv odv = (SJPFavoriteOdv) favouritesList.getItemAtPosition(position);
                    onFavouritePointItemLongClicked(odv);
                }

                // Returning true consumes the long press so the tap handler does not also run.
                return true;
            }
        });
    }

    private void onFavouriteTripItemLongClicked(final FavoriteConnection conn)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Position 0 of the menu array edits and position 1 deletes; any other position does
        // nothing.
        builder.setItems(R.array.favouriteItemOnLongClickArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        editFavouriteTrip(conn);
                        break;
                    case 1:
                        ProfileManager.getInstance().removeFavoriteTrips(conn);
                        // Reloads the journey tab so the removed entry leaves the list.
                        tripTabClicked();
                        break;
                    default:
                        break;
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void onFavouritePointItemLongClicked(final SJPFavoriteOdv odv)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(R.array.favouriteItemOnLongClickArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        editFavouritePoint(odv);
                        break;
                    case 1:
                        SJPProfileManager.getInstance().removeFavoriteOdvWithAdditionalInformation(odv);
                        // Rebuilds the stop list after the removal.
                        pointTabClicked();
                        break;
                    default:
                        break;
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void editFavouriteTrip(FavoriteConnection conn)
    {
        FavouriteAddingFragment fragment = new FavouriteAddingFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("Origin", conn.getOrigin());
        bundle.putSerializable("Destination", conn.getDestination());
        bundle.putSerializable("Label", conn.getLabel());
        // As with taps, only the first via is forwarded to the editor.
        if (conn.getVias() != null && conn.getVias().size() > 0) {
            bundle.putSerializable("Via", (Serializable) conn.getVias().get(0));
        }
        fragment.setArguments(bundle);

        mainActivity.addFragment(fragment);
    }

    private void editFavouritePoint(SJPFavoriteOdv odv)
    {
        FavouriteAddingFragment fragment = new FavouriteAddingFragment();

        Bundle bundle = new Bundle();
        // The whole favourite stop is passed as Origin, together with the lines and arrival flag
        // from its additionalInformation.
        bundle.putSerializable("Origin", odv);
        bundle.putSerializable("Label", odv.getLabel());
        bundle.putSerializable("Lines", odv.additionalInformation.lines);
        bundle.putBoolean("isArrival", odv.additionalInformation.isArrival);
        fragment.setArguments(bundle);

        mainActivity.addFragment(fragment);
    }

    private void setupTabs()
    {
        mTabHost.setup(); // you must call this before adding your tabs!

        mTabHost.addTab(newTab("TAB_CONNECTIONS", R.string.favourites_tab_connections, R.id.tab_1));
        // Both tabs use the same content view, so one list serves both and only its adapter
        // changes.
        mTabHost.addTab(newTab("TAB_POINTS", R.string.favourites_tab_points, R.id.tab_1));

        TabWidget widget = mTabHost.getTabWidget();
        // Gives each tab indicator the custom background; children without a title view, such as
        // dividers, are skipped.
        for (int i = 0; i < widget.getChildCount(); i++) {
            View v = widget.getChildAt(i);

            // Look for the title view to ensure this is an indicator and not a divider.
            TextView tv = (TextView) v.findViewById(android.R.id.title);
            if (tv == null) {
                continue;
            }

            v.setBackgroundResource(R.drawable.tab_indicator_ab_example);
        }
    }


    @Override
    public void onTabChanged(String tabId)
    {
        Log.d("KA", "onTabChanged(): tabId=" + tabId);

        // Data is loaded before mCurrentTab is updated; an unknown tag changes nothing.
        if (TAB_CONNECTIONS.equals(tabId)) {
            tripTabClicked();
            mCurrentTab = 0;
        } else if (TAB_POINTS.equals(tabId)) {
            pointTabClicked();
            mCurrentTab = 1;
        }
    }

    private void tripTabClicked()
    {
        ArrayList<FavoriteConnection> favoriteTrips = ProfileManager.getInstance(getActivity().getApplicationContext()).getFavoriteTrips();

        if (favoriteTrips != null)
        {
            // Sorts the manager's list in place, case-insensitively by label, so "abc" comes
            // before "Bus".
            Collections.sort(favoriteTrips, new Comparator<FavoriteConnection>() {
                @Override
                public int compare(FavoriteConnection lhs, FavoriteConnection rhs) {
                    return lhs.getLabel().compareToIgnoreCase(rhs.getLabel());
                }
            });
        }

        // The adapter gets a copy of the sorted list, or an empty list when the manager returns
        // null.
        tripsAdapter = new HistoryFavouriteMonitoredTripsAdapter(mainActivity, getActivity(), 0, new ArrayList<>(favoriteTrips != null ? favoriteTrips : Collections.<FavoriteConnection>emptyList()), null);

        favouritesList.setAdapter(tripsAdapter);

        // The empty message shows for a null or empty result and is hidden otherwise.
        if (favoriteTrips == null || favoriteTrips.size() == 0) {
            favouriteEmptyMessage.setVisibility(View.VISIBLE);
        } else {
            favouriteEmptyMessage.setVisibility(View.GONE);
        }
    }

    private void pointTabClicked()
    {
        ArrayList<SJPFavoriteOdv> favouritePoints = SJPProfileManager.getInstance(getActivity().getApplicationContext()).getFavoriteOdvsWithAdditionalInformation();

        if (favouritePoints != null)
        {
            // Compared as the supertype FavoriteOdv, in the same case-insensitive label order as
            // journeys.
            Collections.sort(favouritePoints, new Comparator<FavoriteOdv>() {
                @Override
                public int compare(FavoriteOdv lhs, FavoriteOdv rhs) {
                    return lhs.getLabel().compareToIgnoreCase(rhs.getLabel());
                }
            });
        }

        // Unlike the journey tab, the list goes to the adapter as it is, without a copy.
        pointsAdapter = new FavouriteOdvAdapter(getActivity(), 0, favouritePoints);

        favouritesList.setAdapter(pointsAdapter);

        if (favouritePoints == null || favouritePoints.size() == 0) {
            favouriteEmptyMessage.setVisibility(View.VISIBLE);
        } else {
            favouriteEmptyMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a tab from its tag, a text label from resources and the id of the view to show as its
     * content.
     */
    private TabHost.TabSpec newTab(String tag, int labelId, int tabContentId) {

        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);
        tabSpec.setIndicator(getResources().getString(labelId));
        tabSpec.setContent(tabContentId);

        return tabSpec;
    }
}
