/*
 * Runs the departures tab's two offline jobs. An IndexList over the assets under offline/ fills
 * itself in the background and reports matches or an error for a filter text. An
 * OfflineDepartureCalculation for one stop then hands its result list to a
 * KernelCalculationListener. Every test that calculates departures calls suggest() first. The
 * callbacks write into the test's fields, which the assertions read afterwards.
 */
package com.ixvatro.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.offline.calculation.OfflineDepartureCalculation;
import com.ixvatro.offline.data.FirstDepartures;
import com.ixvatro.offline.kernel.KernelCalculationListener;
import com.ixvatro.offline.odvSuggest.IndexList;
import com.ixvatro.offline.odvSuggest.OdvSuggestListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The two jobs of the departures tab on the shipped offline timetable: stop suggestions from the
 * index, which also loads the timetable, and departures of the chosen stop.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OfflineJobsTest {

    /**
     * Each match is recorded as "name, place id", for example "Hauptbahnhof, Stuttgart 1". Errors
     * keep their message text.
     */
    private final List<String> suggestions = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    /**
     * Holds the raw list as the listener delivers it. It stays null when the calculation finds
     * nothing.
     */
    private ArrayList departures;
    /**
     * Set when the calculation finishes, whether or not it found departures.
     */
    private boolean finished;

    private final KernelCalculationListener departureListener = new KernelCalculationListener() {
        @Override
        public void onCalculationFinished(int calcID, ArrayList results) {
            // Only the final result is kept, and intermediate updates and iteration results are
            // ignored.
            finished = true;
            departures = results;
        }

        @Override
        public void onResultUpdated(int calcID, ArrayList results) {
        }

        @Override
        public void onIterationResult(int calcID, ArrayList results) {
        }
    };

    /** Suggests stops for the text as the tab does: the index fills in the background first. */
    private void suggest(String text) throws InterruptedException {
        // Released by the first match or the first error, so the wait ends after one callback.
        // Further matches may still arrive afterwards.
        final CountDownLatch done = new CountDownLatch(1);
        IndexList index = new IndexList(RuntimeEnvironment.getApplication(), "offline/", new OdvSuggestListener() {
            @Override
            public void onOdvSuggestNewMatch(String searchText, Odv odv) {
                suggestions.add(odv.getName() + ", " + odv.getPlaceName() + " " + odv.getID());
                done.countDown();
            }

            @Override
            public void onOdvSuggestFinished() {
            }

            @Override
            public void onOdvSuggestError(String searchText, String msg) {
                errors.add(msg);
                done.countDown();
            }
        });
        index.fillInBackground();
        index.setFilterText(text);
        // Allows up to 60 s for filling the index and producing the first result.
        assertTrue(done.await(60, TimeUnit.SECONDS));
    }

    /**
     * The month is 1-based here and shifted for Calendar. The time is built in the JVM's default
     * zone.
     */
    private static long localTime(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // Clears seconds and milliseconds, so the value is exact to the minute.
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        return c.getTimeInMillis();
    }

    private void departuresOf(String stopID, long time) {
        Odv stop = new Odv();
        // Makes the Odv a stop with that id; the last test shows an address is refused.
        stop.setAsStop("stop " + stopID, stopID);
        OfflineDepartureCalculation calculation = new OfflineDepartureCalculation(stop, departureListener);
        calculation.setDepartureTime(time);
        // run() executes on this thread, so the listener has already fired when it returns.
        calculation.run();
    }

    @Test
    public void aStopIsSuggestedAndItsDeparturesAreCalculated() throws Exception {
        suggest("haupt");
        // Exactly one stop matches "haupt": Hauptbahnhof in Stuttgart, id 1.
        assertEquals("[Hauptbahnhof, Stuttgart 1]", suggestions.toString());

        long eight = localTime(2026, 3, 2, 8, 0);
        departuresOf("1", eight);

        assertTrue(finished);
        assertEquals(10, departures.size());
        FirstDepartures.Departure third = (FirstDepartures.Departure) departures.get(2);
        // 15 * 60000 ms puts the third departure 15 minutes after eight.
        assertEquals(eight + 15 * 60000L, third.departureTime);
        assertEquals("Charlottenplatz", third.directionTowardsText);
    }

    @Test
    public void aTextMatchingNoStopReportsNoMatches() throws Exception {
        suggest("xyz");

        // A text without matches is reported through onOdvSuggestError with this message key, not
        // by a silent finish.
        assertEquals("[Error_NoOdvsFound]", errors.toString());
        assertTrue(suggestions.isEmpty());
    }

    @Test
    public void stopsMatchingMoreOfTheTypedTrigramsComeFirst() throws Exception {
        // "platz" matches both squares, "schloss" only one of them
        suggest("schloss platz");
        // The latch releases on the first match, so this loop polls up to 50 × 100 ms = 5 s for
        // the second.
        for (int i = 0; i < 50 && suggestions.size() < 2; i++)
            Thread.sleep(100);

        assertEquals(2, suggestions.size());
        // Schlossplatz matches trigrams of both typed words, so it ranks above Charlottenplatz,
        // which matches only "platz".
        assertTrue(suggestions.get(0).startsWith("Schlossplatz,"));
        assertTrue(suggestions.get(1).startsWith("Charlottenplatz,"));
    }

    @Test
    public void anUnknownStopOrADateOutsideTheTimetableGivesNoDepartures() throws Exception {
        suggest("haupt");

        // Stop id 99 is not in the timetable. The calculation still finishes, but with null.
        departuresOf("99", localTime(2026, 3, 2, 8, 0));
        assertTrue(finished);
        assertNull(departures);

        // Resets the flag, so the second run's finish is seen on its own.
        finished = false;
        // A date beyond the timetable's validity also finishes with null, and no exception reaches
        // the test.
        departuresOf("1", localTime(2031, 6, 1, 8, 0));
        assertTrue(finished);
        assertNull(departures);
    }

    @Test(expected = IllegalArgumentException.class)
    public void onlyStopsHaveOfflineDepartures() {
        Odv address = new Odv();
        address.setType("address");
        // The constructor throws IllegalArgumentException for an Odv of type address.
        new OfflineDepartureCalculation(address, departureListener);
    }
}
