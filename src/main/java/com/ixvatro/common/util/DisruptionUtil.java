/*
 * Decides whether transit lines count as the same for disruption handling by comparing string
 * identifiers. It uses the identifier creator from AppConfig when one is configured, and otherwise
 * a key built from the line's fields. The merge and contains helpers both rely on that identifier
 * and never on object equality.
 */
package com.ixvatro.common.util;

import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;

import java.util.ArrayList;
import java.util.List;

public class DisruptionUtil {

	/**
	 * Without a configured creator, a non-empty id gives "id:branch:net", and otherwise the name
	 * is joined directly to the number.
	 */
	public static String createIdentifierForLine(Line line){
		if(AppConfig.getInstance().Line_IdentifierCreator != null){
			return AppConfig.getInstance().Line_IdentifierCreator.createIdentifier(line);
		}
		else{
			if (line.getId() != null && !"".equals(line.getId())) {
				return line.getId() + ":" + line.getBranch() + ":" + line.getNet();
			} else{
				return line.getName()+line.getNumber();
			}
		}
	}
	
	public static boolean compareLinesForDisruption(Line line1, Line line2){
		String line1Id = createIdentifierForLine(line1);
		String line2Id = createIdentifierForLine(line2);
		if(line1Id.equals(line2Id)){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Keeps the first line seen for each identifier, in the order the notes and their lines are
	 * iterated.
	 */
	public static ArrayList<Line> getMergedConcernedLines(List<Note> disruptionNotes){
		ArrayList<Line> mergedLines = new ArrayList<Line>();
		
		ArrayList<String> unequalLinesIds = new ArrayList<String>();
		for(Note disruption : disruptionNotes){
			for(Line line : disruption.getConcernedLines()){
				String lineId = createIdentifierForLine(line);
				if(!unequalLinesIds.contains(lineId)){
					unequalLinesIds.add(lineId);
					mergedLines.add(line);
				}
			}
		}
		
		return mergedLines;
	}
	
	public static boolean containsLine(ArrayList<Line> lines, Line lineToCheck){
		String id1 = createIdentifierForLine(lineToCheck);
		
		for(Line line : lines){
			String id2 = createIdentifierForLine(line);
			if(id2.equals(id1)){
				return true;
			}
		}
		
		return false;
	}
}
