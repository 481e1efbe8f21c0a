/*
 * Drives VVSMobilMainActivity through its start, a drawer tap and two back presses, idling the
 * main looper after the steps that change fragments. After each step it checks the shown fragment
 * through currentFragment and the selected back stack, which is 0 for the trip planner and 1 for
 * departures.
 */
package com.ixvatro.VVSMobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.ixvatro.stuttgartjourneyplanner.fragments.ConnectionsFragment;
import com.ixvatro.stuttgartjourneyplanner.fragments.DeparturesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: the trip planner comes first, the drawer opens the other sections, and back
 * leads from a section to the trip planner and from there out of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class VVSMobilMainActivityTest {

    @Test
    public void startShowsTripPlannerAndDrawerOpensDepartures() {
        VVSMobilMainActivity activity = Robolectric.buildActivity(VVSMobilMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.currentFragment instanceof ConnectionsFragment);

        ListView drawer = activity.findViewById(com.ixvatro.stuttgartjourneyplanner.R.id.navigation_drawer_list);
        // performItemClick with a null view passes position 1 and id 1 to the list's click
        // listener, which picks departures.
        drawer.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.currentFragment instanceof DeparturesFragment);
        assertEquals(1, activity.getSelectedBackStack());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.currentFragment instanceof ConnectionsFragment);
        assertEquals(0, activity.getSelectedBackStack());

        // A second back press, now at the trip planner, finishes the activity; the test checks
        // this without idling the looper.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
