/*
 * Formats a LocalDate with the default locale's pattern for the given FormatStyle, either
 * returning the text or writing it straight into an Editable; the Context and extra format
 * arguments go unused on both paths.
 */
package de.rendavia.mobility.core.ui

import android.content.Context
import android.text.Editable

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

import kotlinx.parcelize.Parcelize

/**
 * A localizable date text to be shown to the user
 */
@Parcelize
data class FormattedLocalDate(
    private val date: LocalDate,
    private val formatStyle: FormatStyle
) : DisplayableText, FormatArg {
    override fun getText(context: Context, vararg addFormatArgs: Any?): CharSequence =
        DateTimeFormatter.ofLocalizedDate(formatStyle).format(date)

    override fun appendTo(
        editable: Editable,
        context: Context,
        vararg addFormatArgs: Any?
    ) {
        // Editable is an Appendable, so formatTo appends in place without building an intermediate
        // string.
        DateTimeFormatter.ofLocalizedDate(formatStyle).formatTo(date, editable)
    }
}
