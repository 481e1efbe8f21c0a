package de.rendavia.mticket.view.dateslider.labeler;

import android.content.Context;

import de.rendavia.mticket.view.dateslider.TimeObject;
import de.rendavia.mticket.view.dateslider.timeview.TimeTextView;
import de.rendavia.mticket.view.dateslider.timeview.TimeView;

import java.util.Calendar;

/**
 * Labels the elements of one slider row: it steps through time by one unit (a day, a week, an
 * hour, a month) and names each element.
 */
public abstract class Labeler
{
    private static final int DEFAULT_TEXT_SIZE = 18;

    private final int mMinWidth;
    private final int mMinHeight;
    private final int mField;

    /**
     * @param minWidth  minimum width of an element in dp
     * @param minHeight minimum height of an element in dp
     * @param field     the {@link Calendar} field one element spans
     */
    protected Labeler(int minWidth, int minHeight, int field)
    {
        mMinWidth = minWidth;
        mMinHeight = minHeight;
        mField = field;
    }

    /**
     * @return the element amount steps away from the one that holds oTime
     */
    public abstract TimeObject add(long oTime, int amount);

    protected abstract TimeObject timeObjectfromCalendar(Calendar original);

    /**
     * @return the element that holds time
     */
    public TimeObject getElem(long time)
    {
        return timeObjectfromCalendar(tempCalendar(time));
    }

    public TimeView createView(Context context, boolean centerView)
    {
        return new TimeTextView(context, centerView, DEFAULT_TEXT_SIZE);
    }

    /**
     * The time a row shows when it is set to oTime; by default oTime itself.
     */
    public long alignTime(long oTime)
    {
        return oTime;
    }

    public int getMinWidth()
    {
        return mMinWidth;
    }

    public int getMinHeight()
    {
        return mMinHeight;
    }

    /**
     * @return the {@link Calendar} field one element spans, e.g. {@link Calendar#MONTH}
     */
    public int getField()
    {
        return mField;
    }

    protected Calendar tempCalendar(long time)
    {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar;
    }

    /**
     * Steps calendars and builds the elements of whole days, hours and months.
     */
    static final class Util
    {
        private Util()
        {
        }

        static Calendar addDays(Calendar calendar, int amount)
        {
            calendar.add(Calendar.DAY_OF_MONTH, amount);
            return calendar;
        }

        static Calendar addWeeks(Calendar calendar, int amount)
        {
            calendar.add(Calendar.WEEK_OF_YEAR, amount);
            return calendar;
        }

        static Calendar addHours(Calendar calendar, int amount)
        {
            calendar.add(Calendar.HOUR_OF_DAY, amount);
            return calendar;
        }

        static Calendar addMonths(Calendar calendar, int amount)
        {
            calendar.add(Calendar.MONTH, amount);
            return calendar;
        }

        /**
         * The day that holds calendar, from 00:00:00.000 to 23:59:59.999.
         */
        static TimeObject getDay(Calendar calendar, String formatString)
        {
            clearBelow(calendar, Calendar.HOUR_OF_DAY);
            final long start = calendar.getTimeInMillis();
            final CharSequence text = format(formatString, calendar);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            return new TimeObject(text, start, calendar.getTimeInMillis() - 1);
        }

        /**
         * The hour that holds calendar, from hh:00:00.000 to hh:59:59.999.
         */
        static TimeObject getHour(Calendar calendar, String formatString)
        {
            clearBelow(calendar, Calendar.MINUTE);
            final long start = calendar.getTimeInMillis();
            final CharSequence text = format(formatString, calendar);
            calendar.add(Calendar.HOUR_OF_DAY, 1);
            return new TimeObject(text, start, calendar.getTimeInMillis() - 1);
        }

        /**
         * The month that holds calendar, from its first day 00:00:00.000 to its last day
         * 23:59:59.999.
         */
        static TimeObject getMonth(Calendar calendar, String formatString)
        {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            clearBelow(calendar, Calendar.HOUR_OF_DAY);
            final long start = calendar.getTimeInMillis();
            final CharSequence text = format(formatString, calendar);
            calendar.add(Calendar.MONTH, 1);
            return new TimeObject(text, start, calendar.getTimeInMillis() - 1);
        }

        /**
         * Formats with the calendar given once per %t conversion of the format (at most four).
         */
        private static CharSequence format(String formatString, Calendar calendar)
        {
            return String.format(formatString, calendar, calendar, calendar, calendar);
        }

        /**
         * Clears field and every smaller field of the time of day, down to milliseconds.
         */
        private static void clearBelow(Calendar calendar, int field)
        {
            switch (field)
            {
                case Calendar.HOUR_OF_DAY:
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    // fall through
                case Calendar.MINUTE:
                    calendar.set(Calendar.MINUTE, 0);
                    // fall through
                default:
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
            }
        }
    }
}
