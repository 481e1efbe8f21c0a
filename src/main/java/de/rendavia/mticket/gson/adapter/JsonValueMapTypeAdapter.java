/*
 * Converts a JSON object into a JsonValueMap of plain Java values and writes such a map back
 * through Gson's map handling. deserialize hands the object to toMap, which calls toValue for
 * every member. toValue calls toMap again for nested objects and calls itself for array items, so
 * nesting of any depth is walked recursively.
 */
package de.rendavia.mticket.gson.adapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.rendavia.mticket.model.JsonValueMap;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads a JSON object into plain values: strings, booleans, numbers (whole ones as Long, others
 * as Double), lists and nested maps.
 */
public class JsonValueMapTypeAdapter implements JsonDeserializer<JsonValueMap>, JsonSerializer<JsonValueMap> {

    @Override
    public JsonValueMap deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Arrays, primitives and JSON null at the top level give null rather than a map.
        return json != null && json.isJsonObject() ? toMap(json.getAsJsonObject()) : null;
    }

    @Override
    public JsonElement serialize(JsonValueMap src, Type typeOfSrc, JsonSerializationContext context) {
        // Serializing under Map.class instead of the value's own type keeps Gson from handing the
        // map back to a serializer for JsonValueMap.
        return context.serialize(src, Map.class);
    }

    private static JsonValueMap toMap(JsonObject object) {
        final JsonValueMap map = new JsonValueMap();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            // Members are put in the object's order of iteration; a JSON null member is stored as
            // its key with a null value.
            map.put(entry.getKey(), toValue(entry.getValue()));
        }
        return map;
    }

    private static Object toValue(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            return toMap(element.getAsJsonObject());
        }
        if (element.isJsonArray()) {
            final JsonArray array = element.getAsJsonArray();
            // Array items keep their order, and a JSON null item becomes a null element.
            final List<Object> list = new ArrayList<>(array.size());
            for (JsonElement item : array) {
                list.add(toValue(item));
            }
            return list;
        }
        final JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            final double value = primitive.getAsDouble();
            // A number equal to its own rounding is whole, so 3.0 gives Long 3 while 2.5 stays
            // Double 2.5. NaN never equals its rounding, and the infinity check keeps infinite
            // values as Double.
            return value == Math.rint(value) && !Double.isInfinite(value) ? (Object) primitive.getAsLong() : (Object) value;
        }
        // What remains is a string primitive, returned as its text.
        return primitive.getAsString();
    }
}
