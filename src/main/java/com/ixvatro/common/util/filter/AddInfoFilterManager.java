/*
 * Runs notes through a chain of filters: a time filter, then any filter classes listed in the app
 * configuration, and drops notes whose ID was already seen. The constructor builds the time
 * filter, one mode-of-transport filter per configured entry, and the custom filters, in that
 * order. Saved enabled states are reapplied while only the mode filters exist. changeFilterStatus
 * toggles filters by tag in both lists, and isLineEnabled asks the enabled mode filters whether a
 * line should show. The time filter is shared, and callers can read or change its type through
 * this class.
 */
package com.ixvatro.common.util.filter;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.MotFilter;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.profile.ProfileManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AddInfoFilterManager
{

	/**
	 * List of filters created from the configured additional filter classes
	 */
	private ArrayList<AddInfoFilter> additionalFilters;

	/**
	 * List of filter that can be disabled and enabled at will
	 */
	private ArrayList<AddInfoMotFilter> motFilters;

	/**
	 * Should the ProfileManager be used to load changed filter
	 * configurations
	 */
	private boolean rememberChanges = true;

	/**
	 * Preference key under which enabled states are read as entries of the form
	 * "tag,true;tag,false".
	 */
	private String profileManagerTag = "AddInfoManagerTag";

	private AddInfoTimeFilter timeFilter;

	public AddInfoFilterManager()
	{
		// Must exist before initMotFilters runs, because restoring saved states calls
		// changeFilterStatus, which walks this list. The list is still empty at that point, so
		// saved states only reach the mode filters.
		additionalFilters = new ArrayList<AddInfoFilter>();
		timeFilter = new AddInfoTimeFilter();
		initMotFilters();
		initCustomFilters();
	}

	/**
	 * Load user specified filter classes
	 */
	private void initCustomFilters()
	{
		// A null class list leaves no custom filters. Each listed class needs a public no-argument
		// constructor, and any reflective failure aborts construction with an
		// IllegalStateException naming the class.
		if (AppConfig.getInstance().AddInfoFilter_AdditionalFilterClasses != null)
		{
			for (Class<? extends AddInfoFilter> curClass : AppConfig.getInstance().AddInfoFilter_AdditionalFilterClasses)
			{
				Constructor<? extends AddInfoFilter> constructor;
				try
				{
					constructor = curClass.getConstructor();
					additionalFilters.add(constructor.newInstance());
				}
				catch (NoSuchMethodException e)
				{
					throw new IllegalStateException("Could not create additional filter " + curClass.getName(), e);
				}
				catch (InvocationTargetException e)
				{
					throw new IllegalStateException("Could not create additional filter " + curClass.getName(), e);
				}
				catch (InstantiationException e)
				{
					throw new IllegalStateException("Could not create additional filter " + curClass.getName(), e);
				}
				catch (IllegalAccessException e)
				{
					throw new IllegalStateException("Could not create additional filter " + curClass.getName(), e);
				}
			}
		}
	}

	/**
	 * Load mot filter configurations from config file
	 */
	private void initMotFilters()
	{
		motFilters = new ArrayList<AddInfoMotFilter>();
		if (rememberChanges)
		{
			for (MotFilter curFilter : AppConfig.getInstance().Disruptions_MotFilter)
			{
				AddInfoMotFilter curAddInfMotFilter = new AddInfoMotFilter();
				curAddInfMotFilter.addMots(curFilter.getMots());
				// The tag combines the mode list and the filter name, e.g. mots [1, 2] named Bus
				// give "[1, 2]_Bus_motFilter". Saved states are matched against this exact string.
				curAddInfMotFilter.setTag(curFilter.getMots().toString() + "_" + curFilter.getFilterName() + "_motFilter");
				motFilters.add(curAddInfMotFilter);
			}
			// Check if changed Filter status were already saved before and
			// enable/disable them again
			String savedAddInfoFilterStatus = ProfileManager.getInstance().getAppPreference(profileManagerTag, "");
			if (!savedAddInfoFilterStatus.isEmpty())
			{
				String[] individualFilters = savedAddInfoFilterStatus.split(";");
				for (String curFitler : individualFilters)
				{
					// Each entry is "tag,value", and only the literal "true" enables; any other
					// value disables. Tags that match no filter are ignored by changeFilterStatus.
					String tag = curFitler.split(",")[0];
					boolean isEnabled = "true".equals(curFitler.split(",")[1]);
					changeFilterStatus(tag, isEnabled);
				}
			}
		}
	}

	/**
	 * All filter must me passed if any of them return false the note will be
	 * filtered and not more filters are called
	 */
	public List<Note> filter(List<Note> allNotes)
	{
		// Recomputes the midnight bounds so the time check uses the current date rather than the
		// date of an earlier call.
		timeFilter.refreshDateOfToday();
		Set<String> remainingNoteIDs = new HashSet<String>();
		List<Note> filteredNotes = new ArrayList<Note>(allNotes);
		List<Note> remainingNotes = new ArrayList<Note>();
		for (int curNoteIndex = 0; curNoteIndex < filteredNotes.size(); curNoteIndex++)
		{
			Note curNote = filteredNotes.get(curNoteIndex);
			// For the time filter true means keep, whereas for the additional filters true means
			// drop.
			if (timeFilter.filterNote(curNote))
			{
				if (useAdditionalFilters(curNote))
				{
					// Only the first note with a given ID is kept, so later notes with that ID are
					// skipped even if their content differs. Output order follows input order.
					if (!remainingNoteIDs.contains(curNote.getId()))
					{
						remainingNoteIDs.add(curNote.getId());
						remainingNotes.add(curNote);
					}
				}
			}
		}
		return remainingNotes;
	}

	/**
	 * Returns false as soon as one enabled custom filter claims the note. Disabled filters are
	 * skipped, and with no custom filters every note is kept.
	 */
	private boolean useAdditionalFilters(Note curNote)
	{
		boolean keepNote = true;
		for (AddInfoFilter curFilter : additionalFilters)
		{
			if (curFilter.isEnabled())
			{
				if (curFilter.filterNote(curNote))
				{
					keepNote = false;
					break;
				}
			}
		}
		return keepNote;
	}

	private boolean useMotFilters(Note curNote)
	{
		boolean keepNote = true;
		for (AddInfoFilter curFilter : motFilters)
		{
			if (!curFilter.isEnabled())
			{
				if (curFilter.filterNote(curNote))
				{
					keepNote = false;
					break;
				}
			}
		}
		return keepNote;
	}

	public List<Note> filterByMots(List<Note> allNotes)
	{
		return null;
	}

	/**
	 * Removes the expired notes from a copy of the list of notes
	 */
	public ArrayList<Note> removeExpiredNotes(List<Note> allNotes)
	{
		// Uses the day bounds from the last refreshDateOfToday call, which this method does not
		// refresh. A null list returns null, and expired notes are removed from a copy, so the
		// caller's list is unchanged.
		if (allNotes == null)
		{
			return null;
		}
		ArrayList<Note> remainingNotes = new ArrayList<Note>(allNotes);
		Iterator<Note> it = remainingNotes.iterator();
		while (it.hasNext())
		{
			Note curNote = it.next();
			if (timeFilter.noteIsExpired(curNote))
			{
				it.remove();
			}
		}
		return remainingNotes;
	}

	/**
	 * Passes an explicit type, so the stored type is left unchanged; the time filter refreshes its
	 * dates itself on this path.
	 */
	public List<Note> filterByDate(List<Note> allNotes, AddInfoTimeFilter.TimeFilterType filterType)
	{
		return timeFilter.filterAll(allNotes, filterType);
	}

	public AddInfoTimeFilter.TimeFilterType getTimeFilterType()
	{
		return timeFilter.getTimeFilterType();
	}

	public void setTimeFilterType(AddInfoTimeFilter.TimeFilterType timeFilterType)
	{
		timeFilter.setTimeFilterType(timeFilterType);
	}

	/**
	 * Stops at the first tag match in each list, so with duplicate tags only the first filter
	 * changes. A tag found in both lists changes one filter in each. The new state is not written
	 * to preferences here.
	 */
	public void changeFilterStatus(String filterTag, boolean isEnabled)
	{
		for (AddInfoFilter curFilter : additionalFilters)
		{
			if (filterTag.equals(curFilter.getTag()))
			{
				curFilter.setEnabled(isEnabled);
				break;
			}
		}
		for (AddInfoFilter curFilter : motFilters)
		{
			if (filterTag.equals(curFilter.getTag()))
			{
				curFilter.setEnabled(isEnabled);
				break;
			}
		}
	}

	/**
	 * When the configuration defines mode filters, a line shows only if some enabled mode filter
	 * contains its mode type. For example, with only a filter for {3} enabled, a line of type 3
	 * shows and a line of type 5 does not. With no filters configured, every line shows.
	 */
	public boolean isLineEnabled(Line curLine)
	{
		boolean isEnabled = false;
		if (AppConfig.getInstance().Disruptions_MotFilter.size() > 0)
		{
			for (int i = 0; i < motFilters.size(); i++)
			{
				if (motFilters.get(i).isEnabled())
				{
					if (motFilters.get(i).getMotFilters().contains(curLine.getMotType()))
					{
						isEnabled = true;
						break;
					}
				}
			}
		}
		else
		{
			// Don't check for enabled mot if there are no filters defined
			isEnabled = true;
		}
		return isEnabled;
	}

	/**
	 * Returns the live list, so a caller's changes affect the filters this manager uses.
	 */
	public ArrayList<AddInfoMotFilter> getMotFilters()
	{
		return motFilters;
	}

}
