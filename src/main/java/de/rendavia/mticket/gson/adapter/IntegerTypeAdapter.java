/*
 * Streams Integer values for Gson. It writes them as JSON numbers or null, and reads them from
 * numbers, numeric strings or null.
 */
package de.rendavia.mticket.gson.adapter;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Integers that the server may also send as strings; an empty or unreadable string is null.
 */
public class IntegerTypeAdapter extends TypeAdapter<Integer> {

    @Override
    public void write(JsonWriter out, Integer value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(value);
        }
    }

    @Override
    public Integer read(JsonReader in) throws IOException {
        final JsonToken token = in.peek();
        if (token == JsonToken.NULL) {
            // The null token must be consumed so the reader moves on to the next value.
            in.nextNull();
            return null;
        }
        if (token == JsonToken.STRING) {
            final String text = in.nextString().trim();
            try {
                // The trimmed text is parsed as a decimal int, so " 42 " gives 42, while "4.2",
                // "abc" or a value past the int range gives null.
                return text.isEmpty() ? null : Integer.valueOf(text);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // Any other token is read with nextLong and cast to int; a token that is neither a number
        // nor a numeric string makes nextLong throw.
        return (int) in.nextLong();
    }
}
