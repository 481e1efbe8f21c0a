/*
 * Keeps optional integer bounds and a content type, each null when absent; @SerializedName maps
 * the hyphenated key Content-Type onto contentType.
 */
package de.norlalin.htd.android.lib.sachsen.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class InputConstraint (

	@SerializedName("minInteger") val minInteger : Int?,
	@SerializedName("maxInteger") val maxInteger : Int?,
	@SerializedName("Content-Type") val contentType : String?
) : Serializable
