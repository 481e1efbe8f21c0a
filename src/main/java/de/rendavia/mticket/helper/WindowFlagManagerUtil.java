/*
 * Sets FLAG_NOT_TOUCHABLE on an activity's window so it ignores touches, and clears it again; both
 * calls do nothing for a null activity.
 */
package de.rendavia.mticket.helper;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Blocks and unblocks touches on an activity's window while a request runs.
 */
public final class WindowFlagManagerUtil {

    private WindowFlagManagerUtil() {
    }

    public static void setWindowFlagsNotTouchable(final Activity activity) {
        if (activity != null) {
            // The mask equals the flag, so only that one bit is set and the window's other flags
            // stay as they are.
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    public static void clearWindowFlagsNotTouchable(final Activity activity) {
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }
}
