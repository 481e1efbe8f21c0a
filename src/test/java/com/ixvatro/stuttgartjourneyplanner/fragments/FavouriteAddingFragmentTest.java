/*
 * Starts the app through ShellDriver before each test; after each test it stops the driver and
 * clears Origin and Destination from GlobalDataManager. One test searches trips for tomorrow and
 * saves the result as a favourite through the menu. It then clears the points, returns to the main
 * fragment and taps the favourite, which must refill both points with the expected stop ids. The
 * other test stores a favourite stop with a line map and a flag through SJPProfileManager, then
 * renames it through the favourites list's long-press dialog. It checks that the renamed entry
 * keeps its line and its flag.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.FavoriteConnection;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.ShellDriver;
import com.ixvatro.stuttgartjourneyplanner.profile.SJPFavoriteOdv;
import com.ixvatro.stuttgartjourneyplanner.profile.SJPProfileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.HashMap;

/**
 * A trip is saved as a favourite from its results, listed under the search's favourites and fills the
 * search again when tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouriteAddingFragmentTest {
    private ShellDriver app;

    @Before
    public void start() throws Exception {
        app = new ShellDriver();
    }

    @After
    public void stop() {
        app.stop();
        GlobalDataManager.getInstance().removeGlobalValue("Origin");
        GlobalDataManager.getInstance().removeGlobalValue("Destination");
    }

    @Test
    public void savedTripIsListedAndFillsTheSearch() throws Exception {
        // Points are picked by typed name; the asserts at the end expect the ids 5006040 and
        // 5006008 for them.
        app.pick(R.id.connections_origin_textview, "Mineralbäder");
        app.pick(R.id.connections_destination_textview, "Vaihingen");
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, 1);
        // Only the hour is set, so the minutes and seconds stay those of the current time,
        // tomorrow.
        at.set(Calendar.HOUR_OF_DAY, 8);
        ((ConnectionsFragment) app.activity.currentFragment).datePickerDoneButtonClicked(at.getTime(), true, false);
        app.tap(R.id.connections_calculate_button);
        // The container is looked up on each poll, because it exists only once the results
        // fragment is shown.
        ShellDriver.await(() -> {
            ViewGroup trips = app.activity.findViewById(R.id.trip_result_trips_linearlayout);
            return trips != null && trips.getChildCount() > 0;
        });

        // The menu's save action opens FavouriteAddingFragment; saving with a typed label returns
        // to the results.
        app.menu(R.id.action_save_as_favourite);
        assertTrue(app.activity.currentFragment instanceof FavouriteAddingFragment);
        app.type(R.id.favourite_adding_textview, "Zur Arbeit");
        app.menu(R.id.favourite_save);
        assertTrue(app.activity.currentFragment instanceof TripResultsFragment);

        // The points are cleared first, so the values read at the end can only come from tapping
        // the favourite.
        GlobalDataManager.getInstance().removeGlobalValue("Origin");
        GlobalDataManager.getInstance().removeGlobalValue("Destination");
        app.activity.openMainFragmentInStack();
        ShellDriver.idle();
        app.tap(R.id.connections_favourites_button);
        ListView favourites = app.list(R.id.connections_history_favourites_list_view);
        // Exactly one favourite is listed, carrying the label typed above.
        assertEquals(1, ShellDriver.count(favourites));
        assertEquals("Zur Arbeit", ((FavoriteConnection) favourites.getAdapter().getItem(0)).getLabel());
        app.tapRow(favourites, 0);
        assertEquals("5006040", ((Odv) GlobalDataManager.getInstance().getGlobalValue("Origin")).getID());
        assertEquals("5006008", ((Odv) GlobalDataManager.getInstance().getGlobalValue("Destination")).getID());
    }

    @Test
    public void renamedFavouritePointKeepsItsLinesAndArrival() {
        Odv stop = new Odv();
        stop.setAsStop("Hauptbahnhof", "5006118");
        stop.setPlaceName("Stuttgart");
        Line u14 = new Line();
        u14.setNet("vvs");
        u14.setId("0U14");
        u14.setNumber("U14");
        // U14 is mapped to false, and true is passed as the last argument; both are expected back
        // on the renamed entry.
        HashMap<Line, Boolean> lines = new HashMap<>();
        lines.put(u14, false);
        SJPProfileManager.getInstance().updateFavoriteOdvWithAdditionalInformation(stop, "Bahnhof", lines, true);

        app.activity.addFragment(new FavouriteFragment());
        ShellDriver.idle();
        ((TabHost) app.activity.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // Tab index 1 of the TabHost, selected above, shows this list of favourite points.
        ListView points = app.list(R.id.favourites_list);
        // The long press on row 0 is sent through the listener with a null view; item 0 of the
        // dialog it raises opens FavouriteAddingFragment for that point.
        points.getOnItemLongClickListener().onItemLongClick(points, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShellDriver.idle();
        assertTrue(app.activity.currentFragment instanceof FavouriteAddingFragment);
        app.type(R.id.favourite_adding_textview, "Hbf");
        app.menu(R.id.favourite_save);

        // The saved point is read back at index 0. Its label has changed to Hbf, while isArrival
        // and the single U14 entry mapped to false are kept.
        SJPFavoriteOdv saved = SJPProfileManager.getInstance().getFavoriteOdvsWithAdditionalInformation().get(0);
        assertEquals("Hbf", saved.getLabel());
        assertTrue(saved.additionalInformation.isArrival);
        assertEquals(1, saved.additionalInformation.lines.size());
        Line kept = saved.additionalInformation.lines.keySet().iterator().next();
        assertEquals("U14", kept.getNumber());
        assertEquals(Boolean.FALSE, saved.additionalInformation.lines.get(kept));
    }
}
