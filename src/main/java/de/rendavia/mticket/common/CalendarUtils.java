package de.rendavia.mticket.common;

import java.util.Calendar;

public final class CalendarUtils {

    /** The fields from the coarsest to the finest. */
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND};

    private CalendarUtils() {
    }

    /**
     * Sets every field finer than the given one (e.g. for DAY_OF_MONTH: hour, minute, second and
     * millisecond) to its minimum, so the calendar points at the start of that unit.
     */
    public static void setToMinBelow(final Calendar cal, final int field) {
        boolean below = false;
        for (final int f : FIELDS) {
            if (below) {
                cal.set(f, cal.getActualMinimum(f));
            } else if (f == field) {
                below = true;
            }
        }
    }
}
