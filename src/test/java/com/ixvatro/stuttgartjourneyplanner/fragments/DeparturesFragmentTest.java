/*
 * Checks that drawer position 1 of the main activity opens DeparturesFragment, and that a search
 * there with no active network shows an alert whose message equals ErrorHelper's message for -2.
 * Separately, it checks how DepartureHeaderView formats a stop's distance on its map button.
 * Neither test starts a server.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.VVSMobil.VVSMobilMainActivity;
import com.ixvatro.efa.ui.views.departure.DepartureHeaderView;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.utils.ErrorHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The departure search opens from the drawer; without a network it explains why nothing comes.
 */
@RunWith(RobolectricTestRunner.class)
public class DeparturesFragmentTest {

    @Test
    public void searchWithoutNetworkShowsTheNetworkError() {
        VVSMobilMainActivity activity = Robolectric.buildActivity(VVSMobilMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) activity.findViewById(R.id.navigation_drawer_list)).performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.currentFragment instanceof DeparturesFragment);

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Setting the active network info to null through the shadow makes the device report no
        // connection before calculate is clicked.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.findViewById(R.id.departures_calculate_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The latest alert dialog is the one the search raised; its message is compared with the
        // text ErrorHelper builds for -2 from the same activity.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ErrorHelper.getErrorMessage(activity, -2), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void headerShowsTheStopsDistanceInMetresAndKilometres() {
        DepartureHeaderView header = new DepartureHeaderView(ApplicationProvider.getApplicationContext());
        // A distance of 87 is shown as whole metres with an m suffix.
        header.setDistance(87);
        assertEquals("87 m", header.getMapButton().getText().toString());
        // A distance of 2450 is shown starting with 2,4 and a space, with a decimal comma and one
        // decimal place, so 2.45 km comes out as 2,4; the text after the space is not checked.
        header.setDistance(2450);
        assertTrue(header.getMapButton().getText().toString().startsWith("2,4 "));
    }
}
