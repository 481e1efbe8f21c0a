package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * Record layout: 2-byte id, 1-byte contentType, 1-byte text length, then the text bytes in
 * DataManager.DATA_ENCODING. Unlike Line, the type comes before the length.
 */
public class Note implements IJPDataSerializable {
	public short id;
	public String text;
		public byte contentType = 0;
		public static final int TYPE_GENERIC = 0;
		public static final int TYPE_TRAIN_NAME =1;
		public static final int TYPE_PHONE_NUMBER_AST =2;
		public static final int TYPE_BICYCLE_REGULATION =3;
		public static final int TYPE_TRACK_USAGE =4;
		
	/**
	 * Loads multiple notes and adds them directly to a given Hashtable.
	 * 
	 * @param hash The Hashtable to store the notes in.
	 * @param byteArray byte[]-Array containing serialized notes
	 * @throws MobileOfflineJPException
	 */
	public static Note loadNotes(final Hashtable hash, final byte[] byteArray,Short filter) throws MobileOfflineJPException {
		Note n;
		int index = 0;
		int end = byteArray.length;
		
		while (index < end) {
			n = new Note();			
			index = n.deserialize(byteArray, index);
			// Non-matching records are still parsed, because their length is needed to reach the
			// next record.
			if( (filter != null) && (filter.shortValue() != n.id) ){
				continue;
			}
			
			// With a filter, the match is returned without being put into hash. Without one, every
			// note is stored and null is returned.
			if(filter != null){
				return n; 
			// return note that matches filter
			}else{
				hash.put(new Short(n.id), n);
			}
		}
		// return nothing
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
			contentType = (byte)DataConverter.getInstance ().getUnsignedByte(byteArray[start+2]);
			
			// The length is one unsigned byte, so text over 255 encoded bytes does not round trip.
			int  len = DataConverter.getInstance ().getUnsignedByte(byteArray[start+3]);
		
			next = start+4;
			this.text = new String(DataConverter.getInstance ().getSubArray(byteArray, next, len),DataManager.DATA_ENCODING);
			
			return next+len;
		} catch (Exception e) {
			
		}
		throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
		
	}

	public Object getKey() {
		return new Short(this.id);
	}
		
	
	
	public int getRequiredBytes() {
		// 4 header bytes plus the text. A 20-byte text needs 24 bytes.
		int i = 4;
		try {
			i += text.getBytes(DataManager.DATA_ENCODING).length;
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
		
		bytes[next]= contentType;
		try {
			next++;
			bytes[next]= (byte)text.getBytes(DataManager.DATA_ENCODING).length;
			next++;
			DataConverter.getInstance().insertIntoArray(text.getBytes(DataManager.DATA_ENCODING), bytes, next);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
				
		

		return bytes;
	}	
	
}
