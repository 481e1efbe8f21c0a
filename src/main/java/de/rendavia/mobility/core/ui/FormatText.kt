package de.rendavia.mobility.core.ui

import android.content.Context
import android.os.Parcelable

import androidx.annotation.StringRes

import kotlinx.parcelize.Parcelize

/**
 * A plain format string for generating [DisplayableText]. Only supports format arguments
 * that are [Parcelable].
 */
@Parcelize
data class FormatText(
    @StringRes val formatString: Int,
    val formatArgs: List<@JvmSuppressWildcards FormatArg>
) : DisplayableText {
    constructor(@StringRes formatString: Int, vararg formatArgs: FormatArg) : this(
        formatString,
        formatArgs.toList()
    )

    /**
     * The stored arguments are resolved with the context and fill the first placeholders.
     * addFormatArgs fill the placeholders after them.
     */
    override fun getText(context: Context, vararg addFormatArgs: Any?): CharSequence =
        context.getString(formatString, *formatArgs.resolve(context), *addFormatArgs)
}
