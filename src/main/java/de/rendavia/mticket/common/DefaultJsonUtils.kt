/*
 * Holds one shared kotlinx.serialization Json that writes default property values, and parses text
 * into a JsonObject with it.
 */
package de.rendavia.mticket.common

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

object DefaultJsonUtils {

    @JvmStatic
    val json = Json {
        encodeDefaults = true
    }

    @JvmStatic
    fun stringToKotlinJsonObject(str: String): JsonObject {
        return json.decodeFromString<JsonObject>(str)
    }
}
