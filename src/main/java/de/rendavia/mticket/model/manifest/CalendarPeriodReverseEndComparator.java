/*
 * Orders calendar periods latest end first by swapping the operands in the compareTo of their end
 * values.
 */
package de.rendavia.mticket.model.manifest;

import de.rendavia.mticket.model.CalendarPeriod;

import java.util.Comparator;

public class CalendarPeriodReverseEndComparator implements Comparator<CalendarPeriod> {

    @Override
    public int compare(CalendarPeriod lhs, CalendarPeriod rhs) {
        return rhs.getPeriodEnd().compareTo(lhs.getPeriodEnd());
    }
}
