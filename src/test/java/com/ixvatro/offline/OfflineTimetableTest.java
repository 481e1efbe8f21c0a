/*
 * Loads the offline timetable from the assets once through the DataManager singleton. It then asks
 * the Kernel singleton for departures of one or several stops and checks their times, lines and
 * directions. Lower-level pieces are checked directly: running times of a partial route,
 * little-endian word conversion in DataConverter, and the line-graph search's next-day departures,
 * reached by reflection.
 */
package com.ixvatro.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvatro.offline.data.DataManager;
import com.ixvatro.offline.data.FirstDepartures;
import com.ixvatro.offline.data.JourneyPatternTime;
import com.ixvatro.offline.data.Odv;
import com.ixvatro.offline.data.Stop;
import com.ixvatro.offline.data.io.DataConverter;
import com.ixvatro.offline.kernel.Kernel;
import com.ixvatro.offline.lineGraphSearch.LineVertexSearch;
import com.ixvatro.offline.pathRanking.PathEvaluator;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The offline timetable shipped in assets/offline/, loaded by the data manager and searched by the
 * kernel. The kernel works on wall-clock times, given here in UTC.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OfflineTimetableTest {

    @Before
    public void loadTimetable() throws Exception {
        // DataManager stays loaded across tests in the same JVM, so the data is read only while it
        // is not ready yet.
        if (!DataManager.getInstance().isReadyForUse())
            DataManager.getInstance().loadData(RuntimeEnvironment.getApplication(), "offline/");
    }

    private static long time(int year, int month, int day, int hour, int minute) {
        // Building the time in UTC gives a millisecond value that stands for that clock time
        // without any zone shift, matching the kernel's wall-clock times.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        return c.getTimeInMillis();
    }

    /** As the departure calculation hands it over: a location, which may be a stop or a POI. */
    private static Odv stop(int id) {
        return DataManager.getInstance().getStop(id);
    }

    /**
     * Departure lists are raw ArrayLists, so each entry is cast.
     */
    private static FirstDepartures.Departure at(ArrayList departures, int i) {
        return (FirstDepartures.Departure) departures.get(i);
    }

    @Test
    public void nextDeparturesOfAStopComeInTimeOrderFromBothLines() throws Exception {
        long eight = time(2026, 3, 2, 8, 0);
        // Asks for the next ten departures at or after eight.
        ArrayList departures = Kernel.getInstance().searchDepartures(stop(1), eight, 10);

        assertEquals(10, departures.size());
        // One line leaves every 15 minutes (0, 15, ..., 90, seven departures) and the other every
        // 30 minutes (0, 30, 60, three departures). Where both leave at the same minute, that
        // minute appears twice.
        long[] minutes = {0, 0, 15, 30, 30, 45, 60, 60, 75, 90};
        for (int i = 0; i < minutes.length; i++)
            assertEquals(eight + minutes[i] * 60000L, at(departures, i).departureTime);
        assertEquals(1, at(departures, 2).lineID);
        assertEquals("Charlottenplatz", at(departures, 2).directionTowardsText);
    }

    @Test
    public void departuresFurtherDownTheLineAddTheRunningTimeAndGoOnNextMorning() throws Exception {
        ArrayList departures = Kernel.getInstance().searchDepartures(stop(2), time(2026, 3, 2, 23, 46), 2);

        // the last U1 leaves at 23:45 and reaches the second stop after 3 minutes
        assertEquals(time(2026, 3, 2, 23, 48), at(departures, 0).departureTime);
        // The next departure after the last trip is the next morning at 05:03, so the search
        // crosses midnight into the following day.
        assertEquals(time(2026, 3, 3, 5, 3), at(departures, 1).departureTime);
    }

    @Test
    public void aDateOutsideTheTimetableIsRefused() {
        try {
            // Outside the validity period the kernel throws MobileOfflineJPException with this
            // message key rather than returning an empty list.
            Kernel.getInstance().searchDepartures(stop(1), time(2031, 6, 1, 8, 0), 10);
            // Reached only if no exception was thrown.
            fail();
        } catch (MobileOfflineJPException e) {
            assertEquals("Kernel.Error.DateOutsideValidPeriod", e.getMessage());
        }
    }

    @Test
    public void departuresOfSeveralStopsAreMerged() throws Exception {
        DataManager data = DataManager.getInstance();
        // The array overload merges both stops' departures into one time-ordered list, cut to 4
        // entries.
        ArrayList merged = Kernel.getInstance().searchDepartures(new Stop[] {data.getStop(1), data.getStop(2)}, time(2026, 3, 2, 8, 0), 4);

        assertEquals(4, merged.size());
        // 08:03 from the second stop comes between the two at 08:00 and the one at 08:15 from the first
        assertEquals(2, at(merged, 2).originStopID);
    }

    @Test
    public void runningTimesAboveTwoHoursAddUp() {
        JourneyPatternTime pattern = new JourneyPatternTime();
        JourneyPatternTime.PartialRoute route = pattern.new PartialRoute();
        route.stops = new int[] {1, 2};
        // As a Java byte, 200 is -56. getDurationTo must read it as unsigned to return 200, above
        // the 127 a signed byte holds.
        route.duration = new byte[] {(byte) 200, 0};
        // With zero wait times, the duration is the running time alone.
        route.waitDuration = new byte[2];
        pattern.addPartialRoute(route);

        assertEquals(200, pattern.getDurationTo(1, 2, true));
    }

    @Test
    public void wordsAreLittleEndian() {
        DataConverter c = DataConverter.getInstance();
        // 0x12345678 is written least significant byte first: 0x78 at index 0 and 0x12 at index 3.
        byte[] b = c.DWORDToBytes(0x12345678L);
        assertEquals(0x78, b[0]);
        assertEquals(0x12, b[3]);
        // Reading the bytes back gives the original value.
        assertEquals(0x12345678L, c.getDWORD(b, 0));
        // the readers cast signed words to short
        assertEquals(-2, (short) c.getSignedWORD(c.signedWORDToBytes(-2), 0));
    }

    @Test
    public void aSignedWordWithItsTopBitSetIsNegative() {
        // 0xFFFF read as a signed 16-bit word is -1.
        assertEquals(-1, DataConverter.getInstance().getSignedWORD(new byte[] {(byte) 0xFF, (byte) 0xFF}, 0));
    }

    @Test
    public void theLineGraphTakesTomorrowsDeparturesFromTheNextDay() throws Exception {
        PathEvaluator eval = new PathEvaluator();
        // the timetable's last day: nothing runs on the day after it
        eval.setServiceRestrictionsForTime(time(2030, 12, 31, 12, 0));
        // The method is private, so reflection opens it. It is called with the short value 1.
        Method tomorrow = LineVertexSearch.class.getDeclaredMethod("getFirstDeparturesForTomorrow", short.class);
        tomorrow.setAccessible(true);

        // With service restrictions set for the last valid day, nothing runs the next day, so the
        // list is empty.
        assertTrue(((ArrayList) tomorrow.invoke(new LineVertexSearch(eval, false), (short) 1)).isEmpty());
    }
}
