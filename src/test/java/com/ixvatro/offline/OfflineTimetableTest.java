package com.ixvatro.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.offline.calculation.OfflineDepartureCalculation;
import com.ixvatro.offline.data.DataManager;
import com.ixvatro.offline.data.FirstDepartures;
import com.ixvatro.offline.data.Stop;
import com.ixvatro.offline.data.io.DataConverter;
import com.ixvatro.offline.kernel.Kernel;
import com.ixvatro.offline.kernel.KernelCalculationListener;
import com.ixvatro.offline.odvSuggest.IndexList;
import com.ixvatro.offline.odvSuggest.OdvSuggestListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The offline timetable shipped in assets/offline/: stop suggestions from its index and departures
 * computed by the kernel, as the departures tab runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineTimetableTest {

    private static final String DATA_DIR = "offline/";

    private final List<String> suggestions = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private ArrayList departures;
    private boolean finished;

    private final KernelCalculationListener departureListener = new KernelCalculationListener() {
        @Override
        public void onCalculationFinished(int calcID, ArrayList results) {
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

    @Before
    public void loadTimetable() throws Exception {
        if (!DataManager.getInstance().isReadyForUse())
            DataManager.getInstance().loadData(RuntimeEnvironment.getApplication(), DATA_DIR);
    }

    private static long localTime(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        return c.getTimeInMillis();
    }

    private static Odv stop(String id) {
        Odv odv = new Odv();
        odv.setAsStop("stop " + id, id);
        return odv;
    }

    private void calculate(Odv odv, long time) {
        OfflineDepartureCalculation calculation = new OfflineDepartureCalculation(odv, departureListener);
        calculation.setDepartureTime(time);
        calculation.run();
    }

    @Test
    public void nextDeparturesOfAStopComeInTimeOrderFromBothLines() {
        long eight = localTime(2026, 3, 2, 8, 0);
        calculate(stop("1"), eight);

        assertTrue(finished);
        assertEquals(10, departures.size());
        long minute = 60000L;
        long[] expected = {0, 0, 15, 30, 30, 45, 60, 60, 75, 90};
        for (int i = 0; i < expected.length; i++) {
            FirstDepartures.Departure d = (FirstDepartures.Departure) departures.get(i);
            assertEquals(eight + expected[i] * minute, d.departureTime);
            assertEquals(1, d.originStopID);
        }
        FirstDepartures.Departure third = (FirstDepartures.Departure) departures.get(2);
        assertEquals(1, third.lineID);
        assertEquals("Charlottenplatz", third.directionTowardsText);
    }

    @Test
    public void departuresFurtherDownTheLineAddTheRunningTime() {
        calculate(stop("2"), localTime(2026, 3, 2, 23, 46));

        FirstDepartures.Departure first = (FirstDepartures.Departure) departures.get(0);
        // the last U1 of the day leaves at 23:45 and reaches the second stop after 3 minutes
        assertEquals(localTime(2026, 3, 2, 23, 48), first.departureTime);
        FirstDepartures.Departure second = (FirstDepartures.Departure) departures.get(1);
        // then the first one of the next morning
        assertEquals(localTime(2026, 3, 3, 5, 3), second.departureTime);
    }

    @Test
    public void aDateOutsideTheTimetableGivesNoDepartures() {
        calculate(stop("1"), localTime(2031, 6, 1, 8, 0));

        assertTrue(finished);
        assertNull(departures);
    }

    @Test
    public void anUnknownStopGivesNoDepartures() {
        calculate(stop("99"), localTime(2026, 3, 2, 8, 0));

        assertTrue(finished);
        assertNull(departures);
    }

    @Test(expected = IllegalArgumentException.class)
    public void onlyStopsHaveOfflineDepartures() {
        Odv address = new Odv();
        address.setType("address");
        new OfflineDepartureCalculation(address, departureListener);
    }

    @Test
    public void departuresOfSeveralStopsAreMerged() throws Exception {
        DataManager data = DataManager.getInstance();
        Stop[] stops = {data.getStop(1), data.getStop(2)};
        long eight = localTime(2026, 3, 2, 8, 0);
        ArrayList merged = Kernel.getInstance().searchDepartures(stops, eight + Calendar.getInstance().getTimeZone().getOffset(eight), 4);

        assertEquals(4, merged.size());
        FirstDepartures.Departure third = (FirstDepartures.Departure) merged.get(2);
        // 08:03 from the second stop lies between the two 08:00 and the 08:15 from the first
        assertEquals(2, third.originStopID);
    }

    private void suggest(String text, int expectedCallbacks) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(expectedCallbacks);
        IndexList index = new IndexList(RuntimeEnvironment.getApplication(), DATA_DIR, new OdvSuggestListener() {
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
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void stopNamesAreSuggestedFromTheIndex() throws Exception {
        suggest("haupt", 1);

        assertEquals("[Hauptbahnhof, Stuttgart 1]", suggestions.toString());
    }

    @Test
    public void aTextMatchingNoStopReportsNoMatches() throws Exception {
        suggest("xyz", 1);

        assertEquals("[Error_NoOdvsFound]", errors.toString());
        assertTrue(suggestions.isEmpty());
    }

    @Test
    public void wordsAreLittleEndian() {
        DataConverter c = DataConverter.getInstance();
        byte[] b = c.DWORDToBytes(0x12345678L);
        assertEquals(0x78, b[0]);
        assertEquals(0x12, b[3]);
        assertEquals(0x12345678L, c.getDWORD(b, 0));
        assertEquals(-2, c.getSignedWORD(c.signedWORDToBytes(-2), 0));
    }
}
