/*
 * Shows a colored message box with an icon, a message and up to two text buttons, where one of
 * four states picks the background color, the icon and the shared color of icon, text and buttons.
 * The context is wrapped with a Material theme overlay before the superclass sees it, and that
 * wrapped context is used both to inflate and to read attributes. Setters for the state, the four
 * icons and the button texts each redraw their part at once, so the constructor only assigns
 * values and lets the setters do the work. Button taps reach the caller through the two listener
 * methods.
 */
package eos.uptrade.ui_components

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import com.google.android.material.color.MaterialColors
import com.google.android.material.theme.overlay.MaterialThemeOverlay
import eos.uptrade.ui_components.utility.dp

class EosUiMessageBox @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = R.attr.eosUiMessageBoxStyle
) : ConstraintLayout(
    MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, DEF_STYLE_RES),
    attrs,
    defStyleAttr
) {

    private val icon: ImageView
    private val message: TextView
    private val buttonLeft: TextView
    private val buttonRight: TextView

    enum class State {
        SUCCESS,
        WARNING,
        ERROR,
        INFO
    }

    /**
     * Each icon is stored per state; setting one while another state is shown still calls
     * updateIcon, which keeps showing the current state's icon.
     */
    var iconSuccess: Drawable? = null
        set(value) {
            field = value
            updateIcon()
        }

    var iconWarning: Drawable? = null
        set(value) {
            field = value
            updateIcon()
        }

    var iconError: Drawable? = null
        set(value) {
            field = value
            updateIcon()
        }

    var iconInfo: Drawable? = null
        set(value) {
            field = value
            updateIcon()
        }

    /**
     * The initial SUCCESS is stored without calling the setter; colors and icon are first applied
     * when the constructor assigns the state read from the attributes.
     */
    var messageBoxState = State.SUCCESS
        set(value) {
            field = value
            updateState(value)
        }

    /**
     * An empty or blank text hides its button; updateButtons reads both texts, so either setter
     * refreshes both buttons.
     */
    var buttonLeftText: CharSequence? = ""
        set(value) {
            field = value
            updateButtons()
        }

    var buttonRightText: CharSequence? = ""
        set(value) {
            field = value
            updateButtons()
        }

    /**
     * Set only from XML in the constructor; when true the icon is tinted with the state's
     * foreground color, otherwise the drawable keeps its own colors.
     */
    var useDefaultTint = false
        private set


    var text: CharSequence?
        get() = message.text
        set(value) {
            message.text = value
        }

    init {
        // this.context is the overlay-wrapped context passed to the superclass, not the raw
        // constructor argument.
        val themedContext = this.context
        inflate(themedContext, R.layout.eos_ui_messagebox, this)
        setBackgroundResource(R.drawable.eos_ui_background_shape_rect_default)

        icon = findViewById(R.id.eos_ui_messagebox_simple_icon)
        message = findViewById(R.id.eos_ui_messagebox_text)
        buttonLeft = findViewById(R.id.eos_ui_messagebox_button_left)
        buttonRight = findViewById(R.id.eos_ui_messagebox_button_right)

        val attributes = themedContext.obtainStyledAttributes(
            attrs, R.styleable.EosUiMessageBox, defStyleAttr, DEF_STYLE_RES
        )

        this@EosUiMessageBox.text =
            attributes.getString(R.styleable.EosUiMessageBox_android_text).orEmpty()
        this@EosUiMessageBox.buttonLeftText =
            attributes.getString(R.styleable.EosUiMessageBox_eosUiButtonLeftText).orEmpty()
        this@EosUiMessageBox.buttonRightText =
            attributes.getString(R.styleable.EosUiMessageBox_eosUiButtonRightText).orEmpty()
        // Must be read before messageBoxState is assigned below, because updateState checks it
        // when choosing the icon tint.
        this@EosUiMessageBox.useDefaultTint =
            attributes.getBoolean(R.styleable.EosUiMessageBox_eosUiMessageBoxHasIconsDefaultTint, false)

        // Icons are set before the state, so these setters show iconSuccess for now; the state
        // assignment then picks the matching icon.
        iconSuccess =
            attributes.getDrawable(R.styleable.EosUiMessageBox_eosUiMessageBoxIconSuccess)
        iconWarning =
            attributes.getDrawable(R.styleable.EosUiMessageBox_eosUiMessageBoxIconWarning)
        iconError =
            attributes.getDrawable(R.styleable.EosUiMessageBox_eosUiMessageBoxIconError)
        iconInfo =
            attributes.getDrawable(R.styleable.EosUiMessageBox_eosUiMessageBoxIconInfo)
        // Example: 2 maps to ERROR, while 0, a missing attribute or any number other than 1, 2 or
        // 3 gives SUCCESS. The assignment always runs the setter, so colors are applied even for
        // the default.
        messageBoxState = when (attributes.getInteger(R.styleable.EosUiMessageBox_eosUiMessageBoxState, 0)) {
            1    -> State.WARNING
            2    -> State.ERROR
            3    -> State.INFO
            else -> State.SUCCESS
        }
        attributes.recycle()
    }

    private fun updateState(state: State) {
        // Background tint and foreground color come from the same state, so the message, both
        // buttons and, with useDefaultTint, the icon share one color.
        backgroundTintList = getMessageBoxColor(state)
        updateIcon()
        val colorOnPrimary = getIconAndTextColor(state)
        icon.imageTintList = if (useDefaultTint) ColorStateList.valueOf(colorOnPrimary) else null
        this.message.setTextColor(colorOnPrimary)
        this.buttonLeft.setTextColor(colorOnPrimary)
        this.buttonRight.setTextColor(colorOnPrimary)
    }

    private fun updateIcon() {
        icon.setImageDrawable(getIcon(messageBoxState))
    }

    private fun updateButtons() {
        val isLeftButtonBlank = buttonLeftText.isNullOrBlank()
        val isRightButtonBlank = buttonRightText.isNullOrBlank()
        this.buttonLeft.isVisible = isLeftButtonBlank.not()
        this.buttonRight.isVisible = isRightButtonBlank.not()
        this.buttonLeft.text = buttonLeftText
        this.buttonRight.text = buttonRightText
        (message.layoutParams as ConstraintLayout.LayoutParams).apply {
            // With neither button visible the message gets a bottom margin of 12 passed through
            // the dp helper; with one or both buttons it gets 0. The params are assigned back so
            // the layout picks up the change.
            bottomMargin = if (isLeftButtonBlank && isRightButtonBlank) 12.dp(context) else 0
        }.also { message.layoutParams = it }
    }

    private fun getIcon(state: State): Drawable? = when (state) {
        State.SUCCESS -> iconSuccess
        State.WARNING -> iconWarning
        State.ERROR -> iconError
        State.INFO -> iconInfo
    }

    /**
     * Returns the icon and text color based on the messagebox state.
     *
     * @param state Used for selection Icon & text color.
     * @return color Icon & text color.
     */
    @ColorInt
    private fun getIconAndTextColor(state: State) = MaterialColors.getColor(this, when (state) {
        State.SUCCESS -> R.attr.eosUiColorOnSuccessContainer
        State.WARNING -> R.attr.eosUiColorOnWarningContainer
        State.ERROR -> R.attr.eosUiColorOnErrorContainer
        State.INFO -> R.attr.eosUiColorGrey100
    })

    /**
     * Background colors of EosUiMessageBox.
     *
     * @param state Used for selection message box color.
     * @return colors for EosUiMessageBox.
     */
    private fun getMessageBoxColor(state: State) = ColorStateList.valueOf(
        MaterialColors.getColor(
            this, when (state) {
                State.SUCCESS -> R.attr.eosUiColorSuccessContainer
                State.WARNING -> R.attr.eosUiColorWarningContainer
                State.ERROR -> R.attr.eosUiColorErrorContainer
                State.INFO -> R.attr.eosUiColorGrey600
            }
        )
    )

    fun setOnClickListenerButtonLeft(l: OnClickListener?) {
        buttonLeft.setOnClickListener(l)
    }

    fun setOnClickListenerButtonRight(l: OnClickListener?) {
        buttonRight.setOnClickListener(l)
    }

    /**
     * Disabling also disables both buttons, but their click listeners stay attached.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        buttonLeft.isEnabled = enabled
        buttonRight.isEnabled = enabled
    }
}
