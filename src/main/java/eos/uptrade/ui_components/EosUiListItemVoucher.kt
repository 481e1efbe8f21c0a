/*
 * Builds a voucher list row with a headline, an optional subtitle, a free-text badge and a second
 * badge whose tint and visibility follow a voucher state. The constructor reads the XML attributes
 * and hands the badge ones to initTransitiveIconAttributesForBadges, which sets the first badge
 * text and applies the state through setVoucherBadgeState, the same call code uses later. The
 * chosen state is kept in a private field readable through getCurrentState, while all texts live
 * only in the child views.
 */
package eos.uptrade.ui_components

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.IntDef
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import eos.uptrade.ui_components.utility.getColorStateListFromAttr
import eos.uptrade.ui_components.utility.updateListItemBorder
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

class EosUiListItemVoucher @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val headline: TextView
    private val subtitle: TextView
    private val badge1: EosUiBadge
    private val badge2: EosUiBadge

    /**
     * Starts as VALID and changes only through setVoucherBadgeState; the IntDef is checked by
     * lint, not at run time, so any Int passed there is stored.
     */
    @EosUiListItemVoucherStateDef
    private var state: Int = VALID

    var hasBorder: Boolean = false
        set(value) {
            field = value
            this.updateListItemBorder(value)
        }

    companion object {
        const val EMPTY = 0
        const val VALID = 1
        const val REDEEMED = 2
        const val EXPIRED = 3
    }

    /**
     * BINARY retention keeps the annotation in compiled classes so lint can check callers, but it
     * is not visible through reflection.
     */
    @Retention(AnnotationRetention.BINARY)
    @IntDef(EMPTY, VALID, REDEEMED, EXPIRED)
    annotation class EosUiListItemVoucherStateDef


    fun getCurrentState() = state

    var headlineText: CharSequence?
        get() = headline.text
        set(value) {
            headline.text = value
        }

    var subtitleText: CharSequence?
        get() = subtitle.text
        set(value) {
            subtitle.text = value
            subtitle.isVisible = !value.isNullOrBlank()
        }

    /**
     * Expects a TypedArray obtained for R.styleable.EosUiListItemVoucher and not yet recycled; a
     * missing state attribute gives VALID, so badge 2 shows with the success tint.
     */
    fun initTransitiveIconAttributesForBadges(typedArray: TypedArray) {
        badgeText1 =
            typedArray.getText(R.styleable.EosUiListItemVoucher_eosUiListItemVoucherBadgeText1)
        setVoucherBadgeState(
            typedArray.getInt(
                R.styleable.EosUiListItemVoucher_eosUiListItemVoucherState,
                VALID
            ),
            typedArray.getText(R.styleable.EosUiListItemVoucher_eosUiListItemVoucherBadgeText2)
        )
    }


    var badgeText1: CharSequence?
        get() = badge1.text
        set(value) {
            badge1.text = value
        }

    var badgeText2: CharSequence?
        get() = badge2.text
        set(value) {
            badge2.text = value
        }

    init {
        foreground = ContextCompat.getDrawable(context, R.drawable.eos_ui_ripple_drawable_list_item)
        val typedArray =
            context.obtainStyledAttributes(attrs, R.styleable.EosUiListItemVoucher, defStyleAttr, 0)
        inflate(context, R.layout.eos_ui_list_item_voucher, this)
        headline = findViewById(R.id.eos_ui_list_item_voucher_headline)
        subtitle = findViewById(R.id.eos_ui_list_item_voucher_subtitle)
        badge1 = findViewById(R.id.eos_ui_list_item_voucher_badge_1)
        badge2 = findViewById(R.id.eos_ui_list_item_voucher_badge_2)
        hasBorder =
            typedArray.getBoolean(
                R.styleable.EosUiListItemVoucher_eosUiListItemVoucherBorder, false
            )
        headlineText = typedArray.getText(R.styleable.EosUiListItemVoucher_eosUiListItemVoucherHeadline)
        subtitleText = typedArray.getText(R.styleable.EosUiListItemVoucher_eosUiListItemVoucherSubtitle)
        // Runs after the child lookups, since setVoucherBadgeState writes to badge2, and before
        // recycle, since it still reads the array.
        initTransitiveIconAttributesForBadges(typedArray)
        typedArray.recycle()
    }

    /**
     * Example: EXPIRED with the text "Expired" tints badge 2 with eosUiColorError and shows that
     * text; EMPTY hides the badge and leaves its earlier text in place.
     */
    fun setVoucherBadgeState(@EosUiListItemVoucherStateDef state: Int, stateText: CharSequence?) {
        this.state = state
        // Made visible first so that a badge hidden by an earlier EMPTY reappears for any known
        // state; only the else branch hides it again.
        badge2.isVisible = true
        when (state) {
            VALID -> {
                badge2.backgroundTintList =
                    context.getColorStateListFromAttr(R.attr.eosUiColorSuccess)
                badgeText2 = stateText
            }

            REDEEMED -> {
                badge2.backgroundTintList =
                    context.getColorStateListFromAttr(R.attr.eosUiColorTransparent)
                badgeText2 = stateText
            }

            EXPIRED -> {
                badge2.backgroundTintList =
                    context.getColorStateListFromAttr(R.attr.eosUiColorError)
                badgeText2 = stateText
            }

            // EMPTY and unknown states hide the state badge
            else   -> {
                badge2.isVisible = false
            }
        }
    }
}
