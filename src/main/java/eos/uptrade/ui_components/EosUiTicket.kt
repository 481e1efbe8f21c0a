/*
 * Inflates a ticket card layout into a FrameLayout and styles it from two inputs: a TicketType,
 * fixed from XML, and a mutable TicketState. The ticketState setter is the central hub: each
 * assignment rebuilds the card background and stroke, switches the progress bar mode, and recolors
 * text, progress bar, avatar and the stacked-card views. XML attributes are read once in the
 * second init block, and the order of its assignments matters because later setters read values
 * set earlier. Two optional views behind the card, the ticket stack, are shown or hidden through
 * hasTicketStack and sized from the theme's corner radius and elevation.
 */
package eos.uptrade.ui_components

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.annotation.AttrRes
import androidx.annotation.StyleRes
import androidx.core.widget.TextViewCompat

import com.google.android.material.shape.EdgeTreatment
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel

import eos.uptrade.ui_components.utility.getColorStateListFromAttr
import eos.uptrade.ui_components.utility.getFraction

/**
 * Ticket card showing a headline, a subtitle, a progress bar and an avatar, styled by its [TicketState].
 */
class EosUiTicket @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    @AttrRes defStyleAttr: Int = R.attr.eosUiTicketStyle
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Read from XML by ordinal, so the declaration order of these entries must match the integer
     * values of the eosUiTicketType attribute.
     */
    enum class TicketType {
        SINGLE,
        GROUP,
        CREDIT
    }

    /**
     * Also resolved by ordinal from the eosUiTicketState attribute, so reordering entries changes
     * which state an XML integer selects.
     */
    enum class TicketState {
        ACTIVE,
        EXPIRING,
        BUY_AGAIN,
        DOWNLOAD_FAILED,
        DOWNLOADING,
        UPCOMING,
        IN_USE_ON_OTHER_DEVICE,
        TRANSFER_FAILED
    }

    /**
     * Must run before the findViewById property initializers below, because Kotlin runs
     * initializers and init blocks in declaration order and the child views exist only after
     * inflation.
     */
    init {
        inflate(context, R.layout.eos_ui_ticket, this)
    }

    /**
     * These lookups assume the inflated layout contains every id; a missing id fails here during
     * construction.
     */
    private val ticketView: View = findViewById(R.id.eos_ui_ticket)
    private val headlineView: TextView = findViewById(R.id.eos_ui_ticket_headline)
    private val subtitleView: TextView = findViewById(R.id.eos_ui_ticket_subtitle)

    /**
     * The deprecated getter only affects outside callers; the class itself still drives the
     * progress bar through this reference, and the progressType, progressMaximum and progress
     * wrappers read and write it directly without caching.
     */
    @get:Deprecated(message = "Use progressType/progressMaximum/progress properties.")
    val progressbar: EosUiProgressbar = findViewById(R.id.eos_ui_ticket_progressbar)
    private val progressbarTextView: TextView = findViewById(R.id.eos_ui_ticket_progressbar_text)
    val avatar: EosUiAvatar = findViewById(R.id.eos_ui_ticket_avatar)
    private val stackTop: View = findViewById(R.id.eos_ui_ticket_stack_top)
    private val stackBottom: View = findViewById(R.id.eos_ui_ticket_stack_bottom)

    /**
     * The initial UPCOMING is written to the backing field without running the setter, so no
     * styling happens until the init block assigns a state.
     */
    var ticketState: TicketState = TicketState.UPCOMING
        set(value) {
            field = value
            updateTicketBackground()
            // DOWNLOADING forces an indeterminate bar; any other state resets the type from
            // ticketType, so a progressType set by a caller is overwritten on every state change.
            if (value == TicketState.DOWNLOADING) {
                progressbar.type = EosUiProgressbar.INDETERMINATE
            } else {
                progressbar.type = toProgressbarType(ticketType)
            }
            // Text appearance is applied before text color because a style can carry its own text
            // color, which would otherwise replace the state color.
            updateTextAppearance()
            updateTextColor()
            updateAvatarBackgroundColor()
            updateAvatarState()
            updateAvatarDrawableColor()
            updateProgressbarColor()
            updateStackColor()
        }

    /**
     * Only the init block assigns this, so the type is fixed by XML for the lifetime of the view.
     */
    var ticketType: TicketType = TicketType.SINGLE
        private set
    var progressType: Int
        get() = progressbar.type
        set(value) {
            progressbar.type = value
        }
    var progressMaximum: Int
        get() = progressbar.maximum
        set(value) {
            progressbar.maximum = value
        }
    var progress: Int
        get() = progressbar.progress
        set(value) {
            progressbar.progress = value
        }

    /**
     * Pass-throughs to the subtitle TextView; they keep no state of their own.
     */
    var subtitleMinLines: Int
        get() = subtitleView.minLines
        set(value) {
            subtitleView.minLines = value
        }
    var subtitleMaxLines: Int
        get() = subtitleView.maxLines
        set(value) {
            subtitleView.maxLines = value
        }

    var headlineText: CharSequence?
        get() = headlineView.text
        set(value) {
            headlineView.text = value
        }

    var subtitleText: CharSequence?
        get() = subtitleView.text
        set(value) {
            subtitleView.text = value
        }

    var progressbarText: CharSequence?
        get() = progressbarTextView.text
        set(value) {
            progressbarTextView.text = value
        }

    /**
     * Holds the caller's avatar, which is shown only in ACTIVE, EXPIRING, BUY_AGAIN and UPCOMING;
     * the other states show their own icons instead.
     */
    var avatarData: AvatarData = AvatarData.Icon(null)
        set(value) {
            // An assignment equal to the current value does nothing, so repeated identical
            // assignments do not refresh the avatar.
            if (field != value) {
                field = value
                updateAvatarState()
            }
        }

    /**
     * Each state icon setter stores the drawable and refreshes the avatar only when the current
     * state displays that icon; otherwise the new icon appears on the next switch to that state.
     */
    var downloadingIcon: Drawable? = null
        set(value) {
            field = value

            if (ticketState == TicketState.DOWNLOADING) {
                updateAvatarState()
            }
        }
    var downloadFailedIcon: Drawable? = null
        set(value) {
            field = value

            if (ticketState == TicketState.DOWNLOAD_FAILED) {
                updateAvatarState()
            }
        }

    var inUseOnOtherDeviceIcon: Drawable? = null
        set(value) {
            field = value

            if (ticketState == TicketState.IN_USE_ON_OTHER_DEVICE) {
                updateAvatarState()
            }
        }

    var transferFailedIcon: Drawable? = null
        set(value) {
            field = value

            if (ticketState == TicketState.TRANSFER_FAILED) {
                updateAvatarState()
            }
        }

    /**
     * A null assignment is stored but leaves the stack views as they were; only true or false
     * reach setupStack.
     */
    var hasTicketStack: Boolean? = false
        set(value) {
            if (null != value) {
                setupStack(value)
            }
            field = value
        }

    /**
     * Shows or hides both stack views and insets them so they appear as narrower cards behind the
     * ticket.
     */
    private fun setupStack(value: Boolean) {
        stackTop.visibility = if (value) VISIBLE else GONE
        stackBottom.visibility = if (value) VISIBLE else GONE

        // For a 16 px card radius and 10 px elevation, the top stack gets 16 px side margins and
        // elevation 6, and the bottom stack gets 32 px margins and elevation 3.
        val cornerRadius = cardRadius.toInt()

        (stackTop.layoutParams as ViewGroup.MarginLayoutParams).apply {
            leftMargin = cornerRadius
            rightMargin = cornerRadius
            // Reassigning the modified params makes the view request a new layout so the margin
            // change takes effect.
            stackTop.layoutParams = this
        }
        stackTop.elevation = ( cardElevation * 0.6).toFloat()

        (stackBottom.layoutParams as ViewGroup.MarginLayoutParams).apply {
            leftMargin = cornerRadius * 2
            rightMargin = cornerRadius * 2
            stackBottom.layoutParams = this
        }
        stackBottom.elevation = ( cardElevation * 0.3).toFloat()
    }

    /**
     * Picks what the avatar shows: the caller's avatarData for the four normal states, or the
     * matching state icon, which may be null, for the four special states.
     */
    private fun updateAvatarState() {
        this.avatar.avatarData = (when (ticketState) {
            TicketState.ACTIVE,
            TicketState.EXPIRING,
            TicketState.BUY_AGAIN,
            TicketState.UPCOMING -> avatarData
            TicketState.IN_USE_ON_OTHER_DEVICE -> AvatarData.Icon(inUseOnOtherDeviceIcon)
            TicketState.DOWNLOAD_FAILED -> AvatarData.Icon(downloadFailedIcon)
            TicketState.DOWNLOADING -> AvatarData.Icon(downloadingIcon)
            TicketState.TRANSFER_FAILED -> AvatarData.Icon(transferFailedIcon)
        })
    }

    /**
     * Declared before the second init block so the values are resolved when the ticketState and
     * hasTicketStack setters there use them; below that block they would still be 0f.
     */
    private val cardElevation: Float = dimensionFromAttribute(context, R.attr.eosUiDimButtonElevation)
    private val cardRadius: Float = dimensionFromAttribute(context, R.attr.eosUiDimTicketCornerRadius)

    /**
     * Child clipping is disabled so the card's elevation shadow and the stack views can draw
     * outside their bounds.
     */
    init {
        clipChildren = false
        clipToPadding = false

        context.obtainStyledAttributes(
            attrs,
            R.styleable.EosUiTicket,
            defStyleAttr,
            0,
        ).apply {
            headlineText = getText(R.styleable.EosUiTicket_eosUiTicketHeadline)
            subtitleText = getText(R.styleable.EosUiTicket_eosUiTicketSubtitle)
            progressbarText = getText(R.styleable.EosUiTicket_eosUiTicketProgressbarText)
            // The first present attribute wins, in the order image, initials, icon; if none is
            // set, the person icon resource is used.
            avatarData = getDrawable(R.styleable.EosUiTicket_eosUiTicketAvatarImage)?.let(AvatarData::Image)
                ?: getString(R.styleable.EosUiTicket_eosUiTicketAvatarInitials)?.let(AvatarData::Initials)
                ?: getDrawable(R.styleable.EosUiTicket_eosUiTicketAvatarIcon)?.let(AvatarData::Icon)
                        ?: AvatarData.IconRes(R.drawable.eos_ui_ic_person)
            downloadingIcon = getDrawable(R.styleable.EosUiTicket_eosUiTicketIconDownloading)
            downloadFailedIcon = getDrawable(R.styleable.EosUiTicket_eosUiTicketIconDownloadFailed)
            inUseOnOtherDeviceIcon = getDrawable(R.styleable.EosUiTicket_eosUiTicketIconInUseOfOtherDevice)
            transferFailedIcon = getDrawable(R.styleable.EosUiTicket_eosUiTicketIconTransferFailed)

            // An integer outside 0..2 throws an index exception; an absent attribute yields 0,
            // which is SINGLE.
            ticketType = TicketType.values()[getInteger(
                R.styleable.EosUiTicket_eosUiTicketType,
                0
            )]

            // Needs ticketType assigned on the line above; the state assignment below may still
            // replace this type with INDETERMINATE.
            progressType = toProgressbarType(ticketType)

            progress = getInt(R.styleable.EosUiTicket_eosUiTicketProgress, 0)
            // CREDIT tickets take their maximum from the stepped max-steps attribute, all other
            // types from android:max, each with its own progress bar default.
            progressMaximum = when (ticketType) {
                TicketType.CREDIT -> getInt(R.styleable.EosUiTicket_eosUiProgressbarSteppedMaxSteps, EosUiProgressbar.DEFAULT_VALUE_MAX_STEPPED)
                else -> getInt(R.styleable.EosUiTicket_android_max, EosUiProgressbar.DEFAULT_VALUE_MAX_SIMPLE)
            }

            // Assigned after the icons, avatar and type so the setter styles everything from final
            // values; an absent attribute yields 0, which is ACTIVE rather than the field's
            // UPCOMING default.
            ticketState = TicketState.values()[getInteger(
                R.styleable.EosUiTicket_eosUiTicketState,
                0
            )]

            // Runs last among the setters, after cardRadius and cardElevation are resolved, and
            // always passes a non-null value here.
            hasTicketStack = getBoolean(R.styleable.EosUiTicket_eosUiTicketStack, false)

            recycle()
        }
    }

    /**
     * Builds a new shape drawable on every state change instead of mutating the existing one.
     */
    private fun updateTicketBackground() {
        val radius = cardRadius
        // The same edge treatment instance is applied to both the left and the right edge.
        val concaveEdge: EdgeTreatment = EosUiTicketShape(
            60f,
            cradleVerticalOffset = 0f,
            roundedCornerRadius = 30f,
            horizontalCenterOffset = 0f,
        )

        MaterialShapeDrawable(
            ShapeAppearanceModel.builder()
                .setAllCornerSizes(radius)
                .setLeftEdge(concaveEdge)
                .setRightEdge(concaveEdge)
                .build()
        ).apply {
            // This white fill is temporary; updateTicketBackgroundColor replaces it at the end of
            // this block.
            fillColor = resources.getColorStateList(R.color.eos_ui_white, context.theme)
            elevation = cardElevation

            // ACTIVE and EXPIRING never get a stroke; every other state gets a 2 px stroke only
            // when the night-mode bits are not NIGHT_YES.
            when (ticketState)  {
                TicketState.ACTIVE -> setStrokeWidth(0f)
                TicketState.EXPIRING -> setStrokeWidth(0f)
                else -> {
                    // inactive tickets get a border, except in night mode
                    val nightMode = context?.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)
                    // An undefined night mode also counts as not night, so it gets the border.
                    if (nightMode != Configuration.UI_MODE_NIGHT_YES) {
                        setStrokeWidth(2f)
                        setStrokeColor(resources.getColorStateList(R.color.eos_ui_ticket_inactive_border, context.theme))
                    } else {
                        setStrokeWidth(0f)
                    }
                }
            }

            ticketView.background = this
            ticketView.elevation = cardElevation

            // Must come after the drawable is assigned as the background, because that method
            // reads it back from ticketView and casts it.
            updateTicketBackgroundColor()
        }
    }

    /**
     * ACTIVE uses the success color and EXPIRING the warning color; every other state shares
     * grey600.
     */
    private fun updateTicketBackgroundColor() {
        val colorAttribute: Int = when (ticketState) {
            TicketState.ACTIVE -> R.attr.eosUiColorSuccess
            TicketState.EXPIRING -> R.attr.eosUiColorWarning
            else -> R.attr.eosUiColorGrey600
        }

        // The cast succeeds only while updateTicketBackground is the code that sets this
        // background.
        val sga = ticketView.background as MaterialShapeDrawable
        sga.fillColor = getColorStateListFromAttr(context, colorAttribute)
    }

    /**
     * Colors the two stack views to match the card: success or warning shades for ACTIVE and
     * EXPIRING, greys for the rest, with the bottom view one step lighter in grey.
     */
    private fun updateStackColor() {
        var colorAttribute: Int
        // Assumes the layout gives both stack views a GradientDrawable background; any other
        // drawable type fails this cast.
        val stackTopSga = stackTop.background as GradientDrawable
        colorAttribute = when (ticketState) {
            TicketState.ACTIVE -> R.attr.eosUiColorSuccessStackTop
            TicketState.EXPIRING -> R.attr.eosUiColorWarningStackTop
            else -> R.attr.eosUiColorGrey500
        }
        stackTopSga.setColor(getColorStateListFromAttr(context, colorAttribute))

        val stackBottomSga = stackBottom.background as GradientDrawable
        colorAttribute = when (ticketState) {
            TicketState.ACTIVE -> R.attr.eosUiColorSuccessStackBottom
            TicketState.EXPIRING -> R.attr.eosUiColorWarningStackBottom
            else -> R.attr.eosUiColorGrey400
        }
        stackBottomSga.setColor(getColorStateListFromAttr(context, colorAttribute))
    }

    // progress bar type: 2 for credit tickets, 0 otherwise
    private fun toProgressbarType(value: TicketType): Int= when (value) {
        TicketType.CREDIT -> EosUiProgressbar.STEPPED
        else -> EosUiProgressbar.SIMPLE
    }

    /**
     * Background and foreground tints use separate mappings. For example, BUY_AGAIN gets
     * colorPrimary for both, while DOWNLOADING falls through to grey500 for the track and
     * colorPrimary for the bar.
     */
    private fun updateProgressbarColor() {
        val progressbarBackgroundTintListColorAttribute = when (ticketState) {
            TicketState.ACTIVE -> R.attr.eosUiColorSuccessContainer
            TicketState.EXPIRING -> R.attr.eosUiColorWarningContainer
            TicketState.BUY_AGAIN -> R.attr.colorPrimary
            TicketState.DOWNLOAD_FAILED -> R.attr.eosUiColorError
            TicketState.IN_USE_ON_OTHER_DEVICE -> R.attr.eosUiColorGrey300
            TicketState.TRANSFER_FAILED -> R.attr.eosUiColorGrey300
            else -> R.attr.eosUiColorGrey500
        }

        val progressbarTintListColorAttribute = when (ticketState) {
            TicketState.ACTIVE -> R.attr.eosUiColorOnSuccessContainer
            TicketState.EXPIRING -> R.attr.eosUiColorOnWarningContainer
            TicketState.UPCOMING -> R.attr.eosUiColorGrey500
            TicketState.DOWNLOAD_FAILED -> R.attr.eosUiColorError
            TicketState.IN_USE_ON_OTHER_DEVICE -> R.attr.eosUiColorGrey300
            TicketState.TRANSFER_FAILED -> R.attr.eosUiColorGrey300
            else -> R.attr.colorPrimary
        }

        progressbar.progressBackgroundTintList = getColorStateListFromAttr(context, progressbarBackgroundTintListColorAttribute)
        progressbar.progressTintList = getColorStateListFromAttr(context, progressbarTintListColorAttribute)
    }

    /**
     * Resolves a dimension attribute against the context's theme.
     */
    private fun dimensionFromAttribute(
        context: Context,
        @AttrRes attributeId: Int,
    ): Float {
        val a = context.obtainStyledAttributes(intArrayOf(attributeId))
        // The size is rounded to whole pixels, and a missing attribute yields 0, which gives no
        // elevation or corner radius.
        val dimension =  a.getDimensionPixelSize(0, 0)
        a.recycle()
        return dimension.toFloat()
    }

    /**
     * The headline and subtitle always share one color, white on the colored ACTIVE and EXPIRING
     * cards; the progress text has its own mapping, in which TRANSFER_FAILED falls back to the
     * primary font color.
     */
    private fun updateTextColor() {
        val ticketColorAttribute: Int = when (ticketState) {
            TicketState.ACTIVE -> R.attr.eosUiColorWhite
            TicketState.EXPIRING -> R.attr.eosUiColorWhite
            else -> R.attr.eosUiColorFontPrimary
        }

        val textColorAttribute: Int = when (ticketState) {
            TicketState.ACTIVE -> R.attr.eosUiColorWhite
            TicketState.EXPIRING -> R.attr.eosUiColorWhite
            TicketState.BUY_AGAIN -> R.attr.colorSecondary
            TicketState.DOWNLOAD_FAILED -> R.attr.colorSecondary
            TicketState.IN_USE_ON_OTHER_DEVICE -> R.attr.colorSecondary
            else -> R.attr.eosUiColorFontPrimary
        }

        headlineView.setTextColor(getColorStateListFromAttr(context, ticketColorAttribute))
        subtitleView.setTextColor(getColorStateListFromAttr(context, ticketColorAttribute))
        progressbarTextView.setTextColor(getColorStateListFromAttr(context, textColorAttribute))
    }

    /**
     * BUY_AGAIN, DOWNLOAD_FAILED and IN_USE_ON_OTHER_DEVICE use the call-to-action text style; all
     * other states use body text.
     */
    private fun updateTextAppearance() {
        @StyleRes val appearanceStyle = when (ticketState) {
            TicketState.BUY_AGAIN,
            TicketState.DOWNLOAD_FAILED,
            TicketState.IN_USE_ON_OTHER_DEVICE -> R.style.EosUiTextAppearance_CTA4
            else -> R.style.EosUiTextAppearance_Body4
        }

        TextViewCompat.setTextAppearance(progressbarTextView, appearanceStyle)
        // Reset after the style is applied, since the call-to-action appearance could otherwise
        // turn on all caps.
        progressbarTextView.isAllCaps = false
    }

    /**
     * Tints the avatar's background; the error and grey states pair with the white drawable colors
     * chosen in updateAvatarDrawableColor.
     */
    private fun updateAvatarBackgroundColor() {
        val colorAttribute = when (ticketState) {
            TicketState.ACTIVE -> R.attr.eosUiColorSuccessContainer
            TicketState.EXPIRING -> R.attr.eosUiColorWarningContainer
            TicketState.DOWNLOAD_FAILED -> R.attr.eosUiColorError
            TicketState.IN_USE_ON_OTHER_DEVICE -> R.attr.eosUiColorGrey300
            TicketState.TRANSFER_FAILED -> R.attr.eosUiColorGrey300
            else -> R.attr.eosUiColorPrimary100
        }

        avatar.backgroundTintColorStateList = getColorStateListFromAttr(context, colorAttribute)
    }

    private fun updateAvatarDrawableColor() {
        val colorAttribute = when (ticketState) {
            TicketState.ACTIVE -> R.attr.eosUiColorSuccess
            TicketState.EXPIRING -> R.attr.eosUiColorWarning
            TicketState.DOWNLOAD_FAILED -> R.attr.eosUiColorWhite
            TicketState.IN_USE_ON_OTHER_DEVICE -> R.attr.eosUiColorWhite
            TicketState.TRANSFER_FAILED -> R.attr.eosUiColorWhite
            else -> R.attr.eosUiColorPrimary
        }

        val colorStateList = getColorStateListFromAttr(context, colorAttribute)
        this.avatar.iconTintColorStateList = colorStateList
        // Icon tint takes the resolved list as is, even null, while initials fall back to white
        // when the attribute resolves to null.
        this.avatar.initialsTextColor = colorStateList ?: ColorStateList.valueOf(Color.WHITE)
    }

    /**
     * Besides the avatar and progress bar, this fades the whole view, texts included, through
     * alpha from fraction resources.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        // propagate the enabled state to child views
        this.avatar.isEnabled = enabled
        this.progressbar.isEnabled = enabled

        // set the alpha according to enabled state
        this.alpha = getFraction(
            context = context,
            id = if (enabled) R.fraction.eos_ui_alpha_enabled else R.fraction.eos_ui_alpha_disabled,
        )
    }
}
