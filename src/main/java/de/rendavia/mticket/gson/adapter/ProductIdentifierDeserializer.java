/*
 * Reads a ProductIdentifier from its JSON object, or from a JSON string holding that object's
 * text. The "type", "service" and "id" members are taken as strings.
 */
package de.rendavia.mticket.gson.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rendavia.mticket.model.product.ProductIdentifier;

import java.lang.reflect.Type;

/**
 * A product identifier from its object {type, service, id}, or from that object's JSON text as
 * stored in bundles and tables.
 */
public class ProductIdentifierDeserializer implements JsonDeserializer<ProductIdentifier> {

    @Override
    public ProductIdentifier deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        // A string holding the text {"type":"a","service":"b","id":"7"} is parsed first. Text that
        // is not a JSON object makes the parser or getAsJsonObject throw.
        final JsonObject object = json.isJsonPrimitive()
                ? JsonParser.parseString(json.getAsString()).getAsJsonObject()
                : json.getAsJsonObject();
        return new ProductIdentifier(string(object, "type"), string(object, "service"), string(object, "id"));
    }

    private static String string(JsonObject object, String key) {
        // A missing or JSON null member gives null. A number member is turned into its text, so an
        // id of 7 gives "7".
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }
}
