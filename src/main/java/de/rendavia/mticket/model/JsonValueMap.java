package de.rendavia.mticket.model;

import java.util.HashMap;

/**
 * A JSON object as plain values: strings, numbers, booleans, lists and nested maps.
 */
public class JsonValueMap extends HashMap<String, Object> {
}
