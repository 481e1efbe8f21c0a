/*
 * Builds SimpleDateFormat instances from either SimpleDateFormat patterns or java.util.Formatter
 * date patterns. getSimpleDateFormat sends any pattern containing "%t" through
 * fromFormatterPattern. That method swaps each known %t conversion for SimpleDateFormat letters
 * from FORMATTER_CONVERSIONS and quotes all other text through appendLiteral.
 */
package de.rendavia.mticket.helper;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class DateFormatter {

    private DateFormatter() {
    }

    /**
     * SimpleDateFormat letters of the date and time conversions of java.util.Formatter (%td ...).
     */
    private static final Map<Character, String> FORMATTER_CONVERSIONS = new HashMap<>();

    static {
        // Only these conversions are turned into letters; any other, such as %tZ, stays as literal
        // text in the result.
        FORMATTER_CONVERSIONS.put('d', "dd");
        FORMATTER_CONVERSIONS.put('e', "d");
        FORMATTER_CONVERSIONS.put('m', "MM");
        FORMATTER_CONVERSIONS.put('Y', "yyyy");
        FORMATTER_CONVERSIONS.put('y', "yy");
        FORMATTER_CONVERSIONS.put('B', "MMMM");
        FORMATTER_CONVERSIONS.put('b', "MMM");
        FORMATTER_CONVERSIONS.put('h', "MMM");
        FORMATTER_CONVERSIONS.put('A', "EEEE");
        FORMATTER_CONVERSIONS.put('a', "EEE");
        FORMATTER_CONVERSIONS.put('H', "HH");
        FORMATTER_CONVERSIONS.put('k', "H");
        FORMATTER_CONVERSIONS.put('M', "mm");
        FORMATTER_CONVERSIONS.put('S', "ss");
        FORMATTER_CONVERSIONS.put('R', "HH:mm");
        FORMATTER_CONVERSIONS.put('T', "HH:mm:ss");
        FORMATTER_CONVERSIONS.put('F', "yyyy-MM-dd");
    }

    /**
     * A new format of the pattern in the locale; each call gives its own instance, as
     * SimpleDateFormat is not thread safe. A pattern in java.util.Formatter form, such as the date
     * slider's "%td.%tm.%tY", is taken over into SimpleDateFormat's ("dd'.'MM'.'yyyy").
     */
    public static SimpleDateFormat getSimpleDateFormat(final String pattern, final Locale locale) {
        // Patterns without "%t" are passed on unchanged.
        return new SimpleDateFormat(pattern.contains("%t") ? fromFormatterPattern(pattern) : pattern, locale);
    }

    private static String fromFormatterPattern(final String pattern) {
        final StringBuilder result = new StringBuilder();
        final StringBuilder literal = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            // The index check makes sure a conversion letter follows; a "%t" at the very end is
            // kept as literal text.
            final String conversion = pattern.startsWith("%t", i) && i + 2 < pattern.length()
                    ? FORMATTER_CONVERSIONS.get(pattern.charAt(i + 2)) : null;
            if (conversion != null) {
                appendLiteral(result, literal);
                result.append(conversion);
                // Together with the loop's own step, this moves past the whole three-character
                // conversion. For "%tH:%tM" the result is "HH':'mm".
                i += 2;
            } else {
                literal.append(pattern.charAt(i));
            }
        }
        appendLiteral(result, literal);
        return result.toString();
    }

    private static void appendLiteral(final StringBuilder result, final StringBuilder literal) {
        if (literal.length() > 0) {
            // Literal runs are quoted and inner apostrophes are doubled, as SimpleDateFormat reads
            // them, so the text o'clock becomes 'o''clock'. An empty run adds nothing.
            result.append('\'').append(literal.toString().replace("'", "''")).append('\'');
            literal.setLength(0);
        }
    }
}
