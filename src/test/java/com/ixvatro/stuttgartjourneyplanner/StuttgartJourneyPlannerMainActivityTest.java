package com.ixvatro.stuttgartjourneyplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.ixvatro.VVSMobil.VVSMobilMainActivity;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.stuttgartjourneyplanner.fragments.ConnectionsFragment;
import com.ixvatro.stuttgartjourneyplanner.fragments.FavouriteFragment;
import com.ixvatro.stuttgartjourneyplanner.fragments.LinesFragment;
import com.ixvatro.stuttgartjourneyplanner.fragments.SettingsTripFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

/**
 * The fragment stacks of the main activity and the app links it handles.
 */
@RunWith(RobolectricTestRunner.class)
public class StuttgartJourneyPlannerMainActivityTest {

    private VVSMobilMainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(VVSMobilMainActivity.class).setup().get();
        idle();
    }

    @After
    public void clearPoints() {
        GlobalDataManager.getInstance().removeGlobalValue("Origin");
        GlobalDataManager.getInstance().removeGlobalValue("Destination");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addingWithReplaceCountDropsTheFragmentsBelowAndBackReturnsOneStep() {
        activity.addFragment(new LinesFragment());
        activity.addFragment(new FavouriteFragment());
        idle();
        assertEquals(3, activity.backStacks.get(0).size());

        activity.addFragment(new SettingsTripFragment(), 2);
        idle();
        assertEquals(2, activity.backStacks.get(0).size());
        assertTrue(activity.currentFragment instanceof SettingsTripFragment);

        activity.goBackOnFragmentStack();
        idle();
        assertEquals(1, activity.backStacks.get(0).size());
        assertTrue(activity.currentFragment instanceof ConnectionsFragment);
    }

    @Test
    public void mainFragmentOfSectionIsReachedFromAnyDepth() {
        activity.addFragment(new LinesFragment());
        activity.addFragment(new FavouriteFragment());
        idle();

        activity.openMainFragmentInStack();
        idle();
        assertEquals(1, activity.backStacks.get(0).size());
        assertTrue(activity.currentFragment instanceof ConnectionsFragment);
    }

    @Test
    public void appLinksOpenTheirSectionWithTheirPoints() {
        activity.manageNavigationIntent(Uri.parse("vvsmobil://departures?origin=stop:5006118:Hauptbahnhof:Stuttgart"));
        idle();
        assertEquals(1, activity.getSelectedBackStack());
        assertEquals("5006118", ((Odv) GlobalDataManager.getInstance().getGlobalValue("Origin")).getID());

        activity.manageNavigationIntent(Uri.parse("vvsmobil://trips?origin=stop:5006118:Hauptbahnhof:Stuttgart&destination=stop:5000355:Vaihingen:Stuttgart"));
        idle();
        assertEquals(0, activity.getSelectedBackStack());
        assertEquals("5000355", ((Odv) GlobalDataManager.getInstance().getGlobalValue("Destination")).getID());
    }

    @Test
    public void zeroTimeDateIsStartOfTheSameDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2024, Calendar.MARCH, 5, 17, 45, 12);
        Date zero = StuttgartJourneyPlannerMainActivity.getZeroTimeDate(calendar.getTime());

        Calendar result = Calendar.getInstance();
        result.setTime(zero);
        assertEquals(5, result.get(Calendar.DAY_OF_MONTH));
        assertEquals(0, result.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, result.get(Calendar.MINUTE));
        assertEquals(0, result.get(Calendar.MILLISECOND));
    }
}
