/*
 * Models one layout field, keeping its raw content as a Gson JsonObject and parsing it into a
 * ContentDto on demand. The companion's fromDto builds a field from a FieldDto, and toDto turns it
 * back into one. Sub-product identifiers and condition types are read from the parsed content or
 * straight from the JSON. Parcelable writes the string fields and the content JSON in one fixed
 * order, and the private constructor reads them back in that same order.
 */
package de.rendavia.mticket.model.product

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import de.rendavia.mobileservice.core.model.ContentDto
import de.rendavia.mobileservice.core.model.FieldDto
import de.rendavia.mticket.common.DefaultJsonUtils
import de.rendavia.mticket.common.GsonParcelUtils
import de.rendavia.mticket.common.GsonUtils
import de.rendavia.mticket.model.BaseModel

import kotlinx.serialization.StringFormat
import kotlinx.serialization.encodeToString

class BaseLayoutField : BaseModel, Parcelable {

    var value: Any? = null

    var type: String? = null

    var label: String? = null

    var labelHtml: String? = null
        private set

    var description: String? = null

    var name: String? = null

    var requestBlock: String? = null

    var role: String? = null
        private set

    /**
     * Starts as an empty object, so content parsing never sees a null tree.
     */
    var contentJson: JsonObject = JsonObject()
        private set

    // -- Accessors ---------------------------------------------------------------------------------------------------

    /**
     * Parses the content JSON into a [ContentDto]
     */
    val content: ContentDto
        get() {
            // Each access builds a new Gson and re-parses the whole JSON, so callers that read
            // content several times pay for each parse. The naming policy maps a property such as
            // subproductList to the key subproduct_list.
            val gson = GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create()
            return gson.fromJson(contentJson.toString(), ContentDto::class.java)
        }

    fun setContent(value: JsonObject) {
        this.contentJson = value
    }

    constructor()

    // -- Util --------------------------------------------------------------------------------------------------------

    fun hasLabelHtml(): Boolean {
        // isGraphic rejects a string made only of whitespace or control characters, so a label of
        // just spaces counts as having no HTML label.
        return labelHtml != null && TextUtils.isGraphic(labelHtml)
    }

    fun isSubProductField(): Boolean {
        // Both parts must hold: the type must be exactly "subproduct" and the content must have a
        // subproduct list.
        return KEY_TYPE_SUBPRODUCT == type && content.subproductList != null
    }

    fun getSubProductIdentifiers(): List<ProductIdentifier> {
        val resultList: MutableList<ProductIdentifier> = ArrayList()

        // Each content access below re-parses the JSON.
        if (content.subproductList != null) {
            val tmpList = content.subproductList!!
            for (lIdx in tmpList.indices) {
                val lProductMap = tmpList[lIdx]
                // Keys are ignored. Each value is converted to JSON and read back as a
                // ProductIdentifier, so two maps holding one entry each give two identifiers, in
                // list order.
                for ((_, value) in lProductMap.entries) {
                    resultList.add(
                        GsonUtils.getGson().fromJson(
                            GsonUtils.getGson().toJson(value),
                            ProductIdentifier::class.java
                        )!!
                    )
                }
            }
        }
        return resultList
    }

    /**
     * Get type of particular change of this field.
     * @return the type of the changeable condition, or null if there is none
     */
    val changeableType: String?
        get() = content.changeableif?.type

    /**
     * Gets the type of the visibility condition ("visibleif") from the content JSON.
     * @return The type, or null if there is none.
     */
    fun getVisibleType(): String? {
        // A visibleif that is missing, or is not a JSON object, leaves this null and the method
        // returns null.
        val jsonObject: JsonObject? = contentJson.get("visibleif")?.takeIf { it.isJsonObject }?.asJsonObject
        if (!GsonUtils.isNull(jsonObject)) {
            val jsonElement = jsonObject?.get("type")
            // asString expects a primitive, so a type held as an object or array throws here.
            jsonElement?.let { return it.asString }
        }
        return null
    }

    val ticketRole: String?
        get() = content.ticketRole

    override fun toString(): String {
        // Falls back from label to name to type. For example, with no label and the name "zone",
        // the result is "BaseLayoutField (zone)".
        var label = label
        if (label == null) {
            label = if (name != null) name else type
        }
        return "$TAG ($label)"
    }

    // -- Parcelable --------------------------------------------------------------------------------------------------
    private constructor(inParcel: Parcel) {
        // The reads must stay in the same order as the writes in writeToParcel, or the values land
        // in the wrong fields.
        type = inParcel.readString()
        label = inParcel.readString()
        labelHtml = inParcel.readString()
        description = inParcel.readString()
        name = inParcel.readString()
        requestBlock = inParcel.readString()
        role = inParcel.readString()
        contentJson = GsonParcelUtils.readFromParcel(inParcel).asJsonObject
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type)
        dest.writeString(label)
        dest.writeString(labelHtml)
        dest.writeString(description)
        dest.writeString(name)
        dest.writeString(requestBlock)
        dest.writeString(role)
        GsonParcelUtils.writeToParcel(contentJson, dest)
    }

    /**
     * The !! asserts make type, name and requestBlock required, so a null in any of them throws a
     * NullPointerException.
     */
    fun toDto() = FieldDto(
        type = type!!,
        label = label,
        labelHtml = labelHtml,
        description = description,
        name = name!!,
        requestBlock = requestBlock!!,
        role = role,
        content = content
    )

    companion object {

        /**
         * Log tag definition for debug purpose
         */
        const val TAG: String = "BaseLayoutField"

        // === Key definition for parsing purpose ===============================
        private const val KEY_TYPE_SUBPRODUCT = "subproduct"

        // JvmField exposes CREATOR as a static field, which is where Android looks up a
        // Parcelable's creator.
        @JvmField
        val CREATOR: Parcelable.Creator<BaseLayoutField?> = object : Parcelable.Creator<BaseLayoutField?> {
            override fun createFromParcel(inParcel: Parcel): BaseLayoutField = BaseLayoutField(inParcel)

            override fun newArray(size: Int): Array<BaseLayoutField?> = arrayOfNulls(size)
        }

        @JvmStatic
        fun fromDto(fieldDto: FieldDto): BaseLayoutField {
            val field = BaseLayoutField()
            field.type = fieldDto.type
            field.label = fieldDto.label
            field.labelHtml = fieldDto.labelHtml
            field.description = fieldDto.description
            field.name = fieldDto.name
            field.requestBlock = fieldDto.requestBlock
            field.role = fieldDto.role
            // The content is encoded to a string with kotlinx serialization and parsed back with
            // Gson. The result must be a JSON object, or asJsonObject throws.
            field.setContent(
                (DefaultJsonUtils.json as StringFormat)
                    .encodeToString(fieldDto.content)
                    .let(JsonParser::parseString)
                    .asJsonObject
            )
            return field
        }
    }
}
