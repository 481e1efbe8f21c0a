package de.rendavia.mticket.gson

import com.google.gson.JsonObject

object GsonHelper {

    /**
     * The string value of the member, or null when the object lacks it or it is JSON null or no
     * primitive.
     */
    @JvmStatic
    fun getString(jsonObject: JsonObject, key: String): String? {
        val element = jsonObject.get(key)
        return if (element != null && element.isJsonPrimitive) element.asString else null
    }
}
