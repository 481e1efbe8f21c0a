package de.rendavia.mticket.helper;

import android.text.TextUtils;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Whether the text holds at least one printable (not blank) character; false for null.
     */
    public static boolean isGraphic(final CharSequence text) {
        return text != null && TextUtils.isGraphic(text);
    }
}
