/*
 * Drives the app from its start screen through ShellDriver and checks trip searches against the
 * stub server: the passenger's means of transport, a via point, route choice and walking time. It
 * also covers the access ways and stops shown in a trip's detail, the retries of a failing access
 * request, and trip monitoring. Most tests call firstTrip, which saves origin and destination in
 * GlobalDataManager, sets tomorrow at 8:00 on the connections screen, starts the search and waits
 * for the first TripView. tearDown stops the driver, removes the global values and clears the
 * settings-changed flag, so each test starts from the default trip settings.
 */
package com.ixvatro.efa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.VVSMobil.VVSMobilMainActivity;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpStateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJob;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJourney;
import com.ixvatro.efa.http.interchange.InterchangeRequest;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.trip.TripView;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.ShellDriver;
import com.ixvatro.stuttgartjourneyplanner.fragments.ConnectionsFragment;
import com.ixvatro.stuttgartjourneyplanner.fragments.SJPFragment;
import com.ixvatro.stuttgartjourneyplanner.fragments.TripMonitoringFragment;
import com.ixvatro.stuttgartjourneyplanner.fragments.TripResultDetailFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The trip jobs from the app's start against the journey-planner stand-in of stubs/efa: trips through
 * a via point and with the passenger's means of transport, from an address only within the maximum walking
 * time, the access ways (interchange info) of a trip's detail, the journeys of a trip to monitor, and the
 * check of the monitored trips.
 */
@RunWith(RobolectricTestRunner.class)
public class EfaTripJobsTest {
    /**
     * Created fresh for each test in setUp and stopped in tearDown.
     */
    private ShellDriver app;
    private VVSMobilMainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = new ShellDriver();
        activity = app.activity;
        AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(ProfileManager.getInstance().getActiveEfaKey());
        // Copies the base URL left in place by the driver's setup into the add-info URL, so
        // access-way requests and trip requests reach the same server.
        efa.AddInfo_BaseUrl = efa.BaseUrl;
    }

    @After
    public void tearDown() {
        app.stop();
        GlobalDataManager.getInstance().removeGlobalValue("Origin");
        GlobalDataManager.getInstance().removeGlobalValue("Destination");
        GlobalDataManager.getInstance().removeGlobalValue("Via");
        GlobalDataManager.getInstance().removeGlobalValue("UpdatedDate");
        // the next start is a first start again, which stores the trip settings' defaults
        ProfileManager.getInstance().getAppPreferences().edit().remove(SJPFragment.SETTINGS_CHANGED).commit();
    }

    private static Odv stop(String id, String name) {
        Odv odv = new Odv();
        odv.setAsStop(name, id);
        odv.setPlaceName("Stuttgart");
        return odv;
    }

    /** Searches trips between two stops tomorrow at 8:00 from the start screen and returns the first. */
    private TripView firstTrip(String originId, String origin, String destinationId, String destination) throws InterruptedException {
        return firstTrip(stop(originId, origin), stop(destinationId, destination));
    }

    /**
     * Expects the connections screen to be the current fragment; otherwise the cast fails.
     */
    private TripView firstTrip(Odv origin, Odv destination) throws InterruptedException {
        GlobalDataManager.getInstance().saveGlobalValue("Origin", origin);
        GlobalDataManager.getInstance().saveGlobalValue("Destination", destination);
        ConnectionsFragment connections = (ConnectionsFragment) activity.currentFragment;
        // Called directly so that the screen reads the origin and destination that were just
        // saved.
        connections.onResume();
        // Only hour and minute are set; the seconds stay those of the current clock.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, 1);
        at.set(Calendar.HOUR_OF_DAY, 8);
        at.set(Calendar.MINUTE, 0);
        // a chosen date, as the date picker hands it over (the live clock stops)
        connections.datePickerDoneButtonClicked(at.getTime(), true, false);
        // the main loop takes the results screen in at once, as on a device: it must be there before the stand-in answers
        app.tap(R.id.connections_calculate_button);
        // Waits until the results layout exists and has a child; that first child must then be a
        // TripView.
        ShellDriver.await(() -> {
            ViewGroup trips = activity.findViewById(R.id.trip_result_trips_linearlayout);
            return trips != null && trips.getChildCount() > 0;
        });
        ViewGroup trips = activity.findViewById(R.id.trip_result_trips_linearlayout);
        assertTrue(trips.getChildAt(0) instanceof TripView);
        return (TripView) trips.getChildAt(0);
    }

    /**
     * Renders each leg as line number, origin, a dash and destination, for example "42
     * Marienplatz-Schwabstraße".
     */
    private static List<String> legs(TripView trip) {
        List<String> legs = new ArrayList<>();
        for (PartialTrip leg : trip.getTrip().getPartialTrips()) {
            legs.add(leg.getLine().getNumber() + " " + leg.getOrigin().getName() + "-" + leg.getDestination().getName());
        }
        return legs;
    }

    /**
     * Depth-first walk that adds every view with the given id, each parent before its children, so
     * the results follow layout order.
     */
    private static void collect(View view, int id, List<View> found) {
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, found);
        }
    }

    /**
     * Returns the texts of all access-way titles in the current fragment's view tree, in layout
     * order.
     */
    private List<String> accessTitles() {
        List<View> found = new ArrayList<>();
        collect(activity.currentFragment.getView(), R.id.disability_access_titel, found);
        List<String> titles = new ArrayList<>();
        for (View title : found) titles.add(((TextView) title).getText().toString());
        return titles;
    }

    @Test
    public void tripDetailShowsTheAccessWaysWhereTheTrainIsEnteredAndLeft() throws Exception {
        // Turned on before the search so that the detail screen shows access ways at all.
        ProfileManager.getInstance().getCurrentEfaPrefs().edit().putBoolean("showDisabilityAccessOptions", true).commit();
        // the S1 from Hauptbahnhof (lift and stairs to the platform) to Vaihingen (no data of its ways)
        firstTrip("5006118", "Hauptbahnhof", "5006008", "Vaihingen").performClick();
        ShellDriver.idle();
        assertTrue(activity.currentFragment instanceof TripResultDetailFragment);

        // One title for where the S1 is entered at Hauptbahnhof, and one for Vaihingen, where the
        // stub has no data.
        ShellDriver.await(() -> accessTitles().size() == 2);
        assertEquals(List.of(activity.getString(R.string.disabilityAccess_entrance), activity.getString(R.string.disabilityAccess_Missing)),
                accessTitles());
        List<View> lifts = new ArrayList<>();
        collect(activity.currentFragment.getView(), R.id.disability_access_elevator_icon, lifts);
        // The first row, the entrance at Hauptbahnhof, shows its lift icon.
        assertEquals(View.VISIBLE, lifts.get(0).getVisibility());
    }

    @Test
    public void anAccessWaysRequestTheNetworkAbortsIsTriedThreeTimesMoreBeforeItFails() throws Exception {
        AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(ProfileManager.getInstance().getActiveEfaKey());
        String baseUrl = efa.BaseUrl;
        // freePort closes its socket before returning, so nothing listens on this port and every
        // connection attempt is refused.
        int closedPort = EfaStub.freePort();
        AtomicInteger retries = new AtomicInteger();
        CountDownLatch aborted = new CountDownLatch(1);
        efa.BaseUrl = "http://127.0.0.1:" + closedPort + "/";
        try {
            // The listener counts the retries, and the abort releases the latch.
            new InterchangeRequest(stop("5006118", "Hauptbahnhof"), null, InterchangeRequest.InterchangeType.ENTRANCE, 0, new IHttpStateListener() {
                @Override
                public void onRetry(HttpRequest request, int retry, int maxRetries) {
                    retries.incrementAndGet();
                }

                @Override
                public void onResponseReceived(HttpRequest request) {
                }

                @Override
                public void onAborted(HttpRequest request) {
                    aborted.countDown();
                }

                @Override
                public void onContentUpdate(HttpRequest request) {
                }
            }).start();
            assertTrue(aborted.await(20, TimeUnit.SECONDS));
        } finally {
            // Restored in finally so that the rest of the test and tearDown see the stub's URL
            // again.
            efa.BaseUrl = baseUrl;
        }
        // Three retries follow the first attempt before the abort.
        assertEquals(3, retries.get());
    }

    /**
     * True when a shown TextView anywhere in the tree matches the text exactly; hidden views do
     * not count.
     */
    private boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void changeTripsDetailOpensTheStopsOfItsFirstLeg() throws Exception {
        // the U14 from Mineralbäder through Neckartor to Hauptbahnhof, then the S1
        firstTrip("5006040", "Mineralbäder", "5006008", "Vaihingen").performClick();
        ShellDriver.idle();
        assertTrue(activity.currentFragment instanceof TripResultDetailFragment);
        // Before the first leg is opened, its intermediate stop Neckartor is not shown.
        assertFalse(shows(activity.currentFragment.getView(), "Neckartor"));

        List<View> legButtons = new ArrayList<>();
        collect(activity.currentFragment.getView(), R.id.details_row_header_button, legButtons);
        // The first leg's header button opens that leg's list of stops.
        legButtons.get(0).performClick();
        ShellDriver.await(() -> shows(activity.currentFragment.getView(), "Neckartor"));
        assertTrue(shows(activity.currentFragment.getView(), "Neckartor"));
    }

    @Test
    public void tripsGoThroughTheViaPointWithThePassengersMeansOfTransport() throws Exception {
        // Marienplatz - Schwabstraße: the bus 42 goes there directly
        assertEquals(List.of("42 Marienplatz-Schwabstraße"), legs(firstTrip("5006144", "Marienplatz", "5006117", "Schwabstraße")));

        // with buses switched off in the trip settings (means of transport): the U14 and the S1
        activity.onBackPressed();
        ShellDriver.idle();
        app.menu(R.id.action_change_settings);
        app.tap(R.id.trip_settings_trip_mot);
        AlertDialog means = ShadowAlertDialog.getLatestAlertDialog();
        // Clicking the checkbox switches buses off, starting from the stored defaults.
        means.findViewById(R.id.dialog_mot_bus_checkbox).performClick();
        means.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShellDriver.idle();
        // Goes back again to the start screen before the next search.
        activity.onBackPressed();
        ShellDriver.idle();
        assertEquals(List.of("U14 Marienplatz-Hauptbahnhof", "S1 Hauptbahnhof-Schwabstraße"),
                legs(firstTrip("5006144", "Marienplatz", "5006117", "Schwabstraße")));

        // through Bad Cannstatt
        activity.onBackPressed();
        ShellDriver.idle();
        // Saved before firstTrip so that the next search includes the via point.
        GlobalDataManager.getInstance().saveGlobalValue("Via", new ViaPoint(stop("5006021", "Bad Cannstatt")));
        assertEquals(List.of("U14 Marienplatz-Hauptbahnhof", "S1 Hauptbahnhof-Bad Cannstatt", "S1 Bad Cannstatt-Schwabstraße"),
                legs(firstTrip("5006144", "Marienplatz", "5006117", "Schwabstraße")));
    }

    /** The lines of each trip shown, e.g. "S1 U14". */
    private List<String> tripLines() {
        List<String> lines = new ArrayList<>();
        ViewGroup trips = activity.findViewById(R.id.trip_result_trips_linearlayout);
        for (int i = 0; trips != null && i < trips.getChildCount(); i++) {
            if (!(trips.getChildAt(i) instanceof TripView)) continue;
            List<String> numbers = new ArrayList<>();
            for (PartialTrip leg : ((TripView) trips.getChildAt(i)).getTrip().getPartialTrips()) numbers.add(leg.getLine().getNumber());
            lines.add(String.join(" ", numbers));
        }
        return lines;
    }

    @Test
    public void fewestChangesFromTheTripResultsGivesTheDirectBusesOnly() throws Exception {
        // Schwabstraße - Marienplatz, fastest first: the bus 42, between its runs the S1 with the U14
        firstTrip("5006117", "Schwabstraße", "5006144", "Marienplatz");
        // Waits for at least three trips so that the fastest-first order can be checked.
        ShellDriver.await(() -> tripLines().size() >= 3);
        assertEquals(List.of("42", "S1 U14", "42"), tripLines().subList(0, 3));

        // Routenwahl "Wenig Umstiege" in the results' settings: the search comes again with the buses alone
        app.menu(R.id.action_change_settings);
        app.tap(R.id.trip_settings_trip_type);
        String[] types = activity.getResources().getStringArray(R.array.tripTypeSettingsArray);
        // The item is found by its text, so the position of the least-interchange entry in the
        // array does not matter.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList(types).indexOf(activity.getString(R.string.LEASTINTERCHANGE)));
        ShellDriver.idle();
        activity.onBackPressed();
        ShellDriver.idle();
        // Waits until the S1 U14 trip is gone, so the check reads the repeated search rather than
        // the old results.
        ShellDriver.await(() -> tripLines().size() >= 3 && !tripLines().contains("S1 U14"));
        assertEquals(List.of("42", "42", "42"), tripLines().subList(0, 3));
    }

    @Test
    public void aShortMaximumWalkingTimeOffersNoTripFromAnAddressFarFromTheStops() throws Exception {
        // an address 700 m from Hauptbahnhof, its nearest stop: 9 minutes' walk, within the default 15 minutes
        Odv address = new Odv();
        // Built as an address with coordinates and the configured map name instead of a stop ID.
        address.setType(Odv.TYPE_ODV_ADDRESS);
        address.setName("Urbanstraße 1");
        address.setPlaceName("Stuttgart");
        address.setCoords(3513546, 754431);
        address.setMapName(AppConfig.getInstance().Map_Name);
        // The walking leg has an empty line number, hence the leading space.
        assertEquals(List.of(" Urbanstraße 1-Hauptbahnhof", "S1 Hauptbahnhof-Vaihingen"), legs(firstTrip(address, stop("5006008", "Vaihingen"))));

        // "Maximale Gehzeit" 5 min in the results' settings: the search comes again and finds no trip
        app.menu(R.id.action_change_settings);
        app.tap(R.id.trip_settings_walk_time);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShellDriver.idle();
        activity.onBackPressed();
        ShellDriver.idle();
        // Waits for both an empty result list and a showing dialog, so the message read below
        // belongs to the repeated search.
        ShellDriver.await(() -> tripLines().isEmpty() && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(activity.getString(R.string.error_message_for_no_result_trip),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void monitoringATripListsTheLinesOfItsJourneys() throws Exception {
        firstTrip("5006040", "Mineralbäder", "5006008", "Vaihingen");
        // Sends the monitor item straight to the activity's menu handler, as a click on the
        // options menu would.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.action_monitor_trip));
        ShellDriver.idle();
        assertTrue(activity.currentFragment instanceof TripMonitoringFragment);

        ViewGroup lines = activity.findViewById(R.id.affected_lines_layout);
        // Two journeys, one per leg of the trip.
        ShellDriver.await(() -> lines.getChildCount() == 2);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < lines.getChildCount(); i++) {
            // Each row's tag holds its journey, which carries the line, the stops and the filter.
            TripMonitoringJourney journey = (TripMonitoringJourney) lines.getChildAt(i).getTag();
            titles.add(journey.getLine().getNumber() + " " + journey.getLine().getDestination() + " " + journey.getStops().size()
                    + " stops, threshold " + journey.getFilter().getThreshold());
        }
        // grouped by the app's means of transport: the Stadtbahn (1) before the S-Bahn (2)
        assertEquals(List.of("U14 Heslach Vogelrain 3 stops, threshold 5", "S1 Vaihingen 6 stops, threshold 5"), titles);
    }

    @Test
    public void theMonitoredTripsTabShowsTheDelayOfAMonitoredLine() throws Exception {
        // a job as the push service keeps it: the S1 to Vaihingen from Hauptbahnhof, every day, all day
        TripMonitoringJob job = new TripMonitoringJob();
        job.setId("0");
        job.setOrigin(stop("5006118", "Hauptbahnhof"));
        job.setDestination(stop("5006008", "Vaihingen"));
        TripMonitoringJourney journey = new TripMonitoringJourney();
        Line s1 = new Line();
        s1.setNet("vvs");
        s1.setBranch("11");
        s1.setId("0S1");
        s1.setDirection("H");
        s1.setNumber("S1");
        s1.setDestination("Vaihingen");
        journey.setLine(s1);
        journey.getFilter().setThreshold(5);
        journey.getFilter().setFromTime(0);
        journey.getFilter().setToTime(2359);
        java.util.LinkedHashMap<Integer, Boolean> everyDay = new java.util.LinkedHashMap<>();
        // Calendar.SUNDAY to SATURDAY are 1 to 7, so all seven weekdays are set, in that order.
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) everyDay.put(day, true);
        journey.getFilter().setSelectedWeekdays(everyDay);
        job.getJourneys().add(journey);
        // Stored in the profile before the tab opens, so that the tab lists the job.
        ProfileManager.getInstance().addOrUpdateNotificationTrip(job);

        activity.findViewById(R.id.connections_monitoring_jobs_button).performClick();
        ShellDriver.idle();
        ListView list = activity.findViewById(R.id.connections_history_favourites_list_view);
        // Waits for the single row, for the check to have filled the journey's delays, and for the
        // row text to name S1.
        ShellDriver.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1 && !journey.getDelays().isEmpty()
                && ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.journey_check_result)).getText().toString().contains("S1"));
        String result = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.journey_check_result)).getText().toString();
        assertEquals(activity.getString(R.string.delay) + " S1 Vaihingen", result);
        // The first delay recorded for the journey is 7, above its threshold of 5.
        assertEquals(7, journey.getDelays().get(0).getDelay());
    }
}
