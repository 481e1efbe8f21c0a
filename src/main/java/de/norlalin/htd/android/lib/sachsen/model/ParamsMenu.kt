package de.norlalin.htd.android.lib.sachsen.model

import com.google.gson.annotations.SerializedName

/**
 * A menu containing possible parameter values for a ticket offer
 */
data class ParamsMenu(
    /**
     * Bindings that define the roles of the output params
     */
    @SerializedName("outputBindings") val outputBindings: List<OutputBinding>,

    /**
     * List of composite fields which can be navigated in sympathy with 'selection' and 'rawSelection'
     */
    @SerializedName("groups") val groups: List<Group>,

    /**
     * List of composite fields which can be navigated in sympathy with 'groups' and 'rawSelection'
     */
    @SerializedName("selections") val selections: List<Selection>,

    /**
     * List of composite field options which can be navigated in sympathy with 'groups' and 'selection'
     */
    @SerializedName("rawSelections") val rawSelections: List<Selection>,

    /**
     * Error message if an error occurred
     */
    @SerializedName("errorMessage") val errorMessage: String?,

    /**
     * List of composite fields which cannot be navigated
     */
    @SerializedName("rawGroups") val rawGroups: List<Group>,
)
