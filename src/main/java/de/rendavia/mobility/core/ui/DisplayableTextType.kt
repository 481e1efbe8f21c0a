package de.rendavia.mobility.core.ui

import android.content.Context
import android.os.Parcelable
import android.text.Editable

/**
 * A text to show to the user that is resolved with a [Context] only when shown, so it can be held
 * and parcelled by view models.
 */
interface DisplayableText : Parcelable {
    fun getText(context: Context, vararg addFormatArgs: Any?): CharSequence

    /** Appends the resolved text, keeping its spans. */
    fun appendTo(editable: Editable, context: Context, vararg addFormatArgs: Any?) {
        editable.append(getText(context, *addFormatArgs))
    }
}

/**
 * An argument of a [FormatText] or [QuantityText], resolved when the text is shown.
 */
sealed interface FormatArg : Parcelable
