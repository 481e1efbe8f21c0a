/*
 * Labels one-hour slots for the date slider: add shifts a time by whole hours through
 * Util.addHours on a temporary calendar, and each slot's text and bounds come from Util.getHour
 * with the stored format string.
 */
package de.rendavia.mticket.view.dateslider.labeler;

import de.rendavia.mticket.view.dateslider.TimeObject;

import java.util.Calendar;

public class HourLabeler extends Labeler
{
    
    private final String mFormatString;
    
    public HourLabeler(String formatString)
    {
        super(90, 60, 11);
        mFormatString = formatString;
    }
    
    @Override
    public TimeObject add(long oTime, int amount)
    {
        return timeObjectfromCalendar(Util.addHours(tempCalendar(oTime), amount));
    }
    
    @Override
    protected TimeObject timeObjectfromCalendar(Calendar original)
    {
        return Util.getHour(original, mFormatString);
    }
    
}
