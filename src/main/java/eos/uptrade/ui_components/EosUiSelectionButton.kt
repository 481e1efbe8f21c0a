/*
 * A text view used as a selection button whose font and icon tint follow its activated state. When
 * activated it uses a bold appearance and white icons; otherwise it uses the regular appearance
 * and primary-coloured icons. The property setters and setActivated all route into the same two
 * style helpers, so text, icons and state stay in step.
 */
package eos.uptrade.ui_components

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet

import androidx.core.widget.TextViewCompat

import com.google.android.material.textview.MaterialTextView

import eos.uptrade.ui_components.utility.getColorStateListFromAttr

class EosUiSelectionButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = R.style.EosUi_Widget_SelectionButton
) : MaterialTextView(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Alias for text that also reapplies the text appearance, which a plain text assignment does
     * not do.
     */
    var headlineText: CharSequence
        get() = this.text
        set(value) {
            this.text = value
            updateFontStyle(super.isActivated())
        }

    /**
     * Sets only the start drawable and removes any top drawable shown. The iconTop field keeps its
     * value and is still tinted.
     */
    var iconLeft: Drawable? = null
        set(value) {
            field = value
            setCompoundDrawablesRelativeWithIntrinsicBounds(value, null, null, null)
            updateIconStyle(super.isActivated())
        }

    var iconTop: Drawable? = null
        set(value) {
            field = value
            // Likewise clears any start drawable from the view.
            setCompoundDrawablesRelativeWithIntrinsicBounds(null, value, null, null)
            updateIconStyle(super.isActivated())
        }

    init {
        context.obtainStyledAttributes(attrs, R.styleable.EosUiSelectionButton, defStyleAttr, 0).apply {
            try {
                text = getString(R.styleable.EosUiSelectionButton_android_text) ?: ""
                // Falls back to android:text, and to an empty string if neither attribute is set.
                headlineText = getString(R.styleable.EosUiSelectionButton_eosUiSelectionHeadline) ?: text
                iconTop = getDrawable(R.styleable.EosUiSelectionButton_eosUiSelectionIconTop)
                // Assigned only when present, so a missing left icon does not wipe the top icon. A
                // present one replaces the top icon in the view.
                getDrawable(R.styleable.EosUiSelectionButton_eosUiSelectionIconLeft)?.let { iconLeft = it }
            } finally {
                recycle()
            }
        }
    }

    /**
     * Styling uses the argument before super runs, because super.isActivated() still returns the
     * old value at this point.
     */
    override fun setActivated(activated: Boolean) {
        updateFontStyle(activated)
        updateIconStyle(activated)
        super.setActivated(activated)
    }

    private fun updateFontStyle(activated: Boolean) {
        TextViewCompat.setTextAppearance(
            this,
            if (activated) R.style.EosUiTextAppearance_Selection_Small_Bold else R.style.EosUiTextAppearance_Selection_Small
        )
    }

    private fun updateIconStyle(activated: Boolean) {
        // Colours are resolved from theme attributes on each call.
        iconLeft?.setTintList(getColorStateListFromAttr(context, if (activated) R.attr.eosUiColorWhite else R.attr.colorPrimary))
        iconTop?.setTintList(getColorStateListFromAttr(context, if (activated) R.attr.eosUiColorWhite else R.attr.colorPrimary))
    }
}
