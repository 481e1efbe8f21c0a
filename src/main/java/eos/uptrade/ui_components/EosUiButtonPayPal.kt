/*
 * A PayPal-branded button whose layout is chosen once at construction, from a type attribute and
 * the device's default language. It adds a loading overlay and shows the enabled state only
 * through alpha. The three views are lateinit and are assigned in init right after inflation, and
 * the text and loading setters write to them directly.
 */
package eos.uptrade.ui_components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import eos.uptrade.ui_components.utility.getFraction
import java.util.Locale

open class EosUiButtonPayPal @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = R.style.EosUi_Widget_Button_PayPal_Buy
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    private lateinit var buttonTextView: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var progressBarBackground: View

    var text: CharSequence?
        get() = buttonTextView.text
        set(value) {
            buttonTextView.text = value
        }

    /**
     * Visibility moves between VISIBLE and INVISIBLE, so the overlay keeps its layout space while
     * hidden.
     */
    var isLoading: Boolean = false
        set(value) {
            field = value
            if (value) {
                progressBar.visibility = View.VISIBLE
                progressBarBackground.visibility = View.VISIBLE
            } else {
                progressBar.visibility = View.INVISIBLE
                progressBarBackground.visibility = View.INVISIBLE
            }
        }

    init {
        val typedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.EosUiButtonPayPal,
            defStyleAttr,
            defStyleRes
        )
        // Type 1 selects a proceed layout. Any other value, including an absent attribute, selects
        // the buy layout.
        val type = typedArray.getInt(R.styleable.EosUiButtonPayPal_eosUiButtonPayPalType, 0)
        inflate(
            context, when (type) {
                // The language is read only here, so a later locale change does not swap the logo
                // side. Only "de" puts the logo on the right.
                1 -> if (Locale.getDefault().language == "de") {
                    R.layout.eos_ui_button_proceed_with_paypal_logo_right
                } else {
                    R.layout.eos_ui_button_proceed_with_paypal_logo_left
                }
                else -> R.layout.eos_ui_button_buy_with_paypal_logo_left
            },
            this
        )
        buttonTextView = findViewById(R.id.buttonText)
        progressBar = findViewById(R.id.progressBar)
        progressBarBackground = findViewById(R.id.progressBarBG)
        text = typedArray.getText(R.styleable.EosUiButtonPayPal_eosUiButtonPayPalText)
        // The array is recycled after its last read, the text.
        typedArray.recycle()
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // The enabled state is shown only through the alpha read from one of two fraction
        // resources, and that alpha applies to the whole view including its children.
        alpha = getFraction(
            context,
            if (enabled) R.fraction.eos_ui_alpha_enabled
            else R.fraction.eos_ui_alpha_disabled
        )
    }
}
