package com.ixvatro.stuttgartjourneyplanner.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixvatro.VVSMobil.VVSMobilMainActivity;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.stuttgartjourneyplanner.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The trip search of the start screen: two different points open the results, missing or equal
 * points are refused with a message.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsFragmentTest {

    private static Odv stop(String id, String name) {
        Odv odv = new Odv();
        odv.setAsStop(name, id);
        odv.setPlaceName("Stuttgart");
        return odv;
    }

    private static VVSMobilMainActivity startAndCalculate() {
        VVSMobilMainActivity activity = Robolectric.buildActivity(VVSMobilMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.connections_calculate_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Before
    @After
    public void clearPoints() {
        GlobalDataManager.getInstance().removeGlobalValue("Origin");
        GlobalDataManager.getInstance().removeGlobalValue("Destination");
    }

    @Test
    public void twoPointsOpenTheTripResults() {
        GlobalDataManager.getInstance().saveGlobalValue("Origin", stop("5006118", "Hauptbahnhof"));
        GlobalDataManager.getInstance().saveGlobalValue("Destination", stop("5000355", "Vaihingen"));

        VVSMobilMainActivity activity = startAndCalculate();

        assertTrue(activity.currentFragment instanceof TripResultsFragment);
    }

    @Test
    public void missingOrEqualPointsAreRefused() {
        VVSMobilMainActivity activity = startAndCalculate();
        assertEquals(activity.getString(R.string.origin_destination_not_set), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.currentFragment instanceof ConnectionsFragment);

        GlobalDataManager.getInstance().saveGlobalValue("Origin", stop("5006118", "Hauptbahnhof"));
        GlobalDataManager.getInstance().saveGlobalValue("Destination", stop("5006118", "Hauptbahnhof"));
        activity = startAndCalculate();
        assertEquals(activity.getString(R.string.identical_origin_destination), ShadowToast.getTextOfLatestToast());
    }
}
