/*
 * A consent row with a link-capable text, an optional switch and an error message below. The init
 * block inflates the layout, finds the views, makes links in the text clickable and colors them
 * with the primary theme color, then reads whether the switch is shown. switchView returns null
 * while the switch is hidden, and setEnabled goes through it, so only a visible switch follows the
 * enabled state. The whole row is dimmed by alpha when disabled.
 */
package eos.uptrade.ui_components

import android.content.Context
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import eos.uptrade.ui_components.utility.getColorStateListFromAttr
import eos.uptrade.ui_components.utility.getFraction

class EosUiListItemCustomerConsent @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttrs: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttrs) {

	private val consentTextView: TextView
	private val consentSwitch: EosUiSwitch
	private val error: TextView

	/**
	 * The text of this consent item.
	 */
	var text: CharSequence?
		get() = consentTextView.text
		set(newText) {
			consentTextView.text = newText
		}

	/**
	 * Whether this consent item needs a switch.
	 */
	var hasSwitch: Boolean
		get() = consentSwitch.visibility == View.VISIBLE
		set(visible) {
			consentSwitch.visibility = if (visible) View.VISIBLE else View.GONE
		}

	/**
	 * The error message that is displayed under this component.
	 */
	var errorMessage: CharSequence?
		get() = error.text
		set(error) {
			this.error.text = error
			// Blank text hides the error view, so setting null or "" clears the error.
			this.error.visibility =
				if (error.isNullOrBlank()) View.GONE else View.VISIBLE
		}

	/**
	 * This component's [EosUiSwitch] or 'null' if it does not have a switch.
	 */
	val switchView: EosUiSwitch?
		get() =
			if(hasSwitch) consentSwitch else null

	override fun setEnabled(enabled: Boolean) {
		super.setEnabled(enabled)
		// A hidden switch is skipped here and keeps its old enabled state if shown later.
		switchView?.isEnabled = enabled
		// Alpha on the whole layout dims the text, switch and error together.
		alpha = if (enabled) {
			getFraction(context, R.fraction.eos_ui_alpha_enabled)
		} else {
			getFraction(context, R.fraction.eos_ui_alpha_disabled)
		}
	}

	init {
		View.inflate(context, R.layout.eos_ui_list_item_customer_consent, this)

		consentTextView = findViewById(R.id.eos_ui_list_item_customer_consent_text)
		consentSwitch = findViewById(R.id.eos_ui_list_item_customer_consent_switch)
		// LinkMovementMethod makes clickable spans in the text respond to taps; plain strings show
		// no links.
		consentTextView.movementMethod = LinkMovementMethod.getInstance()
		consentTextView.setLinkTextColor(
			getColorStateListFromAttr(
				context,
				R.attr.eosUiColorPrimary
			)
		)
		error = findViewById(R.id.eos_ui_list_item_customer_consent_error)

		val defAttrs = context.obtainStyledAttributes(
			attrs,
			R.styleable.EosUiListItemCustomerConsent,
			defStyleAttrs,
			0
		)

		// Defaults to false, so the switch is hidden unless the attribute is set.
		hasSwitch = defAttrs.getBoolean(
			R.styleable.EosUiListItemCustomerConsent_eosUiListItemCustomerConsentHasSwitch, false
		)

		defAttrs.recycle()
	}
}
