/*
 * Counts how many notes concern a given line by comparing the name of each line a note lists with
 * the given line's number.
 */
package com.ixvatro.common.util.filter;

import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;

import java.util.ArrayList;
import java.util.List;

public class AddInfoLineFilter extends AddInfoFilter
{

	private ArrayList<Line> lines;

	public static final String TAG = "line";

	public AddInfoLineFilter()
	{
		super(TAG);
		super.profileManagerTag = "ADD_INFO_LINE_FILTER";
	}

	public void setLines(ArrayList<Line> lines)
	{
		this.lines = lines;
	}

	/**
	 * Checks every note once. For example, three notes of which two list a line whose name equals
	 * line.getNumber() give 2, and an empty list gives 0.
	 */
	public int returnConcernedNoteForLine(Line line, List<Note> allNotes)
	{
		int count = 0;
		for (int curNoteIndex = 0; curNoteIndex < allNotes.size(); curNoteIndex++)
		{
			if (checkIfLineIsConcerned(line, allNotes.get(curNoteIndex)))
			{
				count++;
			}
		}
		return count;
	}

	/**
	 * Stops at the first matching line of the note; a note with no concerned lines is not counted.
	 */
	private boolean checkIfLineIsConcerned(Line line, Note note)
	{
		boolean isConcerned = false;
		List<Line> concernedLines = note.getConcernedLines();
		for (Line curLine : concernedLines)
		{
			if (curLine.getName().equals(line.getNumber()))
			{
				isConcerned = true;
				break;
			}
		}
		return isConcerned;
	}

	@Override
	public boolean filterNote(Note curNote)
	{
		return false;
	}

	@Override
	public List<Note> filterAll(List<Note> allNotes)
	{
		return null;
	}
}
