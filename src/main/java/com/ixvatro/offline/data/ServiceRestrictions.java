package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.util.Vector;

/**
 * Load and evaluate service restrictions
 */
public class ServiceRestrictions implements IJPDataSerializable {
	/**
	 * Record layout: 2-byte id, 1-byte month count, then one 4-byte bit mask per month.
	 */
	public short id;		
	public int validity[];
	
	/**
	 * Loads multiple service restrictions and adds them directly to a given Vector.
	 * 
	 * @param byteArray
	 *            byte[]-Array containing serialized service restrictions
	 * @param start
	 *            The starting index of encoded ServiceRestrictions b.c. byte array might contain other data before start
	 * @param restrictions
	 *            The vector to store the new service restrictions in.
	 * @throws MobileOfflineJPException
	 */
	public static void loadServiceRestrictions(final byte[] byteArray, int start, final Vector restrictions) throws MobileOfflineJPException {
		ServiceRestrictions ov;
		int index = start;
		int end = byteArray.length;
		// Parses from start to the end of the array. Every record is appended in order, with no id
		// lookup.
		while (index < end) {
			ov = new ServiceRestrictions();
			index = ov.deserialize(byteArray, index);
			restrictions.addElement(ov);
		}
	}
	
	public ServiceRestrictions() {
		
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
			int next = start;
			id = (short)DataConverter.getInstance ().getWORD(byteArray, next);
			next+=2;
			int len = DataConverter.getInstance ().getUnsignedByte(byteArray[next]);
			next+=1;
			
			validity = new int[len];
			
			for(int i=0; i < len; i++){
				validity[i] = (int)DataConverter.getInstance().getDWORD(byteArray, next);
				next +=4; 
			}
			
			return next;
		} catch (Exception e) {
			
		}
		throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
		
	}

	public Object getKey() {
		return new Short(this.id);
	}
	
	public int getRequiredBytes() {
		// 3 header bytes plus 4 per month. Twelve months need 51 bytes.
		return 3 + validity.length * 4;
	}

	/**
	 * Both dates are packed as year*10000 + month*100 + day. Example: start month 1 day 15 and
	 * validation month 3 day 20 of the same year give days 5 and monthsDiff 2, so bit 5 of
	 * validity[2] decides.
	 */
	public boolean isValidOnDate (int validationDate, int startDate){
		if(validationDate-startDate < 0){
			return false;
		}
		
		int days = validationDate%100 - startDate%100;
				
		while(days > 32){
			days = days - 32;
		}
		
		int monthsDiff = ((validationDate / 100)%100) - ((startDate / 100)%100) + ((validationDate/10000) - (startDate/10000))*12;

		if(days < 0){
			days = days + 32;
			monthsDiff--;
		}

		// A validation date in a month beyond the stored masks counts as not valid.
		if(monthsDiff >= this.validity.length){
			return false;
		}

		int bitToCheck = 1 << days;

		// one validity entry per month, one bit per day
		return ((this.validity[monthsDiff] & bitToCheck) > 0);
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
		bytes[next]=(byte)validity.length;
		next+=1;

		for(int i=0; i < validity.length; i++){
			DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(validity[i]), bytes, next);
			next+=4;
		}

		return bytes;
	}	
	
	public String toString(){
		String s = "";
		for(int i=0;i<this.validity.length; i++){
			s+=Integer.toBinaryString(this.validity[i]);
			if(i < this.validity.length-1){
				s+=", ";
			}
		}
		return s;
	}

	
		
	
}
