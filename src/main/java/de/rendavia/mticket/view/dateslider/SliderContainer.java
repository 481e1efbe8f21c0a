package de.rendavia.mticket.view.dateslider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import de.rendavia.mticket.view.dateslider.labeler.Labeler;
import de.rendavia.mticket.view.dateslider.timeview.TimeView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Stacks the slider rows of one time (for example a day row above an hour row). Dragging a row
 * sideways moves the time by one of its elements per element width; every row then shows the new
 * time, which stays between the minimum and the maximum time.
 */
public class SliderContainer extends LinearLayout
{
    public interface OnTimeChangeListener
    {
        void onTimeChange(Calendar time, boolean reverse);
    }

    private final List<Row>      mRows = new ArrayList<>();
    private final Calendar       mTime = Calendar.getInstance();
    private Calendar             mMinTime;
    private Calendar             mMaxTime;
    private OnTimeChangeListener mListener;

    public SliderContainer(Context context)
    {
        this(context, null);
    }

    public SliderContainer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Adds a row whose elements the labeler steps and names.
     */
    public void addRow(Labeler labeler)
    {
        final Row row = new Row(getContext(), labeler);
        mRows.add(row);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        row.show(mTime.getTimeInMillis());
    }

    public void setOnTimeChangeListener(OnTimeChangeListener listener)
    {
        mListener = listener;
    }

    public void setMinTime(Calendar minTime)
    {
        mMinTime = minTime;
    }

    public void setMaxTime(Calendar maxTime)
    {
        mMaxTime = maxTime;
    }

    /**
     * Shows time (limited to the minimum and maximum) in every row, without telling the listener.
     */
    public void setTime(Calendar time)
    {
        mTime.setTimeInMillis(limit(time.getTimeInMillis()));
        for (Row row : mRows)
        {
            row.show(mTime.getTimeInMillis());
        }
    }

    /**
     * @return a copy of the time shown
     */
    public Calendar getTime()
    {
        final Calendar time = Calendar.getInstance();
        time.setTimeInMillis(mTime.getTimeInMillis());
        return time;
    }

    private long limit(long time)
    {
        if (mMinTime != null && time < mMinTime.getTimeInMillis())
        {
            return mMinTime.getTimeInMillis();
        }
        if (mMaxTime != null && time > mMaxTime.getTimeInMillis())
        {
            return mMaxTime.getTimeInMillis();
        }
        return time;
    }

    /**
     * Moves the time by steps elements of the row's field and tells the listener if it changed.
     */
    void move(Labeler labeler, int steps)
    {
        final Calendar time = getTime();
        time.add(labeler.getField(), steps);
        final long before = mTime.getTimeInMillis();
        setTime(time);
        if (mListener != null && mTime.getTimeInMillis() != before)
        {
            mListener.onTimeChange(getTime(), steps < 0);
        }
    }

    /**
     * One row: an odd number of elements side by side, the one in the middle holds the time.
     */
    private final class Row extends LinearLayout
    {
        private static final int VISIBLE_ELEMENTS = 3;

        private final Labeler    mLabeler;
        private final TimeView[] mViews = new TimeView[VISIBLE_ELEMENTS];
        private final int        mElementWidth;
        private float            mDownX;

        Row(Context context, Labeler labeler)
        {
            super(context);
            mLabeler = labeler;
            setOrientation(HORIZONTAL);
            final float density = context.getResources().getDisplayMetrics().density;
            mElementWidth = Math.round(labeler.getMinWidth() * density);
            final int height = Math.round(labeler.getMinHeight() * density);
            for (int i = 0; i < VISIBLE_ELEMENTS; i++)
            {
                mViews[i] = labeler.createView(context, i == VISIBLE_ELEMENTS / 2);
                addView((View) mViews[i], new LayoutParams(0, height, 1f));
            }
            setMinimumWidth(mElementWidth * VISIBLE_ELEMENTS);
        }

        void show(long time)
        {
            final long aligned = mLabeler.alignTime(time);
            for (int i = 0; i < VISIBLE_ELEMENTS; i++)
            {
                mViews[i].setVals(mLabeler.add(aligned, i - VISIBLE_ELEMENTS / 2));
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            switch (event.getActionMasked())
            {
                case MotionEvent.ACTION_DOWN:
                    mDownX = event.getRawX();
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    final float dx = event.getRawX() - mDownX;
                    final int width = Math.max(1, getWidth() / VISIBLE_ELEMENTS);
                    // dragging to the left brings the later elements in
                    final int steps = (int) (-dx / width);
                    if (steps != 0)
                    {
                        mDownX -= steps * width;
                        move(mLabeler, steps);
                    }
                    setTranslationX(event.getRawX() - mDownX);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    setTranslationX(0f);
                    return true;
                default:
                    return super.onTouchEvent(event);
            }
        }
    }
}
