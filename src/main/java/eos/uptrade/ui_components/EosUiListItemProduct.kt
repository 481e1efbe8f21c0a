/*
 * Builds a product list row from an inflated layout holding a headline, an optional subtitle and
 * three badges. Each public property forwards straight to its child view, so the views themselves
 * hold the state. The constructor reads every XML attribute once and routes it through those same
 * setters, so XML and code take the same path, including the border update and the subtitle's
 * visibility rule. Badge icons can be given as drawables or as resource ids.
 */
package eos.uptrade.ui_components

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import eos.uptrade.ui_components.utility.updateListItemBorder

class EosUiListItemProduct @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val headline: TextView
    private val subtitle: TextView
    private val badge1: EosUiBadge
    private val badge2: EosUiBadge
    private val badge3: EosUiBadge

    /**
     * The backing field only remembers the flag; the visual change is left to
     * updateListItemBorder, which runs on every assignment, even when the value is unchanged.
     */
    var hasBorder: Boolean = false
        set(value) {
            field = value
            this.updateListItemBorder(value)
        }


    var headlineText: CharSequence?
        get() = headline.text
        set(value) {
            headline.text = value
        }

    var subtitleText: CharSequence?
        get() = subtitle.text
        set(value) {
            subtitle.text = value
            // Hides the subtitle for null, empty or whitespace-only text, so "  " leaves only the
            // headline showing, while any visible character shows the subtitle again.
            subtitle.isVisible = !value.isNullOrBlank()
        }

    var badgeText1: CharSequence?
        get() = badge1.badgeText
        set(value) {
            badge1.badgeText = value
        }

    var badgeText2: CharSequence?
        get() = badge2.badgeText
        set(value) {
            badge2.badgeText = value
        }

    var badgeText3: CharSequence?
        get() = badge3.badgeText
        set(value) {
            badge3.badgeText = value
        }

    var badgeIcon1: Drawable?
        get() = badge1.iconDrawable
        set(value) {
            badge1.iconDrawable = value
        }

    var badgeIcon2: Drawable?
        get() = badge2.iconDrawable
        set(value) {
            badge2.iconDrawable = value
        }

    var badgeIcon3: Drawable?
        get() = badge3.iconDrawable
        set(value) {
            badge3.iconDrawable = value
        }

    init {
        // The ripple is set as foreground, so it draws over the children inflated below rather
        // than replacing any background.
        foreground = ContextCompat.getDrawable(context, R.drawable.eos_ui_ripple_drawable_list_item)
        // defStyleRes is 0, so values come only from the XML attributes, the passed defStyleAttr
        // and the theme; the array must stay open until every read below is done.
        val typedArray =
            context.obtainStyledAttributes(attrs, R.styleable.EosUiListItemProduct, defStyleAttr, 0)
        // The child views must exist before any property setter below runs, because each setter
        // writes straight into them.
        inflate(context, R.layout.eos_ui_list_item_product, this)
        headline = findViewById(R.id.eos_ui_list_item_product_headline)
        subtitle = findViewById(R.id.eos_ui_list_item_product_subtitle)
        badge1 = findViewById(R.id.eos_ui_list_item_product_badge_1)
        badge2 = findViewById(R.id.eos_ui_list_item_product_badge_2)
        badge3 = findViewById(R.id.eos_ui_list_item_product_badge_3)
        hasBorder =
            typedArray.getBoolean(R.styleable.EosUiListItemProduct_eosUiListItemProductBorder, false)
        headlineText =
            typedArray.getText(R.styleable.EosUiListItemProduct_eosUiListItemProductHeadline)
        subtitleText =
            typedArray.getText(R.styleable.EosUiListItemProduct_eosUiListItemProductSubtitle)
        badgeText1 =
            typedArray.getText(R.styleable.EosUiListItemProduct_eosUiListItemProductBadgeText1)
        badgeText2 =
            typedArray.getText(R.styleable.EosUiListItemProduct_eosUiListItemProductBadgeText2)
        badgeText3 =
            typedArray.getText(R.styleable.EosUiListItemProduct_eosUiListItemProductBadgeText3)
        // A missing icon attribute falls back to eos_ui_ic_money, so all three badges show that
        // icon unless the XML names another.
        badgeIcon1 = ContextCompat.getDrawable(
            context,
            typedArray.getResourceId(
                R.styleable.EosUiListItemProduct_eosUiListItemProductBadgeIcon1,
                R.drawable.eos_ui_ic_money
            )
        )
        badgeIcon2 = ContextCompat.getDrawable(
            context,
            typedArray.getResourceId(
                R.styleable.EosUiListItemProduct_eosUiListItemProductBadgeIcon2,
                R.drawable.eos_ui_ic_money
            )
        )
        badgeIcon3 = ContextCompat.getDrawable(
            context,
            typedArray.getResourceId(
                R.styleable.EosUiListItemProduct_eosUiListItemProductBadgeIcon3,
                R.drawable.eos_ui_ic_money
            )
        )
        // Recycling returns the array to the pool; no attribute may be read from it after this.
        typedArray.recycle()
    }

    /**
     * Resolves the resource id through the view's context and then goes through the badgeIcon1
     * setter, as the variants for badges 2 and 3 do.
     */
    fun setBadgeIcon1(@DrawableRes drawableRes: Int)  {
        badgeIcon1 = ContextCompat.getDrawable(context, drawableRes)
    }

    fun setBadgeIcon2(@DrawableRes drawableRes: Int) {
        badgeIcon2 = ContextCompat.getDrawable(context, drawableRes)
    }

    fun setBadgeIcon3(@DrawableRes drawableRes: Int) {
        badgeIcon3 = ContextCompat.getDrawable(context, drawableRes)
    }

    /**
     * Only the badges follow the enabled state; headline and subtitle are left as they are.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        badge1.isEnabled = enabled
        badge2.isEnabled = enabled
        badge3.isEnabled = enabled
    }

}
