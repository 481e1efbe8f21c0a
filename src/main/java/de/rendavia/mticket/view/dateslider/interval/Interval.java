package de.rendavia.mticket.view.dateslider.interval;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import de.rendavia.mticket.helper.DateFormatter;
import de.rendavia.mticket.view.dateslider.ValidationDateSlider;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Base for one selection mode of a ValidationDateSlider. It holds the initial time that subclasses
 * move into the slider's valid range, and it creates its view only once.
 */
public abstract class Interval
{
    @SuppressWarnings("unused")
    private static final String TAG = "Interval";
    protected       int           mDefaultTime;
    protected final Calendar      mInitialTime = Calendar.getInstance();
    private final ValidationDateSlider mSlider;
    protected boolean mCanSelectTime = true;

    public abstract void     setSelectedTime(Calendar calendar);

    public abstract Calendar getSelectedTime();

    public abstract void     initLimits();

    public abstract View     initView(Context context);

    public abstract boolean  isChangeable();

    private View                 mView;
    private AlertDialog mDialog;

    public Interval(ValidationDateSlider parentSlider)
    {
        this.mSlider = parentSlider;
    }

    public ValidationDateSlider getSlider()
    {
        return this.mSlider;
    }

    /**
     * The view is built on the first call and then reused, so the context passed to later calls is
     * ignored.
     */
    public View getView(Context context)
    {
        if (mView == null)
        {
            mView = initView(context);
        }
        return mView;
    }

    /**
     * Keeps the day but sets the time to mDefaultTime with minutes, seconds and milliseconds
     * cleared. For example, with mDefaultTime 8 any time on that day becomes 08:00:00.000.
     */
    public void alignTime(Calendar time)
    {
        time.set(Calendar.HOUR_OF_DAY, mDefaultTime);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
    }

    public void alignDayStartTime(Calendar day)
    {
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
    }

    public void alignDayEndTime(Calendar day)
    {
        day.set(Calendar.HOUR_OF_DAY, 23);
        day.set(Calendar.MINUTE, 59);
        day.set(Calendar.SECOND, 59);
        day.set(Calendar.MILLISECOND, 999);
    }

    /**
     * Adjust the initial date for the time slider until it is within the bounds checked by
     * {@link ValidationDateSlider#cmpValidtity(Calendar)}.
     */
    @SuppressWarnings("SameParameterValue")
    protected void initToValidityLimits(int field, int delta)
    {
        initToValidityLimits(field, delta, false);
    }

    /**
     * Adjust the initial date for the time slider until it is within the bounds checked by
     * {@link ValidationDateSlider#cmpValidtity(Calendar)}.
     * @param field  The field that will be modified
     * @param delta  The delta by which the field will be modified with each step
     * @param inwardSearch true -> search direction depends on which side of the valid range the initial date lies,<br/>
     *                     false -> search for first valid date towards past/future -> delta's signum
     */
    protected void initToValidityLimits(int field, int delta, boolean inwardSearch)
    {
        mCanSelectTime = true;
        int validity = getSlider().cmpValidtity(mInitialTime);
        if (inwardSearch)
        {
            // make delta positive
            if (delta < 0) delta = -delta;
            // search backwards if the initial date is after the valid range
            if (validity > 0) delta = -delta;
        }
        // Steps mInitialTime by delta until cmpValidtity returns 0, stopping early when a further
        // step could only move away from the range.
        while (validity != 0)
        {
            // Stops when the date lies on the side the step moves away from, e.g. delta -1 while
            // the date is already before the range. Overshooting the range also ends here, because
            // validity changes sign; selection is then disabled.
            if ((delta < 0 && validity <= 0) || (delta >= 0 && validity >= 0))
            {
                setCanSelectTime(false);
                break;
            }
            mInitialTime.add(field, delta);
            validity = getSlider().cmpValidtity(mInitialTime);
        }
    }

    protected void initToNextNonBlacklistedWeekday()
    {
        mCanSelectTime = true;
        // Stepping past the end of the valid range ends the search and disables selection.
        while (getSlider().isWeekdayBlacklisted(mInitialTime.get(Calendar.DAY_OF_WEEK)) && getSlider().cmpValidtity(mInitialTime) == 0)
        {
            mInitialTime.add(Calendar.DAY_OF_MONTH, 1);
            if (getSlider().cmpValidtity(mInitialTime) > 0)
            {
                setCanSelectTime(false);
                break;
            }
        }
    }

    public boolean canSelectTime()
    {
        return mCanSelectTime;
    }

    protected void setCanSelectTime(boolean b)
    {
        mCanSelectTime = b;
    }

    /**
     * Only clears the flag; mInitialTime keeps its last value.
     */
    public void unsetInitialTime()
    {
        mCanSelectTime = false;
    }

    /**
     * A null calendar disables selection and leaves mInitialTime unchanged.
     */
    public void setInitialTime(Calendar init)
    {
        if (init != null)
        {
            setInitialTime(init.getTimeInMillis());
        }
        else
        {
            mCanSelectTime = false;
        }
    }

    public void setInitialTime(long time)
    {
        mCanSelectTime = true;
        mInitialTime.setTimeInMillis(time);
    }

    public Calendar getInitialTime()
    {
        return mInitialTime;
    }

    public CharSequence getTitle(Calendar time)
    {
        // Each %t conversion consumes its own argument, so the same calendar is passed once per
        // conversion. Unused extra arguments are ignored by the formatter.
        return String.format(getTitleDateFormat(), time, time, time, time);
    }

    public String formatDateTime(Context context, Date date)
    {
        return getSimpleDateFormat().format(date);
    }

    public SimpleDateFormat getSimpleDateFormat() {
        return DateFormatter.getSimpleDateFormat(getDateFormat(), Locale.getDefault());
    }

    public String getTitleDateFormat()
    {
        return "%td. %tB %tY";
    }

    public String getDateFormat()
    {
        return "%td.%tm.%tY";
    }

    /**
     * Also moves mInitialTime to this hour, leaving its minutes and smaller fields as they were.
     */
    public void setDefaultTime(int defaultTime)
    {
        this.mDefaultTime = defaultTime;
        mInitialTime.set(Calendar.HOUR_OF_DAY, defaultTime);
    }

    public void setDialog(AlertDialog dialog)
    {
        this.mDialog = dialog;
    }

    public AlertDialog getDialog()
    {
        return mDialog;
    }

    /**
     * Shifts align by whole field cycles so that field equals target, going back to the previous
     * occurrence or forward to the next. Example with DAY_OF_WEEK (1..7), value 5 and target 2:
     * backward delta -3, forward -3+7 = 4. With target 6: delta 1 becomes 1-7 = -6 backward, or 1
     * forward. Nothing moves if the field already equals target.
     */
    protected static void alignToInterval(Calendar align, int field, int target, boolean forward)
    {
        int delta = target - align.get(field);
        if (delta != 0)
        {
            int fieldMin = align.getActualMinimum(field);
            int fieldMax = align.getActualMaximum(field);
            if (delta > 0)
            {
                // Turns a forward distance into the backward one, so delta now points at the
                // previous occurrence.
                delta -= (fieldMax - fieldMin + 1);
            }
            // when moving forward, go to the next occurrence instead of the previous one
            delta = forward ? delta + (fieldMax - fieldMin + 1) : delta;

            align.add(field, delta);
        }
    }

    /**
     * Notify the interval that the {@link ValidationDateSlider} switched between different semester filter
     * settings
     */
    public void onSemesterTypeChanged()
    {
        /*
         * Do nothing by default.
         */
    }

}
