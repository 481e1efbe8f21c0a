/*
 * Makes any value usable as a parcelable format argument: writeToParcel stores it with writeValue,
 * and the parcel constructor reads it back.
 */
package de.rendavia.mobility.core.ui

import android.os.Parcel
import android.os.Parcelable

/**
 * Wraps any `String.format` argument.
 */
@JvmInline
value class AnyFormatArg(
    val arg: Any,
) : FormatArg {

    /**
     * Fails with a null pointer exception if the parcel held null.
     */
    constructor(parcel: Parcel) : this(parcel.readValue(AnyFormatArg::class.java.classLoader)!!)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(arg)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<AnyFormatArg> {
        override fun createFromParcel(parcel: Parcel): AnyFormatArg = AnyFormatArg(parcel)

        override fun newArray(size: Int): Array<AnyFormatArg?> = arrayOfNulls(size)
    }
}
