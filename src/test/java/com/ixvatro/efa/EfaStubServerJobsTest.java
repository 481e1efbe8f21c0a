/*
 * Runs the app's helper and request classes directly against a fresh EfaStub server and checks
 * what the stub's timetables yield: trips with fares, fares reduced by held zones, a departure
 * board, stop suggestions, a position name and the network's lines. Each test starts one request
 * and blocks on a single-use latch that the result and error callbacks release. It then asserts on
 * what the listener collected. Expected times are built from one calendar fixed to 8:00 in setUp.
 */
package com.ixvatro.efa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.content.DepartureHelper;
import com.ixvatro.efa.content.OdvSuggestHelper;
import com.ixvatro.efa.content.TripHelper;
import com.ixvatro.efa.http.request.wrappers.CurrentPositionNameResolver;
import com.ixvatro.efa.http.trip.TripRequestWithFilteredFares;
import com.ixvatro.efa.http.request.wrappers.ICurrentPositionNameResolverListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The journey planner's jobs against the stand-in of stubs/efa, reached through the active
 * server's setting: a trip with its fares, the fares less the zones held, a departure board, stop
 * suggestions and the name of the position.
 */
@RunWith(RobolectricTestRunner.class)
public class EfaStubServerJobsTest {
    private EfaStub stub;
    /**
     * JUnit makes a new test instance per test, so this one-shot latch is fresh each time.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private final Calendar at = Calendar.getInstance();

    @Before
    public void setUp() throws Exception {
        stub = new EfaStub();
        // clear() also zeroes the seconds and milliseconds, so planned times from the stub can be
        // compared for equality.
        at.clear();
        at.set(2030, Calendar.JUNE, 3, 8, 0);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private static Odv stop(String name, String id) {
        Odv stop = new Odv();
        stop.setAsStop(name, id);
        return stop;
    }

    /**
     * Asks for trips between the two stops at the fixed time, with no via point, and returns the
     * trips collected. An error ends the wait the same way success does, which can leave the list
     * empty.
     */
    private List<Trip> tripsFromMineralbaederToVaihingen() throws Exception {
        final List<Trip> trips = new ArrayList<>();
        new TripHelper(ApplicationProvider.getApplicationContext(), new TripHelper.TripListenerListener() {
            @Override
            public void onNewTrip(Trip trip) {
                trips.add(trip);
            }

            @Override
            public void onTripError(int returnCode) {
                done.countDown();
            }

            @Override
            public void onTripRequestFinished(int state) {
                done.countDown();
            }
        }).requestTrips(stop("Mineralbäder", "5006040"), stop("Vaihingen", "5006008"), null, at.getTimeInMillis(), false);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        return trips;
    }

    @Test
    public void tripWithOneChangeComesFromTheTimetables() throws Exception {
        List<Trip> trips = tripsFromMineralbaederToVaihingen();

        assertTrue(trips.size() > 0);
        Trip first = trips.get(0);
        assertEquals(2, first.getPartialTrips().size());
        PartialTrip ride = first.getPartialTrip(0), change = first.getPartialTrip(1);
        assertEquals("U14", ride.getLineName());
        assertEquals("Hauptbahnhof", ride.getDestination().getName());
        assertEquals("S1", change.getLineName());
        assertEquals("Vaihingen", change.getDestination().getName());
        // Reuses the 8:00 calendar with the minute set to 35, so the expected arrival is 8:35.
        at.set(Calendar.MINUTE, 35);
        assertEquals(at.getTimeInMillis(), change.getDestination().getPlannedTime());
        // the trip crosses zones 1 and 2: adult and child fares of two zones
        assertEquals("Einzelticket", first.getTickets().get(0).getName());
        assertEquals(3.90f, first.getTickets().get(0).getFare(), 0.001f);
        assertEquals(1.90f, first.getTickets().get(1).getFare(), 0.001f);
    }

    @Test
    public void ticketsOfATripLeaveOutTheZonesThePassengerHolds() throws Exception {
        Trip trip = tripsFromMineralbaederToVaihingen().get(0);
        final CountDownLatch fares = new CountDownLatch(1);
        // The list names the zones the passenger already holds, here only zone 1.
        TripRequestWithFilteredFares request = new TripRequestWithFilteredFares(trip, new ArrayList<>(List.of("1")), new IHttpListener() {
            @Override
            public void onResponseReceived(HttpRequest request) {
                fares.countDown();
            }

            @Override
            public void onAborted(HttpRequest request) {
                fares.countDown();
            }

            @Override
            public void onContentUpdate(HttpRequest request) {
            }
        });
        request.start();
        assertTrue(fares.await(30, TimeUnit.SECONDS));

        // with a season ticket for zone 1 only zone 2 is left to pay
        assertEquals("Einzelticket", request.getTickets().get(0).getName());
        assertEquals(3.30f, request.getTickets().get(0).getFare(), 0.001f);
    }

    @Test
    public void departureBoardOfAStopComesInTimeOrder() throws Exception {
        DepartureHelper helper = new DepartureHelper(ApplicationProvider.getApplicationContext(), new DepartureHelper.DepartureListener() {
            @Override
            public void onNewDeparture(Departure departure) {
            }

            @Override
            public void onDepartureError(int returnCode) {
                done.countDown();
            }

            @Override
            public void onDepartureRequestFinished(int returnCode) {
                done.countDown();
            }
        });
        helper.requestDepartures(stop("Hauptbahnhof", "5006118"), at.getTimeInMillis(), false);
        assertTrue(done.await(30, TimeUnit.SECONDS));

        List<Departure> departures = helper.getDepartures();
        // More than three departures, so there is data for the two entries checked and for the
        // order check.
        assertTrue(departures.size() > 3);
        // U14 back from Heslach passes at 08:03, S1 from Bad Cannstatt at 08:06, U14 from Mineralbäder at 08:07.
        assertEquals("U14", departures.get(0).getLine().getNumber());
        assertEquals("Mineralbäder", departures.get(0).getLine().getDestination());
        // Setting the minute to 3 gives 08:03, the planned time of the first departure.
        at.set(Calendar.MINUTE, 3);
        assertEquals(at.getTimeInMillis(), departures.get(0).getPlannedDepartureTime());
        assertEquals("S1", departures.get(1).getLine().getNumber());
        assertEquals("Vaihingen", departures.get(1).getLine().getDestination());
        // Each neighbouring pair must be non-decreasing, so equal planned times are allowed.
        for (int i = 1; i < departures.size(); i++) {
            assertTrue(departures.get(i - 1).getPlannedDepartureTime() <= departures.get(i).getPlannedDepartureTime());
        }
    }

    @Test
    public void typedTextSuggestsTheMatchingStops() throws Exception {
        final List<String> matches = new ArrayList<>();
        new OdvSuggestHelper(new OdvSuggestHelper.OdvSuggestListener() {
            @Override
            public void onOdvSuggestNewMatch(String searchText, Odv odv) {
                // Each match is recorded as name/type/ID in arrival order, and the assertion below
                // compares the whole list as one string.
                matches.add(odv.getName() + "/" + odv.getType() + "/" + odv.getID());
            }

            @Override
            public void onOdvSuggestFinished() {
                done.countDown();
            }

            @Override
            public void onOdvSuggestError(String searchText, String msg) {
                done.countDown();
            }
        }).requestMatches("Stuttgart Platz");
        assertTrue(done.await(30, TimeUnit.SECONDS));

        assertEquals("[Charlottenplatz/stop/5006112, Marienplatz/stop/5006144, Schlossplatz/stop/5006113]", matches.toString());
    }

    @Test
    public void positionIsNamedAfterTheNearestStop() throws Exception {
        // A one-element array lets the anonymous listener hand back its result.
        final Odv[] named = new Odv[1];
        Odv position = new Odv();
        // The position has only coordinates set and no name.
        position.setCoords(3513420, 755620);
        new CurrentPositionNameResolver(new ICurrentPositionNameResolverListener() {
            @Override
            public void onResult(Odv odv) {
                named[0] = odv;
                done.countDown();
            }

            @Override
            public void onAborted(HttpRequest request) {
                done.countDown();
            }
        }).resolveName(position);
        assertTrue(done.await(30, TimeUnit.SECONDS));

        assertEquals("Schlossplatz", named[0].getName());
    }

    @Test
    public void linesOfTheNetworkAreLoaded() throws Exception {
        GlobalDataManager lines = GlobalDataManager.getInstance();
        // refreshLines runs in the background. The loop polls isRefreshingLines up to 300 times
        // every 100 ms, about 30 s, instead of using a latch.
        lines.refreshLines();
        for (int i = 0; i < 300 && lines.isRefreshingLines; i++) Thread.sleep(100);

        List<String> numbers = new ArrayList<>();
        for (Line line : lines.getLines()) numbers.add(line.getNumber());
        // The collected numbers serve as the failure message, showing which lines did arrive.
        assertTrue(numbers.toString(), numbers.containsAll(java.util.Arrays.asList("S1", "U14", "42")));
    }
}
