/*
 * Runs the departure helper against a local test server and waits on a one-shot latch that either
 * the error callback or the finished callback releases, so each test blocks until the asynchronous
 * request ends. Each test gets a fresh server and helper, the server is stopped after it, and the
 * tests then read the recorded error code, the helper's departure list or the server's last query
 * string.
 */
package com.ixvatro.efa.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.efa.EfaTestServer;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Departure monitor: the departures of a stop come from the server and are handed on sorted by
 * departure time.
 */
@RunWith(RobolectricTestRunner.class)
public class DepartureHelperTest {
    private EfaTestServer server;
    private DepartureHelper helper;
    /**
     * With a count of one, whichever callback fires first lets the waiting test go on, and a later
     * countDown does nothing.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * The callback thread writes this and the test thread reads it after the latch opens, so it is
     * volatile; it stays 0 when no error is reported.
     */
    private volatile int error = 0;

    @Before
    public void setUp() throws Exception {
        server = new EfaTestServer();
        helper = new DepartureHelper(ApplicationProvider.getApplicationContext(), new DepartureHelper.DepartureListener() {
            @Override
            public void onNewDeparture(Departure departure) {
            }

            @Override
            public void onDepartureError(int returnCode) {
                // Stored before countDown, so the test sees the code as soon as await returns.
                error = returnCode;
                done.countDown();
            }

            @Override
            public void onDepartureRequestFinished(int returnCode) {
                done.countDown();
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void requestDepartures() throws InterruptedException {
        Odv stop = new Odv();
        stop.setAsStop("Hauptbahnhof", "5006118");
        helper.requestDepartures(stop, -1, false);
        // A missing callback fails the test after 20 seconds instead of hanging it.
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void unreachableServiceIsReported() throws Exception {
        server.answer("XML_DM_REQUEST", 503, null);

        requestDepartures();

        assertEquals(503, error);
        assertTrue(helper.getDepartures().isEmpty());
    }

    @Test
    public void departuresJustAfterMidnightAskForThatTime() throws Exception {
        server.answer("XML_DM_REQUEST", 503, null);
        Calendar at = Calendar.getInstance();
        // clear() drops every field, including seconds and milliseconds, so the instant is exactly
        // 00:05:00 of the set day.
        at.clear();
        at.set(2030, Calendar.JUNE, 3, 0, 5);
        Odv stop = new Odv();
        stop.setAsStop("Hauptbahnhof", "5006118");

        // The server still answers 503; the test needs only the query that was sent, not any
        // departures.
        helper.requestDepartures(stop, at.getTimeInMillis(), false);
        assertTrue(done.await(20, TimeUnit.SECONDS));

        // the time goes as four digits, hhmm
        assertTrue(server.lastQuery, server.lastQuery.contains("itdTime=0005&"));
    }
}
