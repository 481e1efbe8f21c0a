/*
 * Builds a dialog with one zone text input per zone, prefilled from the given values, and returns
 * the entered texts once every required input is valid. Inputs beyond the required count get an
 * optional hint. After show, the positive button's click listener is replaced, so a failed
 * validation keeps the dialog open. The neutral button is routed through onClick and reports a
 * Neutral result.
 */
package de.rendavia.mticket.view.viewtypes.choice.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.core.view.children

import de.rendavia.mticket.utils.ZoneSortUtils
import de.rendavia.mticket.view.edittext.zone.EosUiZoneTextInput
import de.rentero.mobile.android.R

/**
 * A dialog showing a list of zones which need to be specified
 *
 *
 * Callback must be do dealt with the list of given zones
 */
class ViewTypeChoiceZoneDialog(
    context: Context,
    callback: DialogCallback<List<String>>,
    title: String,
    type: String,
    private val numberOfRequiredZones: Int,
    numberOfZones: Int,
    minimumCharactersPerField: Int,
    maximumCharactersPerField: Int,
    prefillValues: List<String> = listOf(),
) : ViewTypeDialog<List<String>>(context, callback, title), DialogInterface.OnClickListener {
    /**
     * Holds the zone inputs in creation order; validateFields and getFieldValues both walk its
     * children, so required-ness follows child position.
     */
    private val zoneList: LinearLayout

    init {
        val view =
            View.inflate(context, R.layout.eos_ms_dialog_zones, null)
        zoneList = view.findViewById(R.id.zoneListContainer)
        for (i in 0 until numberOfZones) {
            val zoneName = R.string.eos_ms_text_default_value

            // A missing prefill entry yields an empty value, e.g. two prefill values with four
            // zones leave zones 2 and 3 empty.
            val zoneValue = prefillValues.getOrNull(i)?.trim() ?: ""

            val zone = EosUiZoneTextInput(context, zoneName, zoneValue, type, minimumCharactersPerField, maximumCharactersPerField)

            // i is zero-based, so with numberOfRequiredZones 2, zones 0 and 1 are required and
            // zone 2 onward gets the optional hint.
            if (i > numberOfRequiredZones - 1) {
                zone.setHint(R.string.eos_ms_optional_value)
            }

            zoneList.addView(zone)
        }
        setContentView(view)
        setPositiveButton(R.string.eos_ms_dialog_set, this)
        setNeutralButton(R.string.eos_ms_dialog_cancel, this)
    }

    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            callback?.onDialogFinished(DialogResult.Neutral())
        }
    }

    override fun show() {
        super.show()
        // Replacing the listener after show stops the button from closing the dialog on its own,
        // so it is dismissed only when validation passes.
        dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
            if (validateFields()) {
                dismiss()
                callback?.onDialogFinished(DialogResult.Positive(getFieldValues()))
            }
        }
    }

    /**
     * Marks every invalid required input instead of stopping at the first one, so all errors show
     * at once; invalid inputs past the required count are accepted.
     */
    private fun validateFields(): Boolean {
        var hasError = false
        for ((index, view) in zoneList.children.withIndex()) {
            if (view is EosUiZoneTextInput) {
                if (!view.isContentValid && index < numberOfRequiredZones) {
                    view.setError(context.getString(R.string.eos_ms_field_required))
                    hasError = true
                }
            }
        }
        return !hasError
    }

    /**
     * Skips children that are not zone inputs and inputs whose text is null, then hands the list
     * to ZoneSortUtils.sortZones, so the order returned comes from sortZones rather than field
     * order.
     */
    private fun getFieldValues(): List<String> =
        zoneList.children.mapNotNull {
            if (it !is EosUiZoneTextInput) {
                return@mapNotNull null
            }
            it.text?.toString()
        }.toList()
            .let { ZoneSortUtils.sortZones(it) }
}
