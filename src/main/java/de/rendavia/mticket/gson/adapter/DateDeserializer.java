/*
 * Turns JSON numbers or ISO-8601 texts into java.util.Date and writes dates back as epoch
 * milliseconds. Texts are tried first as an offset date-time, then as an instant, then as a local
 * date-time placed in the zone that zone() picks from the active backend.
 */
package de.rendavia.mticket.gson.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;

import java.lang.reflect.Type;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * Dates are written as milliseconds since the epoch. They are read from such numbers, or from
 * ISO texts; a text without offset is a local time of the backend's time zone.
 */
public class DateDeserializer implements JsonDeserializer<Date>, JsonSerializer<Date> {

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // A missing or JSON null value gives null.
        if (json == null || json.isJsonNull()) {
            return null;
        }
        // A JSON object or array makes getAsJsonPrimitive throw, so only primitives get past here.
        final JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isNumber()) {
            // A number is taken as milliseconds since the epoch: 0 is the epoch itself, and 1000
            // is one second after it.
            return new Date(primitive.getAsLong());
        }
        final String text = primitive.getAsString().trim();
        // A text that is blank after trimming counts as no date.
        if (text.isEmpty()) {
            return null;
        }
        try {
            return Date.from(OffsetDateTime.parse(text).toInstant());
        } catch (DateTimeParseException e) {
            try {
                return Date.from(Instant.parse(text));
            } catch (DateTimeParseException e2) {
                // A space between date and time becomes the 'T' that ISO needs, so text in the
                // form "yyyy-MM-dd HH:mm:ss" parses too. When this last parse also fails, its
                // DateTimeParseException reaches the caller.
                return Date.from(LocalDateTime.parse(text.replace(' ', 'T')).atZone(zone()).toInstant());
            }
        }
    }

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.getTime());
    }

    /**
     * The active backend's time zone, or the device's default zone when no backend is active yet.
     */
    private static ZoneId zone() {
        final Backend backend = BackendManager.getActiveBackendOrNull();
        return backend == null ? ZoneId.systemDefault() : backend.getTimeZone().toZoneId();
    }
}
