/*
 * Decodes records that list a line's first departures under one service restriction, each launch
 * pairing a departure time with a journey pattern ID. loadFirstDepartures walks a buffer and fills
 * three indexes for every record, or only for the one with firstDeparturesID: line to list of
 * record IDs, service restriction to line to record ID, and record ID to record. The inner
 * Departure and Trip classes carry times, stops and these IDs, and Departure.gatherNotes collects
 * notes through a DataManager.
 */
package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.util.ArrayList;
import java.util.Hashtable;

public class FirstDepartures implements IJPDataSerializable {
	
	public int id;
	public short serviceRestrictionID;
	public short lineID;
	public TripLaunch[] launches = new TripLaunch[0];
	
	/**
	 * hashLineToDepartureID may be null and is then skipped; it keeps every record ID per line,
	 * while firstDepartureLookUp keeps one ID per service restriction and line, so a later record
	 * for the same pair replaces it. When firstDeparturesID is given, loading stops after the
	 * first match.
	 */
	public static void loadFirstDepartures(Hashtable<Short, Hashtable<Short, Integer>> firstDepartureLookUp, Hashtable hashLineToDepartureID, Hashtable<Integer, FirstDepartures> firstDepartures, byte[] data, Integer firstDeparturesID) throws MobileOfflineJPException {
		FirstDepartures fd = null;
		
		int index = 0;
		// read data
		while (index < data.length) {
			fd = new FirstDepartures();
			index = fd.deserialize(data, index);
			
			if (firstDeparturesID == null || fd.id == firstDeparturesID.intValue()) {
				if (hashLineToDepartureID != null) {
					Short sKey = new Short(fd.lineID);
					
					if (!hashLineToDepartureID.containsKey(sKey))
					{
						hashLineToDepartureID.put(sKey, new ArrayList());
					}
					ArrayList al = (ArrayList)hashLineToDepartureID.get(sKey);
					al.add(new Integer(fd.id));
				}
				
				// The short fields are autoboxed to Short keys, so lookups must also use Short
				// values.
				if (firstDepartureLookUp.containsKey(fd.serviceRestrictionID)) {
					Hashtable<Short, Integer> h = firstDepartureLookUp.get(fd.serviceRestrictionID);
					h.put(fd.lineID, fd.id);
				} else {
					Hashtable<Short, Integer> h = new Hashtable<>();
					h.put(fd.lineID, fd.id);
					firstDepartureLookUp.put(fd.serviceRestrictionID, h);
				}
				firstDepartures.put(fd.id, fd);
				if (firstDeparturesID != null) {
					return;
				}
			}
		}
	}

	
	/**
	 * The layout is a 10-byte header of ID, service restriction, line and launch count, followed
	 * by 4 bytes per launch; e.g. 3 launches span 22 bytes, and the returned offset points past
	 * them.
	 */
	public int deserialize(byte[] data, int index) throws MobileOfflineJPException {
		try{
			// Id
			id = (int) DataConverter.getInstance().getDWORD(data, index); index += 4;
		
			// ServiceRestrictionID
			serviceRestrictionID = (short) DataConverter.getInstance().getWORD(data, index); index += 2;
		
			// LineID
			lineID = (short) DataConverter.getInstance().getWORD(data, index); index += 2;
		
			// Launches
			short nLaunches = (short) DataConverter.getInstance().getWORD(data, index); index += 2;
		
			launches = null;
			launches = new TripLaunch[nLaunches];
		
			for (int i=0; i < launches.length; i++) {
				// The departure time uses the signed word accessor and the journey pattern ID the
				// plain one; serialize pairs them the same way.
				TripLaunch tl = new TripLaunch();
				// time
				tl.depTime = (short) DataConverter.getInstance().getSignedWORD(data, index); index += 2;
			
				// Journey Pattern
				tl.journeyPatternID = (short) DataConverter.getInstance().getWORD(data, index); index += 2;
			
				launches[i] = tl;
			}
		}
		catch(Exception e)
		{
			throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
		}
		return index;
	}
	
	
	public Object getKey() {
		return new Integer(id);
	}
	
	
	public int getRequiredBytes() {
		// 10 header bytes plus 4 per launch, e.g. 2 launches need 18 bytes.
		return (10 + 4 * launches.length);
	}
	
	
	/**
	 * Mirrors deserialize field by field, including the signed encoding of each launch time.
	 */
	public byte[] serialize() {
		byte[] data = new byte[getRequiredBytes()];
		int index = 0;
		
		// ID
		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(id), data, index); index += 4;
	
		// ServiceRestrictionID
		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(serviceRestrictionID), data, index); index += 2;
	
		// LineID
		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(lineID), data, index); index += 2;
	
		// Launches
		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(launches.length), data, index); index += 2;

		
		for (int i=0; i < launches.length; i++) {
			TripLaunch trip = launches[i];
			// Time
			DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().signedWORDToBytes(trip.depTime), data, index); index += 2;

			// journey pattern id
			DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(trip.journeyPatternID), data, index); index += 2;
		}
		
		return data;
	}
	
	/**
	 * One launch entry: a departure time and the journey pattern it runs.
	 */
	public class TripLaunch {
		public short depTime;
		public short journeyPatternID;
	}
	
	public class Departure {
		/**
		 * date and time of departure
		 */
		public long departureTime;
		public int originStopID;
		public short lineID;
		public short directionID;
		public int firstDeparturesID;
		public short journeyPatternID;

		public short sequenceNumber;
		
		public ArrayList notes = new ArrayList();
		
		public int lastStopID;
		public String directionTowardsText;

		/**
		 * Only time, line, origin and direction are compared; because the parameter is Departure
		 * rather than Object, it is chosen only for Departure-typed arguments and not by
		 * collection lookups.
		 */
		public boolean equals(Departure d) {
			return departureTime == d.departureTime && lineID == d.lineID && originStopID == d.originStopID && directionID == d.directionID;
		}

		public String toString() {
			return DataManager.getInstance().getDate(departureTime) + " " + DataManager.getInstance().getTime(departureTime) + " from " + originStopID + " with " + lineID;
		}

		/**
		 * Clears first so that repeated calls do not pile up notes. The note index for the pair of
		 * first departure ID and sequence number is preferred, and the method returns as soon as
		 * it is found. Otherwise the notes of every partial route of the journey pattern with a
		 * noteIndexID of 0 or more are merged, and contains keeps out notes that are already
		 * present.
		 */
		public void gatherNotes(DataManager dataManager) {
			notes.clear();
			
			if (firstDeparturesID != -1 && sequenceNumber != -1) {
				NoteIndex ni = dataManager.getNoteIndex(firstDeparturesID, sequenceNumber);
				if (ni != null) {
					ArrayList al = ni.getAllNotes();
					notes.addAll(al);
					return;
				}
			}
			
			if (journeyPatternID >= 0) {
				JourneyPatternTime jpt = dataManager.getJourneyPatternTime(journeyPatternID);
				if (jpt != null) {
					for (int i = 0; i < jpt.partialRoutes.length; i++) {
						if (jpt.partialRoutes[i].noteIndexID >= 0) {
							NoteIndex ni = dataManager.getNoteIndex(jpt.partialRoutes[i].noteIndexID);
							if (ni != null) {
								ArrayList al = ni.getAllNotes();
								for (int a = 0; a < al.size(); a++) {
									Note note = (Note)al.get(a);
									if (notes.contains(note) == false) {
										notes.add(note);
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	public class Trip {
		/**
		 * Date and Time of the departure from the originStop
		 */
		public long departureTime;
		/**
		 * StopID of the beginning of the trip
		 */
		public int originStopID;
		/**
		 * StopID of the end of the trip
		 */
		public int destinationStopID;
		/**
		 * DirectionID, if this is a direct trip otherwise -1
		 */
		public short directionID = -1;
		/**
		 * If a direction is set this value contains the LastStopID of the given direction otherwise this value is -1
		 */
		public int lastStopID = -1;
		/**
		 * The first departure ID of the given origin, direction, destination and weekdaybitmask entry. 
		 */
		public int firstDepartureID = -1;
		/**
		 * The firstDeparture sequence
		 */
		public short sequenceNumber = -1;
		/**
		 * Defaults to -1 like the other IDs here, marking no value.
		 */
		public short journeyPatternID = -1;
		/**
		 * Date and Time of the arrivel at the destination stop
		 */
		public long arrivalTime;
		
		public String toString() {
			return DataManager.getInstance().getDate(departureTime) + " " + DataManager.getInstance().getTime(departureTime) + " from " + originStopID + " to " + destinationStopID;
		}
	}
}
