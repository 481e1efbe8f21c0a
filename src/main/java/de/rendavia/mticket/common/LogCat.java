package de.rendavia.mticket.common;

import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

/**
 * Some handy logging functions that use the LogCat output functions of the Android-API.
 */
public class LogCat {
    /**
     * A global debug flag for, for example, logging or debug screens.
     */
    public static final boolean DEBUG = false;
    /**
     * Constant true, so print always splits long messages.
     */
    private static final boolean PRINT_LONG_MSGS = true;
    private static Map<Object, Long> taskList = new HashMap<>();
    private static boolean taskLogging = false;
    private static long taskLoggingStart;

    private static Map<String, Pair<Integer, Long>> taskTotalMap = new HashMap<>();

    private LogCat() {
    }

    /**
     * Formats, merges and returns all attributes of a Bundle as a readable string.
     *
     * @param bundle The Bundle.
     * @return The readable string.
     */
    public static String formatBundle(Bundle bundle) {
        // Returns the text "null" instead of null, so callers can concatenate the result directly.
        if (bundle == null) {
            return "null";
        }

        // need to unparcel bundle
        bundle.get("");
        return bundle.toString();
    }

    /**
     * Logs a message, split into chunks of at most 4000 characters, preferably at line breaks.
     *
     * @param priority
     *            The log priority as Log-constant
     * @param tag
     *            The message tag
     * @param msg
     *            The message to log
     */
    private static void print(int priority, String tag, String msg) {
        if (msg == null) {
            return;
        }

        // Logcat truncates a single entry of about 4 KB, so long messages are split into several
        // calls.
        if (PRINT_LONG_MSGS) {
            // As long as no other log function restricts its logLevel, we want to print the message in any case.

            final int maxLogSize = 4000;
            while (msg.length() > maxLogSize) {
                String substring = msg.substring(0, maxLogSize);
                int next = maxLogSize;
                // Splits at the last line break inside the window when there is one; the break
                // itself is dropped, since the next chunk starts after it.
                int k = substring.lastIndexOf('\n');
                if (k >= 0) {
                    substring = substring.substring(0, k);
                    next = k + 1;
                }

                Log.println(priority, tag, substring);
                // Example: 9000 characters with no line break print as 4000, 4000 and 1000.
                msg = msg.substring(next);
            }
            Log.println(priority, tag, msg);
        } else {
            Log.println(priority, tag, msg);
        }
    }

    public static void v(String tag, String msg) {
    }

    public static void d(String tag, String msg) {
    }

    public static void i(String tag, String msg) {
    }

    public static void w(String tag, String msg) {
    }

    /**
     * Flushes the task log.
     */
    public static void clearTaskLog() {
        taskList.clear();
        taskTotalMap.clear();
    }

    public static void t(final String tag, final String msg, final Object task) {
    }

    public static void userEvent(String action, String name) {
        // Logged at VERBOSE under a fixed tag, not a caller-supplied one.
        String line = "---------------------------- " + action + ": " + name + " ------------------------";
        print(Log.VERBOSE, "<tag>", line);
    }

    public static void e(String tag, String msg) {
        // Errors always reach print, which skips only null messages.
        print(Log.ERROR, tag, msg);
    }

    public static void stackTrace(String tag, Throwable t) {
        e(tag, Log.getStackTraceString(t));
    }

    public static void stackTrace(String tag, String msg, Throwable t) {
        // The message comes first, then a colon and the trace on the following lines, so long
        // traces split at line breaks.
        e(tag, msg + ":\n" + Log.getStackTraceString(t));
    }
}
