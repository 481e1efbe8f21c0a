/*
 * Draws an icon, either as an image or as up to two uppercase letters, inside a MaterialCardView
 * container, with a progress indicator and an EosUiAccessoryView badge. The type picks container
 * size, corner radius, image padding and background shape, while iconSize drives the accessory's
 * size, fallback and the container margin. Changing either reruns updateIcon and then
 * updateAccessoryView. Image and text replace each other: setting one clears the other. Attributes
 * are read once in init, after every child view is looked up, and the TypedArray is recycled after
 * the first update pass.
 */
package eos.uptrade.ui_components

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.IntDef
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.setPadding

import com.google.android.material.card.MaterialCardView

import eos.uptrade.ui_components.utility.EosUiViewUtilities
import eos.uptrade.ui_components.utility.dpToPx
import eos.uptrade.ui_components.utility.getFraction

import java.util.Locale

import kotlin.annotation.AnnotationRetention

class EosUiIcon @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = R.attr.eosUiIconNakedStyle
) : ConstraintLayout(context, attributeSet, defStyleAttr) {

    /**
     * Type values are compared with the integer read from eosUiIconType; the SIZE_ values are in
     * dp and pass through dpToPx where applied.
     */
    companion object {
        const val NAKED = 0
        const val SQUARE = 1
        const val RECTANGLE = 2
        const val ROUND_32 = 3
        const val ROUND_40 = 4
        const val ROUND_48 = 5
        const val ROUND_100 = 6
        private const val SIZE_100 = 100
        private const val SIZE_54 = 54
        private const val SIZE_48 = 48
        private const val SIZE_40 = 40
        private const val SIZE_32 = 32
    }

    /**
     * Lets lint check that only the listed constants are passed to type; flag = false marks them
     * as exclusive values rather than combinable bits.
     */
    @Retention(AnnotationRetention.BINARY)
    @IntDef(
        NAKED,
        SQUARE,
        RECTANGLE,
        ROUND_32,
        ROUND_40,
        ROUND_48,
        ROUND_100,
        flag = false
    )
    annotation class EosUiIconTypeDef

    private val containerView: MaterialCardView
    private val imageView: ImageView
    private val textView: TextView
    private val accessoryView: EosUiAccessoryView
    private val progressView: View

    /**
     * Show a circular loading view to show to the user that some operation is on the way,
     * thus its result might affect the value of the view.
     */
    var isLoading: Boolean = false
        set(value) {
            field = value
            progressView.visibility = if (value) VISIBLE else GONE
            setIconPadding()
        }

    /**
     * Changes the container and icon size depending on the input value.
     */
    @EosUiIconTypeDef
    var type: Int = NAKED
        set(value) {
            // Reassigning the current value does nothing, so when no type is given init's
            // assignment of NAKED, the default, has no effect; init calls updateIcon and
            // updateAccessoryView itself afterwards.
            if (value != field) {
                field = value
                updateIcon()
                updateAccessoryView()
            }
        }

    /**
     * Sets the width of the view.
     * Exact sizes depend on the case.
     *
     * Exact sizes are set based on SIZE_XXX values selected according to the input.
     */
    var iconSize: Int = SIZE_100
        set(value) {
            // For every type except NAKED the value set here is overwritten, because setIconSize
            // writes the type's fixed width back through this setter. For example, type ROUND_32
            // with iconSize 100 ends with iconSize 32; the nested call then finds 32 unchanged and
            // stops.
            if (value != field) {
                field = value
                updateIcon()
                updateAccessoryView()
            }
        }

    /**
     * Set the icon to be shown inside the view.
     */
    var iconDrawable: Drawable?
        get() {
            return imageView.drawable
        }
        set(value) {
            imageView.setImageDrawable(value)
            imageView.visibility = VISIBLE
            textView.text = null
            textView.visibility = GONE
        }

    fun setIconDrawableRes(drawableRes: Int) {
        iconDrawable = ContextCompat.getDrawable(context, drawableRes)
    }

    /**
     * Shows the first two characters of the text, upper-cased, and clears the icon image.
     */
    var text: String?
        get() = this.textView.text?.toString()
        set(value) {
            // Example: "john" becomes "JO", and the getter then returns "JO", not the original.
            // Uppercasing follows the default locale and can lengthen the result, so "ßa" shows as
            // "SSA". Null clears the text but still makes the text view visible.
            val formattedText = value
                ?.take(2)
                ?.uppercase(Locale.getDefault())

            textView.text = formattedText
            textView.visibility = VISIBLE
            imageView.setImageDrawable(null)
        }

    fun setTextRes(@StringRes textRes: Int) {
        text = resources.getString(textRes)
    }
    
    /**
     * Tints the imageView of the main icon and, when not null, the textView.
     */
    var tintColorStateList: ColorStateList?
        get() {
            return imageView.imageTintList
        }
        set(value) {
            imageView.imageTintList = value

            // A null value clears only the image tint and leaves the text at its last color, since
            // TextView.setTextColor does not accept a null ColorStateList.
            value?.let { textView.setTextColor(value) }
        }

    fun setTintColor(@ColorInt colorInt: Int) {
        tintColorStateList = ColorStateList.valueOf(colorInt)
    }

    fun setTintColorRes(@ColorRes colorRes: Int) {
        tintColorStateList = ContextCompat.getColorStateList(context, colorRes)
    }

    /**
     * Set the background tint for the imageView
     */
    var backgroundTintColorStateList: ColorStateList?
        get() = imageView.backgroundTintList
        set(value) {
            // This tints the shape set by setIconBackground; for NAKED that background resource is
            // 0, which removes the background, so there is nothing to tint.
            imageView.backgroundTintList = value
        }

    fun setBackgroundTintColor(@ColorInt colorInt: Int) {
        backgroundTintColorStateList = ColorStateList.valueOf(colorInt)
    }

    fun setBackgroundTintColorRes(@ColorRes colorRes: Int) {
        // getColor resolves a selector resource to its default color, so state-specific colors are
        // lost, unlike setTintColorRes, which keeps the whole ColorStateList.
        setBackgroundTintColor(ContextCompat.getColor(context, colorRes))
    }

    /**
     * Returns the currently set type of the used accessory view.
     */
    var accessoryViewType: Int
        get() = accessoryView.type
        set(value) {
            accessoryView.type = value
            // The type assigned above can be replaced right away: with iconSize outside 32 to 100,
            // for instance 20 for a NAKED icon, any type other than TYPE_NONE becomes
            // TYPE_INVISIBLE.
            updateAccessoryView()
        }

    /**
     * Set the drawable for the accessory view.
     */
    var accessoryViewIconDrawable: Drawable?
        get() = accessoryView.iconDrawable
        set(value) {
            accessoryView.iconDrawable = value
        }

    /**
     * Set the textView of the accessory view.
     */
    var accessoryViewText: CharSequence?
        get() = accessoryView.text
        set(value) {
            accessoryView.text = value
        }

    /**
     * Set the foreground tint for the whole accessoryView.
     */
    var accessoryViewForegroundTintList: ColorStateList?
        get() = accessoryView.foregroundTintColorStateList
        set(value) {
            accessoryView.foregroundTintColorStateList = value
        }

    /**
     * Set the background tint for the whole accessoryView.
     */
    var accessoryViewBackgroundTint: ColorStateList?
        get() = accessoryView.backgroundTintColorStateList
        set(value) {
            accessoryView.backgroundTintColorStateList = value
        }

    init {

        val numStyleable = context.obtainStyledAttributes(
            attributeSet,
            R.styleable.EosUiIcon,
            defStyleAttr,
            0
        )

        inflate(context, R.layout.eos_ui_icon, this)
        containerView = findViewById(R.id.eos_ui_icon_mainview)
        imageView = findViewById(R.id.eos_ui_icon_iv)
        textView = findViewById(R.id.eos_ui_icon_tv)
        accessoryView = findViewById(R.id.eos_ui_icon_accessoryView)
        progressView = findViewById(R.id.eos_ui_icon_progress)

        // Must come after every findViewById, because the type and iconSize setters immediately
        // touch containerView, imageView and accessoryView.
        initIconViewTransitiveAttributes(numStyleable)
        initAccessoryViewTransitiveAttributes(numStyleable)

        updateIcon()
        updateAccessoryView()

        // Returns the TypedArray to the shared pool; it must stay last because both init helpers
        // read from it.
        numStyleable.recycle()
    }

    private fun initIconViewTransitiveAttributes(typedArray: TypedArray) {
        this.type = typedArray.getInt(R.styleable.EosUiIcon_eosUiIconType, NAKED)
        this.iconSize = typedArray.getInt(R.styleable.EosUiIcon_eosUiIconSize, SIZE_100)
        val icon = typedArray.getDrawable(R.styleable.EosUiIcon_eosUiIcon)
        // Assigning only when present avoids the setter's side effects, which show the image and
        // hide the text, when no icon is configured.
        if (icon != null) this.iconDrawable = icon
        this.tintColorStateList = typedArray.getColorStateList(R.styleable.EosUiIcon_eosUiIconTint)
        val text = typedArray.getString(R.styleable.EosUiIcon_eosUiIconText)
        // Applied after the icon, so when both eosUiIcon and eosUiIconText are set the text wins
        // and the image is cleared.
        if (text != null) this.text = text
        val backgroundTint =
            typedArray.getColorStateList(R.styleable.EosUiIcon_eosUiIconBackgroundTint)
        if (backgroundTint != null) this.backgroundTintColorStateList = backgroundTint
    }

    private fun initAccessoryViewTransitiveAttributes(typedArray: TypedArray) {
        val accessoryViewDrawable =
            typedArray.getDrawable(R.styleable.EosUiIcon_eosUiAccessoryViewIcon)
        if (accessoryViewDrawable != null) accessoryView.iconDrawable = accessoryViewDrawable

        val accessoryViewType = typedArray.getInt(R.styleable.EosUiIcon_eosUiAccessoryViewType, EosUiAccessoryView.TYPE_NONE)
        // Written to the accessory view directly, so the size fallback in updateAccessoryView only
        // runs when init calls it after both helpers.
        accessoryView.type = accessoryViewType

        val accessoryViewText = typedArray.getString(R.styleable.EosUiIcon_eosUiAccessoryViewText)
        if (accessoryViewText != null) accessoryView.text = accessoryViewText

        val accessoryViewForegroundTintList =
            typedArray.getColorStateList(R.styleable.EosUiIcon_eosUiAccessoryViewForegroundTint)
        if (accessoryViewForegroundTintList != null) accessoryView.foregroundTintColorStateList =
            accessoryViewForegroundTintList

        val accessoryViewBackgroundTint =
            typedArray.getColorStateList(R.styleable.EosUiIcon_eosUiAccessoryViewBackgroundTint)
        if (accessoryViewBackgroundTint != null) accessoryView.backgroundTintColorStateList =
            accessoryViewBackgroundTint
    }

    private fun updateIcon() {
        // Only setIconSize depends on iconSize; radius, padding and background depend on type
        // alone.
        setIconSize()
        setRadius()
        setIconPadding()
        setIconBackground()
    }

    private fun setIconSize() {
        when (type) {
            NAKED -> updateIconParams(iconSize)
            SQUARE -> updateIconParams(SIZE_40)
            RECTANGLE -> updateIconParams(SIZE_40, SIZE_54)
            ROUND_32 -> updateIconParams(SIZE_32)
            ROUND_40 -> updateIconParams(SIZE_40)
            ROUND_48 -> updateIconParams(SIZE_48)
            ROUND_100 -> updateIconParams(SIZE_100)
            else -> {
                Log.e("EosUiIcon", "ERROR: eosUiIconType is not recognised: $type")
            }
        }
    }

    private fun updateIconParams(width: Int, height: Int? = null) {
        iconSize = width
        // A null height means square, so both sides use iconSize, which the line above has just
        // set to width; RECTANGLE passes 54 to get 40 by 54 dp.
        containerView.layoutParams.height = (height ?: iconSize).dpToPx(context)
        containerView.layoutParams.width = iconSize.dpToPx(context)
    }

    private fun setIconPadding() {
        val padding: Int = when (type) {
            NAKED -> 0
            SQUARE -> 10
            RECTANGLE -> 10
            ROUND_32 -> 8
            ROUND_40 -> 10
            ROUND_48 -> 14
            ROUND_100 -> 30
            else -> Log.e("EosUiIcon", "ERROR: eosUiIconType is not recognised: $type")
        }
        // The dp value is converted to pixels and applied to all four sides of the image, for
        // example 14 dp on each side for ROUND_48.
        imageView.setPadding(padding.dpToPx(context))
    }

    private fun setRadius() {
        // Round types use half their size as corner radius, giving a circle: 16 dp for 32, 20 for
        // 40, 24 for 48 and 50 for 100. The rectangular types get 4 dp corners.
        val radius: Float = when (type) {
            NAKED -> 0F
            SQUARE -> 4.dpToPx(context).toFloat()
            RECTANGLE -> 4.dpToPx(context).toFloat()
            ROUND_32 -> 16.dpToPx(context).toFloat()
            ROUND_40 -> 20.dpToPx(context).toFloat()
            ROUND_48 -> 24.dpToPx(context).toFloat()
            ROUND_100 -> 50.dpToPx(context).toFloat()
            else -> Log.e("EosUiIcon", "ERROR: eosUiIconType is not recognised: $type").toFloat()
        }
        containerView.radius = radius
    }

    private fun setIconBackground() {
        // NAKED and any unknown type map to 0, and setBackgroundResource(0) removes the image
        // background.
        @DrawableRes val background = when (type) {
            SQUARE -> R.drawable.eos_ui_background_shape_rect_default
            RECTANGLE -> R.drawable.eos_ui_background_shape_rect_default
            ROUND_32 -> R.drawable.eos_ui_background_shape_round_primary_100
            ROUND_40 -> R.drawable.eos_ui_background_shape_round_primary_100
            ROUND_48 -> R.drawable.eos_ui_background_shape_round_primary_100
            ROUND_100 -> R.drawable.eos_ui_background_shape_round_primary_100
            else -> 0
        }
        imageView.setBackgroundResource(background)
    }

    private fun updateAccessoryView() {
        // Accessory TYPE_NONE means none: no fallback or resizing, but the margin below is still
        // reset to 0.
        if (accessoryView.type != EosUiAccessoryView.TYPE_NONE) {
            // Outside the supported icon sizes the accessory view falls back to TYPE_INVISIBLE
            if (iconSize < SIZE_32 || iconSize > SIZE_100) {
                accessoryView.type = EosUiAccessoryView.TYPE_INVISIBLE
            }
            // Runs after the fallback. For an out-of-range iconSize such as 20, the accessory
            // becomes TYPE_INVISIBLE and gets size 0, while above 100 it gets 40.
            setAccessoryViewSize()
        }
        setExtraMarginsForAccessoryView()
    }

    private fun setAccessoryViewSize() {
        accessoryView.size = (
            when {
                iconSize >= SIZE_100 -> 40
                iconSize >= SIZE_40 -> 22
                iconSize >= SIZE_32 -> 18
                else -> 0
            }
        )
    }

    private fun setExtraMarginsForAccessoryView() {
        // The margin on containerView steps with iconSize like the accessory size, for example 4
        // for ROUND_48 and 6 for ROUND_100. It is 0 when the accessory's type equals NAKED.
        EosUiViewUtilities.setLayoutMarginForView(
            when {
                accessoryView.type == NAKED -> 0
                iconSize >= SIZE_100 -> 6
                iconSize >= SIZE_40 -> 4
                iconSize >= SIZE_32 -> 2
                else -> 0
            }, containerView
        )
    }

    override fun setEnabled(enabled: Boolean) {
        // super runs first so isEnabled is updated. The alpha from the fraction resources dims the
        // whole view, children included, though their own enabled state is left unchanged.
        super.setEnabled(enabled)
        alpha = context.getFraction(
            if (enabled) R.fraction.eos_ui_alpha_enabled
            else R.fraction.eos_ui_alpha_disabled
        )
    }
}
