package de.norlalin.htd.android.lib.sachsen.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * List of basic required fields
 */
data class RequiredInfo(
    /**
     * True if this field is required
     */
    @SerializedName("name")
    var name: Boolean,

    /**
     * True if this field is required
     */
    @SerializedName("birthDate")
    var birthDate: Boolean,
) : Serializable
