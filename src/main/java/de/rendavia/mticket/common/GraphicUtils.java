package de.rendavia.mticket.common;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

public final class GraphicUtils {

    private GraphicUtils() {
    }

    /**
     * The pixels of a length given in dip on the context's display.
     */
    public static int convertPixToDip(final float dip, final Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    /**
     * The colour of a "#RRGGBB" or "#AARRGGBB" text (the '#' may be left out); an unreadable text
     * gives transparent.
     */
    public static int parseColor(final String color) {
        if (color == null || color.isEmpty()) {
            return Color.TRANSPARENT;
        }
        try {
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (IllegalArgumentException e) {
            LogCat.w("GraphicUtils", "parseColor: unknown color " + color);
            return Color.TRANSPARENT;
        }
    }
}
