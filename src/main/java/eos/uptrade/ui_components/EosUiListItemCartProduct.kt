/*
 * A cart row laid out vertically, showing a headline, optional subtitle, price, badge, passenger
 * avatar stack and delete button. The init block sets a ripple foreground, inflates the layout
 * into this view, finds the child views, then applies the styled attributes through the same
 * property setters callers use, so the hiding and border rules also apply to XML values.
 * setEnabled passes the state on to the button, avatar stack and badge and dims the three text
 * views. Callers reach the delete button through deleteProductButton to attach their own handling.
 */
package eos.uptrade.ui_components

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import eos.uptrade.ui_components.utility.getFraction
import eos.uptrade.ui_components.utility.updateListItemBorder

class EosUiListItemCartProduct @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttrs: Int = R.attr.eosUiListItemCartProductStyle
) : LinearLayout(context, attrs, defStyleAttrs) {

	private val headline: TextView
	private val subtitle: TextView
	private var price: TextView
	private var deleteButton: EosUiButton
	private var badge: EosUiBadge
	private var avatarStack: EosUiAvatarStack

	/**
	 * The headline text of this cart product item.
	 */
	var headlineText: CharSequence?
		get() = headline.text
		set(newHeadlineText) {
			headline.text = newHeadlineText
		}

	/**
	 * The price text of this cart product item.
	 */
	var priceText: CharSequence?
		get() = price.text
		set(newPriceText) {
			price.text = newPriceText
		}

	/**
	 * The subtitle text of this cart product item; hidden when null or blank.
	 */
	var subtitleText: CharSequence?
		get() = subtitle.text
		set(newSubtitleText) {
			subtitle.text = newSubtitleText
			// isNullOrBlank hides the subtitle for whitespace-only text such as "  ", not just for
			// null or "".
			subtitle.visibility =
				if (newSubtitleText.isNullOrBlank()) View.GONE else View.VISIBLE
		}

	/**
	 * The badge text of this ListItemCartProduct item.
	 */
	var badgeText: CharSequence?
		get() = badge.badgeText
		set(badgeText) {
			badge.badgeText = badgeText
		}

	/**
	 * The badge icon of this ListItemCartProduct item.
	 */
	var badgeIcon: Drawable?
		get() = badge.iconDrawable
		set(badgeIcon) {
			badge.iconDrawable = badgeIcon
		}

	/**
	 * The [EosUiButton] used to delete the EosUiListItemCartProduct (e.g. from a cart).
	 */
	val deleteProductButton: EosUiButton
		get() = deleteButton

	/**
	 * The passengers shown in the avatar stack.
	 */
	var passengers: List<AvatarData>
		get() = avatarStack.avatarStack
		set(passengers) {
			avatarStack.avatarStack = passengers
		}

	/**
	 * Toggles the border for the cart.
	 */
	var hasItemBorder: Boolean = false
		set(enableItemBorder) {
			field = enableItemBorder
			updateListItemBorder(enableItemBorder)
		}

	override fun setEnabled(enabled: Boolean) {
		// super runs first so this view's own state is set before the children follow.
		super.setEnabled(enabled)
		deleteButton.isEnabled = enabled
        avatarStack.setEnabled(enabled)
        badge.setEnabled(enabled)
		// The three texts take one alpha from a fraction resource, chosen by the enabled flag,
		// rather than their own disabled colors.
		val textAlpha = getFraction(
			context, if (enabled) R.fraction.eos_ui_alpha_enabled else R.fraction.eos_ui_alpha_disabled
		)
		headline.alpha = textAlpha
		subtitle.alpha = textAlpha
		price.alpha = textAlpha
	}

	init {
		// use ripple for the baseline list item
		foreground = ContextCompat.getDrawable(context, R.drawable.eos_ui_ripple_drawable_list_item)

		// Passing this as root attaches the layout's children directly to this LinearLayout, which
		// is then forced to vertical.
		inflate(context, R.layout.eos_ui_list_item_cart_product, this)
		orientation = VERTICAL

		// These lookups depend on the inflate above; each ID must exist in that layout or the
		// non-null assignment fails.
		headline = findViewById(R.id.eos_ui_list_item_cart_product_headline)
		subtitle = findViewById(R.id.eos_ui_list_item_cart_product_subtitle)
		price = findViewById(R.id.eos_ui_list_item_cart_product_price)
		deleteButton = findViewById(R.id.eos_ui_list_item_cart_product_delete)
		badge = findViewById(R.id.eos_ui_list_item_cart_product_badge)
		avatarStack = findViewById(R.id.eos_ui_cart_product_avatar_stack)

		val defAttrs = context.obtainStyledAttributes(
			attrs,
			R.styleable.EosUiListItemCartProduct,
			defStyleAttrs,
			0
		)
		// The border is applied before the texts, defaulting to off.
		hasItemBorder = defAttrs.getBoolean(
			R.styleable.EosUiListItemCartProduct_eosUiListItemCartProductBorder,
			false
		)
		// getText returns null for an absent attribute, so the subtitle starts hidden unless XML
		// sets it.
		headlineText = defAttrs.getText(R.styleable.EosUiListItemCartProduct_eosUiListItemCartProductHeadline)
		subtitleText = defAttrs.getText(R.styleable.EosUiListItemCartProduct_eosUiListItemCartProductSubtitle)
		badgeText = defAttrs.getText(R.styleable.EosUiListItemCartProduct_eosUiListItemCartProductBadgeText)
		priceText = defAttrs.getText(R.styleable.EosUiListItemCartProduct_eosUiListItemCartProductPrice)
		// Also null when unset, leaving the button without an icon from attributes.
		deleteButton.iconDrawable =
			defAttrs.getDrawable(R.styleable.EosUiListItemCartProduct_eosUiListItemCartProductDeleteButtonDrawable)
		defAttrs.recycle()
	}
}
