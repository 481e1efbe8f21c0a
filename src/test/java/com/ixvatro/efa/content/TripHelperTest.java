/*
 * Sends a trip request from one stop to another through a new TripHelper and waits on a one-shot
 * latch that either the error callback or the finished callback releases; new trips are gathered
 * in a list. The server is created for each test and stopped afterwards. The test shown has the
 * server answer the trip request with status 500, then checks that this code reaches onTripError
 * and that no trip arrives.
 */
package com.ixvatro.efa.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.efa.EfaTestServer;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Trip planning: the trip request goes to the journey-planner server and its answer becomes the
 * trips the results screen lists.
 */
@RunWith(RobolectricTestRunner.class)
public class TripHelperTest {
    /**
     * Public, so other classes can read it. It holds one trip with a single leg: two stops, each
     * with a date and an hhmm time, served by line S1. The session, request and server ids sit
     * under pas.
     */
    public static final String TRIP_XML = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><efa><now>2030-06-03T07:55:00</now>"
            + "<pas><pa><n>sessionID</n><v>S1</v></pa><pa><n>requestID</n><v>1</v></pa><pa><n>serverID</n><v>srv</v></pa></pas>"
            + "<ts><tp><ls><l><ps>"
            + "<p><n>Hauptbahnhof</n><r><id>5006118</id><pc>Stuttgart</pc><c>3513546,5404869</c></r><st><da>20300603</da><t>0800</t></st></p>"
            + "<p><n>Vaihingen</n><r><id>5006008</id><pc>Stuttgart</pc><c>3507000,5399000</c></r><st><da>20300603</da><t>0815</t></st></p>"
            + "</ps><m><n>S1</n><nu>S1</nu><des>Herrenberg</des><co>1</co><ty>1</ty></m></l></ls></tp></ts></efa>";

    private EfaTestServer server;
    private final List<Trip> trips = new ArrayList<>();
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * The callback thread writes this, so it is volatile; 0 means no error was reported.
     */
    private volatile int error = 0;

    private final TripHelper.TripListenerListener listener = new TripHelper.TripListenerListener() {
        @Override
        public void onNewTrip(Trip trip) {
            trips.add(trip);
        }

        @Override
        public void onTripError(int returnCode) {
            // Set before countDown, so the code is in place once await returns.
            error = returnCode;
            done.countDown();
        }

        @Override
        public void onTripRequestFinished(int state) {
            done.countDown();
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new EfaTestServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void requestTrip() throws InterruptedException {
        Odv origin = new Odv();
        origin.setAsStop("Hauptbahnhof", "5006118");
        Odv destination = new Odv();
        destination.setAsStop("Vaihingen", "5006008");
        // A new helper is built for each call, sharing the one listener; null and -1 fill the
        // third and fourth arguments.
        new TripHelper(ApplicationProvider.getApplicationContext(), listener)
                .requestTrips(origin, destination, null, -1, false);
        // The wait is capped at 20 seconds, so a missing callback fails the test instead of
        // hanging it.
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void serverErrorIsReportedWithItsStatus() throws Exception {
        server.answer("XML_TRIP_REQUEST2", 500, null);

        requestTrip();

        assertEquals(500, error);
        assertTrue(trips.isEmpty());
    }
}
