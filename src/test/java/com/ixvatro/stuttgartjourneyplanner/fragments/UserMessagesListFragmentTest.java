/*
 * Drives the app's reports list end to end against a report server stub and checks that a second
 * passenger's upvote raises a report's count from 1 to 2. The test first seeds the stub with one
 * delay report over plain HTTP and then switches the app to a different community ID. It grants
 * location permissions and opens the list from the drawer. It taps the plus-one button and answers
 * the confirmation dialog. A simulated GPS fix at the report's stop then lets the vote go through.
 * The stub process and the driver are the shared state, so tearDown must stop both.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.EfaStub;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.Reference;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.social.disruptions.messages.CreateReportMessage;
import com.ixvatro.efa.util.coords.transformation.Coordinate;
import com.ixvatro.efa.util.coords.transformation.CoordinateTransformer;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.ShellDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A passenger at the stop confirms another passenger's delay report from the info hub: the upvote reaches the
 * report server (stubs/kik) and the report counts two passengers.
 */
@RunWith(RobolectricTestRunner.class)
public class UserMessagesListFragmentTest {
    /**
     * Both fields are assigned only inside the test, so tearDown finds them null if the test fails
     * before that point; the null checks keep it from throwing then.
     */
    private ShellDriver app;
    private Process reports;

    @After
    public void tearDown() {
        if (reports != null) reports.destroy();
        if (app != null) app.stop();
    }

    @Test
    public void upvoteAtTheStopCountsASecondPassenger() throws Exception {
        app = new ShellDriver();
        // The stub runs as a separate process on a port found free just before, and the app's base
        // URL is built from that same port.
        int port = EfaStub.freePort();
        reports = EfaStub.start("stubs/kik/ReportServer.java", port);
        String kik = "http://127.0.0.1:" + port + "/kik";
        // This must be set before the drawer opens, since the screens read the base URL from the
        // shared configuration when they make their requests.
        AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl = kik;
        // another passenger reported the S1 at Universität late
        Report report = new Report();
        report.setType("DISRUPTION");
        report.setContent("SLIGHTLY_DELAYED");
        // The stop reference carries the coordinates 3506200:758400; the location fix further down
        // is derived from exactly these numbers.
        report.setReferencesList(new ArrayList<>(List.of(
                new Reference("Line", "{\"Name\":\"S-Bahn S1\",\"MOT\":2,\"ID\":\"vvs:110S1: :H:j30\",\"Towards\":\"Vaihingen\"}"),
                new Reference("Stop", "{\"Name\":\"Universität\",\"ID\":\"5006056\",\"Coords\":\"3506200:758400\"}"))));
        // The report goes straight to the stub as passenger-1 before the app shows anything, so
        // the list starts with a count of 1; post fails the test unless the stub answers 200.
        post(kik + "/createReport/", CreateReportMessage.createBatchRequest(new ArrayList<>(List.of(report)), "passenger-1").toString());
        // The app then acts as passenger-7, a different ID from the reporter's, so its upvote can
        // count as a second passenger.
        ProfileManager.getInstance().setMobileCommunityID("passenger-7");
        Application application = ApplicationProvider.getApplicationContext();
        // Without these granted permissions and an enabled GPS provider, the fix simulated below
        // would not reach the app.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // Drawer entry 3 opens the info hub; the test waits for the global "Reports" value so that
        // the tap below finds loaded data.
        app.drawer(3);
        // the info hub loads the reports; the passenger opens them once they are there
        ShellDriver.await(() -> GlobalDataManager.getInstance().hasGlobalValue("Reports"));
        app.tap(R.id.info_user_disruptions);
        ViewGroup list = app.activity.findViewById(R.id.user_message_list_container);
        // The test waits for a row that has its plus-one button, not just for any child, so the
        // count text and the button looked up next both exist.
        ShellDriver.await(() -> list.getChildCount() > 0 && list.findViewById(R.id.user_message_row_plus_one_button) != null);
        TextView count = list.findViewById(R.id.user_message_row_count_text);
        assertEquals("1", count.getText().toString());

        // The confirmation is answered with its negative button, and each click is followed by
        // idle so that the dialog and its callbacks run before the next step; the count is only
        // expected to change after the location fix below.
        list.findViewById(R.id.user_message_row_plus_one_button).performClick();
        ShellDriver.idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShellDriver.idle();
        // the device stands at Universität
        Coordinate at = new CoordinateTransformer("NBWT", "WGS84[DD.ddddd]").transformCoordinate(new Coordinate(3506200, 758400));
        // The stop's coordinates, converted to WGS84 decimal degrees, become a fix with X as
        // longitude and Y as latitude, 10 m accuracy and the current time, so the device appears
        // to stand at the reported stop.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(at.getX());
        fix.setLatitude(at.getY());
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        // The container and count view are looked up again on each poll instead of reusing the
        // earlier references, so a list rebuilt after the vote is still read.
        ShellDriver.await(() -> {
            TextView shown = ((ViewGroup) app.activity.findViewById(R.id.user_message_list_container)).findViewById(R.id.user_message_row_count_text);
            return shown != null && "2".equals(shown.getText().toString());
        });
        TextView shown = ((ViewGroup) app.activity.findViewById(R.id.user_message_list_container)).findViewById(R.id.user_message_row_count_text);
        assertEquals("2", shown.getText().toString());
    }

    /**
     * Setting doOutput makes HttpURLConnection send a POST with the UTF-8 body. getResponseCode
     * sends the request and reads the status, so any code other than 200 fails the test at this
     * point.
     */
    private static void post(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }
}
