/*
 * Picks the Correction subclass from the object's "type" member and lets Gson read the object as
 * that class.
 */
package de.rendavia.mticket.gson.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rendavia.mticket.model.price.Correction;
import de.rendavia.mticket.model.price.DateCorrection;
import de.rendavia.mticket.model.price.SubProductCorrection;

import java.lang.reflect.Type;

/**
 * A correction of type "date" corrects a date, every other one a sub product.
 */
public class CorrectionDeserializer implements JsonDeserializer<Correction> {

    @Override
    public Correction deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Anything but a JSON object, such as an array or a JSON null, yields null instead of a
        // correction.
        if (json == null || !json.isJsonObject()) {
            return null;
        }
        final JsonObject object = json.getAsJsonObject();
        // The match is exact and case-sensitive: "date" gives DateCorrection, while "Date",
        // another type or a missing type gives SubProductCorrection.
        final boolean date = object.has("type") && "date".equals(object.get("type").getAsString());
        // The concrete class is passed so Gson fills that subclass's fields rather than asking for
        // a Correction again.
        return context.deserialize(json, date ? DateCorrection.class : SubProductCorrection.class);
    }
}
