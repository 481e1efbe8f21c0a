package de.rendavia.mticket.view.edittext.zone

import android.text.InputType
import java.util.Locale

enum class ZoneInputType {
    LETTERS, // Only letters can be used
    NUMERIC, // Only numbers can be used
    ALPHANUMERIC; // Numbers and letter can be freely used

    /**
     * @return Android InputType value that corresponds to this ZoneInputType for the EditText view.
     */
    fun toEditTextModifier(): Int = when (this) {
        // The caps flag only asks the keyboard for capitals. ZoneTypeInputFilter checks isLetter
        // and does not enforce case.
        LETTERS -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        NUMERIC -> InputType.TYPE_CLASS_NUMBER
        ALPHANUMERIC -> InputType.TYPE_CLASS_TEXT
    }

    companion object {
        /**
         * Returns [ZoneInputType] corresponding to given string. Returns [ZoneInputType.ALPHANUMERIC]
         * by default.
         *
         * @see valueOf(String)
         *
         * @return ZoneInputType corresponding to this string. Return [ZoneInputType.ALPHANUMERIC]
         * by default.
         */
        fun valueOfWithDefault(inputType: String) =
            try {
                // Upper-casing lets "letters" match LETTERS. Any name that is not a constant
                // throws, so it falls back to ALPHANUMERIC.
                ZoneInputType.valueOf(inputType.uppercase(Locale.ROOT))
            } catch (t: Throwable) {
                ALPHANUMERIC
            }
    }
}
