/*
 * Joins several texts into one spanned text, placing the separator only between items.
 */
package de.rendavia.mobility.core.ui

import android.content.Context
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.SpannedString

import kotlinx.parcelize.Parcelize

/**
 * Concatenates multiple [DisplayableText]s into a single one, with an optional separator.
 */
@Parcelize
data class Concatenation(
    val items: List<DisplayableText>,
    val separator: DisplayableText? = null,
) : DisplayableText {

    constructor(items: Array<DisplayableText>, separator: DisplayableText? = null) : this(
        items.toList(), separator)

    /**
     * Collects the items into a new builder and returns an immutable SpannedString copy of it.
     */
    override fun getText(context: Context, vararg addFormatArgs: Any?): CharSequence =
        SpannedString(SpannableStringBuilder().also { appendTo(it, context) })

    override fun appendTo(editable: Editable, context: Context, vararg addFormatArgs: Any?) {
        // For items A, B, C and separator ", " this appends A, B, C; a single item gets no
        // separator, and an empty list appends nothing.
        items.forEachIndexed { index, item ->
            if (index > 0) separator?.appendTo(editable, context)
            item.appendTo(editable, context)
        }
    }

}
