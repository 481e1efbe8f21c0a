package de.rendavia.mticket.view.edittext.zone

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import androidx.annotation.StringRes
import eos.uptrade.ui_components.EosUiTextInput

/**
 * Input of one tariff zone: at most [maximumCharacters] characters, digits only for the type
 * "numeric"; its content is valid with at least [minimumCharacters] characters.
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
        editText.inputType = if (type == TYPE_NUMERIC) InputType.TYPE_CLASS_NUMBER else InputType.TYPE_CLASS_TEXT
        if (maximumCharacters > 0) {
            editText.filters = arrayOf(InputFilter.LengthFilter(maximumCharacters))
        }
        text = value
    }

    val isContentValid: Boolean
        get() = (text?.trim()?.length ?: 0).let { it > 0 && it >= minimumCharacters }

    companion object {
        private const val TYPE_NUMERIC = "numeric"
    }
}
