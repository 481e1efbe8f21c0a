package de.rendavia.mticket.helper;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class DateFormatter {

    private DateFormatter() {
    }

    /**
     * A new format of the pattern in the locale; each call gives its own instance, as
     * SimpleDateFormat is not thread safe.
     */
    public static SimpleDateFormat getSimpleDateFormat(final String pattern, final Locale locale) {
        return new SimpleDateFormat(pattern, locale);
    }
}
