package de.rendavia.mticket.view.viewtypes

import android.app.Dialog
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import de.rendavia.mticket.view.LayoutFieldManager
import de.rendavia.mticket.view.viewtypes.choice.dialog.DialogResult
import de.rendavia.mticket.view.viewtypes.choice.dialog.ViewTypeChoiceZoneDialog

/**
 * The tariff zones of a ticket, typed into a dialog. The field's content gives how many zones
 * there are ("zones"), how many are required ("required_zones"), their input type ("zone_type")
 * and their length ("min_length", "max_length"). The value is the JSON array of the zones.
 */
class ViewTypeZone(fieldView: LayoutFieldManager) : ViewTypeDialog(fieldView) {

    private fun contentInt(key: String, default: Int): Int =
        model.contentJson.get(key)?.takeIf { it.isJsonPrimitive }?.asInt ?: default

    private fun zones(): List<String> {
        val raw = value ?: return emptyList()
        return runCatching { JsonParser.parseString(raw).asJsonArray.map { it.asString } }.getOrDefault(emptyList())
    }

    /** The label stands under the chosen zones (ViewType sets the description after onCreateView). */
    override fun getDescription(): String? = model.label

    override fun createDialog(): Dialog? {
        val zoneCount = contentInt("zones", 1)
        val dialog = ViewTypeChoiceZoneDialog(
            context,
            { result ->
                if (result is DialogResult.Positive) {
                    val array = JsonArray()
                    result.value.filter { it.isNotBlank() }.forEach { array.add(it) }
                    setValue(array.toString())
                }
            },
            model.label ?: "",
            model.contentJson.get("zone_type")?.takeIf { it.isJsonPrimitive }?.asString ?: "alphanumeric",
            contentInt("required_zones", zoneCount),
            zoneCount,
            contentInt("min_length", 1),
            contentInt("max_length", 0),
            zones(),
        )
        dialog.show()
        // The zone dialog shows itself; there is no further dialog to open.
        return null
    }

    override fun getSummaryValue(): String? = zones().takeIf { it.isNotEmpty() }?.joinToString(", ")

    override fun forceSetValue(value: String?, updateView: Boolean) {
        super.forceSetValue(value, false)
        if (updateView) {
            viewHolder?.setHeadlineText(getSummaryValue())
        }
    }

    override fun putJsonValue(json: JsonObject, ignoreLocalErrors: Boolean, onlyFavouriteEntries: Boolean) {
        val zones = zones()
        if (zones.isNotEmpty()) {
            addJsonElementToRequestBlock(json, JsonArray().apply { zones.forEach { add(it) } })
        }
    }
}
