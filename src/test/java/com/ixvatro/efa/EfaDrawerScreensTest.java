/*
 * Drives the main activity against an EfaStub server that is started afresh for each test, mostly
 * by clicking drawer entries and then polling until the screen's data arrives. setUp starts the
 * server and builds the activity, then points the active server settings back at the stub, because
 * starting the activity replaces them. Results are read from the views, from the shared
 * GlobalDataManager, or from requests built directly with a latch in their listener. The reports
 * test also runs its own report server process. Global values that a test writes are removed in
 * finally blocks so they do not carry over into other tests.
 */
package com.ixvatro.efa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.VVSMobil.VVSMobilMainActivity;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Veloc;
import com.ixvatro.efa.http.linestop.LineStopsRequest;
import com.ixvatro.efa.http.veloc.VelocRequest;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.Reference;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.social.disruptions.messages.CreateReportMessage;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.fragments.InfoFragment;
import com.ixvatro.stuttgartjourneyplanner.fragments.LinesFragment;
import com.ixvatro.stuttgartjourneyplanner.fragments.ParkAndRideFragment;
import com.ixvatro.stuttgartjourneyplanner.fragments.TripResultsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The journey planner's jobs behind the drawer's info, lines and P+R entries, from the app's start
 * against the stand-in of stubs/efa (and a trip search from a stop it does not know): the current info notes and the passengers' reports (stubs/kik),
 * the line search with the vehicles of a found line, its map's stop sequences, and the car parks with
 * their free places.
 */
@RunWith(RobolectricTestRunner.class)
public class EfaDrawerScreensTest {
    /**
     * Server process for the current test: setUp creates it and tearDown destroys it, so every
     * test gets a new one on a fresh port.
     */
    private EfaStub stub;
    private VVSMobilMainActivity activity;
    /**
     * Kept so that a test can move the running activity through its lifecycle, as the trip test
     * does with pause and resume.
     */
    private ActivityController<VVSMobilMainActivity> controller;

    @Before
    public void setUp() throws Exception {
        stub = new EfaStub();
        // The stub's URL must be read now, while EfaStub's settings are still in place. Once the
        // activity has started they are replaced, and this value is needed to point them back.
        String stubUrl = AppConfig.getInstance().EfaConfigs.get(ProfileManager.getInstance().getActiveEfaKey()).BaseUrl;
        controller = Robolectric.buildActivity(VVSMobilMainActivity.class).setup();
        activity = controller.get();
        // Runs the tasks that the start posted to the main looper before any settings are changed.
        shadowOf(Looper.getMainLooper()).idle();
        // the start installs the app's config; its active server (with its info and vehicle services) is pointed at the stand-in
        AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(ProfileManager.getInstance().getActiveEfaKey());
        // The chained assignment gives the trip, info and vehicle services the same base URL, so
        // every request made by these screens reaches the one local server.
        efa.BaseUrl = efa.AddInfo_BaseUrl = efa.VelocRequest_BaseUrl = stubUrl;
        AppConfig.reload();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /**
     * Clicks the drawer row at the given position, which is also passed as its id, then idles the
     * main looper so the selected screen is in place. The tests check positions 3, 4 and 8 against
     * InfoFragment, LinesFragment and ParkAndRideFragment.
     */
    private void openDrawerEntry(int position) {
        ListView drawer = activity.findViewById(R.id.navigation_drawer_list);
        drawer.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls the condition up to 200 times; each round sleeps 50 ms of real time and advances the
     * main looper by 100 ms, so it gives up after about 10 s real and 20 s looper time. It never
     * fails on its own: the assertion after each call reports a timeout.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Each info button is a layout of its own, and its count is the text of the right-hand
     * TextView found inside that button.
     */
    private String countOn(int buttonId) {
        return ((TextView) activity.findViewById(buttonId).findViewById(R.id.button_white_background_light_right_text)).getText().toString();
    }

    /**
     * Stop 9999999 is one the stub has no trips for, so the search is expected to end on the
     * results screen with the no-trip dialog.
     */
    @Test
    public void tripFromAnUnknownStopEndsWithTheNoTripMessage() throws Exception {
        Odv nowhere = new Odv();
        nowhere.setAsStop("Nirgendwo", "9999999");
        Odv vaihingen = new Odv();
        vaihingen.setAsStop("Vaihingen", "5006008");
        GlobalDataManager.getInstance().saveGlobalValue("Origin", nowhere);
        GlobalDataManager.getInstance().saveGlobalValue("Destination", vaihingen);
        try {
            // Pausing and then resuming lets the start screen's resume path see the origin and
            // destination that were just saved.
            controller.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();
            activity.findViewById(R.id.connections_calculate_button).performClick();

            String noTrip = activity.getString(R.string.error_message_for_no_result_trip);
            // String.valueOf turns a null message into "null", so the check stays false until a
            // dialog with the no-trip text appears.
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(noTrip));
            assertTrue(activity.currentFragment instanceof TripResultsFragment);
            assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(noTrip));
        } finally {
            // These values are removed even when an assertion fails, because they live in the
            // shared GlobalDataManager instance.
            GlobalDataManager.getInstance().removeGlobalValue("Origin");
            GlobalDataManager.getInstance().removeGlobalValue("Destination");
        }
    }

    @Test
    public void infoScreenCountsTheNotesValidNow() throws Exception {
        openDrawerEntry(3);
        assertTrue(activity.currentFragment instanceof InfoFragment);
        // Waits for both the notes and the lift count, because the counts on the buttons can still
        // be unset while the notes list is already filled.
        await(() -> GlobalDataManager.getInstance().getNotes() != null && !GlobalDataManager.getInstance().getNotes().isEmpty()
                && "1".equals(countOn(R.id.info_vvs_lift_info)));

        // the line disruption, the lift and the timetable change; the expired closure of 2019 is left out
        List<String> ids = new ArrayList<>();
        // The IDs are collected in list order, so the assertion below also checks the order of the
        // notes.
        for (Note note : GlobalDataManager.getInstance().getNotes()) ids.add(note.getId());
        assertEquals("[4711, 4712, 4713]", ids.toString());
        assertEquals("U14", GlobalDataManager.getInstance().getNotes().get(0).getConcernedLines().get(0).getNumber());
        assertEquals("Hauptbahnhof", GlobalDataManager.getInstance().getNotes().get(1).getSubject());
        assertEquals("1", countOn(R.id.info_vvs_disruptions));
        assertEquals("1", countOn(R.id.info_vvs_trip_info));
        // No note falls into the special traffic category, so its button shows "0".
        assertEquals("0", countOn(R.id.info_special_traffic_info));
    }

    @Test
    public void infoScreenLoadsThePassengersReports() throws Exception {
        // The report server runs as a second process on its own free port and is destroyed in the
        // finally block.
        int port = EfaStub.freePort();
        Process reports = EfaStub.start("stubs/kik/ReportServer.java", port);
        try {
            AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl = "http://127.0.0.1:" + port + "/kik";
            // The same community ID is set in the profile and written into the report batch below.
            ProfileManager.getInstance().setMobileCommunityID("passenger-1");
            // a report as the disruption form sends it
            Report report = new Report();
            report.setType("DISRUPTION");
            report.setContent("SLIGHTLY_DELAYED");
            report.setReferencesList(new ArrayList<>(List.of(new Reference("Line", "{\"ID\":\"vvs:13U14: :H:j30\"}"))));
            final CountDownLatch sent = new CountDownLatch(1);
            // Posts one report to the server first, so that the info screen later has exactly one
            // to list.
            HttpPostRequest.request(AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl + "/createReport/",
                    CreateReportMessage.createBatchRequest(new ArrayList<>(List.of(report)), "passenger-1").toString().getBytes(), null,
                    new IHttpListener() {
                        @Override
                        public void onResponseReceived(HttpRequest request) {
                            sent.countDown();
                        }

                        @Override
                        public void onAborted(HttpRequest request) {
                        }

                        @Override
                        public void onContentUpdate(HttpRequest request) {
                        }
                    });
            // await returns silently on timeout, so the count is asserted explicitly right after
            // it.
            await(() -> sent.getCount() == 0);
            assertEquals(0, sent.getCount());
            // Clears any cached reports so that the next wait passes only once the info screen has
            // loaded them again.
            GlobalDataManager.getInstance().removeGlobalValue("Reports");

            openDrawerEntry(3);
            await(() -> GlobalDataManager.getInstance().getGlobalValue("Reports") != null);

            // Unchecked cast: the global value holds the list of reports that the info screen
            // stored.
            List<Report> listed = (List<Report>) GlobalDataManager.getInstance().getGlobalValue("Reports");
            assertEquals(1, listed.size());
            assertEquals("SLIGHTLY_DELAYED", listed.get(0).getContent());
            assertEquals("Line", listed.get(0).getReferencesList().get(0).getType());
        } finally {
            reports.destroy();
            GlobalDataManager.getInstance().removeGlobalValue("Reports");
        }
    }

    @Test
    public void lineSearchListsBothDirectionsAndTheirVehicles() throws Exception {
        openDrawerEntry(4);
        assertTrue(activity.currentFragment instanceof LinesFragment);
        EditText input = activity.findViewById(R.id.lines_origin_textview);
        ListView list = activity.findViewById(R.id.lines_request_list);

        // Setting the text alone starts the line search; no button is clicked.
        input.setText("82");
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals(2, list.getAdapter().getCount());
        Line there = (Line) list.getAdapter().getItem(0);
        assertEquals("82", there.getNumber());
        assertEquals("Vaihingen", there.getDestination());
        assertEquals("H", there.getDirection());

        // the line's map asks for its vehicles; bus 82 runs round the clock between Universität and Vaihingen
        final List<Veloc> vehicles = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        // The vehicle request is started directly with the found line rather than through the map
        // screen. Both callbacks release the latch, and the non-empty check below tells a response
        // apart from an abort.
        new VelocRequest(there, new IHttpListener() {
            @Override
            public void onResponseReceived(HttpRequest request) {
                vehicles.addAll(((VelocRequest) request).getVehicles());
                done.countDown();
            }

            @Override
            public void onAborted(HttpRequest request) {
                done.countDown();
            }

            @Override
            public void onContentUpdate(HttpRequest request) {
            }
        }).start();
        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertFalse(vehicles.isEmpty());
        for (Veloc vehicle : vehicles) {
            assertEquals("82", vehicle.getLineText());
            assertEquals("Vaihingen", vehicle.getDirectionText());
            assertEquals("5006008", vehicle.getNextStop().getID());
            double x = vehicle.getCurrentLocation().getCoordX();
            // Every vehicle's X coordinate must lie within this 800-unit window.
            assertTrue(x >= 3506200 && x <= 3507000);
        }

        // a number that no line has is answered with a message
        input.setText("X9");
        String noLine = activity.getString(R.string.no_line_found);
        // Waits until the latest dialog shows exactly the no-line text, not just any dialog left
        // over from earlier.
        await(() -> noLine.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(noLine, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void lineMapGetsTheStopsOfBothDirections() throws Exception {
        // the line as the line search hands it to its map
        Line line = new Line();
        // Only the line's ID and version are set before its stops are requested.
        line.setFromEfaID("vvs:15082: :H:j30");
        line.setLineVersion("j30");
        final CountDownLatch done = new CountDownLatch(1);
        LineStopsRequest request = new LineStopsRequest(line, false, new IHttpListener() {
            @Override
            public void onResponseReceived(HttpRequest request) {
                done.countDown();
            }

            @Override
            public void onAborted(HttpRequest request) {
                done.countDown();
            }

            @Override
            public void onContentUpdate(HttpRequest request) {
            }
        });
        request.start();
        // Both callbacks release the latch; the size check below fails if the request was aborted.
        assertTrue(done.await(30, TimeUnit.SECONDS));

        // One line per direction: index 0 is the way there and index 1 the way back in direction
        // R. The way back's first stop, 5006008, is the second stop of the way there.
        assertEquals(2, request.getLines().size());
        List<Odv> there = request.getLines().get(0).getMainLineStopSequence().getStops();
        List<Odv> back = request.getLines().get(1).getMainLineStopSequence().getStops();
        assertEquals("5006056", there.get(0).getID());
        assertEquals("5006008", there.get(1).getID());
        assertEquals("R", request.getLines().get(1).getDirection());
        assertEquals("5006008", back.get(0).getID());
        // the S-Bahn also serves Vaihingen
        assertTrue(there.get(1).getServingLines().stream().anyMatch(l -> "S1".equals(l.getNumber())));
    }

    @Test
    public void parkAndRideListsTheCarParksWithTheirFreePlaces() throws Exception {
        // Drawer entry 8 opens the park-and-ride screen, which loads its list by itself.
        openDrawerEntry(8);
        assertTrue(activity.currentFragment instanceof ParkAndRideFragment);
        ListView list = activity.findViewById(R.id.pr_table_body);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        assertEquals(3, list.getAdapter().getCount());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 3; i++) names.add(((Odv) list.getAdapter().getItem(i)).getName());
        assertEquals("[P+R Bad Cannstatt, P+R Vaihingen, Parkplatz Mineralbäder]", names.toString());
        // getView builds the row for the second car park, P+R Vaihingen, so that its free places
        // can be read.
        TextView free = list.getAdapter().getView(1, null, list).findViewById(R.id.pr_free_space_tv);
        assertEquals("90", free.getText().toString());
    }
}
