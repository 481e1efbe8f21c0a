/*
 * Shows one avatar as a card holding one of three kinds of content: an icon, two-letter initials
 * or an image, plus an optional loading overlay and a corner accessory view. Assigning avatarData
 * loads the content into its view, then setVisibilitiesAndClearViews hides and empties the other
 * two and restores or drops the card tint. Assigning avatarSize resizes the card, picks padding,
 * text size and corner radius for the named sizes, and reruns the accessory rules that depend on
 * size. The constructor reads XML attributes in a fixed order: content, size, colours, loading,
 * then accessory settings, because the colour defaults and the accessory rules read avatarSize.
 */
package eos.uptrade.ui_components

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.view.setPadding
import com.google.android.material.card.MaterialCardView
import eos.uptrade.ui_components.utility.EosUiViewUtilities
import eos.uptrade.ui_components.utility.dpToPx
import eos.uptrade.ui_components.utility.getColorStateListFromAttr
import eos.uptrade.ui_components.utility.getFraction
import java.util.Locale

@Suppress("MemberVisibilityCanBePrivate", "unused")
class EosUiAvatar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Groups the five AvatarData variants into the three views that can display them;
     * getAvatarType does the mapping.
     */
    enum class AvatarType { ICON, INITIALS, IMAGE }

    private val mainView: MaterialCardView
    private val iconIv: ImageView
    private val initialsTv: TextView
    private val imageIv: ImageView
    private val progressView: View
    private val accessoryView: EosUiAccessoryView

    /**
     * The setter compares with ==, so assigning a value equal to the current one does nothing; the
     * starting Icon(null) is not applied to the views by itself, and the constructor assigns a
     * value from attributes.
     */
    var avatarData: AvatarData = AvatarData.Icon(null)
        set(value) {
            if (value == field) return
            field = value
            updateAvatarData(value)
        }

    /**
     * The value is in dp. Because the field starts at 0, assigning 0 does nothing and the card
     * keeps its XML size. Only 40, 48 and 100 have their own presets. Any other value, such as 32,
     * gets 10dp icon padding, TEXT_SIZE_1 and a 16dp radius.
     */
    var avatarSize: Int = 0
        set(value) {
            if (field == value) return
            field = value
            mainView.layoutParams.height = value.dpToPx(context)
            mainView.layoutParams.width = value.dpToPx(context)
            when (value) {
                // Each preset radius is half the side, so 48 gives a 24dp radius and the card is
                // drawn round.
                SIZE_NORMAL_40 -> setSizesPaddingAndMargins(12, TEXT_SIZE_2, 20)
                SIZE_MEDIUM_48 -> setSizesPaddingAndMargins(14, TEXT_SIZE_3, 24)
                SIZE_LARGE_100 -> setSizesPaddingAndMargins(30, TEXT_SIZE_4, 50)
                else -> setSizesPaddingAndMargins(10, TEXT_SIZE_1, 16)
            }
            // The padding is a quarter of the side on every edge, so a 40dp avatar leaves the
            // progress indicator about 20dp across.
            progressView.setPadding((value.dpToPx(context)) / 4)
        }

    /**
     * Assigning a type can still be overridden: updateAccessoryView forces TYPE_INVISIBLE when avatarSize
     * is outside 32..100.
     */
    var accessoryViewType: Int
        get() = accessoryView.type
        set(value) {
            accessoryView.type = value
            updateAccessoryView()
        }
    var accessoryViewIconDrawable: Drawable?
        get() = accessoryView.iconDrawable
        set(value) {
            accessoryView.iconDrawable = value
        }
    var accessoryViewText: CharSequence?
        get() = accessoryView.text
        set(value) {
            accessoryView.text = value
        }
    var accessoryViewForegroundTintList: ColorStateList?
        get() = accessoryView.foregroundTintColorStateList
        set(value) {
            accessoryView.foregroundTintColorStateList = value
        }
    var accessoryViewBackgroundTint: ColorStateList?
        get() = accessoryView.backgroundTintColorStateList
        set(value) {
            accessoryView.backgroundTintColorStateList = value
        }

    val iconDrawable: Drawable?
        get() = iconIv.drawable

    val initialsText: CharSequence?
        get() = initialsTv.text

    val imageDrawable: Drawable?
        get() = imageIv.drawable

    var iconTintColorStateList: ColorStateList?
        get() = iconIv.imageTintList
        set(value) {
            iconIv.imageTintList = value
        }

    fun setIconTintColor(colorInt: Int) {
        iconTintColorStateList = ColorStateList.valueOf(colorInt)
    }

    fun setIconTintColorRes(colorRes: Int) {
        iconTintColorStateList = ContextCompat.getColorStateList(context, colorRes)
    }

    var initialsTextColor: ColorStateList
        get() = initialsTv.textColors
        set(value) {
            initialsTv.setTextColor(value)
        }

    fun setInitialsTextColor(colorInt: Int) {
        initialsTextColor = ColorStateList.valueOf(colorInt)
    }

    fun setInitialsTextColorRes(colorRes: Int) {
        setInitialsTextColor(ContextCompat.getColor(context, colorRes))
    }

    /**
     * The tint is stored as well as applied because image content drops it from the card, and
     * setVisibilitiesAndClearViews reapplies it when the content changes back to an icon or
     * initials.
     */
    var backgroundTintColorStateList: ColorStateList? = null
        set(value) {
            field = value
            if (getAvatarType(avatarData) != AvatarType.IMAGE) {
                mainView.setCardBackgroundColor(value)
            }
        }

    fun setBackgroundTintColor(colorInt: Int) {
        backgroundTintColorStateList = ColorStateList.valueOf(colorInt)
    }

    fun setBackgroundTintColorRes(colorRes: Int) {
        backgroundTintColorStateList = ContextCompat.getColorStateList(context, colorRes)
    }

    init {
        // Inflation and all six lookups must come before any property assignment below, since
        // every setter writes to these views.
        inflate(context, R.layout.eos_ui_avatar_layout, this)
        mainView = findViewById(R.id.eos_ui_avatar_mainView)
        iconIv = findViewById(R.id.eos_ui_avatar_icon)
        initialsTv = findViewById(R.id.eos_ui_avatar_initials)
        imageIv = findViewById(R.id.eos_ui_avatar_image)
        progressView = findViewById(R.id.eos_ui_avatar_progress)
        accessoryView = findViewById(R.id.eos_ui_avatar_accessoryView)

        // Defaults may come from the style given as defStyleAttr. The array is recycled only after
        // the block ends, so initTransitiveAttributesAccessoryView receives it while it is still
        // valid.
        context.obtainStyledAttributes(attrs, R.styleable.EosUiAvatar, defStyleAttr, 0).apply {
            val iconData = AvatarData.IconRes(
                getResourceId(R.styleable.EosUiAvatar_eosUiAvatarIcon, R.drawable.eos_ui_ic_person)
            )
            val initialsOrIconData =
                getString(R.styleable.EosUiAvatar_eosUiAvatarInitials)?.let { AvatarData.Initials(it) } ?: iconData
            // The priority is image, then initials, then icon: when both eosUiAvatarImage and
            // eosUiAvatarInitials are set, only the image is shown.
            avatarData =
                getDrawable(R.styleable.EosUiAvatar_eosUiAvatarImage)?.let { AvatarData.Image(it) } ?: initialsOrIconData
            // This is set after the content and before the colours, which switch to
            // secondary-based defaults when the size is 100 or more.
            avatarSize = getInt(R.styleable.EosUiAvatar_eosUiAvatarSize, SIZE_NORMAL_40)
            // avatarData is already set here, so image content leaves the card background
            // unchanged while the tint is still stored for later icon or initials content.
            backgroundTintColorStateList =
                getColorStateList(R.styleable.EosUiAvatar_eosUiAvatarBG) ?: context.getColorStateListFromAttr(
                    if (avatarSize >= SIZE_LARGE_100)
                        R.attr.eosUiColorSecondary
                    else
                        R.attr.eosUiColorPrimary100
                )
            iconTintColorStateList =
                getColorStateList(R.styleable.EosUiAvatar_eosUiAvatarIconTint)
                    ?: context.getColorStateListFromAttr(
                        if (avatarSize >= SIZE_LARGE_100)
                            R.attr.eosUiColorOnSecondary
                        else
                            R.attr.colorPrimary
                    )
            // Falls back to white when the theme attribute yields no colour.
            initialsTextColor = getColorStateList(R.styleable.EosUiAvatar_eosUiAvatarInitialsTextColor)
                ?: context.getColorStateListFromAttr(
                    if (avatarSize >= SIZE_LARGE_100)
                        R.attr.eosUiColorOnSecondary
                    else
                        R.attr.colorPrimary
                ) ?: ColorStateList.valueOf(Color.WHITE)
            setIsLoading(getBoolean(R.styleable.EosUiAvatar_eosUiAvatarLoading, false))
            // This runs last so that updateAccessoryView sees the final avatarSize.
            initTransitiveAttributesAccessoryView(this)
        }.recycle()
    }

    /**
     * Only the type is always assigned, with TYPE_NONE as the default; the other attributes
     * overwrite the accessory view only when present. Assigning the type calls
     * updateAccessoryView, which may change the type again based on avatarSize.
     */
    private fun initTransitiveAttributesAccessoryView(typedArray: TypedArray) {
        typedArray.getDrawable(R.styleable.EosUiAvatar_eosUiAccessoryViewIcon)?.let {
            this.accessoryViewIconDrawable = it
        }
        this.accessoryViewType = typedArray.getInt(R.styleable.EosUiAvatar_eosUiAccessoryViewType, EosUiAccessoryView.TYPE_NONE)
        typedArray.getString(R.styleable.EosUiAvatar_eosUiAccessoryViewText)?.let {
            this.accessoryViewText = it
        }
        typedArray.getColorStateList(R.styleable.EosUiAvatar_eosUiAccessoryViewForegroundTint)?.let {
            this.accessoryViewForegroundTintList = it
        }
        typedArray.getColorStateList(R.styleable.EosUiAvatar_eosUiAccessoryViewBackgroundTint)?.let {
            this.accessoryViewBackgroundTint = it
        }
    }

    private fun updateAvatarData(avatarData: AvatarData) {
        when (avatarData) {
            is AvatarData.Initials -> {
                // Keeps at most the first two characters, uppercased in the default locale: "anna"
                // shows "AN", "x" shows "X", and an empty string shows nothing.
                initialsTv.text = avatarData.text.take(2).uppercase(Locale.getDefault())
            }
            is AvatarData.Image -> {
                imageIv.setImageDrawable(avatarData.image)
            }
            is AvatarData.ImageRes -> {
                // Resource variants resolve the drawable through the view's context each time they
                // are assigned.
                val drawable = ContextCompat.getDrawable(context, avatarData.imageRes)
                imageIv.setImageDrawable(drawable)
            }
            is AvatarData.Icon -> {
                iconIv.setImageDrawable(avatarData.icon)
            }
            is AvatarData.IconRes -> {
                val drawable = ContextCompat.getDrawable(context, avatarData.iconRes)
                iconIv.setImageDrawable(drawable)
            }
        }
        // Runs after the content is loaded, so the matching view is shown and the other two are
        // emptied of their drawables or text.
        setVisibilitiesAndClearViews(getAvatarType(avatarData))
    }

    private fun getAvatarType(data: AvatarData) =
        when (data) {
            is AvatarData.Initials -> AvatarType.INITIALS
            is AvatarData.Image, is AvatarData.ImageRes -> AvatarType.IMAGE
            is AvatarData.Icon, is AvatarData.IconRes -> AvatarType.ICON
        }

    /**
     * The padding and radius are in dp; TextView.setTextSize reads initialsSize as sp. It also
     * reruns the accessory rules, since they depend on the avatarSize just assigned.
     */
    private fun setSizesPaddingAndMargins(iconPadding: Int, initialsSize: Float, cardRadius: Int) {
        iconIv.setPadding(iconPadding.dpToPx(context))
        initialsTv.setTextSize(initialsSize)
        updateAccessoryView()
        mainView.radius = cardRadius.dpToPx(context).toFloat()
    }

    /**
     * Only toggles the overlay; the content views and their visibility are left as they are.
     */
    fun setIsLoading(isLoading: Boolean) {
        progressView.isVisible = isLoading
    }

    /**
     * Turning the border off only sets the width to zero, and the stroke colour stays as it was.
     */
    fun setHasBorder(border: Boolean) {
        if (border) {
            mainView.strokeWidth = 1.dpToPx(context)
            mainView.strokeColor = EosUiViewUtilities.getColorFromAttr(context, R.attr.colorSurface)
        } else {
            mainView.strokeWidth = 0
        }
    }

    /**
     * Afterwards exactly one of the three content views is visible, and the hidden ones hold no
     * content.
     */
    private fun setVisibilitiesAndClearViews(avatarType: AvatarType) {
        if (avatarType != AvatarType.ICON) {
            iconIv.setImageDrawable(null)
            iconIv.isVisible = false
        } else {
            iconIv.isVisible = true
        }
        if (avatarType != AvatarType.INITIALS) {
            initialsTv.text = null
            initialsTv.isVisible = false
        } else {
            initialsTv.isVisible = true
        }
        if (avatarType != AvatarType.IMAGE) {
            imageIv.setImageDrawable(null)
            imageIv.isVisible = false
            // For icon and initials the card background is restored from
            // backgroundTintColorStateList; for images it is set to null.
            mainView.setCardBackgroundColor(backgroundTintColorStateList)
        } else {
            imageIv.isVisible = true
            mainView.setCardBackgroundColor(null)
        }
    }

    /**
     * TYPE_NONE means no accessory view: no size is set and the extra margin drops to 0.
     */
    private fun updateAccessoryView() {
        if (accessoryView.type != EosUiAccessoryView.TYPE_NONE) {
            // Forcing TYPE_INVISIBLE is lasting: moving avatarSize back into range later does not
            // restore the earlier type. Only assigning accessoryViewType again applies a new type.
            if (avatarSize !in SIZE_SMALL_32..SIZE_LARGE_100) {
                accessoryView.type = EosUiAccessoryView.TYPE_INVISIBLE
            }
            setAccessoryViewSize()
        }
        setExtraMarginsForAccessoryView()
    }

    private fun setAccessoryViewSize() {
        // The ranges overlap at their ends and when takes the first match. Sizes of 100 and above
        // give 40, 40 to 99 give 22 (including 48), 32 to 39 give 18, and sizes below 32 give 0.
        accessoryView.size = (
            when (avatarSize) {
                in SIZE_LARGE_100..Int.MAX_VALUE -> 40
                in SIZE_NORMAL_40..SIZE_LARGE_100 -> 22
                in SIZE_SMALL_32..SIZE_NORMAL_40 -> 18
                else -> 0
            }
        )
    }

    private fun setExtraMarginsForAccessoryView() {
        // TYPE_INVISIBLE still counts as present here, so an out-of-range size can keep a margin.
        // Size 120 gives 6, size 24 gives 0, and size 40 gives 2.
        val extraMargin = if (accessoryView.type != EosUiAccessoryView.TYPE_NONE) {
            when {
                avatarSize >= SIZE_LARGE_100 -> 6
                avatarSize >= SIZE_MEDIUM_48 -> 4
                avatarSize >= SIZE_SMALL_32 -> 2
                else -> 0
            }
        } else {
            0
        }
        EosUiViewUtilities.setLayoutMarginForView(extraMargin, mainView)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Disabling dims the view through the alpha fractions from resources; the view is still
        // drawn.
        alpha = context.getFraction(if (enabled) R.fraction.eos_ui_alpha_enabled else R.fraction.eos_ui_alpha_disabled)
    }

    companion object {
        /**
         * The sizes are dp values compared numerically, so the order 32, 40, 48, 100 decides the
         * range checks in the accessory rules.
         */
        const val SIZE_SMALL_32 = 32
        const val SIZE_MEDIUM_48 = 48
        const val SIZE_NORMAL_40 = 40
        const val SIZE_LARGE_100 = 100

        /**
         * Text sizes for the initials, in sp, chosen by avatarSize.
         */
        const val TEXT_SIZE_1 = 10F
        const val TEXT_SIZE_2 = 14F
        const val TEXT_SIZE_3 = 16F
        const val TEXT_SIZE_4 = 30F
    }
}
