package com.ixvatro.efa.ui.views.disruption;

import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.util.ArrayList;

/**
 * The disruption state of one line: the notes and community reports that concern it and
 * whether the line is one of the user's favourites.
 */
public class LineStatus {

	private final Line line;
	private final ArrayList<Note> notes;
	private final ArrayList<Report> reports = new ArrayList<Report>();
	private boolean favorite;

	public LineStatus(Line line, ArrayList<Note> notes) {
		this.line = line;
		this.notes = notes;
	}

	public Line getLine() {
		return line;
	}

	public ArrayList<Note> getNotes() {
		return notes;
	}

	public ArrayList<Report> getReports() {
		return reports;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
}
