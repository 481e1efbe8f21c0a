package eos.uptrade.ui_components.utility

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.FractionRes
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import eos.uptrade.ui_components.R

/**
 * Small helpers the design-system views share: theme attribute lookups, dp conversion, margins.
 */
object EosUiViewUtilities {

    /** Sets the same margin on all four sides of [view], in dp. */
    fun setLayoutMarginForView(marginDp: Int, view: View) {
        val params = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        val margin = marginDp.dpToPx(view.context)
        params.setMargins(margin, margin, margin, margin)
        view.layoutParams = params
    }

    @ColorInt
    fun getColorFromAttr(context: Context, @AttrRes attr: Int): Int = context.colorFromAttr(attr)

    fun setImageTintForAttr(context: Context, @AttrRes attr: Int, imageView: ImageView) {
        ImageViewCompat.setImageTintList(imageView, context.getColorStateListFromAttr(attr))
    }
}

/** Converts dp to pixels with the display density of [context]. */
@JvmName("intDpToPx")
fun Int.dpToPx(context: Context): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, toFloat(), context.resources.displayMetrics).toInt()

fun dpToPx(dp: Int, context: Context): Int = dp.dpToPx(context)

fun Int.dp(context: Context): Int = dpToPx(context)

/** A fraction resource as a plain factor, e.g. an alpha value. */
@JvmName("contextGetFraction")
fun Context.getFraction(@FractionRes id: Int): Float = resources.getFraction(id, 1, 1)

fun getFraction(context: Context, @FractionRes id: Int): Float = context.getFraction(id)

/** The colour (state list) a theme attribute points at, or null when the theme does not set it. */
@JvmName("contextGetColorStateListFromAttr")
fun Context.getColorStateListFromAttr(@AttrRes attr: Int): ColorStateList? {
    val value = TypedValue()
    if (!theme.resolveAttribute(attr, value, true)) return null
    return if (value.resourceId != 0) {
        ContextCompat.getColorStateList(this, value.resourceId)
    } else {
        ColorStateList.valueOf(value.data)
    }
}

fun getColorStateListFromAttr(context: Context, @AttrRes attr: Int): ColorStateList? = context.getColorStateListFromAttr(attr)

/** The default colour a theme attribute points at (0 when unset). */
@ColorInt
@JvmName("contextColorFromAttr")
fun Context.colorFromAttr(@AttrRes attr: Int): Int = getColorStateListFromAttr(attr)?.defaultColor ?: 0

@ColorInt
fun colorFromAttr(context: Context, @AttrRes attr: Int): Int = context.colorFromAttr(attr)

/** A dimension theme attribute in pixels (0 when unset). */
fun dimensionFromAttribute(context: Context, @AttrRes attr: Int): Float {
    val value = TypedValue()
    if (!context.theme.resolveAttribute(attr, value, true)) return 0f
    return value.getDimension(context.resources.displayMetrics)
}

/** Draws or removes the thin rounded border list items show around themselves. */
@JvmName("viewUpdateListItemBorder")
fun View.updateListItemBorder(hasBorder: Boolean) {
    background = if (hasBorder) {
        GradientDrawable().apply {
            cornerRadius = 4.dpToPx(context).toFloat()
            setStroke(1.dpToPx(context), context.colorFromAttr(R.attr.eosUiColorGrey300))
        }
    } else {
        null
    }
}

fun updateListItemBorder(view: View, hasBorder: Boolean) = view.updateListItemBorder(hasBorder)
