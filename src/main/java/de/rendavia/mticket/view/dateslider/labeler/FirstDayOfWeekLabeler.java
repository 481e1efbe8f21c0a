/*
 * Labels week-long slots running from Monday 00:00 to Sunday 23:59:59.999 in the calendar's time
 * zone. add shifts by whole weeks and rebuilds the slot from the result, and alignTime snaps a
 * time to the Thursday of its Monday-based week.
 */
package de.rendavia.mticket.view.dateslider.labeler;

import android.content.Context;

import de.rendavia.mticket.common.CalendarUtils;
import de.rendavia.mticket.view.dateslider.TimeObject;
import de.rendavia.mticket.view.dateslider.timeview.TimeLayoutView;
import de.rendavia.mticket.view.dateslider.timeview.TimeView;

import java.util.Calendar;

public class FirstDayOfWeekLabeler extends Labeler
{

    private final String mFormatString;

    public FirstDayOfWeekLabeler(String formatString)
    {
        super(120, 60, 3);
        mFormatString = formatString;
    }

    @Override
    public TimeObject add(long oTime, int amount)
    {
        return timeObjectfromCalendar(Util.addWeeks(tempCalendar(oTime), amount));
    }

    @Override
    protected TimeObject timeObjectfromCalendar(Calendar original)
    {
        int weekday = original.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from SUNDAY=1 to SATURDAY=7; e.g. a Wednesday (4) gives from = 2 and is
        // moved back two days.
        int from = weekday - Calendar.MONDAY; // how many days is the given date from monday
        if (weekday < Calendar.MONDAY)
        {
            from += 7; // if weekday is SUNDAY set "from" to 6 instead of -1
        }
        // The passed calendar is changed in place and ends at the week's last millisecond.
        original.add(Calendar.DAY_OF_MONTH, -from);
        original.set(Calendar.HOUR_OF_DAY, 0);
        original.set(Calendar.MINUTE, 0);
        original.set(Calendar.SECOND, 0);
        original.set(Calendar.MILLISECOND, 0);
        long startTime = original.getTimeInMillis();
        original.add(Calendar.DAY_OF_WEEK, 6);
        original.set(Calendar.HOUR_OF_DAY, 23);
        original.set(Calendar.MINUTE, 59);
        original.set(Calendar.SECOND, 59);
        original.set(Calendar.MILLISECOND, 999);
        long endTime = original.getTimeInMillis();

        // The format string receives the start time twice, so it can use two conversions on the
        // Monday.
        String text = String.format(mFormatString, startTime, startTime);
        return new TimeObject(text, startTime, endTime);
    }

    @Override
    public TimeView createView(Context context, boolean centerView)
    {
        return new TimeLayoutView(context, centerView, 30, 9, 0.8f);
    }

    @Override
    public long alignTime(long oTime)
    {
        Calendar cal = tempCalendar(oTime);
        // Move to the Thursday of the Monday-based week, whatever the calendar's first day of week.
        int fromMonday = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // E.g. Sunday gives (1 + 5) % 7 = 6 and moves back three days, while Monday gives 0 and
        // moves forward three; the Thursday reached always lies inside the week
        // timeObjectfromCalendar builds.
        cal.add(Calendar.DAY_OF_MONTH, 3 - fromMonday);
        CalendarUtils.setToMinBelow(cal, Calendar.DAY_OF_MONTH);
        return cal.getTimeInMillis();
    }

}
