/*
 * Describes one indexed entry whose name can be reassigned; value is Any?, so Gson fills it with
 * its default mapping, such as a Double for a JSON number.
 */
package de.norlalin.htd.android.lib.sachsen.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Item (

	@SerializedName("index") val index : Int,
	@SerializedName("name") var name : String,
	@SerializedName("value") val value : Any?,
	@SerializedName("priceTag") val priceTag : String? = null,
	@SerializedName("subtext") val subtext : String? = null,
	@SerializedName("hintTextMissingTravelers") val hintTextMissingTravelers : String? = null,
	@SerializedName("defaultValidSelection") val defaultValidSelection : List<Int>? = null
) : Serializable
