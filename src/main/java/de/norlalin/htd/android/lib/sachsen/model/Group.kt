/*
 * Holds a group's items, input items, optional input constraints and ticket collections, filled by
 * Gson and passed around through Java serialization.
 */
package de.norlalin.htd.android.lib.sachsen.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Only ticketCollections is a var, so it can be replaced after parsing; serializing a Group needs
 * every nested type to be Serializable too.
 */
data class Group (

	@SerializedName("groupId") val groupId : Int,
	@SerializedName("name") val name : String?,
	@SerializedName("groupType") val groupType : String,
	@SerializedName("items") val items : List<Item>,
	@SerializedName("forUserSelection") val forUserSelection : Boolean,
	@SerializedName("inputItems") val inputItems : List<InputItem>,
	@SerializedName("inputConstraints") val inputConstraints : InputConstraint?,
	@SerializedName("ticketCollections") var ticketCollections : List<TicketCollection>
) : Serializable
