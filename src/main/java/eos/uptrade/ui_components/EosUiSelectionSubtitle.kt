/*
 * A frame layout that inflates a headline and a subtitle text view, built from a context wrapped
 * in a Material theme overlay. Both texts are shown with their first character capitalised. The
 * subtitle collapses when it is blank, and the headline switches to a bold, larger appearance when
 * activated.
 */
package eos.uptrade.ui_components

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.widget.TextViewCompat

import com.google.android.material.theme.overlay.MaterialThemeOverlay

import java.util.Locale

class EosUiSelectionSubtitle @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.eosUiSelectionButtonPrimarySubtitleStyle
) : FrameLayout(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, DEF_STYLE_RES), attrs, defStyleAttr) {

    /**
     * Assigned in init before either text setter runs. A setter called earlier would throw,
     * because these views would still be uninitialised.
     */
    private lateinit var headlineTV: TextView
    private lateinit var subtitleTV: TextView

    var headlineText: CharSequence? = null
        set(value) {
            field = value
            headlineTV.text = value?.capitalizeFirstCharacter()
            headlineStyle(super.isActivated())
        }

    var subtitleText: CharSequence? = null
        set(value) {
            field = value
            subtitleTV.text = value?.capitalizeFirstCharacter()
            // Null, empty or whitespace text hides the subtitle with GONE, so it takes no space.
            // For example, "  " is still set on the view but stays hidden.
            subtitleTV.visibility = if (value.isNullOrBlank()) GONE else VISIBLE
        }

    init {
        // The theme-overlay-wrapped context, not the constructor parameter
        val themedContext = this.context

        themedContext.obtainStyledAttributes(attrs, R.styleable.EosUiSelectionButtonSubtitle, defStyleAttr, DEF_STYLE_RES).apply {
            try {
                // Attaches the layout to this view; this must happen before findViewById.
                inflate(themedContext, R.layout.eos_ui_selection_subtitle, this@EosUiSelectionSubtitle)

                headlineTV = findViewById(R.id.selection_title)
                subtitleTV = findViewById(R.id.selection_subtitle)

                // android:text takes precedence over the headline attribute.
                headlineText = getString(R.styleable.EosUiSelectionButtonSubtitle_android_text)
                    ?: getString(R.styleable.EosUiSelectionButtonSubtitle_eosUiSelectionButtonSubtitleHeadline)

                subtitleText = getString(R.styleable.EosUiSelectionButtonSubtitle_eosUiSelectionButtonSubtitle)
            } finally {
                recycle()
            }
        }
    }

    /**
     * Restyles with the new value before super updates the state.
     */
    override fun setActivated(activated: Boolean) {
        headlineStyle(activated)
        super.setActivated(activated)
    }

    private fun headlineStyle(activated: Boolean) {
        TextViewCompat.setTextAppearance(
            headlineTV,
            if (activated) R.style.EosUiTextAppearance_Selection_Big_Bold else R.style.EosUiTextAppearance_Selection_Big
        )
    }

    /**
     * Title-cases only the first character using the default locale and leaves the rest unchanged,
     * for example "bus stop" becomes "Bus stop".
     */
    private fun CharSequence.capitalizeFirstCharacter(): String =
        toString().capitalize(Locale.getDefault())
}
