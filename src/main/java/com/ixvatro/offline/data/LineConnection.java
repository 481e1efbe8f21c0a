package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.util.Hashtable;

/**
 * Record layout: 2-byte source line id, 2-byte interchange count, then 13 bytes per interchange (2
 * target line, 4 from stop, 4 to stop, 1 time, 2 service restriction). The offsets in deserialize,
 * serialize and getRequiredBytes must agree.
 */
public class LineConnection implements IJPDataSerializable {
	public short sourceLineID;
	public Interchange[] interchanges;
	
	
	public static void loadLineConnections(final Hashtable hash, final byte[] byteArray, Short sourceID) throws MobileOfflineJPException {
		LineConnection dp;
		int index = 0;
		int end = byteArray.length;
		// Without sourceID every record is stored. With sourceID, earlier records are still parsed
		// only to step past them, and only the first match is stored before returning.
		while (index < end) {
			dp = new LineConnection();
			index = dp.deserialize(byteArray, index);
			if( (sourceID != null) && (sourceID.shortValue() != dp.sourceLineID) ){
				continue;
			}
			
			hash.put(new Short(dp.sourceLineID), dp);
			if(sourceID != null){
				return;	
			}
		}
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
			sourceLineID = (short)DataConverter.getInstance ().getWORD(byteArray, next);
			next +=2;
			
			// The count is read as a signed short. A value above 32767 turns negative, array
			// creation throws, and the catch reports a data-format error.
			int count = (short)DataConverter.getInstance ().getWORD(byteArray, next);
			next +=2;
			this.interchanges = new Interchange[count];
            
			for(int i=0; i < count; i++){
				this.interchanges[i]= new Interchange();
				this.interchanges[i].targetLineID = (short)DataConverter.getInstance ().getWORD(byteArray, next);
				this.interchanges[i].fromStopID = (int)DataConverter.getInstance ().getDWORD(byteArray, next+2);
				this.interchanges[i].toStopID = (int)DataConverter.getInstance ().getDWORD(byteArray, next+6);
				this.interchanges[i].interchangeTime = byteArray[next+10];
				this.interchanges[i].serviceRestrictionID = (short)DataConverter.getInstance ().getWORD(byteArray, next+11);
				
				next+=13;
			}
			return next;
		} catch (Exception e) {
			
		}
		throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
		
	}

	public Object getKey() {
		return new Short(this.sourceLineID);
	}		
	
	public int getRequiredBytes() {
		int i = 4;
		// Example: three interchanges need 4 + 3*13 = 43 bytes.
		i = 4+this.interchanges.length*13;
		// Interchange representation:
		//	short targetLineID, int fromStopID, int toStopID, byte interchangeTime,short servRest;		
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
				
		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(sourceLineID), bytes, next);
		next+=2;
		
		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(this.interchanges.length), bytes, next);
		next+=2;
        
		for(short i=0; i < interchanges.length; i++){
			DataConverter.getInstance().insertIntoArray(	DataConverter.getInstance().WORDToBytes(this.interchanges[i].targetLineID), bytes, next);
			DataConverter.getInstance().insertIntoArray(	DataConverter.getInstance().DWORDToBytes(this.interchanges[i].fromStopID), bytes, next+2);
			DataConverter.getInstance().insertIntoArray(	DataConverter.getInstance().DWORDToBytes(this.interchanges[i].toStopID), bytes, next+6);
			bytes[next+10] = this.interchanges[i].interchangeTime;
			DataConverter.getInstance().insertIntoArray(	DataConverter.getInstance().WORDToBytes(this.interchanges[i].serviceRestrictionID), bytes, next+11);
			next+=13;
		}
		return bytes;
	}
		
    public class Interchange {
        public short targetLineID;
        public int fromStopID;
        public int toStopID;
        public byte interchangeTime = 1;
        public short serviceRestrictionID = -1;
 }

}
