/*
 * Exercises ConnectionsFragment, the start screen, in two ways. Some tests put origin and
 * destination straight into GlobalDataManager and build a fresh activity, while others pick points
 * and tap through ShellDriver. Results are read from trip_result_trips_linearlayout, whose rows
 * are TripView instances carrying the Trip they show. GlobalDataManager values live across tests,
 * so the Before method sets up the context, profile manager and VVSMobilAppConfig and clears the
 * points, and the After method clears the points and the chosen date again. Tests that need a
 * server start a separate process on a free port and end it in finally.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.ixvatro.VVSMobil.VVSMobilMainActivity;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.EfaStub;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.trip.TripView;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.ShellDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.view.ViewGroup;

import java.util.Calendar;

/**
 * The trip search of the start screen: two different points open the results, missing or equal
 * points are refused with a message; against the journey-planner stand-in the results list its trips, and
 * later and earlier add the trips after the last and before the first; a day, time and arrival chosen in
 * the date button's dialog give the trips arriving by that time.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsFragmentTest {

    /**
     * Builds a stop Odv in Stuttgart from an id and a name; two calls with the same id give the
     * pair that the refusal test treats as equal points.
     */
    private static Odv stop(String id, String name) {
        Odv odv = new Odv();
        odv.setAsStop(name, id);
        odv.setPlaceName("Stuttgart");
        return odv;
    }

    /**
     * Builds a new activity and runs the main looper so the first fragment is in place. It clicks
     * calculate and runs the looper again, so the fragment switch or toast has happened before the
     * caller checks it.
     */
    private static VVSMobilMainActivity startAndCalculate() {
        VVSMobilMainActivity activity = Robolectric.buildActivity(VVSMobilMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.connections_calculate_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Before
    public void installTheAppsConfig() {
        // as the start does before the first screen reads the points
        android.content.Context context = androidx.test.core.app.ApplicationProvider.getApplicationContext();
        com.ixvatro.common.util.ContextProvider.getInstance().setContext(context);
        ProfileManager.getInstance(context);
        // The config is installed before each test, and clearPoints runs here as well as after
        // each test, so no point left by an earlier class reaches this one.
        AppConfig.init(new com.ixvatro.VVSMobil.VVSMobilAppConfig());
        clearPoints();
    }

    @After
    public void clearPoints() {
        GlobalDataManager.getInstance().removeGlobalValue("Origin");
        GlobalDataManager.getInstance().removeGlobalValue("Destination");
        // and the date a test chose (by departure or arrival), so the next one starts from now
        GlobalDataManager.getInstance().removeGlobalValue("UpdatedDate");
        GlobalDataManager.getInstance().removeGlobalValue("DepartureOrArrivalTime");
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
        // With no points saved, calculate shows the not-set toast and the start screen stays
        // current.
        VVSMobilMainActivity activity = startAndCalculate();
        assertEquals(activity.getString(R.string.origin_destination_not_set), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.currentFragment instanceof ConnectionsFragment);

        GlobalDataManager.getInstance().saveGlobalValue("Origin", stop("5006118", "Hauptbahnhof"));
        GlobalDataManager.getInstance().saveGlobalValue("Destination", stop("5006118", "Hauptbahnhof"));
        // A second activity with both points at the same stop id gets the identical-points message
        // instead.
        activity = startAndCalculate();
        assertEquals(activity.getString(R.string.identical_origin_destination), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tripSearchAgainstTheStubListsItsTrips() throws Exception {
        Process stub = null;
        try {
            int port = EfaStub.freePort();
            stub = EfaStub.start("stubs/efa/EfaStubServer.java", port);
            GlobalDataManager.getInstance().saveGlobalValue("Origin", stop("5006040", "Mineralbäder"));
            GlobalDataManager.getInstance().saveGlobalValue("Destination", stop("5006008", "Vaihingen"));
            VVSMobilMainActivity activity = Robolectric.buildActivity(VVSMobilMainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // the start installs the app's config; its active server is pointed at the stand-in
            AppConfig.getInstance().EfaConfigs.get(ProfileManager.getInstance().getActiveEfaKey()).BaseUrl = "http://127.0.0.1:" + port + "/";
            // The server change is made on the config installed by the activity start, and reload
            // is called after it, before any search is sent.
            AppConfig.reload();
            // Tomorrow at 08:00, with seconds left as they are, is passed straight to
            // datePickerDoneButtonClicked rather than through the dialog, with the flags true and
            // false.
            Calendar at = Calendar.getInstance();
            at.add(Calendar.DAY_OF_MONTH, 1);
            at.set(Calendar.HOUR_OF_DAY, 8);
            at.set(Calendar.MINUTE, 0);
            ((ConnectionsFragment) activity.currentFragment).datePickerDoneButtonClicked(at.getTime(), true, false);
            activity.findViewById(R.id.connections_calculate_button).performClick();

            ViewGroup trips = null;
            // Polls up to 200 times, 50 ms apart (about 10 s), running the main looper each time,
            // until the trips container exists and has a row; if that never happens, the checks
            // below fail.
            for (int i = 0; i < 200 && (trips == null || trips.getChildCount() == 0); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                trips = activity.findViewById(R.id.trip_result_trips_linearlayout);
            }
            assertTrue(activity.currentFragment instanceof TripResultsFragment);
            assertTrue(trips.getChildAt(0) instanceof TripView);
            // The first trip the server returns is expected to have two partial trips.
            assertEquals(2, ((TripView) trips.getChildAt(0)).getTrip().getPartialTrips().size());

            // Clicking a trip row opens its details in TripResultDetailFragment.
            trips.getChildAt(0).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.currentFragment instanceof TripResultDetailFragment);
        } finally {
            if (stub != null) stub.destroy();
        }
    }

    @Test
    public void laterAndEarlierAddTheTripsAfterTheLastAndBeforeTheFirst() throws Exception {
        ShellDriver app = new ShellDriver();
        try {
            app.pick(R.id.connections_origin_textview, "Hauptbahnhof");
            app.pick(R.id.connections_destination_textview, "Vaihingen");
            Calendar at = Calendar.getInstance();
            at.add(Calendar.DAY_OF_MONTH, 1);
            at.set(Calendar.HOUR_OF_DAY, 8);
            at.set(Calendar.MINUTE, 0);
            ((ConnectionsFragment) app.activity.currentFragment).datePickerDoneButtonClicked(at.getTime(), true, false);
            app.tap(R.id.connections_calculate_button);
            ViewGroup trips = app.activity.findViewById(R.id.trip_result_trips_linearlayout);
            // The count after the first search and the real-time departures of the first and last
            // rows are kept for comparison after paging.
            ShellDriver.await(() -> trips.getChildCount() > 0);
            int first = trips.getChildCount();
            long firstDeparture = departure(trips, 0), lastDeparture = departure(trips, first - 1);

            app.tap(R.id.trip_result_later_button);
            // Later must add rows, and the new last row must depart after the earlier last row, so
            // new trips are appended at the end.
            ShellDriver.await(() -> trips.getChildCount() > first);
            assertTrue(departure(trips, trips.getChildCount() - 1) > lastDeparture);
            int second = trips.getChildCount();

            app.tap(R.id.trip_result_earlier_button);
            // Earlier is measured against the count after later and must put a row before the
            // first one seen.
            ShellDriver.await(() -> trips.getChildCount() > second);
            assertTrue(departure(trips, 0) < firstDeparture);
        } finally {
            app.stop();
        }
    }

    @Test
    public void theDateDialogsArrivalTimeGivesTheTripsArrivingByIt() throws Exception {
        ShellDriver app = new ShellDriver();
        try {
            app.pick(R.id.connections_origin_textview, "Hauptbahnhof");
            app.pick(R.id.connections_destination_textview, "Vaihingen");
            // tomorrow, arrival at 8:00, chosen in the dialog of the date button
            app.tap(R.id.connections_date_picker);
            // The dialog is found by ConnectionsFragment.TAG_DATE_PICKER; its day NumberPicker and
            // its TimePicker are the first children of their layouts.
            Dialog picker = ((DialogFragment) app.activity.getSupportFragmentManager().findFragmentByTag(ConnectionsFragment.TAG_DATE_PICKER)).getDialog();
            NumberPicker day = (NumberPicker) ((ViewGroup) picker.findViewById(R.id.nr_picker_layout)).getChildAt(0);
            // One step forward on the day picker selects the day after the one it showed.
            day.setValue(day.getValue() + 1);
            TimePicker time = (TimePicker) ((ViewGroup) picker.findViewById(R.id.time_picker_layout)).getChildAt(0);
            time.setHour(8);
            time.setMinute(0);
            // Arrival is clicked before done, so done applies the arrival choice together with the
            // day and time.
            picker.findViewById(R.id.connections_date_dialog_button_arrival).performClick();
            picker.findViewById(R.id.connections_date_dialog_done_button).performClick();
            ShellDriver.idle();
            app.tap(R.id.connections_calculate_button);
            ViewGroup trips = app.activity.findViewById(R.id.trip_result_trips_linearlayout);
            ShellDriver.await(() -> trips.getChildCount() > 0);

            // Expected moment: tomorrow at 08:00:00.000 local time; seconds and milliseconds are
            // zeroed so that the hour window below is exact.
            Calendar at = Calendar.getInstance();
            at.add(Calendar.DAY_OF_MONTH, 1);
            at.set(Calendar.HOUR_OF_DAY, 8);
            at.set(Calendar.MINUTE, 0);
            at.set(Calendar.SECOND, 0);
            at.set(Calendar.MILLISECOND, 0);
            // The results header reads as the date in dd.MM.yyyy, a comma, the localized arrival
            // word and 08:00.
            assertEquals(new java.text.SimpleDateFormat("dd.MM.yyyy").format(at.getTime()) + ", " + app.activity.getString(R.string.arrival) + " 08:00",
                    ((TextView) app.activity.findViewById(R.id.trip_result_date_text)).getText().toString());
            // The last row's real-time arrival must fall within the hour up to the chosen time:
            // later than 07:00:00.000 (3,600,000 ms earlier) and no later than 08:00:00.000.
            long lastArrival = ((TripView) trips.getChildAt(trips.getChildCount() - 1)).getTrip().getRealtimeArrivalStamp();
            assertTrue(lastArrival <= at.getTimeInMillis() && lastArrival > at.getTimeInMillis() - 3600000);
        } finally {
            app.stop();
        }
    }

    /**
     * Real-time departure stamp of the TripView at the given row; the cast fails if that row is
     * not a TripView.
     */
    private static long departure(ViewGroup trips, int row) {
        return ((TripView) trips.getChildAt(row)).getTrip().getRealtimeDepartureStamp();
    }
}
