/*
 * Holds a transit stop record and converts it to and from a packed byte layout: a 4-byte id, a
 * 1-byte name length, the name bytes in DataManager.DATA_ENCODING, a 2-byte place id, a 2-byte
 * line count followed by 2 bytes per serving line, then 4-byte realX and realY. serialize sizes
 * its buffer with getRequiredBytes and writes the fields in the same order that deserialize reads
 * them, so all three must change together. loadStops walks a buffer of back-to-back records by
 * passing each deserialize return value into the next call.
 */
package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class Stop extends Odv {

    /** Used to store ids of lines that go through this stop. */
    public short[] servingLines = new short[0];

    /** Adds a line which (also) goes through this stop. */
    public void addServingLine(short aLine) {
        // Grows the array by one on each call and copies the old ids across; duplicates are not
        // checked, so adding the same line twice stores it twice.
        short[] newServingLines = new short[servingLines.length + 1];
        for (int i = 0; i < servingLines.length; i++) {
            newServingLines[i] = servingLines[i];
        }
        newServingLines[servingLines.length] = aLine;
        servingLines = newServingLines;
    }

    /** Returns true if given line goes through this stop. */
    public boolean isServedByLine(short aLine) {
        // Linear scan over the ids; with no serving lines it returns false.
        for (int i = 0; i < servingLines.length; i++) {
            if (servingLines[i] == aLine) {
                return true;
            }
        }
        return false;
    }

    public Object getKey() {
        return new Integer(id);
    }

    /**
     * Reads one record starting at aPos and returns the offset just past it, so the caller can
     * read the next record from there. Any exception, such as running past the end of a truncated
     * array or an unknown encoding, is turned into a data-format error.
     */
    public int deserialize(byte[] somData, int aPos) throws MobileOfflineJPException {
        try {
            id = (int)DataConverter.getInstance().getDWORD(somData, aPos);
            aPos+=4;
            // The length byte is read unsigned, so names of 0 to 255 encoded bytes round-trip.
            int nChars = DataConverter.getInstance().getUnsignedByte(somData[aPos++]);
            name = new String(somData, aPos, nChars, DataManager.DATA_ENCODING);
            aPos+=nChars;
            placeId = (short)DataConverter.getInstance().getWORD(somData, aPos);
            aPos+=2;
            // The count is an unsigned word, so it can be 0 to 65535, and each line id that
            // follows takes two bytes.
            int nServingLines = DataConverter.getInstance().getWORD(somData, aPos);
            aPos+=2;
            servingLines = new short[nServingLines];
            for (int i = 0; i < nServingLines; i++) {
                servingLines[i] = (short)DataConverter.getInstance().getWORD(somData, aPos);
                aPos+=2;
            }
            realX = (int)DataConverter.getInstance().getDWORD(somData, aPos);
            aPos+=4;
            realY = (int)DataConverter.getInstance().getDWORD(somData, aPos);
            aPos+=4;
            return aPos;

        } catch (Exception e) {
            throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
        }
    }

    public int getRequiredBytes() {
        // 17 fixed bytes, plus two per serving line, plus the encoded name. Example: a two-byte
        // name and three lines give 17 + 6 + 2 = 25 bytes.
        int res = 4 + 1 + 2 + 2 + (servingLines.length * 2) + 4 + 4;
        try {
            res += name.getBytes(DataManager.DATA_ENCODING).length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return res;
    }

    public byte[] serialize() {
        int offset = 0;
        byte[] res = new byte[getRequiredBytes()];
        // write id
        DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(id), res, offset);
        offset+=4;
        // write name
        try {
            // The length is measured in encoded bytes, not characters, which matches what
            // deserialize passes to the String constructor.
            res[offset] = (byte)name.getBytes(DataManager.DATA_ENCODING).length;
            offset++;
            DataConverter.getInstance().insertIntoArray(name.getBytes(DataManager.DATA_ENCODING), res, offset);
            offset+=name.getBytes(DataManager.DATA_ENCODING).length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // write placeId
        DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(placeId), res, offset);
        offset+=2;
        // write servingLines
        DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(servingLines.length), res, offset);
        offset+=2;
        for (int i = 0; i < servingLines.length; i++) {
            DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(servingLines[i]), res, offset);
            offset+=2;
        }
        DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(realX), res, offset);
        offset+=4;
        DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(realY), res, offset);
        offset+=4;
        return res;
    }

    /**
     * Each iteration consumes exactly one record, and the loop ends when the position reaches the
     * array length. A later record with the same id replaces the earlier one in the table.
     */
    public static void loadStops(Hashtable aStops, byte[] bytesRead) throws MobileOfflineJPException {
        int deserializePos = 0;
        // extract Stop objects from bytesRead data
        while (deserializePos < bytesRead.length) {
            Stop stop = new Stop();
            deserializePos = stop.deserialize(bytesRead, deserializePos);
            aStops.put(new Integer(stop.id), stop);
        }
    }

    public Stop() {
        super();
    }

    /**
     * Serving lines start empty here, and realX and realY are not set.
     */
    public Stop(int anId, String aName, short aPlaceId) {
        id = anId;
        name = aName;
        placeId = aPlaceId;
    }

    public String toParameterString(String anURLPrefix, String linePrefix){
        String paramString = "";
        // Example: prefix "orig" and id 42 give type_orig=stop&name_orig=42, so the id is sent
        // rather than the name.
        paramString += "type_" +anURLPrefix+"=stop";
        paramString += "&";
        paramString += "name_" +anURLPrefix+"=" +id;
        return paramString;
    }
}
