/*
 * Filters text typed or pasted into a zone field according to its ZoneInputType, acting as an
 * Android InputFilter that rejects or accepts each inserted chunk as a whole.
 */
package de.rendavia.mticket.view.edittext.zone

import android.text.InputFilter
import android.text.Spanned

class ZoneTypeInputFilter(private val inputType: ZoneInputType) : InputFilter {
    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned?,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        when (inputType) {
            ZoneInputType.LETTERS -> {
                val filterString = source.subSequence(start, end).toString()
                filterString.forEach { character ->
                    if (!character.isLetter()) {
                        // An empty string drops the whole inserted range, so pasting "A1" into a
                        // LETTERS field inserts nothing, not "A".
                        return ""
                    }
                }
            }
            ZoneInputType.NUMERIC -> {
                val filterString = source.subSequence(start, end).toString()
                filterString.forEach { character ->
                    if (!character.isDigit()) {
                        return ""
                    }
                }
            }
            ZoneInputType.ALPHANUMERIC -> {
                return null
            }
        }
        // Null tells the framework to keep the source text unchanged.
        return null
    }
}
