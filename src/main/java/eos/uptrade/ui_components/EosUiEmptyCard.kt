/*
 * Placeholder card with a headline and an icon. It inflates its layout, then fills both from XML
 * attributes or the eosUiEmptyCardStyle theme default. The two properties read and write the child
 * views directly, without changing their visibility.
 */
package eos.uptrade.ui_components

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.withStyledAttributes

/**
 * A view that is used when there is no content to display.
 */
class EosUiEmptyCard @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.eosUiEmptyCardStyle
) : FrameLayout(context, attrs, defStyleAttr) {
    private val headlineView: TextView
    private val iconView: ImageView

    var iconDrawable: Drawable?
        get() = iconView.drawable
        set(value) {
            iconView.setImageDrawable(value)
        }

    var headlineText: CharSequence?
        get() = headlineView.text
        set(value) {
            headlineView.text = value
        }

    init {
        inflate(context, R.layout.eos_ui_empty_card, this)

        headlineView = findViewById(R.id.eos_ui_empty_card_headline)
        iconView = findViewById(R.id.eos_ui_empty_card_icon)

        context.withStyledAttributes(
            attrs,
            R.styleable.EosUiEmptyCard,
            defStyleAttr,
            0
        ) {
            // An absent attribute gives null, which clears whatever text or image the layout
            // itself declared, since both setters are called unconditionally.
            headlineText = getText(R.styleable.EosUiEmptyCard_eosUiEmptyCardHeadline)
            iconDrawable = getDrawable(R.styleable.EosUiEmptyCard_eosUiEmptyCardIcon)
        }
    }
}
