package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * Record layout: 2-byte id, 1-byte name length, then the name bytes in DataManager.DATA_ENCODING.
 * No fields follow, so the record ends right after the name.
 */
public class Place implements IJPDataSerializable {
	
	public short id;
	public String name;
	
	
	/**
	 * Loads multiple places and adds them directly to a given Hashtable.
	 * Without a filter, every place is added to the hashtable.
	 * With a filter, only the first matching place is added and returned.
	 * 
	 * @param hash The Hashtable to store the new places in.
	 * @param byteArray byte[]-Array containing serialized places
	 * @param filterID ID of the place to look for, or null to load all places
	 * @return the matching Place instance, or null if none found or no filter applied
	 * @throws MobileOfflineJPException
	 */
	public static Place loadPlaces(final Hashtable hash, final byte[] byteArray, Short filterID) throws MobileOfflineJPException {
		Place p;
		int index = 0;
		int end = byteArray.length;
		
		// Records before the match are parsed anyway, because each name length decides where the
		// next record starts. An empty array returns null.
		while (index < end) {
			p = new Place();			
			index = p.deserialize(byteArray, index);
			
			if( (filterID != null) && (filterID.shortValue() != p.id) ){
				continue;
			}

			// With a filter, the match is stored in hash as well as returned, unlike
			// Note.loadNotes.
			hash.put(new Short(p.id), p);

			if(filterID != null){
				// for a filter, the first matching result is returned, null returned means none found.
				return p;
			}
		}
		
		return null;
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
			// The length is one unsigned byte, so names can be at most 255 encoded bytes.
			int len = DataConverter.getInstance ().getUnsignedByte(byteArray[start+2]);
			next = start+3;
			this.name = new String(byteArray, next, len, DataManager.DATA_ENCODING);
			
			return next+len;
		} catch (Exception e) {
			
		}
		throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
		
	}

	public Object getKey() {
		return new Short(this.id);
	}		
	
	public int getRequiredBytes() {
		// 3 header bytes plus the name. A 6-byte name needs 9 bytes.
		int i = 3;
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
		

		return bytes;
	}	

	
}
