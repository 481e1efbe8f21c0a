package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * Record layout: 2-byte id, 1-byte name length, name bytes in DataManager.DATA_ENCODING, motType,
 * vmIndex, then a 2-byte service restriction id. getRequiredBytes, serialize and deserialize must
 * change together.
 */
public class Line implements IJPDataSerializable {
	public short id;
	public String name;
	public byte motType = 1;
		
	/** vehicle mode index, i.e. Train, Bus, Footpath ... */
	public byte vmIndex = -1;
			
	/** A line ID which is not valid but used as identifier for name-less footpaths*/
	public static short LINE_ID_FOOTPATH = -99;	

	/** Service restriction ID for the entire line*/
	public short overallServiceRestrictionID;
	
	/**
	 * Loads multiple lines and adds them directly to a given Hashtable.
	 * 
	 * @param hash The Hashtable to store the new lines in.
	 * @param byteArray byte[]-Array containing serialized lines
	 * @throws MobileOfflineJPException
	 */
	public static void loadLines(final Hashtable hash, final byte[] byteArray) throws MobileOfflineJPException {
		Line l;
		int index = 0;
		int end = byteArray.length;
		// Records have variable length, so each one must be parsed to find where the next one
		// starts. An empty array adds nothing, and a later line with the same id replaces an
		// earlier one.
		while (index < end) {
			l = new Line();			
			index = l.deserialize(byteArray, index);
			hash.put(new Short(l.id), l);
		}
	}
	
	public Line() {
		
	}

	public Line(short id, String name) {
		this.id = id;
		this.name = name;
	}
	
	/**
	 * Restores the previously stored content from the given byte array (one that has been generated previously by {@link #serialize()}).
	 * 
	 * @param byteArray byte[]-array containing serialized data for this instance
	 * @param start defines the starting point in the array
	 * @return the position where this instance's data ends
	 * @throws MobileOfflineJPException in the event data from the byte-array cannot be converted to the appropriate type
	 */
	public int deserialize(final byte[] byteArray, int start) throws MobileOfflineJPException {

		try {
			int next = 0;
			id = (short)DataConverter.getInstance ().getWORD(byteArray, start);
			// The length is one unsigned byte, so names longer than 255 encoded bytes do not round
			// trip.
			int len = DataConverter.getInstance ().getUnsignedByte(byteArray[start+2]);
			next = start+3;
			this.name = new String(byteArray, next, len,DataManager.DATA_ENCODING);
			
			next += len;
			motType = (byte) DataConverter.getInstance ().getUnsignedByte(byteArray[next]);
			// Read unsigned and cast back to byte, so the default -1, stored as 0xFF, comes back
			// as -1.
			vmIndex = (byte) DataConverter.getInstance ().getUnsignedByte(byteArray[next+1]);
			overallServiceRestrictionID = (short) DataConverter.getInstance ().getWORD(byteArray, next+2);

			return next + 4;
		} catch (Exception e) {
			
		}
		// A read past the array end, an unknown encoding or any other exception while parsing all
		// end here as a data-format error.
		throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
		
	}

	public Object getKey() {
		return new Short(this.id);
	}		
	
	/**
	 * Returns the vehicle-mode index, not motType.
	 */
	public byte getMot() {
		return vmIndex;
	}

	public int getRequiredBytes() {
		// 7 = 2 id + 1 name length + 1 motType + 1 vmIndex + 2 service restriction id. A 10-byte
		// name needs 17 bytes.
		int i = 7;
		try {
			i += name.getBytes(DataManager.DATA_ENCODING).length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return i;
	}

	/**
	 * Creates a serialized, byte-array representation of this instance.
	 * 
	 * @return byte[]-array containing all data for this instance
	 */
	public byte[] serialize() {
		int next = 0;
		final byte[] bytes = new byte[getRequiredBytes()];
				
		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(id), bytes, next);
		next+=2;
		try {
			bytes[next]= (byte)name.getBytes(DataManager.DATA_ENCODING).length;
			next++;
			DataConverter.getInstance().insertIntoArray(name.getBytes(DataManager.DATA_ENCODING), bytes, next);
			next+=name.getBytes(DataManager.DATA_ENCODING).length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		bytes[next]= motType;
		bytes[next+1]= vmIndex;

		DataConverter.getInstance().insertIntoArray(
				DataConverter.
					getInstance().
					WORDToBytes(overallServiceRestrictionID), 
					bytes, 
					next+2);

		return bytes;
	}	
	
}
