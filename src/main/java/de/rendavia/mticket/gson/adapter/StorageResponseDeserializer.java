/*
 * Builds a StorageResponse by hand from the storages array, and reads each entry of the errors
 * array through Gson as a StorageError. Storages and their items keep the order of their arrays.
 */
package de.rendavia.mticket.gson.adapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rendavia.mticket.model.storage.Storage;
import de.rendavia.mticket.model.storage.StorageError;
import de.rendavia.mticket.model.storage.StorageItem;
import de.rendavia.mticket.model.storage.StorageResponse;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The server's storages ({"storages": [{"name", "values": [{"key", "value"}]}], "errors": [...]}).
 */
public class StorageResponseDeserializer implements JsonDeserializer<StorageResponse> {

    @Override
    public StorageResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json == null || !json.isJsonObject()) {
            return null;
        }
        final JsonObject object = json.getAsJsonObject();
        final List<Storage> storages = new ArrayList<>();
        // A missing "storages" member, or one that is not an array, leaves the list empty.
        if (object.has("storages") && object.get("storages").isJsonArray()) {
            for (JsonElement element : object.getAsJsonArray("storages")) {
                // Each storage entry must be an object; any other element makes getAsJsonObject
                // throw.
                final JsonObject storage = element.getAsJsonObject();
                final List<StorageItem> items = new ArrayList<>();
                // A storage without "values" gets an empty item list.
                final JsonArray values = storage.has("values") ? storage.getAsJsonArray("values") : new JsonArray();
                for (JsonElement value : values) {
                    final JsonObject item = value.getAsJsonObject();
                    // Every item needs "key" and "value". A missing one makes get return null, and
                    // the call on that null throws a NullPointerException that fails the whole
                    // response. The third argument is always 0.
                    items.add(new StorageItem(item.get("key").getAsString(), item.get("value").getAsString(), 0L));
                }
                // A storage without "name" fails the same way.
                storages.add(new Storage(storage.get("name").getAsString(), items));
            }
        }
        final List<StorageError> errors = new ArrayList<>();
        // Errors are read only from an array; anything else leaves the list empty.
        if (object.has("errors") && object.get("errors").isJsonArray()) {
            for (JsonElement error : object.getAsJsonArray("errors")) {
                errors.add(context.deserialize(error, StorageError.class));
            }
        }
        return new StorageResponse(storages, errors);
    }
}
