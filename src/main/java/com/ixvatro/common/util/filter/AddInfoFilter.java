package com.ixvatro.common.util.filter;

import com.ixvatro.efa.basic.Note;

import java.util.List;

/**
 * Base of the filters for additional information (disruption notes). A filter is identified by its
 * tag, can be switched on and off, and stores its state under profileManagerTag.
 */
public abstract class AddInfoFilter
{
	protected String profileManagerTag;

	private String tag;

	private boolean enabled = true;

	public AddInfoFilter(String tag)
	{
		this.tag = tag;
	}

	/**
	 * @return the notes of allNotes for which filterNote is true
	 */
	public abstract List<Note> filterAll(List<Note> allNotes);

	public abstract boolean filterNote(Note curNote);

	public String getTag()
	{
		return tag;
	}

	public void setTag(String tag)
	{
		this.tag = tag;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
}
