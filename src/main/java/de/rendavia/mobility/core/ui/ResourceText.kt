/*
 * Wraps a string resource id. getText ignores extra format arguments and returns the resource's
 * text unformatted.
 */
package de.rendavia.mobility.core.ui

import android.content.Context

import androidx.annotation.StringRes

import kotlinx.parcelize.Parcelize

@Parcelize
@JvmInline
value class ResourceText(
    @get:StringRes val resId: Int,
) : DisplayableText, FormatArg {

    override fun getText(context: Context, vararg addFormatArgs: Any?): CharSequence {
        return context.getText(resId)
    }
}
