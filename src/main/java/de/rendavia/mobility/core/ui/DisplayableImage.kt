package de.rendavia.mobility.core.ui

import android.content.Context
import android.graphics.drawable.Drawable

/**
 * An image to show to the user, resolved with a [Context] only when shown.
 */
interface DisplayableImage {
    fun getDrawable(context: Context): Drawable?
}
