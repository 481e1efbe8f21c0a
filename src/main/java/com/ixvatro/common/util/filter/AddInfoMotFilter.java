/*
 * Matches notes by mode of transport: a note matches when any of its concerned modes is in this
 * filter's set of integer codes. The set is built with addMots or addMot, replaced through
 * setMotFilters, and exposed as a comma-joined string or as the live set. The manager also reads
 * the set to decide which lines are enabled. A new filter starts enabled.
 */
package com.ixvatro.common.util.filter;

import com.ixvatro.efa.basic.Note;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class AddInfoMotFilter extends AddInfoFilter
{

	private HashSet<Integer> motFilters;

	public static final String TAG = "mot";

	public AddInfoMotFilter()
	{
		super(TAG);
		motFilters = new HashSet<Integer>();
		super.profileManagerTag = "ADD_INFO_MOT_FILTER";
		setEnabled(true);
	}

	@Override
	public List<Note> filterAll(List<Note> allNotes)
	{
		// Keeps the notes that match, in input order, from a copy of the list.
		List<Note> filteredNotes = new ArrayList<Note>(allNotes);
		List<Note> remainingNotes = new ArrayList<Note>();
		for (int curNoteIndex = 0; curNoteIndex < filteredNotes.size(); curNoteIndex++)
		{
			Note curNote = filteredNotes.get(curNoteIndex);
			if (filterNote(curNote))
			{
				remainingNotes.add(curNote);
			}
		}
		return remainingNotes;
	}

	@Override
	public boolean filterNote(Note curNote)
	{
		// Tests for overlap. For example, the set {1, 4} with note modes [4, 7] gives true, and
		// with [2] gives false. An empty set never matches.
		return !Collections.disjoint(motFilters, curNote.getConcernedMots());
	}

	public void setMotFilters(Collection<Integer> motFilters)
	{
		if (motFilters == null)
		{
			return;
		}
		// Null is ignored. This overload copies the collection, while the HashSet overload below
		// keeps the caller's set itself.
		this.motFilters = new HashSet<Integer>(motFilters);
	}

	public void addMots(List<Integer> newMotList)
	{
		if (newMotList == null)
		{
			return;
		}
		motFilters.addAll(newMotList);
	}

	public void removeMots(List<Integer> mots)
	{
		if (mots == null)
		{
			return;
		}
		motFilters.removeAll(mots);
	}
	
	public void addMot(Integer mot)
	{
		motFilters.add(mot);
	}
	
	public void removeMot(Integer mot)
	{
		motFilters.remove(mot);
	}

	public String getMotFiltersAsString()
	{
		StringBuilder strBuilder = new StringBuilder();
		// Order follows HashSet iteration, not insertion, so {2, 5} may come out as "2,5" or as
		// "5,2".
		Iterator<Integer> it = motFilters.iterator();
		while (it.hasNext())
		{
			strBuilder.append(it.next());
			if (it.hasNext())
			{
				strBuilder.append(",");
			}
		}
		return strBuilder.toString();
	}

	/**
	 * Returns the live set, so a caller's changes alter what this filter matches.
	 */
	public HashSet<Integer> getMotFilters()
	{
		return this.motFilters;
	}

	public void setMotFilters(HashSet<Integer> motFilters)
	{
		this.motFilters = motFilters;
	}
}
