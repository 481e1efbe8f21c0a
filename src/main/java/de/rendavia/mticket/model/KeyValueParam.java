/*
 * An immutable key and value pair naming one parameter of a log message; both are kept as given,
 * null included.
 */
package de.rendavia.mticket.model;

/**
 * One parameter of a log message.
 */
public class KeyValueParam {
    private final String key;
    private final String value;

    public KeyValueParam(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
