/*
 * Holds an integer id and a name, read by Gson from matching JSON keys.
 */
package de.norlalin.htd.android.lib.pauswahl.startapi.model

import com.google.gson.annotations.SerializedName

data class Point(
        @SerializedName("id")
        val id: Int,
        @SerializedName("name")
        val name: String
)
