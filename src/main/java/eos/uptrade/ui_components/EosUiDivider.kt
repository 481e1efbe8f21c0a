/*
 * Shows a divider label that is either text or an icon, never both. After inflating its layout it
 * reads both values from XML attributes or the eosUiDividerStyle theme default, and each property
 * setter recomputes which child is visible.
 */
package eos.uptrade.ui_components

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.withStyledAttributes
import androidx.core.view.isVisible

class EosUiDivider @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = R.attr.eosUiDividerStyle
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val textView: TextView
    private val iconView: EosUiIcon

    var text: CharSequence?
        get() = textView.text
        set(value) {
            textView.text = value
            updateVisibility()
        }

    var iconDrawable: Drawable?
        get() = iconView.iconDrawable
        set(value) {
            iconView.iconDrawable = value
            updateVisibility()
        }

    init {
        inflate(context, R.layout.eos_ui_divider, this)
        textView = findViewById(R.id.divider_text_text)
        iconView = findViewById(R.id.divider_icon)

        context.withStyledAttributes(
            attrs,
            R.styleable.EosUiDivider,
            defStyleAttr,
            0
        ) {
            // Assigning through the properties runs updateVisibility for each value; an absent
            // attribute yields null, which hides that child.
            text = getText(R.styleable.EosUiDivider_eosUiDividerText)
            iconDrawable = getDrawable(R.styleable.EosUiDivider_eosUiDividerIcon)
        }
    }

    // The icon is only shown when there is no text to show.
    private fun updateVisibility() {
        textView.isVisible = !text.isNullOrBlank()
        // Whitespace-only text counts as none, so text "  " hides the text view and lets a set
        // icon show.
        iconView.isVisible = iconDrawable != null && text.isNullOrBlank()
    }
}
