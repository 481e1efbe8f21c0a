package de.rendavia.mticket.view.dateslider.interval;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.rendavia.mticket.view.dateslider.SliderContainer;
import de.rendavia.mticket.view.dateslider.ValidationDateSlider;
import de.rendavia.mticket.view.dateslider.labeler.Labeler;
import de.rentero.mobile.android.R;

import java.util.Calendar;

/**
 * A selection mode that slides over time: its view holds a {@link SliderContainer} whose rows
 * the given labelers step and name, above OK and Cancel. Each step moves the time by one unit of
 * field; weekdays the slider blacklists are stepped over.
 */
public class SliderInterval extends Interval implements SliderContainer.OnTimeChangeListener, View.OnClickListener
{
    private final int       mField;
    private final Labeler[] mLabelers;
    private final String    mTitleFormat;
    private View            mFrame;
    private SliderContainer mContainer;

    public SliderInterval(ValidationDateSlider parentSlider)
    {
        this(parentSlider, null, Calendar.MONTH);
    }

    /**
     * @param titleFormat the dialog title's format (at most four %t conversions), null for the default
     * @param field       the {@link Calendar} field one step moves
     * @param labelers    the rows of the slider, top to bottom
     */
    public SliderInterval(ValidationDateSlider parentSlider, String titleFormat, int field, Labeler... labelers)
    {
        super(parentSlider);
        mTitleFormat = titleFormat;
        mField = field;
        mLabelers = labelers;
    }

    @Override
    public View initView(Context context)
    {
        final SliderContainer container = new SliderContainer(context);
        for (Labeler labeler : mLabelers)
        {
            container.addRow(labeler);
        }
        return container;
    }

    /**
     * The slider view below OK and Cancel; the slider shows the current initial time each time.
     */
    @Override
    public View getView(Context context)
    {
        final View sliderView = super.getView(context);
        if (mFrame == null)
        {
            mFrame = LayoutInflater.from(context).inflate(R.layout.eos_ms_rentero_dialog_dateslider, null);
            ((ViewGroup) mFrame.findViewById(R.id.rentero_dateSliderContainer)).addView(sliderView);
            mFrame.findViewById(R.id.rentero_dateSliderOkButton).setOnClickListener(this);
            mFrame.findViewById(R.id.rentero_dateSliderCancelButton).setOnClickListener(this);
            mContainer = findContainer(sliderView);
        }
        if (mContainer != null)
        {
            initContainer(mContainer);
        }
        return mFrame;
    }

    private static SliderContainer findContainer(View view)
    {
        if (view instanceof SliderContainer)
        {
            return (SliderContainer) view;
        }
        if (view instanceof ViewGroup)
        {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                final SliderContainer found = findContainer(group.getChildAt(i));
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Limits the slider to the slider's validity and shows the initial time.
     */
    protected void initContainer(SliderContainer layout)
    {
        final Calendar min = Calendar.getInstance();
        final Calendar max = Calendar.getInstance();
        min.setTime(getSlider().getMinDate());
        max.setTime(getSlider().getMaxDate());
        layout.setMinTime(min);
        layout.setMaxTime(max);
        layout.setTime(mInitialTime);
        layout.setOnTimeChangeListener(this);
    }

    /**
     * Moves time one step of this interval, backwards when reverse.
     */
    public void moveTime(Calendar time, boolean reverse)
    {
        time.add(mField, reverse ? -1 : 1);
    }

    @Override
    public void onTimeChange(Calendar time, boolean reverse)
    {
        while (getSlider().isWeekdayBlacklisted(time.get(Calendar.DAY_OF_WEEK)) && getSlider().cmpValidtity(time) == 0)
        {
            moveTime(time, reverse);
        }
        if (getSlider().cmpValidtity(time) != 0 || getSlider().isWeekdayBlacklisted(time.get(Calendar.DAY_OF_WEEK)))
        {
            // no valid day that way: stay where the slider was
            mContainer.setTime(mInitialTime);
            return;
        }
        setInitialTime(time);
        mContainer.setTime(time);
        if (getDialog() != null)
        {
            getDialog().setTitle(getTitle(time));
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.rentero_dateSliderOkButton)
        {
            getSlider().notifyDateSet(getSelectedTime());
        }
        else
        {
            getSlider().resetToChosenTime();
        }
        if (getDialog() != null)
        {
            getDialog().dismiss();
        }
    }

    @Override
    public void setSelectedTime(Calendar calendar)
    {
        setInitialTime(calendar);
        if (calendar != null && mContainer != null)
        {
            mContainer.setTime(calendar);
        }
    }

    /**
     * @return the time slid to, or null when no time of the validity can be chosen
     */
    @Override
    public Calendar getSelectedTime()
    {
        if (!canSelectTime())
        {
            return null;
        }
        final Calendar time = Calendar.getInstance();
        time.setTimeInMillis(mInitialTime.getTimeInMillis());
        return time;
    }

    /**
     * Moves the initial time into the validity, then past blacklisted weekdays.
     */
    @Override
    public void initLimits()
    {
        initToValidityLimits(mField, 1, true);
        if (canSelectTime())
        {
            initToNextNonBlacklistedWeekday();
        }
    }

    @Override
    public boolean isChangeable()
    {
        return true;
    }

    @Override
    public String getTitleDateFormat()
    {
        return mTitleFormat != null ? mTitleFormat : super.getTitleDateFormat();
    }
}
