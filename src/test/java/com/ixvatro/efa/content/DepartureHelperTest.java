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

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Departure monitor: the departures of a stop come from the server and are handed on sorted by
 * departure time.
 */
@RunWith(RobolectricTestRunner.class)
public class DepartureHelperTest {
    private static String departure(String line, String towards, String time) {
        return "<dp><n>Hauptbahnhof</n><r><id>5006118</id></r><st><da>20300603</da><t>" + time + "</t></st>"
                + "<m><nu>" + line + "</nu><des>" + towards + "</des><co>3</co></m></dp>";
    }

    private EfaTestServer server;
    private DepartureHelper helper;
    private final CountDownLatch done = new CountDownLatch(1);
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
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void departuresArriveSortedByTime() throws Exception {
        server.answer("XML_DM_REQUEST", 200, "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><efa><dps>"
                + departure("U14", "Heslach", "0812") + departure("S1", "Herrenberg", "0803") + "</dps></efa>");

        requestDepartures();

        assertTrue(server.lastQuery.contains("name_dm=5006118"));
        assertEquals(2, helper.getDepartures().size());
        assertEquals("S1", helper.getDepartures().get(0).getLine().getNumber());
        assertEquals("Herrenberg", helper.getDepartures().get(0).getLine().getDestination());
        assertEquals("U14", helper.getDepartures().get(1).getLine().getNumber());
    }

    @Test
    public void unreachableServiceIsReported() throws Exception {
        server.answer("XML_DM_REQUEST", 503, null);

        requestDepartures();

        assertEquals(503, error);
        assertTrue(helper.getDepartures().isEmpty());
    }
}
