/*
 * A serializable snapshot of one tracking sample: the current action and line, connectivity,
 * position with accuracy and source, barometric altitude with an accuracy label, and its creation
 * time; toString renders it as one log line.
 */
package com.ixvatro.common.tracking;

import com.ixvatro.common.util.DateTimeHelper;

import java.io.Serializable;

public class RecordingStep implements Serializable {
    public String action = null;
    public String lineID = null;
    public boolean hasInternet = true;

    public double latitude = 0;
    public double longitude = 0;
    public float positionAccuracy = 0;
    public String positionSource = null;

    public float altitude = 0;
    public String altitudeAccuracy;

    /**
     * Set when the step is constructed, so each step carries its own creation time; the service
     * sorts and formats steps by this value.
     */
    public long timestamp = DateTimeHelper.now();

    @Override
    public String toString() {
        String str = DateTimeHelper.getDateString(timestamp, null) + " " + DateTimeHelper.getTimeString(timestamp, null);
        str += " action=" + action;
        str += " lat=" + latitude;
        str += " long=" + longitude;
        str += " acc=" + positionAccuracy;
        str += " src=" + positionSource;
        str += " alt=" + altitude;
        str += " altAcc=" + altitudeAccuracy;
        str += " lineID=" + lineID;
        str += " hasInternet=" + hasInternet;
        return str;
    }
}
