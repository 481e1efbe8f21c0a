package de.rendavia.mticket.gson;

import com.google.gson.JsonObject;

/**
 * Small helpers for reading values from Gson trees.
 */
public final class GsonHelper {

    private GsonHelper() {
    }

    /**
     * @return the string value of key, or null if the object lacks the key or holds JSON null
     */
    public static String getString(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }
}
