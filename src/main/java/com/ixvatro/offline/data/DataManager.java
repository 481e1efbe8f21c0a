package com.ixvatro.offline.data;

import android.content.Context;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.dynamicLoading.IDynamicLoader;
import com.ixvatro.offline.data.dynamicLoading.LastAccessRestrictedHashtable;
import com.ixvatro.offline.data.enumeration.DataEnumerator;
import com.ixvatro.offline.data.enumeration.IDataEnumerationListener;
import com.ixvatro.offline.data.io.DataConverter;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;

public class DataManager {
	
	public static String DATA_VERSION = "8"; 
	public static String DATA_ENCODING = "UTF-8";
	
	public static final int secsPerMinute = 60;
	public static final int secsPerHour = secsPerMinute * 60;
	/**
	 * 86400 seconds.
	 */
	public static final int secsPerDay = secsPerHour * 24;
		
	public final Hashtable<Short, Direction> directions = new Hashtable<>();
	/**
	 * Keyed by first departure ID; the loaders fill this table on demand.
	 */
	public final LastAccessRestrictedHashtable<Integer, FirstDepartures> firstDepartures = new LastAccessRestrictedHashtable<>(5000);
	// mapping between lines and all first departures of this line
	private final Hashtable lineToFirstDepartures = new Hashtable();
	// all first departures that are assigned to a specific service restriction
	private final Hashtable<Short, Hashtable<Short, Integer>> serviceRestrictionToFirstDepartures = new Hashtable<>();
	public final LastAccessRestrictedHashtable<Short, JourneyPatternTime> journeyPatternTimes = new LastAccessRestrictedHashtable<>(5000);
	private final LastAccessRestrictedHashtable notes = new LastAccessRestrictedHashtable();
	public final Hashtable noteIndex = new Hashtable();
	public final Hashtable stops = new Hashtable();
	private final Hashtable<Integer, AssignedStop> assignedStops = new Hashtable<>();
	public final LastAccessRestrictedHashtable places = new LastAccessRestrictedHashtable(10);
	public final Hashtable lines = new Hashtable();
	public final LastAccessRestrictedHashtable lineConnections = new LastAccessRestrictedHashtable(750);
	private final Hashtable stopConnections = new Hashtable();
	public Hashtable<Integer, ArrayList<ConnectionInfo>> connectionInfos = new Hashtable<>();
	private final LastAccessRestrictedHashtable pois = new LastAccessRestrictedHashtable(20);
	public final Vector serviceRestrictions = new Vector();
	
	private final Hashtable dataEnumerationListeners;
	
	private int firstDay = 0;
	// must never be changed after initialization!!!
	private int firstValidDay = 0;
	private int lastValidDay = 0;
	
	private static DataManager instance = null;
	
	/**
	 * Goes through midnight of currentDate; the multiplier is a long literal so large day counts
	 * don't overflow int. Example: addDaysToDate(20081231, 1) returns 20090101.
	 */
	public int addDaysToDate(int currentDate, int days) {
		// Convert to millis
		long millis = getMillis(currentDate, 0);
		// add days
		millis += days * 86400000L;
		// convert back to date
		return getDate(millis);
	}
	
	
	private DataManager() {
		dataEnumerationListeners = new Hashtable();
	}
	
	// Daten-Verteilung
	public void CheckDataDistribution()
	{
		// allgemeine Tests:
		CheckHashMap(stops, "stops");
	}

	// Daten-Verteilung
	public void CheckHashMap(Hashtable _map, String tablename)
	{
		System.out.println(tablename + " HashMap: ");
		System.out.println(_map.size() + " records" );

		Hashtable _hs = new Hashtable();

		int iCollisions = 0;
		for (Iterator iter = _map.keySet().iterator(); iter.hasNext();) {
			// Every key must be an Integer, or the cast throws ClassCastException.
			Integer key = (Integer) iter.next();
			Integer value = new Integer(key.hashCode());
			if (_hs.containsKey(value)) {
				iCollisions++;
				_hs.put(value, _hs.get(new Integer(value.intValue()+1)));
			}
		}
		System.out.println(iCollisions + " collisions" );

	}  

	public void DumpLineConnections(String suffix, String folder) {
		String filename = folder + "\\LineConnections." + suffix + ".txt";
		FileWriter writer = null;
		try {
			writer = new FileWriter(filename);
			for (Iterator iter = lineConnections.keySet().iterator(); iter.hasNext();) {
				Short lineID = (Short) iter.next();
				LineConnection.Interchange[] interchanges = ((LineConnection) lineConnections.get(lineID)).interchanges;
				for (int i = 0; i < interchanges.length; i++) {
					LineConnection.Interchange interchange = interchanges[i];
					// When both stops are the same the target stop is left out of the line;
					// otherwise it follows the interchange time.
					if (interchange.fromStopID == interchange.toStopID)
						writer.write(lineID + ":" + interchange.fromStopID + "->" + (int) interchange.targetLineID
								+ "(" + (int) interchange.interchangeTime + "min)\n");
					else
						writer.write(lineID + ":" + interchange.fromStopID + "->" + (int) interchange.targetLineID
								+ "(" + (int) interchange.interchangeTime + "min)" + interchange.toStopID + "\n");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The success message is printed whenever the file was opened, including after a write
			// error.
			if (writer != null) {
				try {
					writer.close();
					System.out.println("Dump " + filename + " written");
				} catch (IOException e) {
				}
			}
		}
	}

	public void DumpLines(String suffix, String folder) {
		String filename = folder + "\\Lines." + suffix + ".txt";
		FileWriter writer = null;
		try {
			writer = new FileWriter(filename);
			for (Iterator iter = lines.keySet().iterator(); iter.hasNext();) {
				Short lineID = (Short) iter.next();
				Line line = getLine(lineID.shortValue());
				writer.write((int) line.id + " " + line.name + " " + (int) line.motType + " " + (int) line.vmIndex + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.close();
					System.out.println("Dump " + filename + " written");
				} catch (IOException e) {
				}
			}
		}
	}

	public void DumpStopConnections(String suffix, String folder) {
		String filename = folder + "\\StopConnections." + suffix + ".txt";
		FileWriter writer = null;
		try {
			writer = new FileWriter(filename);
			for (Iterator iter = stopConnections.keySet().iterator(); iter.hasNext();) {
				Integer stopID = (Integer) iter.next();
				StopConnection.Interchange[] interchanges = ((StopConnection) stopConnections.get(stopID)).interchanges;
				for (int i = 0; i < interchanges.length; i++) {
					StopConnection.Interchange interchange = interchanges[i];
					writer.write(stopID + ":" + (int) interchange.lineID + "->" + interchange.stopID + "\n");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.close();
					System.out.println("Dump " + filename + " written");
				} catch (IOException e) {
				}
			}
		}
	}

	public void DumpStops(String suffix, String folder) {
		String filename = folder + "\\Stops." + suffix + ".txt";
		FileWriter writer = null;
		try {
			writer = new FileWriter(filename);
			for (Iterator iter = stops.keySet().iterator(); iter.hasNext();) {
				Integer stopID = (Integer) iter.next();
				Stop stop = (Stop) stops.get(stopID);
				Place place = getPlace(stop.placeId);
				String lineNames = "";
				// Each serving line is looked up and appended as name(id) with a trailing comma.
				for (int i = 0; i < stop.servingLines.length; i++) {
					Line line = getLine(stop.servingLines[i]);
					lineNames = lineNames + line.name + "(" + (int) line.id + "), ";
				}
				writer.write(stop.id + " [" + stop.name + "][" + place.name + "] xy=(" + stop.realX + "," + stop.realY
						+ ") lines=" + lineNames + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.close();
					System.out.println("Dump " + filename + " written");
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Created on first call; all callers share this one instance and its tables.
	 */
	public static synchronized DataManager getInstance() {
		if (instance == null)
			instance = new DataManager();
		return instance;
	}
	
	// registers every key of the list with the given value
	public static void addToDataRegistry(HashMap registry, ArrayList keys, int value) {
		// One Integer instance is shared by all keys; a key already in the registry gets the new
		// value.
		Integer valueObject = new Integer(value);
		for (int i = 0; i < keys.size(); i++)
			registry.put(keys.get(i), valueObject);
	}
	
	/**
	 * 
	 * Method to clear all data objects from memory
	 * 
	 * @param clearInitializationDataToo - Wether to clear also inialization
	 * such as first departure assignment or not
	 */
	public void clearData(boolean clearInitializationDataToo) {
		System.out.println("Clearing data...");
		directions.clear();
		firstDepartures.clear();
		journeyPatternTimes.clear();
		notes.clear();
		noteIndex.clear();
		lineConnections.clear();
		lines.clear();
		places.clear();
		pois.clear();
		stops.clear();
		stopConnections.clear();
		connectionInfos.clear();
		assignedStops.clear();
		
		// Without this flag the line and service restriction mappings survive, and
		// getFirstDeparturesIDs and getFirstDepartureForLine can still fall back on them.
		if (clearInitializationDataToo) {
			lineToFirstDepartures.clear();
			serviceRestrictions.removeAllElements();
			serviceRestrictionToFirstDepartures.clear();			
		}
		
		// Always reset, whether or not the initialization data is kept.
		readyForUse = false;
	}
	
	/**
	 * 
	 * Method to trigger initialization of internal data from dynamic loader
	 * 
	 * @throws MobileOfflineJPException
	 */
	public void initFromPersistentStorage() throws MobileOfflineJPException  {
		clearData(true);
		
		if (dynamicLoader == null)
			throw new MobileOfflineJPException("Cannot init: No dynamic loading method set!");
		
		if (!dynamicLoader.initFromPermanentStorage(serviceRestrictionToFirstDepartures, lineToFirstDepartures, serviceRestrictions, noteIndex)) {
			throw new MobileOfflineJPException("Cannot init: No data found or data format invalid: " + dynamicLoader.getLastError());
		}
		
		// Each parameter is optional; a missing key keeps the current value, since clearData
		// doesn't reset the day fields. A value that isn't numeric throws NumberFormatException
		// before readyForUse is set.
		HashMap dmParams = dynamicLoader.loadParameters();
		if (dmParams.containsKey("firstDay")) {
			firstDay = Integer.parseInt((String)dmParams.get("firstDay"));
			System.out.println("Setting firstDay to " + firstDay);
		}
		if (dmParams.containsKey("firstValidDay")) {
			firstValidDay = Integer.parseInt((String)dmParams.get("firstValidDay"));
			System.out.println("Setting firstValidDay to " + firstValidDay);
		}
		if (dmParams.containsKey("lastValidDay")) {
			lastValidDay = Integer.parseInt((String)dmParams.get("lastValidDay"));
			System.out.println("Setting lastValidDay to " + lastValidDay);
		}
		
		// Reached only after the loader has initialised and the parameters have been read.
		readyForUse = true;
	}
	
	/**
	 * 
	 * Method to trigger import of binary data into temporary persistant storage. You have to
	 * apply a dynamic loader on order to make this work
	 * 
	 * @throws MobileOfflineJPException
	 */
	public void importIntoPersistentStorage(String path) throws MobileOfflineJPException {
		// Leaves readyForUse false after clearData, so data imported here is only in use after
		// initFromPersistentStorage.
		clearData(true);
		
		if (dynamicLoader == null)
			throw new MobileOfflineJPException("Cannot import: No dynamic loading method set!");
		
		if (!dynamicLoader.importData(path, serviceRestrictionToFirstDepartures))
			throw new MobileOfflineJPException("Cannot import: " + dynamicLoader.getLastError());		
	}
	
	/**
	 * 
	 * Method to trigger loading of internal data from merged file
	 * 
	 * @throws Exception
	 */
	public void loadData(Context cTemp, String folder) throws Exception {
		// Every table is cleared first, so readyForUse stays false until all files have loaded.
		// Each block rethrows its exception, so the first file that fails stops the load and
		// leaves the later tables empty.
		clearData(true);
		
		// increase the maximum number of first departure, journey pattern, poi, line connection, note and place lists
		firstDepartures.setMaximalNumberOfElements(Integer.MAX_VALUE);
		// Limits are raised before loading so that the sizes given in the field declarations don't
		// apply to a load of complete files.
		journeyPatternTimes.setMaximalNumberOfElements(Integer.MAX_VALUE);
		pois.setMaximalNumberOfElements(Integer.MAX_VALUE);
		lineConnections.setMaximalNumberOfElements(Integer.MAX_VALUE);
				
		notes.setMaximalNumberOfElements(Integer.MAX_VALUE);
		places.setMaximalNumberOfElements(Integer.MAX_VALUE);
		
		// lade first departures
		try {
			byte[] data = DataConverter.getInstance().readBinaryFileAndroid(cTemp, folder + "firstDepartures.efaoffline");
			FirstDepartures.loadFirstDepartures(serviceRestrictionToFirstDepartures, lineToFirstDepartures, firstDepartures, data, null);
			System.out.println("Successfully loaded " + firstDepartures.size() + " first departures.");
		} catch (Exception e) {
			System.err.println("Error reading first departures table.");
			e.printStackTrace();
			throw e;
		}
				
		// lade directions
		try {
			byte[] data = DataConverter.getInstance().readBinaryFile(cTemp, folder + "directions.efaoffline");			
			Direction.loadDirections(directions, data, null);
			System.out.println("Successfully loaded " + directions.size() + " directions.");
		} catch (Exception e) {
			System.err.println("Error reading direction table.");
			e.printStackTrace();
			throw e;				
		}		
		
		
		
		// lade note
		try {
			byte[] data = DataConverter.getInstance().readBinaryFile(cTemp, folder + "notes.efaoffline");
			Note.loadNotes(notes, data, null);
			System.out.println("Successfully loaded " + notes.size() + " notes.");
		} catch (Exception e) {
			System.err.println("Error reading note table.");
			e.printStackTrace();
			throw e;
		}
				
		// lade note index
		try {
			byte[] data = DataConverter.getInstance().readBinaryFile(cTemp, folder + "noteIndex.efaoffline");
			
			NoteIndex.loadNoteIndices(noteIndex, data);
			System.out.println("Successfully loaded " + noteIndex.size() + " note indices.");
		} catch (Exception e) {
			System.err.println("Error reading note index table.");
			e.printStackTrace();
			throw e;
		}
		
		// lade journey pattern times
		try {
			byte[] data = DataConverter.getInstance().readBinaryFile(cTemp, folder + "journeyPatternTimes.efaoffline");
			JourneyPatternTime.loadJourneyPatternTimes(journeyPatternTimes, data, null);
			System.out.println("Successfully loaded " + journeyPatternTimes.size() + " journey patterns.");
		} catch (Exception e) {
			System.err.println("Error reading journey pattern time table.");
			e.printStackTrace();
			throw e;
		}
		
		// lade lines
		try {
			byte[] data = DataConverter.getInstance().readBinaryFile(cTemp, folder + "lines.efaoffline");
			Line.loadLines(lines, data);
			System.out.println("Successfully loaded " + lines.size() + " lines.");
		} catch (Exception e) {
			System.err.println("Error reading line table.");
			e.printStackTrace();
			throw e;
		}
		
		// lade places
		try {
			byte[] data = DataConverter.getInstance().readBinaryFile(cTemp, folder + "places.efaoffline");
			Place.loadPlaces(places, data, null);
			System.out.println("Successfully loaded " + places.size() + " places.");
		} catch (Exception e) {
			System.err.println("Error reading place table.");
			e.printStackTrace();
			throw e;
		}
		
		// lade poi
		try {
			byte[] data = DataConverter.getInstance().readBinaryFile(cTemp, folder + "pois.efaoffline");
			POI.loadPOIs(pois, data);
			System.out.println("Successfully loaded " + pois.size() + " POIs.");
		} catch (Exception e) {
			System.err.println("Error reading poi table.");
			e.printStackTrace();
			throw e;
		}
		
		// lade service restrictions
		try {
			byte[] data = DataConverter.getInstance().readBinaryFile(cTemp, folder + "serviceRestrictions.efaoffline");
			// The file begins with three DWORDs at offsets 0, 4 and 8 for firstDay, firstValidDay
			// and lastValidDay; the restriction records start at offset 12.
			this.firstDay = (int)DataConverter.getInstance().getDWORD(data, 0);
			this.firstValidDay = (int)DataConverter.getInstance().getDWORD(data, 4);
			this.lastValidDay = (int)DataConverter.getInstance().getDWORD(data, 8);
			ServiceRestrictions.loadServiceRestrictions(data, 12, serviceRestrictions);
			System.out.println("Successfully loaded " + serviceRestrictions.size() + " service restrictions.");
		} catch (Exception e) {
			System.err.println("Error reading service restriction table.");
			e.printStackTrace();
			throw e;
		}
		
		// lade stops
		try {
			byte[] data = DataConverter.getInstance().readBinaryFile(cTemp, folder + "stops.efaoffline");
			Stop.loadStops(stops, data);
			System.out.println("Successfully loaded " + stops.size() + " stops.");
		} catch (Exception e) {
			System.err.println("Error reading stop table.");
			e.printStackTrace();
			throw e;
		}		
				
		// lade line connections
		try {
			byte[] data = DataConverter.getInstance().readBinaryFile(cTemp, folder + "lineConnections.efaoffline");
			LineConnection.loadLineConnections(lineConnections, data, null);
			System.out.println("Successfully loaded " + lineConnections.size() + " line connections.");
		} catch (Exception e) {
			System.err.println("Error reading line connection table.");
			e.printStackTrace();
			throw e;
		}
		
		// lade stop connections
		try {
			byte[] data = DataConverter.getInstance().readBinaryFile(cTemp, folder + "stopConnections.efaoffline");
			StopConnection.loadStopConnections(stopConnections, data);
			System.out.println("Successfully loaded " + stopConnections.size() + " stop connections.");
		} catch (Exception e) {
			System.err.println("Error reading stop connection table.");
			e.printStackTrace();
			throw e;
		}
		
		// lade connection infos
		try {
			byte[] data = DataConverter.getInstance().readBinaryFile(cTemp, folder + "connectionInfos.efaoffline");
			ConnectionInfo.loadConnectionInfo(connectionInfos, data);
			System.out.println("Successfully loaded " + connectionInfos.size() + " connection infos.");
		} catch (Exception e) {
			System.err.println("Error reading connection info table.");
			e.printStackTrace();
			throw e;
		}
		
		// lade assigned stops
		try {
			byte[] data = DataConverter.getInstance().readBinaryFile(cTemp, folder + "assignedStops.efaoffline");
			AssignedStop.loadAssignedStops(assignedStops, data);
			System.out.println("Successfully loaded " + assignedStops.size() + " assigned stops.");
		} catch (Exception e) {
			System.err.println("Error reading assigned stops table.");
			e.printStackTrace();
			throw e;
		}
		
		// set to ready mode
		readyForUse = true;			
	}
	
	public Direction getDirection(short id) {
		// Counts every call, whether served from the table or the loader.
		CallsGetDirection++;
		
		if (directions.containsKey(new Short(id))){
			return directions.get(new Short(id));
		} else {
			if (dynamicLoader != null) {
				return dynamicLoader.loadDirections(id, directions);
			} else {
				return null;
			}
		}
	}
	
	/**
	 * With a loader the tables hold only what was loaded so far, so the loader's count is used
	 * instead of the table size; the other count methods follow the same rule.
	 */
	public int getDirectionsCount()
	{
		if (dynamicLoader != null)
			return dynamicLoader.getDirectionsCount();
		return directions.size();
	}
	
	
	private IDynamicLoader dynamicLoader = null;	
	/**
	 * 
	 * The possibility to inject a dynamic loading method. It ensures that dynamic loading
	 * code will not interfer with the core anyhow
	 * 
	 * @param dynamicLoader
	 */
	public void setDynamicLoader(IDynamicLoader dynamicLoader) {
		this.dynamicLoader = dynamicLoader;
	}
	
	public void stopStopEnumeration(IDataEnumerationListener listener) {
		if (dataEnumerationListeners.containsKey(listener)) {
			DataEnumerator enumerator = (DataEnumerator) dataEnumerationListeners.get(listener);
			if (enumerator != null)
				enumerator.stopEnumeration();
			// The listener is unregistered only when there is no enumerator or the enumerator is
			// no longer active after being stopped.
			if (enumerator == null || !enumerator.isActive())
				dataEnumerationListeners.remove(listener);
		}
	}
	
	
	private boolean readyForUse = false;
	
	public boolean isReadyForUse() {
		return readyForUse;
	}
	
	protected void loadParameters() {
	}
	
	// (triggers to be implemented!)
	public void saveParameters() {
	}
	
	// counts how often getDirection is called
	public static int CallsGetDirection = 0;
	

	/**
	 * @return the firstDay
	 */
	public int getFirstDay() {
		return firstDay;
	}
	
	/**
	 * Used to convert dates (like 20081023) to milliseconds since January 1, 1970
	 * 
	 * @param date (integer date: yyyyMMdd)
	 * @param time (integer time: HHmm)
	 * @return long : milliseconds since January 1, 1970
	 */
	public long getMillis( int date, int time)
	{
	      // Counts days since 1970-01-01 and then seconds, with no time zone offset, so the result
	      // is UTC. Example: date 20081023, time 1430 gives 9 leap days (1972 to 2004) + 38*365 +
	      // 274 + 22 = 14175 days, then 14175*86400 + 52200 = 1224772200 s, returned as
	      // 1224772200000 ms.
	      long i = 0;
	      int year = date/10000;
	      int month = (date%10000) / 100;
	      int day = date%100 ;
	      int hour = time/100;
	      int mins = time%100;
	      
	      // leap days of the years before
	      for (int j = 1972; j < year; j+=4) {
	    	  // One leap day for every fourth year from 1972 up to but excluding the current year;
	    	  // every year divisible by 4 counts as a leap year here and in daysBeforeMonth.
	    	  i++;
	      }
	      
	      i += (year-1970)*365;
	      
	      // includes the leap day of the current year
	      i += daysBeforeMonth(month,year);

	      i += day-1;
	      i *= secsPerDay;
	      i += hour*secsPerHour + mins*secsPerMinute;
	      
	      // Seconds are turned into milliseconds only at the end, in long arithmetic, so the int
	      // parts above never overflow.
	      return i*1000; // millisekunden!!!
	}

	/**
	 * 
	 * @param miliseconds - since January 1, 1970
	 * @return date as integer format (yyyyMMdd)  
	 */
	public int getDate(long miliseconds) {
        // Inverse of getMillis for whole days; any time of day is dropped. Example: 1224772200000
        // ms is day 14175, which leaves year 2008 with 296 days left, so day 297 of the year,
        // giving 20081023.
        long i=1970; 
        long j=365;
        long sec =miliseconds/1000;
        long tage = sec / secsPerDay;
        // Year lengths are taken off one at a time: j starts at 365 for 1970 and is reset to the
        // length of the new year after i is incremented.
        while (tage >= j) {
            tage -= j;
            i++;
            if (i%4==0) {
                j = 366;
            } else {
                j = 365;
            }
        }
        // Stays 12 when no month boundary exceeds the day, that is for days in December.
        int monat=12;
        int day = (int)tage+1;
        for (int monatka=1; monatka <= 12; monatka++) {
            // The first month whose start offset reaches the day ends the search, and the month
            // before it holds the day. Month 0 never results, since day is at least 1 and
            // January's offset is 0.
            if (day - daysBeforeMonth(monatka,(int)i) <= 0) {
                monat = monatka - 1;
                break;
            }
        }
        // Turns day of year into day of month, for example 297 - 274 = 23 for October in a leap
        // year.
        day = day - daysBeforeMonth(monat,(int)i);
        return ((int)i*10000 + monat*100 + day);
	}
	

	/**
	 * @param millis (milliseconds since January 1, 1970)
	 * @return currentTime (integer format HHmm)
	 */
	public int getTime( long millis)
	{
		// GMT matches getMillis, which applies no time zone, so getTime(getMillis(d, 1430))
		// returns 1430.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.setTime(new Date(millis));
		return cal.get(Calendar.HOUR_OF_DAY)*100 + cal.get(Calendar.MINUTE);
	}

	
	
	/**
	 * Days in the year before the first of the month, for months 1..12; any other month falls
	 * through the switch with 0. From March on, years divisible by 4 get one extra day, for
	 * example month 10 in 2008 gives 274.
	 */
	private static int daysBeforeMonth(int month, int year){
		int rv = 0;
		switch (month) {
		case 1:
			rv = 0;
			break;
		case 2:
			rv = 31;
			break;
		case 3:
			rv = 59;
			break;
		case 4:
			rv = 90;
			break;
		case 5:
			rv = 120;
			break;
		case 6:
			rv = 151;
			break;
		case 7:
			rv = 181;
			break;
		case 8:
			rv = 212;
			break;
		case 9:
			rv = 243;
			break;
		case 10:
			rv = 273;
			break;
		case 11:
			rv = 304;
			break;
		case 12:
			rv = 334;
			break;
		}  
		if (year%4==0 && month > 2) {
			rv ++;
		}
		return rv;
	}

	// Immer eine ArrayList zurückgeben!!! (nicht null!)
	public ArrayList getFirstDepartureForLine(short lineID) {

		ArrayList result = new ArrayList();
		
		ArrayList testList = null;

		Short sLineID = new Short(lineID);
	
		if (dynamicLoader != null)
			testList = dynamicLoader.getFirstDepartureIDSForLine(lineID);
	
		if (testList == null)
			testList = (ArrayList) lineToFirstDepartures.get(sLineID);
		
		if (testList == null)
			return result;
		
		// Uses the loader's ID list when it returns one, and the local line mapping only
		// otherwise. IDs that resolve to no first departure are left out of the result.
		for (int i = 0; i < testList.size(); i++) {
			FirstDepartures fds = getFirstDeparture((Integer) testList.get(i));
			if (fds != null)
				result.add(fds);
		}
		
		return result;
	}
	
	
	public FirstDepartures getFirstDeparture(int ID) {
		return getFirstDeparture(new Integer(ID));
	}
	
	public FirstDepartures getFirstDeparture(Integer ID) {
		FirstDepartures firstDepartures = this.firstDepartures.get(ID);
		if (firstDepartures != null)
			return firstDepartures;
		else {
			// falls Dynamic Loading moeglich ist
			if (dynamicLoader != null) {	
				// The loader is expected to put the record into the cache table, so the table is
				// read again afterwards and a missing entry gives null.
				dynamicLoader.loadFirstDepartures(ID, serviceRestrictionToFirstDepartures, this.firstDepartures);
				
				FirstDepartures loadedFirstDepartures = this.firstDepartures.get(ID);
				
				if (loadedFirstDepartures == null) {
					System.out.println("First departure " + ID + " not found in dynamic loader!");
					return null;
				}
				
				return loadedFirstDepartures;
			}
			else {
				return null;
			}
		}
	}
	
	
	public int getFirstDeparturesCount()
	{
		if (dynamicLoader != null)
			return dynamicLoader.getFirstDeparturesCount();
		return firstDepartures.size();
	}

	
	public JourneyPatternTime getJourneyPatternTime(short journeyPatternID)
	{
		// determine what we have already loaded to avoid unnecessary data base access
		JourneyPatternTime jpt = journeyPatternTimes.get(journeyPatternID);
		if (jpt != null)
			return jpt;
		if (dynamicLoader != null)
		{
			dynamicLoader.loadJourneyPatternTimes(journeyPatternID, journeyPatternTimes);
			jpt = journeyPatternTimes.get(journeyPatternID);
			if (jpt != null)
			{
				return jpt;
			}
		}
		return null;
	}
	
	
	public int getJourneyPatternCount()
	{
		if (dynamicLoader != null)
			return dynamicLoader.getJourneyPatternCount();
		return journeyPatternTimes.size();
	}

	public Note getNote(short noteID) {
		// determine what we have already loaded to avoid unnecessary data base access
		if (notes.containsKey(new Short(noteID)))
			return (Note) notes.get(new Short(noteID));
		else
		{
			// load requested data and add to map
			if (dynamicLoader != null)
				return dynamicLoader.loadNotes(new Short(noteID), notes);
		}
		return null;
	}
	
	public int getNoteCount()
	{
		if (dynamicLoader != null)
			return dynamicLoader.getNoteCount();
		return notes.size();
	}
	
	public NoteIndex getNoteIndex(int firstDepartureID, short sequenceNumber)
	{
		// Linear scan over the loaded note indices only; the loader is not consulted here.
		for (Iterator iter = noteIndex.keySet().iterator(); iter.hasNext();) {
			NoteIndex _noteIndex = (NoteIndex) noteIndex.get((Short) iter.next());
			
			if (_noteIndex.firstDepartureID == firstDepartureID && _noteIndex.sequenceNumber == sequenceNumber)
				return _noteIndex;
		}
		
		return null;		
	}
	
	public NoteIndex getNoteIndex(short noteID)
	{
		// determine what we have already loaded to avoid unnecessary data base access
		if (noteIndex.containsKey(new Short(noteID)))
			return (NoteIndex) noteIndex.get(new Short(noteID));
		else
		{
			// load requested data and add to map
			if (dynamicLoader !=  null) {
				dynamicLoader.loadNoteIndices(new Short(noteID), noteIndex);
				if (!noteIndex.containsKey(new Short(noteID)))
					return null;
				else
					return (NoteIndex) noteIndex.get(new Short(noteID));
			}
		}
		return null;
	}
	
	public int getNoteIndexCount()
	{
		if (dynamicLoader != null)
			return dynamicLoader.getNoteIndexCount();
		return noteIndex.size();
	}
	
	public Stop getStop(int stopID) {
		return getStop(new Integer(stopID));
	}
	
	public Stop getStop(Integer stopID) {
		// determine what we have already loaded to avoid unnecessary data base access		
		if (stops.containsKey(stopID)) {
			return (Stop) stops.get(stopID);
		}
		else
		{
			// load requested data and add to map
			if (dynamicLoader != null) {
				dynamicLoader.loadStops(stopID, stops);				
				if (!stops.containsKey(stopID))
					return null;
				else
					return (Stop) stops.get(stopID);
			}
		}
		return null;
	}

	public Stop getStop(String stopName) throws Exception {		
		// Case-insensitive linear scan of the stops that are already loaded.
		for (Iterator iter = stops.keySet().iterator(); iter.hasNext();) {
			Integer stopID = (Integer) iter.next();
			Stop newStop = (Stop) stops.get(stopID);
			
			if (newStop.name.toUpperCase().equals(stopName.toUpperCase()))
				return newStop;			
		}
		
		// With a loader the cache may hold only part of the stops, so a failed name search throws
		// instead of returning null.
		if (dynamicLoader != null)
			throw new Exception ("Suche \u00ef\u00bf\u00bdber Haltestellennamen nicht mit dynamic loader m\u00ef\u00bf\u00bdglich");
		
		return null;
	}
	
	
	public int getStopCount()
	{
		if (dynamicLoader != null)
			return dynamicLoader.getStopCount();
		return stops.size();
	}

	public AssignedStop getAssignedStops(int stopID) {
		// determine what we have already loaded to avoid unnecessary data base access
		
		Integer id = new Integer(stopID);
		if (assignedStops.containsKey(id))
			return assignedStops.get(id);
		else
		{
			// load requested data and add to map
			if (dynamicLoader != null) {
				dynamicLoader.loadAssignedStops(id, assignedStops);
				
				if (!assignedStops.containsKey(id))
					return null;
				
				return assignedStops.get(id);
			}
		}
		
		return null;
	}
	
	public int getAssignedStopsCount() {
		if (dynamicLoader != null)
			return dynamicLoader.getAssignedStopsCount();
		return assignedStops.size();
	}

	public Place getPlace(short placeID) {
		// determine what we have already loaded to avoid unnecessary data base access
		if (places.containsKey(new Short(placeID))) {
			return (Place) places.get(new Short(placeID));
		}
		else
		{
			// load requested data and add to map
			if (dynamicLoader != null)
				return dynamicLoader.loadPlaces(new Short(placeID), places);
		}
		return null;
	}
	
	public int getPlaceCount()
	{
		if (dynamicLoader != null)
			return dynamicLoader.getPlaceCount();
		return places.size();
	}

	
	public Line getLine(short lineID) {
		return getLine(new Short(lineID));
	}
	
	public Line getLine(Short lineID) {
		// determine what we have already loaded to avoid unnecessary data base access
		if (lines.containsKey(lineID)) {
			return (Line) lines.get(lineID);
		}
		else {
			// load requested data and add to map
			if (dynamicLoader != null) {				
				dynamicLoader.loadLines(lineID, lines);

				if (!lines.containsKey(lineID))
					return null;
				else
					return (Line) lines.get(lineID);
			}
		}
		return null;
	}
	
	public int getLineCount()
	{
		if (dynamicLoader != null)
			return dynamicLoader.getLineCount();	
		return lines.size();
	}

	/**
	 * 
	 * @param lineID
	 * @return list of interchanges or an empty array
	 */
	public LineConnection.Interchange[] getLineConnections(short lineID) {
		Short lineIDObject = new Short(lineID);
		
		// determine what we have already loaded to avoid unnecessary data base access
		if (lineConnections.containsKey(lineIDObject)) {
			return ((LineConnection) lineConnections.get(lineIDObject)).interchanges;
		}
		else {
			// load requested data and add to map
			if (dynamicLoader != null) {				
				dynamicLoader.loadLineConnections(lineIDObject, lineConnections);

				if (!lineConnections.containsKey(lineIDObject))
					return new LineConnection.Interchange[0];
				else
					return ((LineConnection) lineConnections.get(lineIDObject)).interchanges;
			}
		}
		return new LineConnection.Interchange[0];
	}
	
	public int getLineConnectionCount()
	{
		if (dynamicLoader != null)
			return dynamicLoader.getLineConnectionCount();
		
		return lineConnections.size();
	}

	/**
	 * 
	 * @param stopID
	 * @return list of stop interchanges or an empty array
	 */
	public StopConnection.Interchange[] getStopConnections(int stopID) {
		Integer stopIDObject = new Integer(stopID);
		
		// determine what we have already loaded to avoid unnecessary data base access
		if (stopConnections.containsKey(stopIDObject)) {
			return ((StopConnection) stopConnections.get(stopIDObject)).interchanges;
		}
		else {
			// load requested data and add to map - only if we have a dynamic loader set
			if (dynamicLoader != null) {				
				dynamicLoader.loadStopConnections(stopIDObject, stopConnections);

				if (!stopConnections.containsKey(stopIDObject))
					return new StopConnection.Interchange[0];
				else
					return ((StopConnection) stopConnections.get(stopIDObject)).interchanges;
			}
		}
		return new StopConnection.Interchange[0];
	}
	
	public int getStopConnectionCount()
	{
		if (dynamicLoader != null)
			return dynamicLoader.getStopConnectionCount();
			
		return stopConnections.size();
	}
	
	public POI getPOI(short poiID) {
		// determine what we have already loaded to avoid unnecessary data base access
		Short poiIDObject = new Short(poiID);
		if (pois.containsKey(poiIDObject)) {
			return (POI) pois.get(poiIDObject);
		}
		else
		{
			// load requested data and add to map
			if (dynamicLoader != null)
			{
				dynamicLoader.loadPOIs(poiIDObject, pois);
				if (!pois.containsKey(poiIDObject))
					return null;
				else 
					return (POI) pois.get(poiIDObject);
			}
		}
		return null;
	}


	/**
	 * 
	 * Get the interchange time between two lines and the specific stops where they are meeting
	 * 
	 * @param fromLineID
	 * @param toLineID
	 * @param fromStopID
	 * @param toStopID
	 * @return interchange time in minutes (min 0) or -1 in case no line connection can be found
	 */
	public int getInterchangeTime(short fromLineID, short toLineID, int fromStopID, int toStopID) {
		// A negative line ID gives an interchange time of 0, not the -1 used for an unknown
		// connection.
		if (fromLineID < 0 || toLineID < 0) {
			return 0;
		}						
			
		// default result - use an 'invalid' value
		int result = -1;
		
		// Make sure we have the interchanges for the specified line
		LineConnection.Interchange[] interchanges = getLineConnections(fromLineID);
		
		// empty or unknown
		if (interchanges == null)
			return result;
		
		// scroll through that list of those interchanges to find the one we are looking for
		for (int i = 0; i < interchanges.length; i++) {
			// All three fields must match; the first matching interchange wins.
			if (interchanges[i].fromStopID == fromStopID && 
					interchanges[i].toStopID == toStopID &&
					interchanges[i].targetLineID == toLineID) {
				result = interchanges[i].interchangeTime;
				break;
			}
		}
		
		// finally!
		return result;
	}
	
	/**
	 * The cache key puts fromStopID in the upper 16 bits and adds toStopID, for example from 3 to
	 * 5 gives 3*65536 + 5 = 196613. The loader must file its entries under the same key.
	 */
	public ArrayList getConnectionInfo(short fromStopID, short toStopID) {
		// determine what we have already loaded to avoid unnecessary data base access
		Integer connectionInfoID = new Integer( (fromStopID << 16) + toStopID );	
		if (connectionInfos.containsKey(connectionInfoID))
			return connectionInfos.get(connectionInfoID);
		
		// load requested data and add to map
		if (dynamicLoader != null)
		{
			dynamicLoader.loadConnectionInfos(connectionInfoID, connectionInfos);
			
			if (!connectionInfos.containsKey(connectionInfoID))
				return null;
			else
				return connectionInfos.get(connectionInfoID);
		}
		return null;
	}
	
	public int getConnectionInfoCount() {
		if (dynamicLoader != null)
			return dynamicLoader.getConnectionInfoCount();
		
		return connectionInfos.size();
	}
	
	/**
	 * 
	 * 
	 * @return an ArrayList of corresponding firstDepartureRecords eg 'empty list' if none are found
	 */
	public ArrayList<Integer> getFirstDeparturesIDs(short[] serviceRestrictionIds,
			short lineId) {
		
		// A non-null loader result is returned as it is; the local service restriction map is used
		// only when there is no loader or it returns null.
		if (dynamicLoader != null) {
			ArrayList<Integer> firstDepartures = dynamicLoader.getFirstDeparturesForServiceRestrictions(serviceRestrictionIds,
					lineId);
			
			if (firstDepartures != null)
				return firstDepartures;
		}
		
		ArrayList<Integer> result = new ArrayList<Integer>();
		
		// use local cache of first departure IDs
		for (int i = 0; i < serviceRestrictionIds.length; i++) {
			// Each restriction maps line ID to at most one first departure ID, so the result has
			// at most one entry per restriction, and the same ID can appear more than once.
			Hashtable tmpFirstDepartures = (Hashtable) serviceRestrictionToFirstDepartures.get(serviceRestrictionIds[i]);
			
			if (tmpFirstDepartures == null)
				continue;
			
			Integer tmp = (Integer) tmpFirstDepartures.get(new Short(lineId));
			
			if (tmp == null)
				continue;
			
			result.add(tmp);
		}
		
		return result;
	}
	
	public boolean isStillValidData()  {
		// The current date comes from getDate, so it is the UTC date.
		return isValidInData(getDate(System.currentTimeMillis()));
	}
	
	public boolean isValidInData(int dateAsInt)  {
		// Inclusive on both ends.
		if( (firstValidDay <= dateAsInt) && (lastValidDay >= dateAsInt))
			return true;
		return false;
	}
	
	/**
	 * @return the firstValidDay
	 */
	public int getFirstValidDay() {
		return firstValidDay;
	}

	/**
	 * @return the lastValidDay
	 */
	public int getLastValidDay() {
		return lastValidDay;
	}
		
	
	/**
	 * 
	 * @param date - date to check data for
	 * @return Array of "valid" ServiceRestrictions or an empty Array
	 * @throws MobileOfflineJPException in case of technical issues
	 */
	public short[] getServiceRestrictionIdsForDate(int date) throws MobileOfflineJPException {
		ArrayList<Short> result = new ArrayList<Short>();
		
		for (int i = 0; i < serviceRestrictions.size(); i++) {
			ServiceRestrictions serviceRestriction = (ServiceRestrictions) serviceRestrictions.elementAt(i);
			
			// firstDay is passed as the reference day for each restriction's validity test. The
			// result keeps the order of serviceRestrictions and is empty when none match.
			if (serviceRestriction.isValidOnDate(date, firstDay))
				result.add(new Short(serviceRestriction.id));
		}
		
		short[] finalResult = new short[result.size()];
		
		for (int i = 0; i < result.size(); i++) {
			finalResult[i] = result.get(i).shortValue();
		}
		
		return finalResult;		
	}

	/**
	 * 
	 * @param id - id to identify (+ return) correct record
	 * @return corresponding ServiceRestrictions record or null when not found
	 */
	public ServiceRestrictions getServiceRestrictions(short id) {
		for (int i = 0; i < serviceRestrictions.size(); i++) {
			ServiceRestrictions sr = (ServiceRestrictions) serviceRestrictions.elementAt(i);
			
			if (sr.id == id)
				return sr;
		}
		
		return null;
	}

	public int getServiceRestrictionCount() {
		if (dynamicLoader != null)
			return dynamicLoader.getServiceRestrictionCount();
		else
			return serviceRestrictions.size();
	}
}
