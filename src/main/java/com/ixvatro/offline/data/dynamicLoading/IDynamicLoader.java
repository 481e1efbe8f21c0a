package com.ixvatro.offline.data.dynamicLoading;

import com.ixvatro.offline.data.Direction;
import com.ixvatro.offline.data.Note;
import com.ixvatro.offline.data.Place;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Loads offline records on demand into the tables of the DataManager. Each load method puts the
 * record with the given key into the given table and leaves it unchanged when there is none.
 */
public interface IDynamicLoader {

	int getAssignedStopsCount();

	int getConnectionInfoCount();

	int getDirectionsCount();

	int getFirstDeparturesCount();

	int getJourneyPatternCount();

	int getLineConnectionCount();

	int getLineCount();

	int getNoteCount();

	int getNoteIndexCount();

	int getPlaceCount();

	int getServiceRestrictionCount();

	int getStopConnectionCount();

	int getStopCount();

	String getLastError();

	ArrayList<Integer> getFirstDepartureIDSForLine(short lineID);

	ArrayList<Integer> getFirstDeparturesForServiceRestrictions(short[] serviceRestrictionIDs, short lineID);

	boolean importData(String path, Hashtable table);

	boolean initFromPermanentStorage(Hashtable serviceRestrictionToFirstDepartures, Hashtable lineToFirstDepartures, Vector serviceRestrictions, Hashtable noteIndex);

	HashMap loadParameters();

	void saveParameters(Hashtable parameters);

	Direction loadDirections(short id, Hashtable directions);

	void loadFirstDepartures(Integer id, Hashtable serviceRestrictionToFirstDepartures, Hashtable firstDepartures);

	void loadJourneyPatternTimes(Short id, Hashtable journeyPatternTimes);

	void loadLines(Short id, Hashtable lines);

	void loadLineConnections(Short id, Hashtable lineConnections);

	Note loadNotes(Short id, Hashtable notes);

	void loadNoteIndices(Short id, Hashtable noteIndex);

	Place loadPlaces(Short id, Hashtable places);

	void loadPOIs(Short id, Hashtable pois);

	void loadStops(Integer id, Hashtable stops);

	void loadStopConnections(Integer id, Hashtable stopConnections);

	void loadAssignedStops(Integer id, Hashtable assignedStops);

	void loadConnectionInfos(Integer id, Hashtable connectionInfos);
}
