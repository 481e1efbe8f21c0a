/*
 * Checks which departure board the search opens, depending on the classic-view preference, driving
 * the app through ShellDriver. Each test starts on drawer entry 1, picks Hauptbahnhof as the
 * departure stop and taps calculate.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import static org.junit.Assert.assertTrue;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.ShellDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The departure settings: the classic view, ticked there, turns the departure search's board into the
 * single-stop list; by default it is the board of the stop and the stops around it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsDepartureFragmentTest {
    private ShellDriver app;

    @Before
    public void start() throws Exception {
        app = new ShellDriver();
        app.drawer(1);
    }

    @After
    public void stop() {
        app.stop();
        GlobalDataManager.getInstance().removeGlobalValue("Departure");
        // Removing the preference and the global departure value leaves the next test with the
        // default board.
        ProfileManager.getInstance().getAppPreferences().edit().remove("ACTIVATE_CLASSIC_DEPARTURE_VIEW").commit();
    }

    private void searchDeparturesOf(String stop) throws Exception {
        app.pick(R.id.departures_origin_textview, stop);
        app.tap(R.id.departures_calculate_button);
    }

    @Test
    public void classicViewTickedInTheSettingsShowsTheSingleStopBoard() throws Exception {
        app.menu(R.id.action_departure_settings);
        assertTrue(app.activity.currentFragment instanceof SettingsDepartureFragment);
        // Ticking the box stores the choice; going back and idling returns to the search before it
        // runs.
        app.tap(R.id.activate_classic_mode_in_departure_settings_checkbox);
        app.activity.onBackPressed();
        ShellDriver.idle();

        searchDeparturesOf("Hauptbahnhof");
        assertTrue(app.activity.currentFragment instanceof DeparturesListFragment);
    }

    @Test
    public void withoutClassicViewTheBoardShowsTheStopsAround() throws Exception {
        searchDeparturesOf("Hauptbahnhof");
        assertTrue(app.activity.currentFragment instanceof MultiDeparturesListFragment);
    }
}
