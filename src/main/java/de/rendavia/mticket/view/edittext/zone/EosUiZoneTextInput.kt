package de.rendavia.mticket.view.edittext.zone

import android.content.Context
import android.text.InputFilter
import androidx.annotation.StringRes
import eos.uptrade.ui_components.EosUiTextInput

/**
 * Input of one tariff zone: at most [maximumCharacters] characters of the zone's [ZoneInputType]
 * (letters, digits or both); its content is valid with at least [minimumCharacters] characters.
 */
class EosUiZoneTextInput(
    context: Context,
    @StringRes hintRes: Int,
    value: String,
    type: String,
    private val minimumCharacters: Int,
    maximumCharacters: Int,
) : EosUiTextInput(context) {

    init {
        setHint(hintRes)
        val inputType = ZoneInputType.valueOfWithDefault(type)
        editText.inputType = inputType.toEditTextModifier()
        val filters = mutableListOf<InputFilter>(ZoneTypeInputFilter(inputType))
        if (maximumCharacters > 0) {
            filters += InputFilter.LengthFilter(maximumCharacters)
        }
        editText.filters = filters.toTypedArray()
        text = value
    }

    val isContentValid: Boolean
        get() = (text?.trim()?.length ?: 0).let { it > 0 && it >= minimumCharacters }
}
