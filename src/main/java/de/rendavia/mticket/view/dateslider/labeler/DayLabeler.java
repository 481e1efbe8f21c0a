/*
 * Labels one-day slots for the date slider: add shifts a time by whole days through Util.addDays
 * on a temporary calendar, and each slot's text and bounds come from Util.getDay with the stored
 * format string.
 */
package de.rendavia.mticket.view.dateslider.labeler;

import de.rendavia.mticket.view.dateslider.TimeObject;

import java.util.Calendar;

public class DayLabeler extends Labeler
{
    
    private final String mFormatString;
    
    public DayLabeler(String formatString)
    {
        super(150, 60, 5);
        mFormatString = formatString;
    }

    @Override
    public TimeObject add(long oTime, int amount)
    {
        return timeObjectfromCalendar(Util.addDays(tempCalendar(oTime), amount));
    }

    @Override
    protected TimeObject timeObjectfromCalendar(Calendar original)
    {
        return Util.getDay(original, mFormatString);
    }

}
