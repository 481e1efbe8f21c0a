package de.rendavia.mticket.model;

import java.util.Calendar;

/**
 * This class represents a calendar period, starting at {@link #mPeriodBegin }
 * and ending at {@link #mPeriodEnd }. Note that both timestamps are inclusive
 * in mind: "{@link #mPeriodBegin}<= x <= {@link #mPeriodEnd }"
 * 
 */
public class CalendarPeriod
{
	/**
	 * This enum defines the length of the period. The period starts at the
	 * given begin time and ends one millisecond before one day ({@link #DAY}),
	 * seven days ({@link #WEEK}) or one month ({@link #MONTH}) later.
	 * 
	 */
	public enum PeriodTyp
	{
		DAY,
		WEEK,
		MONTH
	}

	/**
	 * the beginning of the period (start date)
	 */
	private Calendar mPeriodBegin;

	/**
	 * the end of the period (end date)
	 */
	private Calendar mPeriodEnd;

	/**
	 * Default constructor
	 */
	public CalendarPeriod()
	{
		// Empty
	}

	/**
	 * @param periodBegin
	 *            beginning of the period
	 * @param periodEnd
	 *            end of the period
	 */
	public CalendarPeriod(final Calendar periodBegin, final Calendar periodEnd)
	{
		this.mPeriodBegin = periodBegin;
		this.mPeriodEnd = periodEnd;
	}

	/**
	 * @param periodBegin
	 *            the base time of the calendar. The period will start with
	 *            these field and end at the submitted {@link PeriodTyp}
	 * @param type
	 *            the type (adjusted to the base time
	 *            {@link #mPeriodBegin}). See {@link #PeriodTyp} for more
	 *            details.
	 */
	public CalendarPeriod(final Calendar periodBegin, final PeriodTyp type)
	{
		// The begin Calendar is kept by reference, not copied. The end is computed on a clone so
		// the add() calls below do not move the begin.
		this.mPeriodBegin = periodBegin;
		this.mPeriodEnd = (Calendar) periodBegin.clone();
		switch (type)
		{
			case DAY :
				// Example: a begin at 00:00:00.000 gives an end at 23:59:59.999 on the same day.
				this.mPeriodEnd.add(Calendar.DAY_OF_MONTH, 1);
				this.mPeriodEnd.add(Calendar.MILLISECOND, -1);
				break;
			case WEEK :
				// Adding days keeps the local wall-clock time. Across a daylight-saving change a
				// week therefore spans 167 or 169 hours, not 168.
				this.mPeriodEnd.add(Calendar.DAY_OF_MONTH, 7);
				this.mPeriodEnd.add(Calendar.MILLISECOND, -1);
				break;
			case MONTH :
			    // Month lengths differ. If the begin day is past the last day of the next month,
			    // Calendar clamps it to that last day, and the period ends one millisecond
			    // earlier.
			    this.mPeriodEnd.add(Calendar.MONTH, 1);	    
	            this.mPeriodEnd.add(Calendar.MILLISECOND, -1);
	            break;
			// With the three current constants this branch is only reached if the enum grows. A
			// null type throws NullPointerException at the switch itself.
			default :
				throw new IllegalArgumentException(
						"invalid argument for type: " + type);
		}
	}

	/**
	 * @return Calendar Object with the beginning of the period
	 */
	public Calendar getPeriodBegin()
	{
		return mPeriodBegin;
	}

	/**
	 * @param periodBegin
	 *            the beginning of the period
	 */
	public void setPeriodBegin(final Calendar periodBegin)
	{
		this.mPeriodBegin = periodBegin;
	}

	/**
	 * @return Calendar Object with the end of the period
	 */
	public Calendar getPeriodEnd()
	{
		return mPeriodEnd;
	}

	/**
	 * @param periodEnd
	 *            the end of the period
	 */
	public void setPeriodEnd(final Calendar periodEnd)
	{
		this.mPeriodEnd = periodEnd;
	}

	/**
	 * Checks, if the submitted date is part of this period. Note that the
	 * beginning of the period is included AND the end of the period is included
	 * too ("{@link #mPeriodBegin}<= date <= {@link #mPeriodEnd }").
	 * 
	 * @param date
	 *            the date to check
	 * @return true, if the date is part of this period, otherwise false
	 */
	public boolean contains(final Calendar date)
	{
		return this.contains(date.getTimeInMillis());
	}

	/**
	 * Checks, if the submitted date is part of this period. Note that the
	 * beginning of the period is included AND the end of the period is included
	 * too ("{@link #mPeriodBegin}<= date <= {@link #mPeriodEnd }").
	 * 
	 * @param unixtime
	 *            the date as unix-timestamp to check
	 * @return true, if the date is part of this period, otherwise false
	 */
	public boolean contains(final long unixtime)
	{
		// Both bounds are inclusive and compared as epoch milliseconds, so time zones do not
		// matter here. Both bounds must be set, because the default constructor leaves them null.
		return ((unixtime >= this.mPeriodBegin.getTimeInMillis()) && (unixtime <= this.mPeriodEnd.getTimeInMillis()));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		// Uses the same two fields as equals. Calendar.equals also compares time zone and other
		// calendar settings. Two periods over the same instants can therefore be unequal even
		// though contains() agrees for both.
		final int prime = 31;
		int result = 1;
		result = (prime * result)
				+ ((this.mPeriodBegin == null) ? 0 : this.mPeriodBegin
						.hashCode());
		result = (prime * result)
				+ ((this.mPeriodEnd == null) ? 0 : this.mPeriodEnd.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (this.getClass() != obj.getClass())
		{
			return false;
		}
		final CalendarPeriod other = (CalendarPeriod) obj;
		if (this.mPeriodBegin == null)
		{
			if (other.mPeriodBegin != null)
			{
				return false;
			}
		}
		else if (!this.mPeriodBegin.equals(other.mPeriodBegin))
		{
			return false;
		}
		if (this.mPeriodEnd == null)
		{
			if (other.mPeriodEnd != null)
			{
				return false;
			}
		}
		else if (!this.mPeriodEnd.equals(other.mPeriodEnd))
		{
			return false;
		}
		return true;
	}

	/**
	 * toString showing the dates of begin and end.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// Throws NullPointerException if either bound is null.
		return "CalendarPeriod [mPeriodBegin=" + this.mPeriodBegin.getTime()
				+ ", mPeriodEnd=" + this.mPeriodEnd.getTime() + "]";
	}
}
