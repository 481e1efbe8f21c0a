package de.norlalin.htd.android.lib.sachsen.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Represents an item in an iterable list of the params menu
 */
data class Selection(

    /**
     * True if this is an iterable element with a value per position according to length
     */
    @SerializedName("toIterate") val toIterate: Boolean,

    /**
     * Number of set items
     */
    @SerializedName("numberIterations") var numberIterations: Int?,

    /**
     * Default selection for this element
     */
    @SerializedName("defaultSelection") val defSelection: List<Int>?,


    /**
     * Binding parameter
     */
    @SerializedName("binding") val binding: String,

    /**
     * Reference to the offer
     */
    @SerializedName("offerReference") val offerReference: Int?,

    /**
     * Value in this selection can be a ref to the group with this index
     */
    @SerializedName("groups") val groups: List<Int>,

    /**
     * Values in this selection  are the valid ones
     */
    @SerializedName("validSelections") val validSelections: List<List<Int>>
) : Serializable {

    /**
     * Equality looks only at toIterate and binding. Iteration count, defaults, offer reference,
     * groups and valid selections are ignored, so two selections that differ only there compare
     * equal and collapse in sets or map keys.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != Selection::class.java) return false

        other as Selection

        if (toIterate != other.toIterate) return false
        if (binding != other.binding) return false

        return true
    }

    /**
     * Hashes exactly the two fields that equals compares, so equal selections always share a hash
     * code.
     */
    override fun hashCode(): Int {
        var result = toIterate.hashCode()
        result = 31 * result + binding.hashCode()
        return result
    }
}
