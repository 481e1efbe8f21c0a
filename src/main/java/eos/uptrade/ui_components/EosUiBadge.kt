/*
 * Displays a text badge with an optional leading icon, drawn at the icon's intrinsic size on the
 * start edge so it follows layout direction.
 */
package eos.uptrade.ui_components

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.google.android.material.textview.MaterialTextView
import eos.uptrade.ui_components.utility.getFraction

@Suppress("unused")
class EosUiBadge @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : MaterialTextView(context, attributeSet, defStyleAttr) {

    var iconDrawable: Drawable? = null
        set(drawable) {
            field = drawable
            setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null)
        }

    var badgeText: CharSequence?
        get() = text
        set(value) {
            text = value
            // Null or blank text hides the badge; only this setter changes visibility, not direct
            // writes to text.
            isVisible = !value.isNullOrBlank()
        }

    fun setIconDrawableRes(@DrawableRes drawableRes: Int) {
        iconDrawable = ContextCompat.getDrawable(context, drawableRes)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Dims through the same enabled and disabled alpha fractions used by the avatar.
        alpha = context.getFraction(if (enabled) R.fraction.eos_ui_alpha_enabled else R.fraction.eos_ui_alpha_disabled)
    }
}
