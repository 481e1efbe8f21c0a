package de.norlalin.htd.android.lib.sachsen.model

import com.google.gson.annotations.SerializedName

/**
 * A binding that defines the role of an outputParam
 */
data class OutputBinding(
    /**
     * Defines the required role of the binding
     */
    @SerializedName("bindingRole") val bindingRole: String,

    /**
     * List of possible bindings to the role
     */
    @SerializedName("outputBindings") val outputBindings: List<Bindings>
)
