package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;

/**
 * 
 * Represents an ODV (Origin, Destination, Via) entity.
 * 
 */
public abstract class Odv implements IJPDataSerializable {
	
	/**
	 * All fields stay at -1, and name at null, until a subclass sets them or deserializes.
	 */
	public int id = -1;
	public String name = null;
	
	public short placeId = -1;
	
	public int realX = -1;
	public int realY = -1;
	
	/**
	 * Restores the previously stored content from the given byte array (one
	 * that has been generated previously by {@link #serialize()}).
	 * 
	 * @param byteArray byte[]-array containing serialized data for this
	 * instance
	 * @param start defines the starting point in the array
	 * @return the position where this instance's data ends
	 * @throws MobileOfflineJPException if the byte array contains corrupted or invalid data
	 */
	public abstract int deserialize(final byte[] byteArray, final int start)
			throws MobileOfflineJPException;

	/**
	 * Creates a serialized, byte-array representation of this instance.
	 * 
	 * @return byte[]-array containing all data for this instance
	 */
	public abstract byte[] serialize();

	/**
	 * @return a number that specifies how much bytes should be allocated to
	 * store the serialized version of this instance
	 */
	public abstract int getRequiredBytes();
	
	/**
	 * Builds request parameters for a coordinate; %3A is a URL-encoded colon. Example: junction
	 * "origin", realX 100, realY 200 and place "5" give
	 * type_origin=coord&name_origin=100%3A200%3A5.
	 */
	public String toParameterString(String junctionIdentifier, String placeNumberIdentifier){
		String s="";
		s+="type_"+junctionIdentifier+"=coord";
		s+="&";
		s+="name_"+junctionIdentifier+"=" + this.realX +"%3A"+this.realY+"%3A"+placeNumberIdentifier;
		return s;
	}

	
	@Override
	public String toString() {
		return "Odv [id=" + id + ", name=" + name + ", placeId=" + placeId + ", realX=" + realX + ", realY=" + realY + "]";
	}
	
}
