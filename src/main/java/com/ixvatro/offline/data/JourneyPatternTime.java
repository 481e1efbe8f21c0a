/*
 * Describes a journey pattern's timing as a chain of partial routes, each with a direction, a note
 * index ID and stops carrying wait minutes and minutes to the next stop. The query methods treat
 * all partial routes in order as one continuous stop sequence. getDurationTo sums those minutes,
 * and getTimeAt turns the result into milliseconds added to a given time. loadJourneyPatternTimes
 * decodes a buffer of records into a table keyed by ID, or loads only the record with m_ID.
 */
package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.util.Hashtable;

public class JourneyPatternTime implements IJPDataSerializable {
	
	public short id;
	public PartialRoute[] partialRoutes = new PartialRoute[0];
	
	
	/**
	 * With m_ID set, only the first matching record is stored, then the method returns; otherwise
	 * a later duplicate ID replaces the earlier one.
	 */
	public static void loadJourneyPatternTimes(Hashtable journeyPatternTimes, byte[] data, Short m_ID)  throws MobileOfflineJPException {
		JourneyPatternTime jpt = null;
		
		int index = 0;
		// read data
		while (index < data.length) {
			jpt = new JourneyPatternTime();
			index = jpt.deserialize(data, index);
			if (m_ID == null || m_ID.shortValue() == jpt.id) {
				journeyPatternTimes.put(new Short(jpt.id), jpt);
				if (m_ID != null) return;
			}
		}
	}
	
	
	/**
	 * Allocates a new array one longer on each call and copies the old entries, so order is kept
	 * and pr ends up last.
	 */
	public void addPartialRoute(PartialRoute pr) {
		PartialRoute[] newPR = new PartialRoute[partialRoutes.length + 1];
		for (int i = 0; i < partialRoutes.length; i++) {
			newPR[i] = partialRoutes[i];
		}
		newPR[partialRoutes.length] = pr;
		partialRoutes = newPR;
	}

	
	/**
	 * Layout: 2-byte ID and a 1-byte route count, then per route a 2-byte direction, a 2-byte note
	 * index, a 1-byte stop count and 6 bytes per stop; e.g. one route with 2 stops spans 3 + 5 +
	 * 12 = 20 bytes.
	 */
	public int deserialize(byte[] data, int index) throws MobileOfflineJPException {
		DataConverter conv = DataConverter.getInstance();
		try{
			// id
			id = (short) conv.getWORD(data, index); index += 2;
			
			// partial routes
			int prCount = conv.getUnsignedByte(data[index]); index++;
			partialRoutes = null;
			partialRoutes = new PartialRoute[prCount];
			// read partial routes
			for (int i = 0; i < prCount; i++) {
				PartialRoute pr = new PartialRoute();
				
				// direction
				pr.directionId = (short) conv.getWORD(data, index);
				index += 2;
				
				//noteIndexID
				pr.noteIndexID = (short) conv.getSignedWORD(data, index);
				index += 2;
				
				// stops
				int sCount = conv.getUnsignedByte(data[index]);
				index++;
				pr.stops = new int[sCount];
				// Values 0–255 are kept as bytes, so every reader masks them with 0xFF.
				pr.duration = new byte[sCount];
				pr.waitDuration = new byte[sCount];
				// read stops
				for (int s = 0; s < pr.stops.length; s++) {
					// stopID
					pr.stops[s] = (int) conv.getDWORD(data, index);
					// In the buffer the wait byte comes before the duration byte, although the
					// arrays are filled in the opposite declaration order.
					index += 4;
					// wait duration
					pr.waitDuration[s] = (byte)conv.getUnsignedByte(data[index]);
					index++;
					// duration to next stop
					pr.duration[s] = (byte)conv.getUnsignedByte(data[index]); 
					index++;
				}
				// add partial route	
				partialRoutes[i] = pr;
			}
		}
		catch(Exception e){
			throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
		}
		return index;
	}
	
	
	/**
	 * Returns the direction of the first partial route containing the stop, or -1 if none does.
	 */
	public short getDirectionAtStop(int stopID) {
		for (int p = 0; p < partialRoutes.length; p++) {
			PartialRoute pr = partialRoutes[p];
			for (int s = 0; s < pr.stops.length; s++) {
				if (pr.stops[s] == stopID) {
					return pr.directionId;
				}
			}
		}
		return -1;
	}
	
	
	/**
	 * ret accumulates minutes from the pattern's first stop up to arrival at stop s. Example:
	 * stops A, B, C with waits 0, 2, 1 and durations 5, 4, 0: at B, ret is 5 and startDuration 7;
	 * at C, ret is 11. So (B, C, true) returns 11 (arrival at C) and (B, C, false) returns 7
	 * (departure from B). If the end stop appears before the start, the result is -1, and a start
	 * equal to the end never reaches the end branch.
	 */
	public  short getDurationTo(int startStop, int endStop, boolean startOfOnBoard) {
		short ret = 0;
		// duration up to the departure at the start stop
		short startDuration = 0;
		
		boolean startFound = false;
		for (int p = 0; p < partialRoutes.length; p++) {
			PartialRoute pr = partialRoutes[p];
			
			int[] stops = pr.stops;
			for (int s = 0; s < stops.length; s++) {
				if (stops[s] == startStop) {
					startDuration = (short)((pr.waitDuration[s] & 0xFF) + ret);
					
					// A negative endStop asks only for the departure offset at the start, unless
					// the start is the very last stop of the last partial route.
					if (endStop < 0 && !startOfOnBoard && (s < stops.length - 1 || p < partialRoutes.length - 1)) {
						return startDuration;
					}
					
					startFound = true;
				}
				else if (stops[s] == endStop) {
					if (!startFound) {
						return -1;
					}
					if (!startOfOnBoard) {
						return startDuration;
					}
					
					return ret;
				}
				
				ret += (pr.waitDuration[s] & 0xFF) + (pr.duration[s] & 0xFF);
			}
		}
		
		return -1;
	}
	
	
	/**
	 * Counts positions across all partial routes as one list, e.g. the second stop of route 1,
	 * after a 3-stop route 0, has index 4.
	 */
	public int getIndexOf(int stopID) {
		int index = 0;
		for (int p = 0; p < partialRoutes.length; p++) {
			PartialRoute pr = partialRoutes[p];
			for (int s = 0; s < pr.stops.length; s++) {
				if (pr.stops[s] == stopID) {
					return index;
				}
				index++;
			}
		}
		return -1;
	}
	
	
	public Object getKey() {
		return new Short(id);
	}
	
	
	/**
	 * Scans from the last partial route backwards for a non-empty stop list, treating null stops
	 * as empty; any exception or an empty pattern gives -1.
	 */
	public int getLastStopID() {
		try {
			for (int p = partialRoutes.length  -1 ; p >= 0; p--) {
				int index = (partialRoutes[p].stops != null) ? partialRoutes[p].stops.length : 0;
				index--;
				if (index >= 0) {
					return partialRoutes[p].stops[index];
				}
			}
		} catch (Exception e) {
		}
		return -1;
	}
	
	
	/**
	 * 3 header bytes, plus 5 per route and 6 per stop.
	 */
	public int getRequiredBytes() {
		int length = 3; // id + count
		// partial routes
		for (int i=0; i< partialRoutes.length; i++) {
			PartialRoute pr = partialRoutes[i];
			// partial route
			int requiredBytes = 5; // direction + note index + num of stops
			// stops
			requiredBytes += 6 * pr.stops.length; // stopID (4) +  wait (1) + duration(1)
			
			length += requiredBytes;
		}
		return length;
	}
	
	
	/**
	 * Long.MAX_VALUE marks an unreachable stop so that it sorts after any real time; a short
	 * minute count times 60000 fits in an int, as 32767 * 60000 = 1966020000.
	 */
	public long getTimeAt(int currentStop, long currentTime, int destinationStop, boolean partialWay) {
		short duration = getDurationTo(currentStop, destinationStop, partialWay);
		if (duration == -1) {
			return Long.MAX_VALUE;
		}
		return currentTime + duration * 60000; // adding milliseconds
	}
	
	
	/**
	 * True only if the origin occurs before the destination; if the destination appears first, or
	 * both are the same stop, the result is false.
	 */
	public boolean isRightSequence(int originStop, int destinationStop) {
		boolean originFound = false;
		for (int p = 0; p < partialRoutes.length; p++)
		{
			PartialRoute pr = partialRoutes[p];
			for (int s = 0; s < pr.stops.length; s++) {
				if (pr.stops[s] == destinationStop && !originFound) {
					return false;
				}
				if (pr.stops[s] == destinationStop && originFound) {
					return true;
				}
				if (pr.stops[s] == originStop) {
					originFound = true;
				}
			}
		}
		
		return false;
	}
	
	
	/**
	 * Mirrors deserialize exactly; the route and stop counts are written as single bytes, so each
	 * must stay within 255 to read back.
	 */
	public byte[] serialize() {
		DataConverter conv = DataConverter.getInstance();
		byte[] data = new byte[getRequiredBytes()];
		int index = 0;
		
		// ID
		conv.insertIntoArray(conv.WORDToBytes(id), data, index); index += 2;
		
		// number of partial routes
		data[index] = (byte)partialRoutes.length; index ++;
		
		// for each partial route
		for (int i=0; i<partialRoutes.length; i++) {	
			PartialRoute pr = partialRoutes[i];
			
			int num = pr.stops.length;
			
			// direction
			conv.insertIntoArray(conv.WORDToBytes(pr.directionId), data, index); index += 2;
			
			//noteIndexID
			conv.insertIntoArray(conv.signedWORDToBytes(pr.noteIndexID), data, index); index += 2;
			
			// number of stops belonging to the partial route
			data[index] = (byte)num; index ++;
				
			// for each stop
			for (int s=0; s<num; s++) {
				// stopID
				conv.insertIntoArray(conv.DWORDToBytes(pr.stops[s]), data, index); index += 4;
				// wait duration
				data[index] = pr.waitDuration[s]; index ++;
				// duration to next stop
				data[index] = pr.duration[s]; index ++;
			}
		}
		
		return data;
	}
	
	
	/**
	 * stops, duration and waitDuration are parallel arrays that must have the same length, as
	 * every reader indexes all three with the same s.
	 */
	public class PartialRoute {
		public short directionId;
		public int[] stops = new int[0];
		public byte[] duration = new byte[0];
		public byte[] waitDuration = new byte[0];
		public short noteIndexID = 0;
	}
}
