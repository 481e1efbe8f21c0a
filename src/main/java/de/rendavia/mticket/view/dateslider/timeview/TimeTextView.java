/*
 * Shows a slider element's label as one centred line of text. The size is given in sp, and the
 * centre element is bold. It also keeps the element's start and end times so the row can read them
 * back through TimeView.
 */
package de.rendavia.mticket.view.dateslider.timeview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import de.rendavia.mticket.view.dateslider.TimeObject;

/**
 * The plain time view of a slider row: one centred line; the centre element is bold.
 */
public class TimeTextView extends AppCompatTextView implements TimeView
{
    private long mStartTime;
    private long mEndTime;

    public TimeTextView(Context context, boolean isCenterView, int textSizeSp)
    {
        super(context);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        // The weight is fixed when the view is built, so a view made for the centre stays bold for
        // every label it later shows.
        setTypeface(Typeface.DEFAULT, isCenterView ? Typeface.BOLD : Typeface.NORMAL);
    }

    @Override
    public void setVals(TimeObject timeObject)
    {
        setText(timeObject.text);
        // The time range comes unchanged from the TimeObject; the label text has no effect on it.
        mStartTime = timeObject.startTime;
        mEndTime = timeObject.endTime;
    }

    @Override
    public long getStartTime()
    {
        return mStartTime;
    }

    @Override
    public long getEndTime()
    {
        return mEndTime;
    }
}
