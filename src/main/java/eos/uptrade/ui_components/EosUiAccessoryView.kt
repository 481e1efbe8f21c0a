/*
 * Draws a small round badge that shows an icon, a text label, a filled heart or nothing, chosen by
 * the integer type. Assigning type runs updateType, which sets visibility, the round background
 * shape, tint colors and the image. For any type but none it then calls updateSize, which sets
 * width and height from size and lets updateChildren pick margins and text size. Icon and
 * foreground tint are kept in fields and pushed to the children only while the type uses them, so
 * later type changes reapply them. XML attributes are read once in init.
 */
package eos.uptrade.ui_components

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.IntDef
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import eos.uptrade.ui_components.utility.EosUiViewUtilities
import eos.uptrade.ui_components.utility.dpToPx
import eos.uptrade.ui_components.utility.getColorStateListFromAttr
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

class EosUiAccessoryView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Lets lint flag size values outside the listed constants; binary retention keeps it in class
     * files but not at runtime.
     */
    @Retention(AnnotationRetention.BINARY)
    @IntDef(
        value = [SIZE_DEFAULT, SMALL, MEDIUM, LARGE],
    )
    annotation class EosUiAccessoryViewSizeDef

    @Retention(AnnotationRetention.BINARY)
    @IntDef(
        value = [TYPE_NONE, TYPE_ICON, TYPE_TEXT, TYPE_FAVORITE, TYPE_INVISIBLE],
    )
    annotation class EosUiAccessoryViewTypeDef


    companion object {
        /**
         * Sizes are in dp and also serve as keys in updateChildren: only these three values get a
         * margin or text size, and any other value logs an error.
         */
        const val SMALL = 18
        const val MEDIUM = 22
        const val LARGE = 40
        const val SIZE_DEFAULT = MEDIUM
        /**
         * Icon-type margins: MARGIN_16 serves SMALL, MARGIN_20 serves MEDIUM and MARGIN_40 serves
         * LARGE.
         */
        const val MARGIN_40 = 8
        const val MARGIN_20 = 6
        const val MARGIN_16 = 5

        const val TYPE_NONE = 0
        const val TYPE_ICON = 1
        const val TYPE_TEXT = 2
        const val TYPE_FAVORITE = 3
        const val TYPE_INVISIBLE = 4
    }

    /**
     * Children come from the layout inflated in init; mainView receives the margins, and
     * borderView is shown only for icon and text types.
     */
    private val mainView: FrameLayout
    private val imageView: ImageView
    private val textView: TextView
    private val borderView: FrameLayout

    @EosUiAccessoryViewTypeDef
    var type: Int = TYPE_NONE
        set(value) {
            // Every assignment, even of the same value, rebuilds the whole appearance.
            field = value
            updateType()
        }

    @EosUiAccessoryViewSizeDef
    var size: Int = SIZE_DEFAULT
        set(value) {
            field = value
            updateSize()
        }

    var iconDrawable: Drawable? = null
        set(value) {
            field = value
            // For other types the drawable is only stored, and updateType applies it once the type
            // becomes icon; favorite ignores it and shows its heart.
            if (type == TYPE_ICON) {
                imageView.setImageDrawable(field)
            }
        }

    fun setIconDrawableRes(@DrawableRes drawableRes: Int) {
        iconDrawable = ContextCompat.getDrawable(context, drawableRes)
    }

    /**
     * Has no field of its own and lives in textView, so it survives type changes but is shown only
     * for the text type.
     */
    var text: CharSequence?
        get() = textView.text
        set(value) {
            textView.text = value
        }

    fun setTextRes(@StringRes textRes: Int) {
        text = context.getText(textRes)
    }

    var foregroundTintColorStateList: ColorStateList? = null  //R.attr.eosUiColorWhite
        set(value) {
            field = value
            // Only these types color their children with this list; favorite uses the theme's
            // colorPrimary instead, so other types skip the rebuild.
            if (type == TYPE_ICON || type == TYPE_TEXT) {
                updateType()
            }
        }

    fun setForegroundTintColor(@ColorInt colorInt: Int) {
        foregroundTintColorStateList = ColorStateList.valueOf(colorInt)
    }

    fun setForegroundTintColorRes(@ColorRes colorRes: Int) {
        foregroundTintColorStateList = ContextCompat.getColorStateList(context, colorRes)
    }

    /**
     * Maps onto the view's own background tint, so it tints the round shape set in updateType;
     * types that set the background to null leave nothing to tint.
     */
    var backgroundTintColorStateList: ColorStateList?
        get() = backgroundTintList
        set(value) {
            backgroundTintList = value
        }

    fun setBackgroundTintColor(@ColorInt colorInt: Int) {
        backgroundTintColorStateList = ColorStateList.valueOf(colorInt)
    }

    fun setBackgroundTintColorRes(@ColorRes colorRes: Int) {
        backgroundTintColorStateList = ContextCompat.getColorStateList(context, colorRes)
    }

    init {
        View.inflate(context, R.layout.eos_ui_accessory_view_layout, this)
        mainView = findViewById(R.id.eos_ui_accessory_view)
        imageView = findViewById(R.id.eos_ui_accessory_view_icon)
        textView = findViewById(R.id.eos_ui_accessory_view_text)
        borderView = findViewById(R.id.eos_ui_accessory_view_border)

        val a = context.obtainStyledAttributes(
            attrs, R.styleable.EosUiAccessoryView, defStyleAttr, 0
        )

        // Type is set first, so updateType runs while foreground tint is still null, and the
        // foreground assignment below runs it again for icon and text. If layoutParams is still
        // null here, updateSize leaves width and height unchanged.
        type = a.getInt(R.styleable.EosUiAccessoryView_eosUiAccessoryViewType, TYPE_NONE)

        a.getDrawable(R.styleable.EosUiAccessoryView_eosUiAccessoryViewIcon)?.let {
            iconDrawable = it
        }

        a.getString(R.styleable.EosUiAccessoryView_eosUiAccessoryViewText)?.let {
            text = it
        }

        // Falls back to the theme attribute when the XML gives no foreground tint.
        foregroundTintColorStateList =
            a.getColorStateList(R.styleable.EosUiAccessoryView_eosUiAccessoryViewForegroundTint)
                ?: context.getColorStateListFromAttr(R.attr.eosUiColorWhite)

        backgroundTintColorStateList =
            a.getColorStateList(R.styleable.EosUiAccessoryView_eosUiAccessoryViewBackgroundTint)

        // Every attribute has been read by this point, so the typed array can be released.
        a.recycle()
    }

    private fun updateType() {
        // Invisible keeps the badge's layout space, while none removes it.
        visibility = when (type) {
            TYPE_INVISIBLE -> INVISIBLE
            TYPE_NONE -> GONE
            else -> VISIBLE
        }

        background = when (type) {
            TYPE_ICON -> ContextCompat.getDrawable(context, R.drawable.eos_ui_background_shape_round_accent)
            TYPE_TEXT -> ContextCompat.getDrawable(context, R.drawable.eos_ui_background_shape_round_red)
            else -> null
        }
        textView.visibility = when (type) {
            TYPE_TEXT -> VISIBLE
            TYPE_INVISIBLE -> INVISIBLE
            else -> GONE
        }
        imageView.isVisible = type == TYPE_ICON || type == TYPE_FAVORITE
        borderView.isVisible = type == TYPE_ICON || type == TYPE_TEXT

        // None is gone, so sizing is skipped.
        if (type != TYPE_NONE) {
            updateSize()
        }

        // Favorite tints the heart with the theme's colorPrimary, while none and invisible yield
        // null, which clears the image tint and leaves the text white.
        val textColor = when (type) {
            TYPE_ICON, TYPE_TEXT -> {
                foregroundTintColorStateList
            }
            TYPE_FAVORITE -> {
                context.getColorStateListFromAttr(R.attr.colorPrimary)
            }
            else -> {
                null
            }
        }
        imageView.imageTintList = textColor
        textView.setTextColor(textColor ?: ColorStateList.valueOf(Color.WHITE))

        // Favorite shows the heart in place of iconDrawable; icon shows iconDrawable again.
        if (type == TYPE_FAVORITE) {
            imageView.setImageResource(R.drawable.eos_ui_ic_favorite_fill)
        } else if (type == TYPE_ICON) {
            imageView.setImageDrawable(iconDrawable)
        }
    }

    private fun updateSize() {
        layoutParams?.height = dpToPx(size, context)
        layoutParams?.width = dpToPx(size, context)
        updateChildren()
    }

    private fun updateChildren() {
        // For example, icon with MEDIUM (22) gets MARGIN_20 (6), while a size of 30 logs an error
        // and keeps the previous margin. Every non-icon type resets the margin to 0.
        if (type == TYPE_ICON) {
            when (size) {
                SMALL -> EosUiViewUtilities.setLayoutMarginForView(MARGIN_16, mainView)
                MEDIUM -> EosUiViewUtilities.setLayoutMarginForView(MARGIN_20, mainView)
                LARGE -> EosUiViewUtilities.setLayoutMarginForView(MARGIN_40, mainView)
                else -> {
                    Log.e(
                        "EosUiAccessoryView",
                        "ERROR: eosUiAccessoryViewType wrong size was set: $size"
                    )
                }
            }
        } else {
            EosUiViewUtilities.setLayoutMarginForView(0, mainView)
        }

        // The TextView textSize setter takes sp; types other than text keep whatever text size was
        // last set.
        if (type == TYPE_TEXT) {
            when (size) {
                SMALL -> textView.textSize = 8f
                MEDIUM -> textView.textSize = 12f
                LARGE -> textView.textSize = 20f
                else -> {
                    Log.e(
                        "EosUiAccessoryView",
                        "ERROR: eosUiAccessoryViewType wrong size was set: $size"
                    )
                }
            }
        }
    }
}
