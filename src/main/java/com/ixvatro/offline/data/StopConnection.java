/*
 * Maps a source stop to the interchanges reachable from it, each a stop id paired with a line id,
 * and converts that list to and from bytes. A record is a 4-byte source stop id, a 2-byte
 * interchange count, then 6 bytes per interchange: a 4-byte stop id and a 2-byte line id.
 * loadStopConnections reads back-to-back records and keys each one by sourceStopID.
 */
package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.util.Hashtable;

public class StopConnection implements IJPDataSerializable {

    /** Represents a transfer from one line to another. */
    public class Interchange {
        public int stopID;
        public short lineID;
    }

    /** StopID of the first Stop of a transfer. */
    public int sourceStopID;
    /**
     * Null until deserialize runs or it is assigned; getRequiredBytes and serialize both read its
     * length.
     */
    public Interchange[] interchanges;

    /** Parses a byte[] and puts the deserialized StopConnections into the given table. */
    public static void loadStopConnections(Hashtable aConnections, byte[] bytesRead) throws MobileOfflineJPException {
        int deserializePos = 0;
        // extract StopConnection objects from bytesRead data
        while (deserializePos < bytesRead.length) {
            StopConnection connection = new StopConnection();
            deserializePos = connection.deserialize(bytesRead, deserializePos);
            // A later record with the same source stop replaces the earlier one.
            aConnections.put(new Integer(connection.sourceStopID), connection);
        }
    }

    public Object getKey() {
        return new Integer(sourceStopID);
    }

    public int deserialize(byte[] somData, int aPos) throws MobileOfflineJPException {
        try {
            sourceStopID = (int)DataConverter.getInstance().getDWORD(somData, aPos);
            aPos+=4;
            // The word is cast to short, so counts above 32767 become negative; the allocation
            // below then throws, and that is reported as a data-format error.
            int nInterchanges = (short)DataConverter.getInstance().getWORD(somData, aPos);
            aPos+=2;
            interchanges = new Interchange[nInterchanges];
            for (int i = 0; i < nInterchanges; i++) {
                int sId = (int)DataConverter.getInstance().getDWORD(somData, aPos);
                aPos+=4;
                short lId = (short)DataConverter.getInstance().getWORD(somData, aPos);
                aPos+=2;
                interchanges[i] = new Interchange();
                interchanges[i].stopID = sId;
                interchanges[i].lineID = lId;
            }
            return aPos;

        } catch (Exception e) {
            throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
        }
    }

    public int getRequiredBytes() {
        // Example: three interchanges need 6 + 3 × 6 = 24 bytes.
        return 4 + 2 + (interchanges.length * (4 + 2));
    }

    public byte[] serialize() {
        int offset = 0;
        byte[] res = new byte[getRequiredBytes()];
        // write id
        DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(sourceStopID), res, offset);
        offset+=4;
        // write interchanges
        DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(interchanges.length), res, offset);
        offset+=2;
        for (int i = 0; i < interchanges.length; i++) {
            DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(interchanges[i].stopID), res, offset);
            offset+=4;
            DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(interchanges[i].lineID), res, offset);
            offset+=2;
        }
        return res;
    }

    public StopConnection() {
        super();
    }
}
