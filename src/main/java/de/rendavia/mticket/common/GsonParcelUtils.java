/*
 * Stores a JsonElement in a Parcel as one string and parses it back. A null element travels as a
 * null string and reads back as null.
 */
package de.rendavia.mticket.common;

import android.os.Parcel;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * JSON values in a Parcel, written as their text.
 */
public final class GsonParcelUtils {

    private GsonParcelUtils() {
    }

    public static void writeToParcel(final JsonElement element, final Parcel dest) {
        dest.writeString(element == null ? null : element.toString());
    }

    public static JsonElement readFromParcel(final Parcel in) {
        final String json = in.readString();
        // The read has to happen at the same parcel position that writeToParcel wrote to.
        // Malformed text makes Gson's parser throw.
        return json == null ? null : JsonParser.parseString(json);
    }
}
