package de.rendavia.mobility.core.ui

import android.content.Context

import kotlinx.parcelize.Parcelize

/**
 * A simple text to be shown literally to the user
 */
@Parcelize
@JvmInline
value class LiteralText(val text: CharSequence) : DisplayableText {
    /**
     * Returned as is. The context and addFormatArgs are unused.
     */
    override fun getText(context: Context, vararg addFormatArgs: Any?): CharSequence = text
}
