package de.rendavia.mticket.common;

import android.content.Context;

/**
 * Colour and size helpers of the ticket header views.
 */
public final class ColorUtil {

    private ColorUtil() {
    }

    public static int parseColor(final String color) {
        return GraphicUtils.parseColor(color);
    }

    public static int dpToPx(final int dp, final Context context) {
        return GraphicUtils.convertPixToDip(dp, context);
    }
}
