package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Record layout: 2-byte id, 1-byte name length, name bytes, 1-byte stop count, then 5 bytes per
 * assigned stop (4-byte stop id, 1-byte walk time).
 */
public class POI extends Odv {

	public Vector assignedStops = new Vector();
	
	public int omc = -1;

    /**
     * Loads multiple POIs and adds them directly to a given Hashtable.
     * 
     * @param hash The Hashtable to store the new POIs in.
     * @param byteArray byte[]-Array containing serialized POIs
     * @throws MobileOfflineJPException
     */
    public static void loadPOIs(final Hashtable hash, final byte[] byteArray) throws MobileOfflineJPException {
        POI p;
        int index = 0;
        int end = byteArray.length;
        while (index < end) {
            p = new POI();          
            index = p.deserialize(byteArray, index);
            // Only the low 16 bits of the int id are serialized, so the key here is a Short, while
            // getKey returns an Integer.
            hash.put(new Short((short)p.id), p);
        }
    }
	
	public POI() {
		
	}

	public POI(short id, String name) {
		this.id = id;
		this.name = name;
	}
	
	public void addAssignedStop (int stopID, byte walkTime){
		AssignedStop as = new AssignedStop();
		as.stopID = stopID;
		as.walkTime = walkTime;
		assignedStops.addElement(as);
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
			int len = DataConverter.getInstance ().getUnsignedByte(byteArray[start+2]);
			next = start+3;
			this.name = new String(byteArray, next, len,DataManager.DATA_ENCODING);
			
			next += len;
			
			int count = DataConverter.getInstance ().getUnsignedByte(byteArray[next]);
			next++;
			AssignedStop as;
			// Cleared first so that a reused instance does not keep stops from an earlier read.
			assignedStops.removeAllElements();
			
			for(int i = 0; i < count; i++) {
				as = new AssignedStop();
				as.stopID = (int)DataConverter.getInstance().getDWORD(byteArray, next);
				as.walkTime = (byte)DataConverter.getInstance().getUnsignedByte(byteArray[next+4]);
				next += 5;
				assignedStops.addElement(as);
			}
			return next;
		} catch (Exception e) {
			e.printStackTrace();
		}
		throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
		
	}

	public Object getKey() {
		return new Integer(this.id);
	}
	
	public int getRequiredBytes() {
		// 4 = 2 id + 1 name length + 1 stop count. A 10-byte name with two stops needs 4 + 10 + 10
		// = 24 bytes.
		int i = 4+assignedStops.size()*5;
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
				
		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes((short)id), bytes, next);
		next+=2;
		try {
			bytes[next]= (byte)name.getBytes(DataManager.DATA_ENCODING).length;
			next++;
			DataConverter.getInstance().insertIntoArray(name.getBytes(DataManager.DATA_ENCODING), bytes, next);
			next+=name.getBytes(DataManager.DATA_ENCODING).length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// The stop count is a single byte, so more than 255 stops do not round trip.
		bytes[next]=(byte)assignedStops.size();
		next++;
		
		for(int i=0; i < assignedStops.size(); i++){
			AssignedStop as = (AssignedStop)assignedStops.elementAt(i);
			DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(as.stopID), bytes, next);
			bytes[next+4] =  as.walkTime;
			next += 5;
		}

		return bytes;
	}		
	
	public class AssignedStop{
		public int stopID;
		public byte walkTime;
	}
	
	/**
	 * Replaces the coordinate form with a POI id reference, and placeNumberIdentifier is not used.
	 * Example: id 12 and omc 3 give name_<junction>=12%3A3%3A-1.
	 */
	public String toParameterString(String junctionIdentifier, String placeNumberIdentifier){
		String s="";
		s+="type_"+junctionIdentifier+"=poiID";				
		s+="&";
		s+="name_"+junctionIdentifier+"=" + this.id +"%3A"+this.omc+"%3A-1";				
		return s;
	}
	
	
	
}
