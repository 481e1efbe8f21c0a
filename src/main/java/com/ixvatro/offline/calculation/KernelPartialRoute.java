/*
 * Holds one leg of a journey (origin, destination, departure and arrival stamps, line, and indices
 * into the timetable data) and resolves the notes and direction text shown for it from a
 * DataManager. setInternalIndices must run before gatherAdditionalInformation or gatherNotes,
 * since both read firstDeparturesID, sequenceNumber and journeyPatternID. While all three are
 * still -1, the notes stay empty. gatherAdditionalInformation fills the notes first, then the
 * direction text.
 */
package com.ixvatro.offline.calculation;

import com.ixvatro.offline.data.DataManager;
import com.ixvatro.offline.data.Direction;
import com.ixvatro.offline.data.JourneyPatternTime;
import com.ixvatro.offline.data.Line;
import com.ixvatro.offline.data.Note;
import com.ixvatro.offline.data.NoteIndex;
import com.ixvatro.offline.data.Odv;
import com.ixvatro.offline.data.Stop;

import java.util.ArrayList;

public class KernelPartialRoute {
	/**
	 * Both stamps stay at Long.MAX_VALUE until set. A leg whose line is null is printed with "IT"
	 * by toString and counted by KernelRoute.getITTime.
	 */
	public long arrivalStamp = Long.MAX_VALUE;
	public long departureStamp = Long.MAX_VALUE;
	public Odv destination = null;
	public short directionID = -1; 
	private String directionTowardsText = null;
	public int firstDeparturesID = -1;
	public short journeyPatternID = -1;
	public int lastStopID = -1;
	public Line line = null;
	//if motLabel set, then the function getMotLabel returns this instead of the line.name
	private final String motLabel = null;
	public ArrayList notes = new ArrayList();
	public Odv origin = null;
	
	private short sequenceNumber = -1;
	
	/**
	 * Only incremented, once per construction across all instances; DumpCallStatistics prints it.
	 */
	public static int instanceCount = 0;
	public static void DumpCallStatistics() {
		System.out.println("***MEM: #KernelPartialRoute=" + instanceCount);
	}
	
	public KernelPartialRoute() {
		instanceCount++;
	}
	
	public void gatherAdditionalInformation(DataManager dm) {
		//gather notes
		gatherNotes(dm);
		//direction text
		Direction direction = dm.getDirection(directionID);
		directionTowardsText = (direction != null ? direction.description : null);
		//use the name of the last stop as railway line direction informations if possible
		if(directionTowardsText == null || directionTowardsText.length() == 0) {
			if(lastStopID != -1) {
				Stop lastStop = dm.getStop(lastStopID);
				if(lastStop != null) directionTowardsText = lastStop.name;
			}
		}
	}	
	
	public void gatherNotes(DataManager dm) {
		//gather notes
		notes.clear();
		// Notes indexed by departure and sequence number take priority: when that index exists,
		// its notes are copied and the method returns without the journey pattern fallback. A
		// value of -1 in either ID skips this lookup.
		if(firstDeparturesID != -1 && sequenceNumber != -1) {
			NoteIndex ni = dm.getNoteIndex(firstDeparturesID, sequenceNumber);
			if(ni != null) {
				ArrayList l = ni.getAllNotes();
				notes.addAll(l);
				return;
			} 
		}
		//fall back to the notes of the journey pattern
		if(journeyPatternID >=0){
			JourneyPatternTime jpt = dm.getJourneyPatternTime(journeyPatternID);
			if(jpt != null) {
				for(int i=0;i<jpt.partialRoutes.length;++i) {
					// A negative noteIndexID marks a partial route of the pattern that carries no
					// notes.
					if(jpt.partialRoutes[i].noteIndexID < 0) continue;
					NoteIndex ni = dm.getNoteIndex(jpt.partialRoutes[i].noteIndexID);
					if(ni != null) {
						ArrayList l = ni.getAllNotes();
						for(int j=0;j<l.size();++j) {
							Note note = (Note)l.get(j);
							// A note shared by several partial routes is added once, as judged by
							// contains, and the list keeps the order of first appearance.
							if(!notes.contains(note)) notes.add(note);
						}
					}
				}
			}
		}
	}
	
	public String getDirectionTowardsText() {
		return directionTowardsText;
	}	

	public String getMotLabel() {
		if(motLabel != null) return motLabel;
		else if(line != null) return line.name;
		else return null;
	}
	
	public void setDirectionTowardsText(String directionTowardsText) {
		this.directionTowardsText = directionTowardsText;
	}
	
	public void setInternalIndices(int firstDeparturesID, short sequenceNumber, short journeyPatternID) {
		this.firstDeparturesID = firstDeparturesID;
		this.sequenceNumber = sequenceNumber;
		this.journeyPatternID = journeyPatternID;
	}
	
	public String toString() {
		DataManager dm = DataManager.getInstance();
		// Both stamps are formatted through the DataManager singleton, so it must be obtainable
		// whenever toString is called.
		String ret = "" + dm.getDate(departureStamp) + " " + dm.getTime(departureStamp);
		ret += " - " + dm.getDate(arrivalStamp) + " " + dm.getTime(arrivalStamp) + " ";
		ret += (origin != null ? origin.name : "unknown");
		ret += " -> ";
		ret += (destination != null ? destination.name : "unknown");
		ret += " with ";
		ret += (line != null ? line.name : "IT");
		return ret;
	}
}
