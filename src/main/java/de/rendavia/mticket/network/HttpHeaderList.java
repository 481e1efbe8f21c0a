/*
 * Stores HTTP headers in an Android Bundle, with one string per header name, so they can be
 * carried wherever a Bundle is needed and read back by name.
 */
package de.rendavia.mticket.network;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

public class HttpHeaderList {

    private Bundle mBundle;

    public HttpHeaderList(Map<String, List<String>> headers) {
        mBundle = new Bundle(headers.size());
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            // Joins several values for one header with ", " and then drops the trailing separator.
            // For example, ["a", "b"] becomes "a, b", and an empty list stays "".
            String value = "";
            for (String v : entry.getValue()) {
                value += v + ", ";
            }
            if (value.endsWith(", ")) {
                value = value.substring(0, value.length() - 2);
            }
            mBundle.putString(entry.getKey(), value);
        }
    }

    public HttpHeaderList(Bundle bundle) {
        // Copies the incoming bundle, so keys later added to or removed from the caller's bundle
        // do not show up here.
        mBundle = new Bundle(bundle);
    }

    public boolean contains(String key) {
        return mBundle.containsKey(key);
    }

    public String get(String key) {
        return mBundle.getString(key);
    }

    public Bundle getAsBundle() {
        return mBundle;
    }

    @Override
    public String toString() {
        String str = "";
        for (String key : mBundle.keySet()) {
            str += key + ": " + mBundle.getString(key) + "\n";
        }
        return str;
    }

}
