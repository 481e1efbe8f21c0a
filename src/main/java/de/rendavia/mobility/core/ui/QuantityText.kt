/*
 * Holds a plurals resource, a quantity and format arguments, and turns them into text through the
 * context's resources. The vararg constructor only collects its arguments into the list.
 */
package de.rendavia.mobility.core.ui

import android.content.Context

import androidx.annotation.PluralsRes

import kotlinx.parcelize.Parcelize

@Parcelize
data class QuantityText(
    @PluralsRes val quantityString: Int,
    val quantity: Int,
    val formatArgs: List<FormatArg>
) : DisplayableText {

    constructor(
        @PluralsRes quantityString: Int,
        quantity: Int,
        vararg formatArgs: FormatArg
    ) : this(quantityString, quantity, formatArgs.toList())

    override fun getText(context: Context, vararg addFormatArgs: Any?): CharSequence {
        // With no arguments at all, the raw quantity text is returned as is. Otherwise the stored
        // arguments, resolved against the context, come before the extra ones passed to getText.
        return if (formatArgs.isEmpty() && addFormatArgs.isEmpty()) {
            context.resources.getQuantityText(quantityString, quantity)
        } else {
            context.resources.getQuantityString(quantityString, quantity, *formatArgs.resolve(context), *addFormatArgs)
        }
    }
}
