/*
 * Adapts a drawable resource ID to DisplayableImage and resolves it through ContextCompat on every
 * getDrawable call.
 */
package de.rendavia.mobility.core.ui

import android.content.Context
import android.graphics.drawable.Drawable

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

@JvmInline
value class DrawableResImage(@DrawableRes val imageRes: Int) : DisplayableImage {

    override fun getDrawable(context: Context): Drawable? =
        ContextCompat.getDrawable(context, imageRes)
}
