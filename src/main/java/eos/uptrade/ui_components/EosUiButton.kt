/*
 * A button whose whole appearance comes from a layout resource named by a required style
 * attribute, so one class renders several variants. Child views are looked up by id and may be
 * missing in a given layout, which is why most properties use safe calls. In the two-button layout
 * it holds two nested EosUiButton instances. The icon is forwarded to the secondary one, click
 * listeners go to the primary one and to this view, and the setup flag decides which button sits
 * on the left. All styled attributes are read through the theme-overlay-wrapped context.
 */
package eos.uptrade.ui_components

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.getResourceIdOrThrow
import androidx.core.view.isVisible
import com.google.android.material.theme.overlay.MaterialThemeOverlay

/**
 * The incoming context is wrapped so that a theme overlay named by the style applies to this view
 * and to everything it inflates.
 */
class EosUiButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.eosUiButtonPrimaryStyle
) : FrameLayout(
    MaterialThemeOverlay.wrap(
        context,
        attrs,
        defStyleAttr,
        DEF_STYLE_RES
    ), attrs, defStyleAttr
) {

    /**
     * This stays 0 until init reads the layout attribute, and every variant check compares against
     * it.
     */
    private var layoutId: Int = 0

    private var iconView: ImageView? = null
    private val buttonTextView: TextView?
    private val subTextView: TextView?
    private val buttonTwo: EosUiButton?
    private val buttonTwoPrimary: EosUiButton?
    private val progressbar: ProgressBar?
    private val progressbarBackground: View?

    var text: CharSequence?
        get() = buttonTextView?.text
        set(value) {
            buttonTextView?.text = value
            buttonTextView?.isVisible = !value.isNullOrBlank()
        }

    /**
     * The drawable is always stored, but it is only applied when hasImage() allows it. For
     * example, a layout outside hasImage's list that shows the text "Pay" keeps the drawable
     * unused. In the two-button layout the value is forwarded with !!, which throws if that layout
     * has no eos_ui_button_two view.
     */
    var iconDrawable: Drawable? = null
        set(value) {
            field = value
            if (hasImage()) {
                if (layoutId == R.layout.eos_ui_button_two_buttons) buttonTwo!!.iconDrawable = value
                else if (value != null) {
                    iconView?.setImageDrawable(value)
                    iconView?.visibility = View.VISIBLE
                } else {
                    iconView?.visibility = View.GONE
                }
            }
        }

    var isLoading: Boolean = false
        set(value) {
            field = value
            if (value) {
                // INVISIBLE keeps the overlay's space in the layout, so the button's size does not
                // change when loading is toggled.
                progressbar?.visibility = View.VISIBLE
                progressbarBackground?.visibility = View.VISIBLE
            } else {
                progressbar?.visibility = View.INVISIBLE
                progressbarBackground?.visibility = View.INVISIBLE
            }
        }

    var subText: CharSequence?
        get() = subTextView?.text
        set(value) {
            subTextView?.text = value
            subTextView?.isVisible = !value.isNullOrBlank()
        }

    init {
        // Attributes are read through the theme-overlay-wrapped context
        val typedArray = this.context.obtainStyledAttributes(
            attrs,
            R.styleable.EosUiButton,
            defStyleAttr,
            DEF_STYLE_RES
        )
        // This throws when the style provides no layout, so every style used with this view must
        // set eosUiButtonLayout.
        layoutId =
            typedArray.getResourceIdOrThrow(R.styleable.EosUiButton_eosUiButtonLayout)

        inflate(this.context, layoutId, this)
        iconView = findViewById(R.id.icon)
        buttonTextView = findViewById(R.id.buttonText)
        subTextView = findViewById(R.id.subtextView)
        buttonTwo = findViewById(R.id.eos_ui_button_two)
        buttonTwoPrimary = findViewById(R.id.eos_ui_button_two_primary)
        progressbar = findViewById(R.id.progressBar)
        progressbarBackground = findViewById(R.id.progressBarBG)

        // Children may draw outside this view's bounds and padding.
        clipChildren = false
        clipToPadding = false

        text = typedArray.getText(R.styleable.EosUiButton_eosUiButtonText)
        subText = typedArray.getText(R.styleable.EosUiButton_eosUiButtonSubtitle)

        if (layoutId == R.layout.eos_ui_button_link_layout) {
            // The underline spans the whole text. Null text becomes an empty spannable, and
            // assigning it back hides the text view because the text is blank.
            val content = SpannableString(text ?: "")
            content.setSpan(UnderlineSpan(), 0, content.length, 0)
            text = content
        }

        if (layoutId == R.layout.eos_ui_button_two_buttons) {
            // The default is true when the attribute is absent, which puts the secondary button at
            // the parent's start.
            val showLeftContent = typedArray.getBoolean(
                R.styleable.EosUiButton_eosUiButtonTwoHasLeftIcon,
                true
            )

            setupButtonTwo(showLeftContent)
        }

        // This must come after text and subText, because hasImage() checks whether both are empty.
        iconDrawable =
            typedArray.getDrawable(
                R.styleable.EosUiButton_eosUiButtonIcon
            )
        typedArray.recycle()
    }

    override fun setOnClickListener(l: OnClickListener?) {
        // In the two-button layout the same listener is attached to the primary child and to this
        // frame.
        if (layoutId == R.layout.eos_ui_button_two_buttons) buttonTwoPrimary?.setOnClickListener(l)
        super.setOnClickListener(l)
    }

    fun buttonTwo(): EosUiButton {
        // This returns the nested secondary button in the two-button layout and this view
        // otherwise, so callers can configure it without checking the variant.
        return if (layoutId == R.layout.eos_ui_button_two_buttons) buttonTwo!!
        else this
    }

    private fun setupButtonTwo(hasLeftIcon: Boolean) {
        val button = buttonTwoPrimary
        val buttonTwoSecondary = buttonTwo
        // If either nested button is absent, the constraints are left as inflated.
        if (button != null && buttonTwoSecondary != null) {
            (button.layoutParams as ConstraintLayout.LayoutParams).apply {

                // When hasLeftIcon is true the primary runs from the secondary's end to the
                // parent's end. When it is false the primary runs from the parent's start to the
                // secondary's start. A width of 0 means match-constraints, so the primary fills
                // the space left over. Layout-param margins are pixel values, so the gap is 12 px.
                endToEnd = if (hasLeftIcon) ConstraintLayout.LayoutParams.PARENT_ID else NO_ID
                startToEnd = if (hasLeftIcon) buttonTwoSecondary.id else NO_ID
                startToStart = if (hasLeftIcon) NO_ID else ConstraintLayout.LayoutParams.PARENT_ID
                endToStart = if (hasLeftIcon) NO_ID else buttonTwoSecondary.id
                width = 0
                marginEnd = if (hasLeftIcon) 0 else 12
                marginStart = if (!hasLeftIcon) 0 else 12

                button.layoutParams = this
                button.requestLayout()
            }

            (buttonTwoSecondary.layoutParams as ConstraintLayout.LayoutParams).apply {
                // The secondary is pinned to the parent's start or end, whichever side the primary
                // does not occupy.
                startToStart = if (hasLeftIcon) ConstraintLayout.LayoutParams.PARENT_ID else NO_ID
                endToEnd = if (!hasLeftIcon) ConstraintLayout.LayoutParams.PARENT_ID else NO_ID

                buttonTwoSecondary.layoutParams = this
                buttonTwoSecondary.requestLayout()
            }
        }
    }

    /**
     * Four layouts accept an icon whatever their text. Any other layout accepts one only when both
     * text and subText are null or empty, for example a primary button with no labels.
     */
    private fun hasImage(): Boolean {
        return layoutId == R.layout.eos_ui_button_tertiary_icon_layout
                || layoutId == R.layout.eos_ui_button_tertiary_layout
                || layoutId == R.layout.eos_ui_button_two_buttons
                || layoutId == R.layout.eos_ui_button_add
                || (text.isNullOrEmpty() && subText.isNullOrEmpty())
    }
}
