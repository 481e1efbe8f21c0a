/*
 * Holds a fixed 19-byte record for an interchange from a source line and stop to a destination
 * line and stop, with arrival and departure times, a service restriction ID and a flag byte that
 * the boolean getters test. loadConnectionInfo decodes a buffer of these records back to back and
 * groups them into lists keyed by the pair of line IDs that getKey packs into one Integer, so all
 * connections between the same two lines share one list. serialize writes the fields in exactly
 * the order deserialize reads them, which keeps the two symmetric.
 */
package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.util.ArrayList;
import java.util.Hashtable;

public class ConnectionInfo implements IJPDataSerializable {

	public short sourceLineID;
	public short destinationLineID;

	public int sourceStopID;
	public int destinationStopID;
	public short arrivalTime;
	public short departureTime;
	
	public short serviceRestricitonID;
	public byte flags;
	
	private final Integer key = null;
	
	/**
	 * Bit masks tested against flags, each paired with a string key; the masks use bits 0, 1, 2,
	 * 3, 6 and 7.
	 */
	public static int CHANGE_OF_MOT = (1<<1);
	public static String CHANGE_OF_MOT_KEY = "ConnectionInfo_ChangeOfMot";
	
	public static int GUARANTEED_CONNECTION = (1<<2);
	public static String GUARANTEED_CONNECTION_KEY = "ConnectionInfo_GuaranteedConnection";
	
	public static int INVISIBLE_VIA = (1<<0);
	public static String INVISIBLE_VIA_KEY = "ConnectionInfo_InvisibleVia";
	
	public static int INVISIBLE_DESTINATION = (1<<3);
	public static String INVISIBLE_DESTINATION_KEY = "ConnectionInfo_InvisibleDestination";
	
	public static String USUALLY_WAITS_KEY = "ConnectionInfo_UsuallyWaits";
	
	public static int THROUGH_COACH = 50;
	public static String THROUGH_COACH_KEY = "ConnectionInfo_ThroughCoach";
	
	public static int KEEP_SITTING = (1<<6);
	public static String KEEP_SITTING_KEY  = "ConnectionInfo_KeepSitting";
	
	public static int INTERCHANGE_TIME_SUFFICIENT = (1<<7);
	public static String INTERCHANGE_TIME_SUFFICIENT_KEY = "ConnectionInfo_InterchangeTimesufficient";
	
	
	
	
	/**
	 * For masks below bit 7 the byte is non-negative in the masked result, so a set bit gives a
	 * value above zero.
	 */
	public boolean isInvisibleInterchangeWithVia() {
		return (flags & INVISIBLE_VIA) > 0;
	}
	
	public boolean isGuaranteedConnection() {
		return (flags & GUARANTEED_CONNECTION) > 0;
	}

	public boolean isInvisibleInterchangeWithDestination() {
		return (flags & INVISIBLE_DESTINATION) > 0;
	}
	
	
	public boolean isKeepSitting() {
		return (flags & KEEP_SITTING) > 0;
	}
	
	
	/**
	 * Bit 7 makes flags negative as a byte, but sign extension keeps bit 7 set in the int, so the
	 * test still works: flags = (byte)0x80 is -128, and -128 & 128 is 128.
	 */
	public boolean isEnoughTimeEvenWithoutGuarantee() {
		return (flags & INTERCHANGE_TIME_SUFFICIENT) > 0;
	}
	
	/**
	 * Each record is appended to the list already stored under its key or to a new list, so within
	 * a list the records keep their order in the buffer.
	 */
	public static void loadConnectionInfo(Hashtable connectionInfos, byte[] data) throws MobileOfflineJPException {
		ConnectionInfo ci = null;
		
		int index = 0;
		// read data
		while (index < data.length) {
			ci = new ConnectionInfo();
			index = ci.deserialize(data, index);
			
			Integer key = (Integer) ci.getKey();
			ArrayList al = null;
			if (connectionInfos.containsKey(key)) {
				al = (ArrayList) connectionInfos.get(key);
			} else {
				al = new ArrayList();
				connectionInfos.put(key, al);
			}
			al.add(ci);
		}
	}
	

	/**
	 * Reads 2 + 2 + 4 + 4 + 2 + 2 + 2 + 1 = 19 bytes, matching getRequiredBytes, and returns the
	 * offset after them; any read exception becomes ERROR_DATA_FORMAT_INVALID.
	 */
	public int deserialize(byte[] data, int index) throws MobileOfflineJPException {
		try{
			// Source LineID
			sourceLineID = (short) DataConverter.getInstance().getWORD(data, index); index += 2;
	
			// Destination LineID
			destinationLineID = (short) DataConverter.getInstance().getWORD(data, index); index += 2;
	
			// Source StopID
			sourceStopID = (int) DataConverter.getInstance().getDWORD(data, index); index += 4;
	
			// Destination StopID
			destinationStopID = (int) DataConverter.getInstance().getDWORD(data, index); index += 4;
	
			// ArrivalTime
			arrivalTime = (short) DataConverter.getInstance().getWORD(data, index); index += 2;
	
			// DepartureTime
			departureTime = (short) DataConverter.getInstance().getWORD(data, index); index += 2;
	
			// ServiceRestricitonID
			serviceRestricitonID = (short) DataConverter.getInstance().getWORD(data, index); index += 2;
		
			// Flags
			flags = data[index]; index += 1;
		
		}
		catch(Exception e)
		{
			throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
		}
		return index;
	}

	
	public Object getKey() {
		// The source line goes into the upper 16 bits and the destination line is added below it,
		// e.g. source 3 and destination 5 give 3 * 65536 + 5 = 196613.
		int key = (sourceLineID << 16) + destinationLineID;
		return new Integer(key);
	}
	
	
	public int getRequiredBytes() {
		return 19;
	}
	
	
	/**
	 * Field order and widths must stay identical to deserialize so that serialized output can be
	 * loaded again.
	 */
	public byte[] serialize() {
		byte[] data = new byte[getRequiredBytes()];
		int index = 0;
		
		// Source LineID
		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(sourceLineID), data, index); index += 2;
	
		// Destination LineID
		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(destinationLineID), data, index); index += 2;

		// Source StopID
		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(sourceStopID), data, index); index += 4;
		
		// Destination StopID
		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(destinationStopID), data, index); index += 4;

		// ArrivalTime
		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(arrivalTime), data, index); index += 2;
	
		// DepartureTime
		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(departureTime), data, index); index += 2;
	
		// ServiceRestricitonID
		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(serviceRestricitonID), data, index); index += 2;
		
		// Flags
		data[index]= flags; index += 1;

		return data;
	}
}
