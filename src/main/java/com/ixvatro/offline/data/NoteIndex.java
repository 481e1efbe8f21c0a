package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Record layout: 2-byte id, 4-byte firstDepartureID, 2-byte sequenceNumber, 1-byte note count,
 * then 2 bytes per note id.
 */
public class NoteIndex implements IJPDataSerializable {
	public short id;
	public int firstDepartureID;
	public short sequenceNumber;
	public short[] notes;
	
	/**
	 * Starts with an empty array, so addNote, getAllNotes and serialize work before any
	 * deserialize.
	 */
	public NoteIndex (){
		notes = new short[0];
	}
	
	/**
	 * Loads multiple NoteIndices and adds them directly to a given Hashtable.
	 * 
	 * @param hash The Hashtable to store the new NoteIndices in.
	 * @param byteArray byte[]-Array containing serialized NoteIndices
	 * @throws MobileOfflineJPException
	 */
	public static void loadNoteIndices(final Hashtable hash, final byte[] byteArray) throws MobileOfflineJPException {
		NoteIndex ni;
		int index = 0;
		int end = byteArray.length;
		while (index < end) {
			ni = new NoteIndex();			
			index = ni.deserialize(byteArray, index);
			hash.put(new Short(ni.id), ni);
		}
	}

	
	
	/**
	 * Each call grows the array by one and copies all existing ids. The order of addition is kept.
	 */
	public void addNote(short note){
		short[] noteSet = notes;
		this.notes = new short[noteSet.length+1];
		for(int i=0; i < noteSet.length;i++){
			this.notes[i]=noteSet[i];
		}
		this.notes[noteSet.length]= note;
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
			firstDepartureID = (int)DataConverter.getInstance ().getDWORD(byteArray, start+2);
			sequenceNumber = (short)DataConverter.getInstance ().getWORD(byteArray, start+6);
			
			// The count is one unsigned byte, so at most 255 note ids round trip.
			int count = DataConverter.getInstance ().getUnsignedByte(byteArray[start+8]);
			short temp;
			next = start+9;
            
            notes = null;
            notes = new short[count];       

			for(int i=0; i < count; i++){
				temp = (short)DataConverter.getInstance ().getWORD(byteArray, next);
				next+=2;
				notes[i]=temp;
			}

		    return next;
		} catch (Exception e) {
			
		}
		throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
		
	}
	
	public ArrayList getAllNotes(){
		ArrayList al = new ArrayList();
		for(int i=0; i < notes.length; i++){		
			// Inserting at index 0 reverses the order: ids [4, 7] give the note for 7 first, then
			// the note for 4.
			al.add(0,DataManager.getInstance().getNote(notes[i]));
		}
		return al;
		
	}

	public Object getKey() {
		return new Short(this.id);
	}		
	
	public int getRequiredBytes() {
		// 9 header bytes plus 2 per note. Three notes need 15 bytes.
		int i = 9;
		i += notes.length*2;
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
		
		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(firstDepartureID), bytes, next);
		next+=4;

		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(sequenceNumber), bytes, next);
		next+=2;

		bytes[next]=(byte)notes.length;
		next++;
				
		for(int i=0; i < notes.length; i++){
			short n = notes[i];
			DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(n), bytes, next);
			next+=2;
		}
		

		return bytes;
	}		
}
