package de.rendavia.mobility.core.ui

import android.content.Context

/**
 * One shared empty array; being empty, it cannot be changed and can be reused freely.
 */
internal val EMPTY_ARRAY = emptyArray<Any>()

/**
 * Builds a concatenation of displayable texts.
 * @param separator A separator that is placed between the separate texts.
 * @param builder The builder function.
 */
fun buildConcatenation(separator: DisplayableText? = null, builder: MutableList<DisplayableText>.() -> Unit) =
    Concatenation(mutableListOf<DisplayableText>().apply(builder), separator)

/**
 * Resolves the format arguments to plain values in the given context.
 */
internal fun List<FormatArg>.resolve(context: Context): Array<Any?> = map { arg ->
    when (arg) {
        is AnyFormatArg -> arg.arg
        is ResourceText -> context.getString(arg.resId)
        is DisplayableText -> arg.getText(context)
    }
}.toTypedArray()
