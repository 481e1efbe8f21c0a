package de.rendavia.mticket.common;

import java.time.Instant;
import java.util.Calendar;
import java.util.Date;

/**
 * The shop's clock: the network time, which the server's validity checks and the ticket
 * displays follow instead of the device clock.
 */
public interface NetworkTimeUtils {
    /**
     * @return the network time in milliseconds since the epoch
     */
    long getNetworkTime();

    Instant getNetworkTimeInstant();

    Date getCurrentDate();

    /**
     * @return a calendar of the default time zone, set to the network time
     */
    default Calendar getCurrentCalendar() {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getNetworkTime());
        return calendar;
    }
}
