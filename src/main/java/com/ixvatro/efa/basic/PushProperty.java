/*
 * Holds push IDs, a key and a threshold, and renders the threshold as a JSON array with one time
 * interval.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushProperty implements Serializable {
    private ArrayList<String> pushIDs;
    private String key;

    /**
     * -1 until setThreshold is called; written as the interval's Threshold value.
     */
    private int threshold = -1;

    public PushProperty() {}

    public PushProperty(ArrayList<String> pushIDs, String key) {
        this.pushIDs = pushIDs;
        this.key = key;
    }

    public ArrayList<String> getPushIDs() {
        return this.pushIDs;
    }

    public String getKey() {
        return this.key;
    }

    /**
     * Builds one interval running from "0000" to "2359", so the threshold is its only varying
     * value. Any exception is printed and the method returns null, which callers must handle.
     */
    public JSONArray getTimeIntervalsAsJSONArray() {
        try {
            JSONObject interval = new JSONObject();
            interval.put("From", "0000");
            interval.put("To", "2359");
            interval.put("Threshold", this.threshold);
            interval.put("DaysOfWeek", "127");

            JSONArray intervals = new JSONArray();
            intervals.put(interval);

            return intervals;
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        return null;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }
}
