/*
 * Builds the main activity directly and opens drawer position 13. It then checks that the
 * occupancy explainer fragment is shown with three tabs.
 */
package com.ixvatro.stuttgartjourneyplanner.mobilecommunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;
import com.ixvatro.VVSMobil.VVSMobilMainActivity;
import com.ixvatro.stuttgartjourneyplanner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The occupancy explainer opens from the drawer with one tab for each of its three pages.
 */
@RunWith(RobolectricTestRunner.class)
public class UserMessagesOccupancyInformationFragmentTest {

    @Test
    public void drawerEntryShowsThreeExplainerPages() {
        VVSMobilMainActivity activity = Robolectric.buildActivity(VVSMobilMainActivity.class).setup().get();
        // The main looper is idled after setup and again after the item click, so posted fragment
        // transactions run before the assertions read the current fragment and its tabs.
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) activity.findViewById(R.id.navigation_drawer_list)).performItemClick(null, 13, 13);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.currentFragment instanceof UserMessagesOccupancyInformationFragment);
        TabLayout tabs = activity.findViewById(R.id.occupancy_information_viewpager_tablayout);
        assertEquals(3, tabs.getTabCount());
    }
}
