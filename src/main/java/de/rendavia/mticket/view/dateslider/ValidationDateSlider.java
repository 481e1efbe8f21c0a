package de.rendavia.mticket.view.dateslider;

import android.content.Context;
import android.view.View;

import de.rendavia.mobileservice.core.model.ContentDto;
import de.rendavia.mticket.model.manifest.Semester;
import de.rendavia.mticket.view.dateslider.interval.Interval;
import de.rendavia.mticket.view.dateslider.interval.IntervalPayment;
import de.rendavia.mticket.view.dateslider.interval.IntervalSemester;
import de.rendavia.mticket.view.dateslider.interval.SliderInterval;
import de.rendavia.mticket.view.dateslider.labeler.DayLabeler;
import de.rendavia.mticket.view.dateslider.labeler.FirstDayOfWeekLabeler;
import de.rendavia.mticket.view.dateslider.labeler.HourLabeler;
import de.rendavia.ticketkauf.helper.EosKeys;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The choice of a validation date as a field's content configures it: the interval
 * ("Tag", "Woche", "Monat", "Zeitpunkt", "semester", "Sofort"), the validity from
 * dateMin/daysInPast to dateMax/daysInFuture, blacklisted weekdays ({@link Calendar#DAY_OF_WEEK}
 * numbers), the default hour and the semester type. It holds the selection mode of its interval
 * and the time chosen last, and tells its listener when a date is set.
 */
public class ValidationDateSlider
{
    public interface OnDateSetListener
    {
        void onDateSet(ValidationDateSlider slider, Calendar selectedTime);
    }

    public interface TitleProvider
    {
        CharSequence getTitle();
    }

    /**
     * Days after today that can be chosen when the content sets no maximum.
     */
    private static final int DEFAULT_DAYS_IN_FUTURE = 365;

    /**
     * Counting the choices of a slider stops here.
     */
    private static final int MAX_COUNTED_CHOICES = 1000;

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};

    private final String         mInterval;
    private final boolean        mChangeable;
    private final int            mSemesterType;
    private final List<Integer>  mWeekdayBlacklist;
    private final Calendar       mMinDate = Calendar.getInstance();
    private final Calendar       mMaxDate = Calendar.getInstance();
    private Interval             mCurrentInterval;
    private List<Semester>       mSemesters = Collections.emptyList();
    private Calendar             mChosenTime;
    private OnDateSetListener    mOnDateSetListener;
    private TitleProvider        mTitleProvider = () -> "";

    private ValidationDateSlider(ContentDto content, boolean changeable)
    {
        mInterval = content.getInterval() != null ? content.getInterval() : EosKeys.ValidationDateInterval.TAG;
        mChangeable = changeable;
        mSemesterType = content.getSemesterType() != null ? content.getSemesterType() : 0;
        mWeekdayBlacklist = content.getWeekdayBlacklist() != null
                ? new ArrayList<>(content.getWeekdayBlacklist()) : Collections.emptyList();
        initValidity(content);
    }

    /**
     * A slider for the content whose semesters are not yet set ({@link #setSemesters(List)}).
     */
    public static ValidationDateSlider newUninitedSlider(Context context, ContentDto content, boolean changeable)
    {
        final ValidationDateSlider slider = new ValidationDateSlider(content, changeable);
        slider.mCurrentInterval = slider.createInterval();
        if (content.getDefaultTime() != null)
        {
            slider.mCurrentInterval.setDefaultTime(content.getDefaultTime());
        }
        slider.mCurrentInterval.initLimits();
        return slider;
    }

    private Interval createInterval()
    {
        switch (mInterval)
        {
            case EosKeys.ValidationDateInterval.SEMESTER:
                return new IntervalSemester(this);
            case EosKeys.ValidationDateInterval.SOFORT:
                return new Immediate(this);
            case EosKeys.ValidationDateInterval.MONAT:
                return new IntervalPayment(this);
            case EosKeys.ValidationDateInterval.WOCHE:
                return new SliderInterval(this, null, Calendar.WEEK_OF_YEAR, new FirstDayOfWeekLabeler("%td.\n%tb"));
            case EosKeys.ValidationDateInterval.ZEITPUNKT:
            case EosKeys.ValidationDateInterval.ZEITPUNKT_VIERTEL:
                return new SliderInterval(this, "%td.%tm.%tY %tR", Calendar.HOUR_OF_DAY,
                        new DayLabeler("%ta %td.%tm."), new HourLabeler("%tH:00"));
            default:
                return new SliderInterval(this, null, Calendar.DAY_OF_MONTH, new DayLabeler("%ta %td.%tm."));
        }
    }

    /**
     * The validity runs from the later of dateMin and today less daysInPast (start of day) to the
     * earlier of dateMax and today plus daysInFuture (end of day).
     */
    private void initValidity(ContentDto content)
    {
        mMinDate.add(Calendar.DAY_OF_MONTH, -(content.getDaysInPast() != null ? content.getDaysInPast() : 0));
        startOfDay(mMinDate);
        final Date dateMin = parse(content.getDateMin());
        if (dateMin != null && dateMin.after(mMinDate.getTime()))
        {
            mMinDate.setTime(dateMin);
        }
        mMaxDate.add(Calendar.DAY_OF_MONTH, content.getDaysInFuture() != null ? content.getDaysInFuture() : DEFAULT_DAYS_IN_FUTURE);
        startOfDay(mMaxDate);
        mMaxDate.add(Calendar.DAY_OF_MONTH, 1);
        mMaxDate.add(Calendar.MILLISECOND, -1);
        final Date dateMax = parse(content.getDateMax());
        if (dateMax != null && dateMax.before(mMaxDate.getTime()))
        {
            mMaxDate.setTime(dateMax);
        }
    }

    private static void startOfDay(Calendar day)
    {
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
    }

    private static Date parse(String date)
    {
        if (date == null)
        {
            return null;
        }
        for (String pattern : DATE_PATTERNS)
        {
            try
            {
                return new SimpleDateFormat(pattern, Locale.US).parse(date);
            }
            catch (ParseException e)
            {
                // try the next pattern
            }
        }
        return null;
    }

    /**
     * @return -1 if time lies before the validity, 1 if after it, 0 if within
     */
    public int cmpValidtity(Calendar time)
    {
        if (time.before(mMinDate))
        {
            return -1;
        }
        if (time.after(mMaxDate))
        {
            return 1;
        }
        return 0;
    }

    public boolean isWeekdayBlacklisted(int dayOfWeek)
    {
        return mWeekdayBlacklist.contains(dayOfWeek);
    }

    public Date getMinDate()
    {
        return mMinDate.getTime();
    }

    public Date getMaxDate()
    {
        return mMaxDate.getTime();
    }

    public String getInterval()
    {
        return mInterval;
    }

    public Interval getCurrentInterval()
    {
        return mCurrentInterval;
    }

    public int getSemesterType()
    {
        return mSemesterType;
    }

    public List<Semester> getSemesterList()
    {
        return mSemesters;
    }

    /**
     * Sets the semesters of the slider's semester type; the selection mode picks its choice anew.
     */
    public void setSemesters(List<Semester> semesters)
    {
        mSemesters = semesters != null ? semesters : Collections.<Semester>emptyList();
        mCurrentInterval.onSemesterTypeChanged();
    }

    /**
     * A field that may be changed, whose selection mode offers a choice within the validity.
     */
    public boolean isChangeable()
    {
        return mChangeable && mCurrentInterval.isChangeable() && mCurrentInterval.canSelectTime();
    }

    /**
     * @return the time first offered, or null if no time of the validity can be chosen
     */
    public Instant getInitialInstant()
    {
        return mCurrentInterval.canSelectTime() ? mCurrentInterval.getInitialTime().toInstant() : null;
    }

    /**
     * @return how many times can be chosen (a slider's are counted up to {@link #MAX_COUNTED_CHOICES})
     */
    public int getChoices()
    {
        if (!mCurrentInterval.canSelectTime())
        {
            return 0;
        }
        if (mCurrentInterval instanceof IntervalSemester)
        {
            int count = 0;
            final Calendar begin = Calendar.getInstance();
            for (Semester semester : mSemesters)
            {
                begin.setTimeInMillis(semester.getBegin());
                if (cmpValidtity(begin) == 0)
                {
                    count++;
                }
            }
            return count;
        }
        if (mCurrentInterval instanceof SliderInterval)
        {
            final SliderInterval slider = (SliderInterval) mCurrentInterval;
            final Calendar time = Calendar.getInstance();
            time.setTime(getMinDate());
            int count = 0;
            while (cmpValidtity(time) == 0 && count < MAX_COUNTED_CHOICES)
            {
                if (!isWeekdayBlacklisted(time.get(Calendar.DAY_OF_WEEK)))
                {
                    count++;
                }
                slider.moveTime(time, false);
            }
            return count;
        }
        return 1;
    }

    public void setOnDateSetListener(OnDateSetListener listener)
    {
        mOnDateSetListener = listener;
    }

    public TitleProvider getTitleProvider()
    {
        return mTitleProvider;
    }

    public void setTitleProvider(TitleProvider titleProvider)
    {
        mTitleProvider = titleProvider;
    }

    /**
     * Selects time as the chosen one, e.g. the field's value.
     */
    public void setSelectedTime(Calendar time)
    {
        mChosenTime = time;
        if (time != null)
        {
            mCurrentInterval.setSelectedTime(time);
        }
    }

    /**
     * Takes back a selection that was not set, e.g. on cancel.
     */
    public void resetToChosenTime()
    {
        if (mChosenTime != null)
        {
            mCurrentInterval.setSelectedTime(mChosenTime);
        }
    }

    /**
     * The user set selectedTime: it becomes the chosen time and the listener is told.
     */
    public void notifyDateSet(Calendar selectedTime)
    {
        mChosenTime = selectedTime;
        if (mOnDateSetListener != null)
        {
            mOnDateSetListener.onDateSet(this, selectedTime);
        }
    }

    /**
     * "Sofort": valid from now, nothing to choose.
     */
    private static final class Immediate extends Interval
    {
        Immediate(ValidationDateSlider slider)
        {
            super(slider);
        }

        @Override
        public void setSelectedTime(Calendar calendar)
        {
            // the time is always now
        }

        @Override
        public Calendar getSelectedTime()
        {
            return Calendar.getInstance();
        }

        @Override
        public void initLimits()
        {
            setInitialTime(System.currentTimeMillis());
        }

        @Override
        public View initView(Context context)
        {
            return new View(context);
        }

        @Override
        public boolean isChangeable()
        {
            return false;
        }
    }
}
