/*
 * Month-by-month slider interval: it shows a MonthYearLayout, limits the slider container to the
 * parent slider's min and max dates, starts it at the initial time and steps one calendar month
 * per move.
 */
package de.rendavia.mticket.view.dateslider.interval;

import android.content.Context;
import android.view.View;

import de.rendavia.mticket.view.dateslider.SliderContainer;
import de.rendavia.mticket.view.dateslider.ValidationDateSlider;
import de.rendavia.mticket.view.dateslider.layouts.MonthYearLayout;

import java.util.Calendar;

public class IntervalPayment extends SliderInterval
{

    public IntervalPayment(ValidationDateSlider parentSlider)
    {
        super(parentSlider);
    }

    @Override
    public String getTitleDateFormat()
    {
        return "%tm/%tY";
    }

    @Override
    public String getDateFormat()
    {
        return "%tm/%tY";
    }

    @Override
    public View initView(Context context)
    {
        return new MonthYearLayout(context);
    }

    @Override
    public View getView(Context context)
    {
        return super.getView(context);
    }

    /**
     * The container bounds are rebuilt from the parent slider on each call, so they follow its
     * current min and max dates.
     */
    @Override
    protected void initContainer(SliderContainer layout)
    {
        super.initContainer(layout);

        final Calendar start = Calendar.getInstance();
        final Calendar end = Calendar.getInstance();

        start.setTime(getSlider().getMinDate());
        end.setTime(getSlider().getMaxDate());

        layout.setMinTime(start);
        layout.setMaxTime(end);
        layout.setTime(mInitialTime);
    }

    /**
     * Calendar.add carries into the year and clamps the day, e.g. the 31st of January plus one
     * month lands on the last day of February.
     */
    @Override
    public void moveTime(Calendar time, boolean reverse)
    {
        if (reverse)
        {
            time.add(Calendar.MONTH, -1);
        }
        else
        {
            time.add(Calendar.MONTH, +1);
        }
    }

    @Override
    public boolean isChangeable()
    {
        return true;
    }

}
