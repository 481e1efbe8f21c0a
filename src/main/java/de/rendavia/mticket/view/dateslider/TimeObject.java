package de.rendavia.mticket.view.dateslider;

/**
 * One element of a date slider: its label and the span of time it stands for, from startTime to
 * endTime inclusive (milliseconds).
 */
public class TimeObject
{
    public final CharSequence text;
    public final long         startTime;
    public final long         endTime;

    public TimeObject(final CharSequence text, final long startTime, final long endTime)
    {
        this.text = text;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
