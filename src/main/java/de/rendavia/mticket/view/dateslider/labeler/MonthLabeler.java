/*
 * Labels one-month slots for the date slider: add shifts a time by whole months through
 * Util.addMonths on a temporary calendar, and each slot's text and bounds come from Util.getMonth
 * with the stored format string.
 */
package de.rendavia.mticket.view.dateslider.labeler;

import de.rendavia.mticket.view.dateslider.TimeObject;

import java.util.Calendar;

public class MonthLabeler extends Labeler
{

    private final String mFormatString;

    public MonthLabeler(String formatString)
    {
        super(180, 60, 2);
        mFormatString = formatString;
    }

    @Override
    public TimeObject add(long oTime, int amount)
    {
        return timeObjectfromCalendar(Util.addMonths(tempCalendar(oTime), amount));
    }

    @Override
    protected TimeObject timeObjectfromCalendar(Calendar original)
    {
        return Util.getMonth(original, mFormatString);
    }

}
