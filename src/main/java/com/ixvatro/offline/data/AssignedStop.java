/*
 * Reads and writes records that map one stop ID to a list of assigned stop IDs, packed as a 4-byte
 * stop ID, a 1-byte count and that many 4-byte IDs. loadAssignedStops walks a buffer record by
 * record, using the offset each deserialize call returns as the start of the next record.
 * serialize writes the same layout into an array sized by getRequiredBytes.
 */
package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.util.Hashtable;

public class AssignedStop implements IJPDataSerializable {
	public int[] assignedStops;
	public int stopID = -1;
	

	/**
	 * Records are read back to back until the index reaches data.length, so an empty array adds
	 * nothing; a later record with the same stopID replaces the earlier one in the table.
	 */
	public static void loadAssignedStops(Hashtable assignedStopTable, byte[] data) throws MobileOfflineJPException {
		AssignedStop as = null;
		
		int index = 0;
		// read data
		while (index < data.length) {
			as = new AssignedStop();
			index = as.deserialize(data, index);
			assignedStopTable.put(new Integer(as.stopID), as);
		}
	}
	

	/**
	 * Returns the offset just past this record, e.g. a count of 2 read at index 0 gives 0 + 4 + 1
	 * + 8 = 13; any exception while reading becomes ERROR_DATA_FORMAT_INVALID.
	 */
	public int deserialize(byte[] data, int index) throws MobileOfflineJPException {
		try{
			// ID
			stopID = (int) DataConverter.getInstance().getDWORD(data, index); index += 4;
			
			// Assignments
			int assignments = data[index] & 0xFF; index += 1;
			// The count is masked to 0–255, so a record holds at most 255 assignments.
			assignedStops = new int[assignments];
			for (int i = 0; i < assignedStops.length; i++) {
				assignedStops[i] = (int) DataConverter.getInstance().getDWORD(data, index); index += 4;
			}
			
		}
		catch(Exception e)
		{
			throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
		}
		return index;
	}

	
	public Object getKey() {
		return new Integer(stopID);
	}
	
	
	public int getRequiredBytes() {
		// 4 bytes for the ID, 1 for the count and 4 per assignment, e.g. 3 assignments need 17
		// bytes.
		return 5 + 4 * assignedStops.length;
	}
	
	
	public byte[] serialize() {
		byte[] data = new byte[getRequiredBytes()];
		int index = 0;
		
		// StopID
		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(stopID), data, index); index += 4;
		
		// Assignment
		data[index] = (byte) assignedStops.length; index++;
		// The count was written as one byte, so the array length must stay within 255 for
		// deserialize to read it back unchanged.
		for (int i = 0; i < assignedStops.length; i++) {
			 DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(assignedStops[i]), data, index);	
			index += 4;
		}
		
		return data;
	}
}
