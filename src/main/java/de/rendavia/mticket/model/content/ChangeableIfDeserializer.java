/*
 * Turns JSON into a ChangeableIf: anything that is not an object, or an object whose "type" is
 * missing or JSON null, becomes always changeable; otherwise the type text is kept, so only
 * "never" makes the field read-only.
 */
package de.rendavia.mticket.model.content;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class ChangeableIfDeserializer implements JsonDeserializer<ChangeableIf> {

    @Override
    public ChangeableIf deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json == null || !json.isJsonObject()) {
            return new ChangeableIfAlways();
        }
        final JsonObject object = json.getAsJsonObject();
        return object.has("type") && !object.get("type").isJsonNull()
                ? new ChangeableIf(object.get("type").getAsString())
                : new ChangeableIfAlways();
    }
}
