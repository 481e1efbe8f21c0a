/*
 * Orders calendar periods earliest begin first by delegating to the compareTo of their begin
 * values.
 */
package de.rendavia.mticket.model.manifest;

import de.rendavia.mticket.model.CalendarPeriod;

import java.util.Comparator;

public class CalendarPeriodBeginComparator implements Comparator<CalendarPeriod> {

    @Override
    public int compare(CalendarPeriod lhs, CalendarPeriod rhs) {
        return lhs.getPeriodBegin().compareTo(rhs.getPeriodBegin());
    }
}
