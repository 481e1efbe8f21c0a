/*
 * Holds one service notice: its text fields, priority, provider, the lines, stops and mode codes
 * it concerns, links, location, validity periods and free-form attributes. Static helpers rank
 * priority strings on a 1 to 5 scale and use that rank to pick the highest-priority note or filter
 * a list by a minimum priority. addConcernedLine records each line's mode code next to the line.
 * The copy constructor rebuilds both lists through addConcernedLine and copies stops, links,
 * location and validities one by one. equals compares only appearance, priority, provider, header,
 * reference link, text and the ordered concerned lines.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Note implements Serializable {
	
	/**
	 * Rank 1, the lowest named level, so getNotes or hasNotes given this value admit every note
	 * whose priority is named, null or empty.
	 */
	public static String MINIMUM_ALERT_PRIORITY = "veryLow";
	
	/**
	 * One validity period held as two longs; copy returns a new instance with the same bounds.
	 */
	public static class Validity implements Serializable {
		public long validFrom;
		public long validUntil;
		
		private Validity(long validFrom, long validUntil) {
			this.validFrom = validFrom;
			this.validUntil = validUntil;
		};
		
		public Validity() {
		}
		
		public Validity copy() {
			return new Validity(validFrom, validUntil);
		}
	}
	
	public static Note getMostImportantNote(ArrayList<Note> notes) {
		if (notes == null) return null;
		Note mostImportantNote = null;
		for (Note note : notes) {
			// Strict less-than keeps the earliest note among those of equal rank, and an empty
			// list gives null. The priority is passed as is, without the fallback to normal that
			// hasMinimumPriority applies.
			if ((mostImportantNote == null) || (Note.getPriorityLevel(mostImportantNote.getPriority()) < Note.getPriorityLevel(note.getPriority()))) {
				mostImportantNote = note;
			}
		}
		return mostImportantNote;
	}

	public static ArrayList<Note> getNotes(ArrayList<Note> notes, String minimumPriority) {
		// The result is always a new list in input order, and is empty for a null input.
		ArrayList<Note> concernedNotes = new ArrayList<Note>();
		if (notes == null) return concernedNotes;
		for (Note note : notes) {
			if (Note.hasMinimumPriority(note, minimumPriority)) concernedNotes.add(note);
		}
		return concernedNotes;
	}

	public static int getPriorityLevel(String priority) {
		// Unrecognised strings, including the empty string, rank -1, below every named level.
		return priority.equals("veryLow") ? 1 :
			priority.equals("low") ? 2 :
			priority.equals("normal") ? 3 :
			priority.equals("high") ? 4 :
			priority.equals("veryHigh") ? 5 :
			-1;
	}
	
	public static boolean hasMinimumPriority(Note note, String minimumPriority) {
		int minimumPriorityValue = Note.getPriorityLevel(minimumPriority);
		// A null or empty priority counts as normal (3). Example: minimum low (2) with an empty
		// priority gives 3 >= 2, so the note passes. An unrecognised minimum ranks -1, which every
		// note meets.
		int thisPriorityValue = getPriorityLevel((note.getPriority() != null) && (note.getPriority().length() > 0) ? note.getPriority() : "normal");
		return thisPriorityValue >= minimumPriorityValue;
	}

	/**
	 * Stops at the first note that meets the minimum; it runs the same test as getNotes without
	 * building a list.
	 */
	public static boolean hasNotes(ArrayList<Note> notes, String minimumPriority) {
		if (notes == null) return false;
		for (Note note : notes) {
			if (Note.hasMinimumPriority(note, minimumPriority)) return true;
		}
		return false;
	}

	private String appearance = null;	
	/**
	 * addConcernedLine keeps one entry here per concerned line, duplicates included.
	 */
	private final ArrayList<Integer> concernedMots = new ArrayList<Integer>();
	private final ArrayList<Line> concernedLines = new ArrayList<Line>();
	private final ArrayList<Odv> concernedStops = new ArrayList<Odv>();
	private String id = "";
	private String header = "";
	private final ArrayList<Link> links = new ArrayList<Link>();
	private Odv location = null;
	
	private String mapSymbolType = null;
	/**
	 * Defaults to normal, so a new note ranks 3.
	 */
	private String priority = "normal";
	private String provider = null;
	private String referenceLink = "";
	private String subType = "";
	private String subject = "";
	private String text = "";
	private String type = "";
	private ArrayList<Validity> validities = new ArrayList<Validity>();
	private long validFrom = -1;
	private long validUntil = -1;
	private long creationTime = -1;
	
	/**
	 * String key-value pairs; the copy constructor puts each entry into the new note's own map.
	 */
	protected HashMap<String,String> genericAttributes = new HashMap<String, String>();

	public Note(){
		
	}
	
	public Note(Note note) {
		this.setAppearance(note.getAppearance());
		// Lines are added through addConcernedLine, so concernedMots is rebuilt from the copied
		// lines rather than copied directly.
		for (Line line : note.getConcernedLines()) this.addConcernedLine(line.copy());
		for (Odv odv : note.getConcernedStops()) this.addConcernedStop(odv.copy());
		this.setId(note.getId());
		this.setHeader(note.getHeader());
		for (Link link : note.getLinks()) this.links.add(link.copy());
		this.setLocation(note.getLocation() != null ? note.getLocation().copy() : null);
		this.setMapSymbolType(note.getMapSymbolType());
		this.setPriority(note.getPriority());
		this.setProvider(note.getProvider());
		this.setReferenceLink(note.getReferenceLink());
		this.setSubType(note.getSubType());
		this.setSubject(note.getSubject());
		this.setText(note.getText());
		this.setType(note.getType());
		// Each validity is copied into this note's own list.
		for (Validity validity : note.getValidities()) this.getValidities().add(validity.copy());
		this.setValidFrom(note.getValidFrom());
		this.setValidUntil(note.getValidUntil());
		this.setCreationTime(note.getCreationTime());
		for (Map.Entry<String, String> attribute : note.getGenericAttributes().entrySet()) this.getGenericAttributes().put(attribute.getKey(), attribute.getValue());
	}

	public void addConcernedLine(Line line) {
		this.concernedLines.add(line);
		// Stores the line's mode code in step with the line, so both lists grow together.
		this.concernedMots.add(line.getMotType());		
	}

	public void addConcernedStop(Odv stop) {
		this.concernedStops.add(stop);
	}

	public void addValidity(Validity validity) {
		this.validities.add(validity);		
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Note) {
			// Appearance, priority and provider must each be both null or equal. Header, reference
			// link and text are then compared with equals, and a mismatch there falls through to
			// the final false.
			Note note = (Note) obj;
			// check appearance
			if ((this.getAppearance() == null && note.getAppearance()!= null)
					|| (this.getAppearance() != null && note.getAppearance() == null)
					|| (this.getAppearance() != null && note.getAppearance() != null) && !this.getAppearance().equals(note.getAppearance())) return false;
			// check priorities
			if ((this.getPriority() == null && note.getPriority() != null)
					|| (this.getPriority() != null && note.getPriority() == null)
					|| (this.getPriority() != null && note.getPriority() != null) && !this.getPriority().equals(note.getPriority())) return false;
			// check provider
			if ((this.getProvider() == null && note.getProvider() != null)
					|| (this.getProvider() != null && note.getProvider() == null)
					|| (this.getProvider() != null && note.getProvider() != null) && !this.getProvider().equals(note.getProvider())) return false;
			// check header, link and text
			if (this.getHeader().equals(note.getHeader())
					&& this.getReferenceLink().equals(note.getReferenceLink())
					&& this.getText().equals(note.getText())) {
				// check lines
				if (getConcernedLines().size() != note.getConcernedLines().size()) return false;
				// Concerned lines must match pairwise in the same order under Line.equals; stops,
				// id, subject, type and validity fields are not compared.
				for (int i=0;i<getConcernedLines().size();i++) {
					if (!getConcernedLines().get(i).equals(note.getConcernedLines().get(i))) return false;
				}
				return true;
			}
		}
		return false;
	}
	
	public String getAppearance() {
		return this.appearance;
	}
	
	public ArrayList<Line> getConcernedLines(){
		return this.concernedLines;
	}
	
	public ArrayList<Integer> getConcernedMots(){
		return this.concernedMots;
	}
	
	public ArrayList<Odv> getConcernedStops(){
		return this.concernedStops;
	}
	
	public long getCreationTime() {
		return this.creationTime;
	}
	
	public HashMap<String, String> getGenericAttributes() {
		return this.genericAttributes;
	}
	
	public String getId() {
		return this.id;
	}
	
	public String getHeader() {
		return this.header;
	}
	
	public ArrayList<Link> getLinks(){
		return this.links;
	}
	
	public Odv getLocation() {
		return this.location;
	}
	
	public String getMapSymbolType() {
		return this.mapSymbolType;
	}
	
	public String getPriority() {
		return this.priority;
	}
	
	public String getProvider() {
		return this.provider;
	}
	
	public String getReferenceLink() {
		return this.referenceLink;
	}
	
	public String getSubject() {
		return this.subject;
	}
	
	public String getSubType() {
		return this.subType;
	}
	
	public String getText() {
		return this.text;
	}
	
	public String getType() {
		return this.type;
	}
	
	public long getValidFrom() {
		return this.validFrom;
	}
	
	public long getValidUntil() {
		return this.validUntil;
	}
	
	public ArrayList<Validity> getValidities() {
		return this.validities;
	}
	
	public boolean isLineConcerned(String name, String direction) {
		for (Line concernedLine: getConcernedLines()) {
			// Matches on name and direction only, ignoring id and branch; an empty list gives
			// false.
			if (concernedLine.getName().equals(name) && concernedLine.getDirection().equals(direction)) return true;
		}
		return false;
	}
	
	public void setAppearance(String appearance) {
		this.appearance = appearance;
	}
	
	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public void setHeader(String header) {
		this.header = header;
	}
	
	public void setLinks(ArrayList<Link> links) {
		// Replaces the previous links by copying the given references into this note's own final
		// list.
		this.links.clear();
		this.links.addAll(links);
	}
	
	public void setLocation(Odv location) {
		this.location = location;
	}
	
	public void setMapSymbolType(String mapSymbolType) {
		this.mapSymbolType = mapSymbolType;
	}
	
	public void setPriority(String priority) {
		this.priority = priority;
	}
	
	public void setProvider(String provider) {
		this.provider = provider;
	}
	
	public void setReferenceLink(String referenceLink) {
		this.referenceLink = referenceLink;
	}
	
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	public void setSubType(String subType) {
		this.subType = subType;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public void setValidFrom(long validFrom) {
		this.validFrom = validFrom;
	}
	
	public void setValidUntil(long validUntil) {
		this.validUntil = validUntil;
	}
	
	@Override
	public String toString() {
		// A null provider prints as the text null.
		return getProvider() + " " + getReferenceLink();
	}

	public Note copy() {
		// Copies through the copy constructor, which copies each line, stop, link, location and
		// validity.
		return new Note(this);
	}
}
