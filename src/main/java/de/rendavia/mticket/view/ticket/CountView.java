/*
 * Text view that shows a time counter for the ticket header. Subclasses supply the raw millisecond
 * value and the finished condition. The displayed text comes from a schema chosen by how many
 * whole seconds the counter holds, filled by fillSchema. A Handler loop ticks every second, or
 * every 500 ms when blinking, alternating hidden and shown. The loop is started when the view is
 * attached while its window has focus, or when focus is gained, and stopped on focus loss or
 * detach. An optional IBorderStrategy receives the view size and draws a border over the text.
 */
package de.rendavia.mticket.view.ticket;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;

import androidx.appcompat.widget.AppCompatTextView;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.ticket.TicketHeaderContentCount;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * View based on the AppCompatTextView class to enable a countdown view inside the title area of
 * the ticket.
 */
public abstract class CountView extends AppCompatTextView {

    private static final String TAG = "CountView";

    private static final long MILLIS_PER_SECOND = 1000;
    private static final long MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;
    private static final long MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;
    private static final long MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR;

    /**
     * Schema used when no threshold in mSchemata is above the current seconds.
     */
    private final String mDefaultSchemata;
    /**
     * Keys are second thresholds written as strings; values are templates with %d%, %H%, %m% and
     * %s% placeholders.
     */
    private final Map<String, String> mSchemata;

    /**
     * Numeric keys of mSchemata in ascending order; stays null when mSchemata is null.
     */
    private List<Long> mOrderedSchemataKeys;

    private boolean mBlinking = false;
    /**
     * True while the text is hidden during a blink cycle.
     */
    private boolean mBlinkState = false;

    private Handler mHandler;
    private Runnable mCounterUpdate;
    /**
     * Null means no border is measured or drawn.
     */
    private IBorderStrategy borderStrategy = null;

    public CountView(Context context, TicketHeaderContentCount contentCount) {
        super(context);

        mDefaultSchemata = contentCount.getDefaultSchemata();
        mSchemata = contentCount.getSchemata();
        // Done before any tick so getCurrentSchema can rely on the sorted keys.
        orderSchemataKeys();

        mCounterUpdate = () -> {
            // A null handler means the loop was stopped; a finished counter stops rescheduling,
            // leaving the last text shown.
            if (mHandler != null && !didCounterFinish()) {
                long update = 0;
                if (mBlinking) {
                    // Half the blink period, so text is hidden 500 ms, then shown 500 ms.
                    update = 500;
                } else {
                    update = MILLIS_PER_SECOND;
                }

                // When blinking, ticks alternate: one hides the text, the next shows it and
                // refreshes the value. So with blinking the value still refreshes once per second,
                // e.g. hidden at 0 ms, updated at 500 ms, hidden at 1000 ms.
                if (mBlinking && !mBlinkState) {
                    mBlinkState = true;
                    setVisibility(INVISIBLE);
                } else {
                    mBlinkState = false;
                    setVisibility(VISIBLE);
                    updateCounterValue();

                    setText(getCounterValue());
                }
                // Self-rescheduling; it keeps running until resetHandler removes it or the counter
                // finishes.
                mHandler.postDelayed(mCounterUpdate, update);
            }
        };
    }

    public CountView(Context context, TicketHeaderContentCount contentCount,
                     IBorderStrategy borderStrategy) {
        this(context, contentCount);
        this.borderStrategy = borderStrategy;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);
        if (borderStrategy != null) {
            // The border strategy needs the current size before drawBorder runs.
            borderStrategy.setDimension(w, h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Cancels the scroll offset applied to the canvas, so the border stays fixed to the view
        // bounds while the text scrolls.
        canvas.translate(getScrollX(), getScrollY());
        if (borderStrategy != null) {
            borderStrategy.drawBorder(canvas);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // first update
        updateCounterValue();
        // Sets text immediately, because the first scheduled tick comes only one second later.
        setText(getCounterValue());

        super.onAttachedToWindow();
        // Without focus the loop starts later, from onWindowFocusChanged.
        if (hasWindowFocus()) {
            resetHandler(true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the loop so the runnable no longer posts to this view.
        resetHandler(false);
        System.gc();
        super.onDetachedFromWindow();
    }

    /**
     * @param hasWindowFocus True, if a window has the focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Focus loss stops the loop and focus gain restarts it, with the first tick one second
        // away.
        resetHandler(hasWindowFocus);
    }

    /**
     * Any running loop is stopped first. On focus gain a new handler is created on the calling
     * thread and schedules the first tick one second later.
     */
    public void resetHandler(boolean hasWindowFocus) {
        if (mHandler != null) {
            mHandler.removeCallbacks(mCounterUpdate);
            mHandler = null;
        }
        if (hasWindowFocus) {
            // Binds to the calling thread's Looper, so this must be called on a Looper thread such
            // as the UI thread.
            mHandler = new Handler();
            mHandler.postDelayed(mCounterUpdate, MILLIS_PER_SECOND);
        }
    }

    private void orderSchemataKeys() {
        if (mSchemata == null) {
            return;
        }
        // Keys that are not numbers are logged and skipped, so their schemata are never chosen.
        mOrderedSchemataKeys = new ArrayList<>(mSchemata.size());
        for (String key : mSchemata.keySet()) {
            try {
                mOrderedSchemataKeys.add(Long.valueOf(key));
            } catch (NumberFormatException e) {
                LogCat.e(TAG,
                        e.getClass().getSimpleName() + " in orderSchemataKeys: " + e.getMessage());
            }
        }
        // Ascending order lets getCurrentSchema return the smallest threshold that matches.
        Collections.sort(mOrderedSchemataKeys);
    }

    protected String getCurrentSchema() {
        // Integer division truncates, e.g. 59,999 ms gives 59 seconds; the initial -1 gives 0.
        final long counterSeconds = getRawCounterValue() / MILLIS_PER_SECOND;
        if (mOrderedSchemataKeys != null) {
            for (long timeFrame : mOrderedSchemataKeys) {
                // Picks the smallest threshold strictly above the seconds. With keys 60 and 3600:
                // 59 s uses the "60" schema, 120 s uses "3600", and 4000 s falls back to the
                // default.
                if (counterSeconds < timeFrame && mSchemata != null) {
                    return mSchemata.get(String.valueOf(timeFrame));
                }
            }
        }
        return mDefaultSchemata;
    }

    protected abstract String getCounterValue();

    protected abstract long getRawCounterValue();

    protected abstract boolean didCounterFinish();

    protected abstract void updateCounterValue();

    public void setBlinking(boolean blinking) {
        mBlinking = blinking;
    }

    /**
     * Fills placeholders from the largest unit down, subtracting each filled unit so smaller units
     * receive only the remainder. A unit missing from the template stays in the next one. For
     * example, 90,061,000 ms with "%d%:%HH%:%mm%:%ss%" gives 1 day, then 01, 01, 01, so
     * "1:01:01:01"; with "%H%" alone the same value gives "25".
     */
    protected String fillSchema(String template, Long rawValue) {
        final Calendar settings = Calendar.getInstance(Locale.getDefault());
        settings.setTimeInMillis(rawValue);

        long timeVar = rawValue;
        if ((template.contains("%d%") || template.contains("%dd%"))) {
            long days = TimeUnit.MILLISECONDS.toDays(timeVar);
            timeVar -= days * MILLIS_PER_DAY;
            if (template.contains("%d%")) {
                template = template.replace("%d%", String.valueOf(days));
            } else {
                template = template.replace("%dd%", addLeadingZero(days));
            }
        }

        if ((template.contains("%H%") || template.contains("%HH%"))) {
            long hours = TimeUnit.MILLISECONDS.toHours(timeVar);
            timeVar -= hours * MILLIS_PER_HOUR;
            if (template.contains("%H%")) {
                template = template.replace("%H%", String.valueOf(hours));
            } else {
                template = template.replace("%HH%", addLeadingZero(hours));
            }
        }

        if ((template.contains("%m%") || template.contains("%mm%"))) {
            long minutes = TimeUnit.MILLISECONDS.toMinutes(timeVar);
            timeVar -= minutes * MILLIS_PER_MINUTE;
            if (template.contains("%m%")) {
                template = template.replace("%m%", String.valueOf(minutes));
            } else {
                template = template.replace("%mm%", addLeadingZero(minutes));
            }
        }

        if ((template.contains("%s%") || template.contains("%ss%"))) {
            // Leftover milliseconds below a second are dropped.
            long seconds = TimeUnit.MILLISECONDS.toSeconds(timeVar);
            if (template.contains("%s%")) {
                template = template.replace("%s%", String.valueOf(seconds));
            } else {
                template = template.replace("%ss%", addLeadingZero(seconds));
            }
        }

        return template;
    }

    private static String addLeadingZero(long value) {
        // Pads only 0 to 9, so 5 becomes "05", while 12 and negatives such as -5 stay as they are.
        if (value >= 0 && value <= 9) {
            return "0" + value;
        } else {
            return String.valueOf(value);
        }
    }
}
