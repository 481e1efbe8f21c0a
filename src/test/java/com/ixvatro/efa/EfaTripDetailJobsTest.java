package com.ixvatro.efa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvatro.VVSMobil.VVSMobilMainActivity;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.trip.TripView;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.fragments.ConnectionsFragment;
import com.ixvatro.stuttgartjourneyplanner.fragments.TripResultDetailFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The jobs behind a trip's detail screen, from the app's start against the journey-planner stand-in
 * of stubs/efa: the access ways (interchange info) at the stops where a train is entered and left.
 */
@RunWith(RobolectricTestRunner.class)
public class EfaTripDetailJobsTest {
    private Process stub;
    private VVSMobilMainActivity activity;

    @Before
    public void setUp() throws Exception {
        int port = EfaStub.freePort();
        stub = EfaStub.start("stubs/efa/EfaStubServer.java", port);
        activity = Robolectric.buildActivity(VVSMobilMainActivity.class).setup().get();
        idle();
        // the start installs the app's config; its active server is pointed at the stand-in
        AppConfig.getInstance().EfaConfigs.get(ProfileManager.getInstance().getActiveEfaKey()).BaseUrl = "http://127.0.0.1:" + port + "/";
        AppConfig.reload();
    }

    @After
    public void tearDown() {
        stub.destroy();
        GlobalDataManager.getInstance().removeGlobalValue("Origin");
        GlobalDataManager.getInstance().removeGlobalValue("Destination");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static Odv stop(String id, String name) {
        Odv odv = new Odv();
        odv.setAsStop(name, id);
        odv.setPlaceName("Stuttgart");
        return odv;
    }

    /** Searches trips between two stops tomorrow at 8:00 from the start screen and opens the first. */
    private void openFirstTrip(String originId, String origin, String destinationId, String destination) throws InterruptedException {
        GlobalDataManager.getInstance().saveGlobalValue("Origin", stop(originId, origin));
        GlobalDataManager.getInstance().saveGlobalValue("Destination", stop(destinationId, destination));
        ConnectionsFragment connections = (ConnectionsFragment) activity.currentFragment;
        connections.onResume();
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, 1);
        at.set(Calendar.HOUR_OF_DAY, 8);
        at.set(Calendar.MINUTE, 0);
        connections.datePickerDoneButtonClicked(at.getTime(), false, false);
        activity.findViewById(R.id.connections_calculate_button).performClick();
        await(() -> {
            ViewGroup trips = activity.findViewById(R.id.trip_result_trips_linearlayout);
            return trips != null && trips.getChildCount() > 0;
        });
        ViewGroup trips = activity.findViewById(R.id.trip_result_trips_linearlayout);
        assertTrue(trips.getChildAt(0) instanceof TripView);
        trips.getChildAt(0).performClick();
        idle();
        assertTrue(activity.currentFragment instanceof TripResultDetailFragment);
    }

    private static void collect(View view, int id, List<View> found) {
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, found);
        }
    }

    private List<String> accessTitles() {
        List<View> found = new ArrayList<>();
        collect(activity.currentFragment.getView(), R.id.disability_access_titel, found);
        List<String> titles = new ArrayList<>();
        for (View title : found) titles.add(((TextView) title).getText().toString());
        return titles;
    }

    @Test
    public void tripDetailShowsTheAccessWaysWhereTheTrainIsEnteredAndLeft() throws Exception {
        ProfileManager.getInstance().getCurrentEfaPrefs().edit().putBoolean("showDisabilityAccessOptions", true).commit();
        // the S1 from Hauptbahnhof (lift and stairs to the platform) to Vaihingen (no data of its ways)
        openFirstTrip("5006118", "Hauptbahnhof", "5006008", "Vaihingen");

        await(() -> accessTitles().size() == 2);
        assertEquals(List.of(activity.getString(R.string.disabilityAccess_entrance), activity.getString(R.string.disabilityAccess_Missing)),
                accessTitles());
        List<View> lifts = new ArrayList<>();
        collect(activity.currentFragment.getView(), R.id.disability_access_elevator_icon, lifts);
        assertEquals(View.VISIBLE, lifts.get(0).getVisibility());
    }
}
