/*
 * A password field built on EosUiTextInput that adds a stepped strength bar and a requirements
 * text under the input. It supplies its own layout through layoutResource, and the init block
 * finds the bar and text views, reads the styled attributes for the toggle icon and bar
 * visibility, then recycles them. Setting passwordStrength stores the level, picks a bar color for
 * it and moves the bar to that step. The end icon runs in password-toggle mode and no error icon
 * is used.
 */
package eos.uptrade.ui_components

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import androidx.annotation.IntDef
import androidx.core.content.ContextCompat
import eos.uptrade.ui_components.utility.getColorStateListFromAttr

class EosUiInputPassword @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttrs: Int = R.attr.eosUiTextInputPasswordStyle
) : EosUiTextInput(context, attrs, defStyleAttrs) {

    /**
     * Lint limits passwordStrength to the five companion constants; with SOURCE retention nothing
     * is checked at runtime.
     */
    @IntDef(ZERO, WEAK, MEDIUM, STRONG, EXTRASTRONG)
    @Retention(AnnotationRetention.SOURCE)
    annotation class EosUiInputPasswordStrength

	/**
	 * The ProgressBar that is visible when [passwordStrengthVisibility] is set to 'true'
	 */
	val passwordStrengthProgressBar: EosUiProgressbarStepped
	private val passwordRequirementsTextView: EosUiText
    
    /**
     * The displayed password strength; also sets the color of the strength bar.
     */
	@EosUiInputPasswordStrength
	var passwordStrength: Int = ZERO
		set(value) {
		    field = value
		    // ZERO has no branch, so the bar keeps its last color; going from WEAK to ZERO leaves
		    // the error color with zero progress.
		    when(value){
                WEAK -> passwordStrengthProgressBar.setProgressColorStateList(getColorStateListFromAttr(context, R.attr.eosUiColorError))
                MEDIUM, STRONG -> passwordStrengthProgressBar.setProgressColorStateList(getColorStateListFromAttr(context, R.attr.eosUiColorWarning))
                EXTRASTRONG -> passwordStrengthProgressBar.setProgressColorStateList(getColorStateListFromAttr(context, R.attr.eosUiColorSuccess))
            }
		    // The level is used directly as the step count, so MEDIUM (2) fills two steps.
		    passwordStrengthProgressBar.setProgress(value)
        }
	
    /**
     * Whether the password strength bar is visible.
     */
    var passwordStrengthVisibility: Boolean
        get() = passwordStrengthProgressBar.visibility == View.VISIBLE
        set(enable) {
            // GONE frees the layout space; the getter reads visibility back, so there is no
            // separate backing state.
            passwordStrengthProgressBar.visibility = if(enable) View.VISIBLE else View.GONE
        }
    
    /**
     * The password requirements text; hidden when null or empty.
     */
    var passwordRequirementsText: CharSequence?
        get() = passwordRequirementsTextView.text
        set(newPasswordStrengthText) {
            passwordRequirementsTextView.text = newPasswordStrengthText
            // Uses isNullOrEmpty, so a text of only spaces still shows the view.
            passwordRequirementsTextView.visibility =
                if (newPasswordStrengthText.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

	/**
	 * Backed by the base class normalEndIcon, so this is the end icon of the non-error state.
	 */
	var iconPassword: Drawable?
		get() = normalEndIcon
		set(value) {
			normalEndIcon = value
		}

	override val shouldUseErrorIcon: Boolean get() = false

	// password toggle end icon mode
	override val normalEndIconMode: Int get() = 1

    override val layoutResource: Int get() = R.layout.eos_ui_input_field_password

	init {
		// reset error icon since we're going to set it via a selector
		setErrorIconDrawable(0)

		// The passwordStrength initializer writes the field directly without running the setter,
		// so the bar is untouched until the first assignment.
		passwordStrengthProgressBar = findViewById(R.id.eos_ui_password_strength_bar)
		passwordRequirementsTextView = findViewById(R.id.eos_ui_password_strength_indicator_text)

		// When XML omits an attribute, the value comes from the style the theme sets for
		// eosUiTextInputPasswordStyle.
		val defAttrs = context.obtainStyledAttributes(
			attrs,
			R.styleable.EosUiInputPassword,
			defStyleAttrs,
			0
		)

		// Without the attribute, eos_ui_password_toggle_selector is used.
		iconPassword = ContextCompat.getDrawable(
			context,
			defAttrs.getResourceId(
				R.styleable.EosUiInputPassword_eosUiPasswordIcon,
				R.drawable.eos_ui_password_toggle_selector 	// default value
			)
		)
        passwordStrengthVisibility = defAttrs.getBoolean(
            R.styleable.EosUiInputPassword_eosUiPasswordStrengthVisibility,
            false 	// default value
        )

		// The TypedArray must not be read after recycle, so all attributes are read above.
		defAttrs.recycle()
	}

	companion object {
		const val ZERO = 0
        const val WEAK = 1
        const val MEDIUM = 2
        const val STRONG = 3
	    const val EXTRASTRONG = 4
    }
}
