/*
 * Wraps another DisplayableText and applies one StyleSpan with the given style over all the text
 * it produces. getText returns the text as a new SpannableString, and appendTo styles only the
 * range appended to an Editable. Parceling writes the wrapped text and then the style int, and
 * Creator reads them back in that same order.
 */
package de.rendavia.mobility.core.ui

import android.content.Context
import android.graphics.Typeface
import android.os.Parcel
import android.os.Parcelable
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan

data class DisplayWithStyle(
    val content: DisplayableText,
    val style: Int,
) : DisplayableText, Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DisplayWithStyle> = Creator()

        /**
         * Typeface.BOLD is passed straight to StyleSpan as its style value.
         */
        fun bold(content: DisplayableText): DisplayWithStyle = DisplayWithStyle(content, Typeface.BOLD)
    }

    class Creator : Parcelable.Creator<DisplayWithStyle> {
        override fun createFromParcel(parcel: Parcel): DisplayWithStyle = DisplayWithStyle(
            parcel.readParcelable(DisplayWithStyle::class.java.classLoader)!!,
            parcel.readInt(),
        )

        override fun newArray(size: Int): Array<DisplayWithStyle?> = arrayOfNulls(size)
    }

    override fun getText(context: Context, vararg addFormatArgs: Any?): CharSequence {
        return SpannableString.valueOf(content.getText(context, *addFormatArgs)).apply {
            // The span runs from 0 to length, so an empty text still gets a zero-length span.
            setSpan(StyleSpan(style), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    override fun appendTo(editable: Editable, context: Context, vararg addFormatArgs: Any?) {
        // The start is taken before appending, so the span covers only the newly added text and
        // leaves earlier editable content unstyled.
        val start = editable.length
        content.appendTo(editable, context, *addFormatArgs)
        editable.setSpan(StyleSpan(style), start, editable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The write order must match createFromParcel, which reads the parcelable first and then
        // the int.
        dest.writeParcelable(content, flags)
        dest.writeInt(style)
    }

}
