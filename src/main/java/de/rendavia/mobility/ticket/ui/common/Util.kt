package de.rendavia.mobility.ticket.ui.common

import android.app.Activity
import android.graphics.Color

import androidx.annotation.ColorInt
import androidx.core.view.WindowCompat

import com.google.android.material.color.MaterialColors

import de.rendavia.mobility.ticket.ui.R

/**
 * Returns the color passed into the Intent as primary color,
 * or the default (set by theme) color, if none was passed.
 */
internal fun Activity.getTicketViewPrimaryColor() =
    if (this.intent.hasExtra("primaryColor"))
        /**
         * The Color.BLACK fallback applies only if the extra exists but holds no Int.
         */
        this.intent.getIntExtra("primaryColor", Color.BLACK)
    else MaterialColors.getColor(this, R.attr.colorPrimary, Color.BLACK)

/**
 * Returns the color passed into the Intent as on primary color,
 * or the default (set by theme) color, if none was passed.
 */
internal fun Activity.getTicketViewOnPrimaryColor() =
    if (this.intent.hasExtra("onPrimaryColor"))
        this.intent.getIntExtra("onPrimaryColor", Color.WHITE)
    else MaterialColors.getColor(this, R.attr.colorOnPrimary, Color.WHITE)

/**
 * Set's up the status bar color to match the passed color.
 */
internal fun Activity.setUpStatusBar(@ColorInt color: Int) {
    // Light colors get dark status bar icons and dark colors get light icons, keeping the icons
    // readable.
    val isLightColor = MaterialColors.isColorLight(color)
    val insetsController = WindowCompat.getInsetsController(window, window.decorView)
    insetsController.isAppearanceLightStatusBars = isLightColor
    window.statusBarColor = color
}
