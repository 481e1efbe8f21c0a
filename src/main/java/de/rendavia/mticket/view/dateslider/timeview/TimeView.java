package de.rendavia.mticket.view.dateslider.timeview;

import de.rendavia.mticket.view.dateslider.TimeObject;

/**
 * A view that shows one {@link TimeObject} of a slider row.
 */
public interface TimeView
{
    void setVals(TimeObject timeObject);

    long getStartTime();

    long getEndTime();
}
