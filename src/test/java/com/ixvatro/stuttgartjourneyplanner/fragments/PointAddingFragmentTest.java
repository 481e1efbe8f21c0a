package com.ixvatro.stuttgartjourneyplanner.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.ShellDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The point picker of the trip search against the journey-planner stand-in: typed names suggest stops,
 * an unknown name says so, the picked stop fills the field and comes back in the history.
 */
@RunWith(RobolectricTestRunner.class)
public class PointAddingFragmentTest {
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
    public void typedNameSuggestsStopsAndThePickedOneBecomesTheOrigin() throws Exception {
        app.tap(R.id.connections_origin_textview);
        assertTrue(app.activity.currentFragment instanceof PointAddingFragment);

        app.type(R.id.point_adding_point_textview, "Xyzzy");
        View noResult = app.activity.findViewById(R.id.point_adding_no_result_text);
        ShellDriver.await(() -> noResult.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, noResult.getVisibility());

        app.type(R.id.point_adding_point_textview, "Vaihingen");
        ListView suggestions = app.list(R.id.point_adding_stoprequest_list);
        ShellDriver.await(() -> ShellDriver.count(suggestions) > 0);
        assertEquals("5006008", ((Odv) suggestions.getAdapter().getItem(0)).getID());
        app.tapRow(suggestions, 0);

        assertTrue(app.activity.currentFragment instanceof ConnectionsFragment);
        assertEquals("5006008", ((Odv) GlobalDataManager.getInstance().getGlobalValue("Origin")).getID());
        assertTrue(((TextView) app.activity.findViewById(R.id.connections_origin_textview)).getText().toString().startsWith("Vaihingen"));
    }

    @Test
    public void pickedStopIsOfferedInTheHistoryOfTheNextPick() throws Exception {
        app.pick(R.id.connections_destination_textview, "Hauptbahnhof");
        assertEquals("5006118", ((Odv) GlobalDataManager.getInstance().getGlobalValue("Destination")).getID());

        app.tap(R.id.connections_origin_textview);
        ListView history = app.list(R.id.point_adding_favourites_list_view);
        assertTrue(ShellDriver.count(history) > 0);
        app.tapRow(history, 0);
        assertEquals("5006118", ((Odv) GlobalDataManager.getInstance().getGlobalValue("Origin")).getID());
    }
}
