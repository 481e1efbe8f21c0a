package de.rendavia.mticket.common;

import de.rendavia.mticket.backend.BackendManager;

import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Date;

/**
 * Turns the server's local date-times into the {@link Date}s of the older models.
 */
public final class LegacyDateUtils {

    private LegacyDateUtils() {
    }

    /**
     * @param dateTime a local date-time of the backend's time zone, or null
     * @param now      the network time the server's values were received at
     * @return the date, or null for null
     */
    public static Date toDate(final LocalDateTime dateTime, final Instant now) {
        if (dateTime == null) {
            return null;
        }
        return Date.from(dateTime.atZone(BackendManager.getActiveBackend().getTimeZone().toZoneId()).toInstant());
    }
}
