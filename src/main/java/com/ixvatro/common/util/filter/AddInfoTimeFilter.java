/*
 * Decides whether notes are valid for today, for the following day, or from the following day on,
 * by comparing each validity's from and until times with midnight bounds. refreshDateOfToday must
 * run before filterNote or noteIsExpired, because both read the stored bounds; filterAll refreshes
 * the bounds itself. A note counts as valid when any one of its validities fits the chosen type. A
 * note without validities counts only under TODAY.
 */
package com.ixvatro.common.util.filter;

import com.ixvatro.efa.basic.Note;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AddInfoTimeFilter extends AddInfoFilter
{

	public static enum TimeFilterType
	{
		TODAY, TOMORROW, FUTURE
	}

	public static final String TAG = "time";

	/**
	 * Type used by filterNote, noteIsExpired and the one-argument filterAll.
	 */
	private TimeFilterType timeFilterType = TimeFilterType.TODAY;
	private long dateOfToday;
	private long dateOfTomorrow;
	/**
	 * Set by refreshDateOfToday to the same instant as dateOfTomorrow.
	 */
	private long dateOfFuture;

	public AddInfoTimeFilter()
	{
		super(TAG);
		super.profileManagerTag = "ADD_INFO_TIME_FILTER";
	}

	@Override
	public List<Note> filterAll(List<Note> allNotes)
	{
		return filterAll(allNotes, timeFilterType);
	}

	public List<Note> filterAll(List<Note> allNotes, TimeFilterType filterType)
	{
		refreshDateOfToday();
		List<Note> filteredNotes = new ArrayList<Note>(allNotes);
		List<Note> remainingNotes = new ArrayList<Note>();
		// A note is kept as soon as one of its validities matches the filter
		// type
		for (int curNoteIndex = 0; curNoteIndex < filteredNotes.size(); curNoteIndex++)
		{
			Note curNote = filteredNotes.get(curNoteIndex);
			boolean isValidNote = false;
			for (Note.Validity validity : curNote.getValidities())
			{
				if (filterType == TimeFilterType.TODAY && isValidForCurrent(validity))
				{
					isValidNote = true;
				}
				else if (filterType == TimeFilterType.TOMORROW && (validity.validUntil >= dateOfTomorrow && validity.validFrom < dateOfFuture))
				{
					isValidNote = true;
				}
				else if (filterType == TimeFilterType.FUTURE && validity.validFrom >= dateOfFuture)
				{
					isValidNote = true;
				}
			}
			// && binds tighter than ||, so a note without validities is added only under TODAY.
			if (isValidNote || curNote.getValidities().size() == 0 && filterType == TimeFilterType.TODAY)
			{
				remainingNotes.add(curNote);
			}
		}
		return remainingNotes;
	}

	@Override
	public boolean filterNote(Note curNote)
	{
		boolean isValidNote = false;
		// Checked before expiry so that notes without validities pass under TODAY. Under the other
		// types they go on to noteIsExpired, which reports them expired.
		if (curNote.getValidities().size() == 0 && timeFilterType == TimeFilterType.TODAY)
		{
			return true;
		}
		else if (noteIsExpired(curNote))
		{
			return false;
		}
		for (Note.Validity validity : curNote.getValidities())
		{
			if (timeFilterType == TimeFilterType.TODAY && isValidForCurrent(validity))
			{
				isValidNote = true;
			}
			else if (timeFilterType == TimeFilterType.TOMORROW && (validity.validUntil >= dateOfTomorrow && validity.validFrom < dateOfFuture))
			{
				isValidNote = true;
			}
			else if (timeFilterType == TimeFilterType.FUTURE && validity.validFrom >= dateOfFuture)
			{
				isValidNote = true;
			}
		}
		return isValidNote;
	}

	private boolean isValidForCurrent(Note.Validity validity)
	{
		// True when the validity overlaps today: it starts before the next midnight and ends at or
		// after this one. For example, 23:00 yesterday until 01:00 today matches.
		return validity.validFrom < dateOfTomorrow && validity.validUntil >= dateOfToday;
	}

	public boolean noteIsExpired(Note curNote)
	{
		boolean isValidNote = false;
		if (curNote.getValidities().size() == 0 && timeFilterType == TimeFilterType.TODAY)
		{
			return false;
		}
		for (Note.Validity validity : curNote.getValidities())
		{
			// One validity ending at or after today's midnight is enough. For example, one
			// validity that ended yesterday plus one ending today means the note is not expired.
			if (validity.validUntil >= dateOfToday)
			{
				isValidNote = true;
			}
		}
		return !isValidNote;
	}

	public TimeFilterType getTimeFilterType()
	{
		return timeFilterType;
	}

	public void setTimeFilterType(TimeFilterType timeFilterType)
	{
		this.timeFilterType = timeFilterType;
	}

	public void refreshDateOfToday()
	{
		Calendar cal = Calendar.getInstance();
		// Truncates the current time to midnight in the default time zone. Adding one calendar day
		// then gives the next midnight, even on days that are not 24 hours long.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		dateOfToday = cal.getTimeInMillis();

		// add 1 day
		cal.add(Calendar.DATE, 1);
		dateOfTomorrow = cal.getTimeInMillis();
		dateOfFuture = cal.getTimeInMillis();
	}
}
