/*
 * A card that shows an optional headline, subtitle and image from its own layout. Each setter
 * hides its view when the value is null or blank, and a null drawable hides the image. The two
 * text setters then recompute padding and gravity, so a lone text is centred. Init finds the child
 * views before it applies the styled attributes through those setters, so XML values follow the
 * same visibility rules.
 */
package eos.uptrade.ui_components

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import eos.uptrade.ui_components.utility.dimensionFromAttribute

class EosUiPromoCard @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.eosUiPromoCardStyle
) : CardView(context, attrs, defStyleAttr) {

    private val headlineView: TextView
    private val subtitleView: TextView
    private val imageView: ImageView

    /**
     * Any value that is null or blank, such as "  ", hides the headline view.
     */
    var headlineText: CharSequence?
        get() = headlineView.text
        set(value) {
            headlineView.text = value
            headlineView.visibility = if (value.isNullOrBlank()) {
                View.GONE
            } else {
                View.VISIBLE
            }
            // This must come after the visibility change, because the layout choice reads the
            // current visibility of both text views.
            handleTextMarginAndGravity()
        }


    var subtitleText: CharSequence?
        get() = subtitleView.text
        set(value) {
            subtitleView.text = value
            subtitleView.visibility = if (value.isNullOrBlank()) {
                View.GONE
            } else {
                View.VISIBLE
            }
            handleTextMarginAndGravity()
        }

    var imageDrawable: Drawable?
        get() = imageView.drawable
        set(value) {
            imageView.setImageDrawable(value)
            // The getter reads the drawable back from the ImageView after it is set, so visibility
            // follows what the view actually holds.
            imageView.visibility = if (imageDrawable == null) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }

    init {
        inflate(context, R.layout.eos_ui_promo_card, this)
        headlineView = findViewById(R.id.eos_ui_promo_card_headline)
        subtitleView = findViewById(R.id.eos_ui_promo_card_subtitle)
        imageView = findViewById(R.id.eos_ui_promo_card_image)
        elevation = dimensionFromAttribute(context, R.attr.eosUiDimButtonElevation)

        // The styled attributes are read only after the child views exist, because assigning the
        // properties writes straight to those views.
        context.obtainStyledAttributes(
            attrs,
            R.styleable.EosUiPromoCard,
            defStyleAttr,
            0
        ).apply {
            background = ContextCompat.getDrawable(context, R.drawable.eos_ui_list_item_border)
            headlineText = getText(R.styleable.EosUiPromoCard_eosUiPromoCardHeadline)
            subtitleText = getText(R.styleable.EosUiPromoCard_eosUiPromoCardSubtitle)
            imageDrawable = getDrawable(R.styleable.EosUiPromoCard_eosUiPromoCardImage)
            recycle()
        }
    }

    /**
     * Only one text is visible: it is centred and gets 12 pixels of padding on the side facing the
     * missing text. Both visible or both gone: padding resets to zero and gravity to start.
     * Example: a headline with no subtitle gets 12 px of bottom padding and is centred.
     */
    private fun handleTextMarginAndGravity() {
        when {
            (subtitleView.visibility == View.GONE && headlineView.visibility == View.VISIBLE) -> {
                headlineView.setPadding(0, 0, 0, 12)
                headlineView.gravity = Gravity.CENTER_HORIZONTAL
            }

            (subtitleView.visibility == View.VISIBLE && headlineView.visibility == View.GONE) -> {
                subtitleView.setPadding(0, 12, 0, 0)
                subtitleView.gravity = Gravity.CENTER_HORIZONTAL
            }

            else -> {
                headlineView.setPadding(0,0,0,0)
                headlineView.gravity = Gravity.START

                subtitleView.setPadding(0,0,0,0)
                subtitleView.gravity = Gravity.START
            }
        }
    }
}
