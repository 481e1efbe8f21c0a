/*
 * Stores a direction as a 2-byte ID, a 1-byte length and the description bytes in
 * DataManager.DATA_ENCODING. loadDirections either fills a table with every record keyed by ID,
 * or, when given m_ID, returns the first matching record without writing to the table.
 */
package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class Direction implements IJPDataSerializable {
	
	public short id;
	public String description;
	


	/**
	 * With m_ID null, every record goes into the table (a later duplicate ID replaces the earlier
	 * one) and null is returned; with m_ID set, the first match is returned, or null if none
	 * exists.
	 */
	public static Direction loadDirections(Hashtable directions, byte[] data, Short m_ID) throws MobileOfflineJPException {
		Direction d = null;
		
		int index = 0;
		// read data
		while (index < data.length) {
			d = new Direction();
			index = d.deserialize(data, index);
			if (m_ID == null || m_ID.shortValue() == d.id) {
				if (m_ID != null) return d;
				directions.put(new Short(d.id), d);
			}
		}
		
		return null;
	}


	public Direction() {
		super();
	}
	
	
	public Direction(short id, String desc) {
		super();
		this.id = id;
		this.description = desc;
	}
	
	
	/**
	 * The length byte is read unsigned (0–255); e.g. a length of 4 at index 0 takes the
	 * description from bytes 3 to 6 and returns 7.
	 */
	public int deserialize(byte[] data, int index) throws MobileOfflineJPException {
		
		DataConverter conv = DataConverter.getInstance();
		int len = 0;
		try{
			
			// id
			id = (short) conv.getWORD(data, index);
			index += 2;
			// description length
			len = conv.getUnsignedByte(data[index]); 
			index++;
			// description
			description = new String(conv.getSubArray(data, index, len), DataManager.DATA_ENCODING);
			index += len;
		}
		catch(Exception e)
		{
			throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
		}

		return index;
	}

	
	public Object getKey() {
		return new Short(id);
	}
	
	
	/**
	 * 2 ID bytes, the encoded description and 1 length byte; if the encoding is unsupported the
	 * stack trace is printed and the result is 3.
	 */
	public int getRequiredBytes() {
		int length = 2; // id
		try {
			length += description.getBytes(DataManager.DATA_ENCODING).length; 
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} 
		length++;

		return length;
	}
	
	
	public byte[] serialize() {
		DataConverter conv = DataConverter.getInstance();
		byte[] data = new byte[getRequiredBytes()];
		int index = 0;
		
		// id
		conv.insertIntoArray(conv.WORDToBytes(id), data, index); index += 2;
		
		// description
		try {
			// description length
			data[index] = (byte) description.getBytes(DataManager.DATA_ENCODING).length;
			index ++;

			// Because the length is stored in one byte, the encoded description must stay within
			// 255 bytes for deserialize to read it back.
			conv.insertIntoArray(description.getBytes(DataManager.DATA_ENCODING), data, index);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return data;
	}
}
