/*
 * Lets the user step an integer up or down by one between a minimum and a maximum, shown in a text
 * view between two buttons. Every change to the bounds, the value or the enabled state reruns
 * updateButtonState, so each button is enabled only while a step in its direction stays in range.
 * The listener hears only real changes of value.
 */
package eos.uptrade.ui_components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import eos.uptrade.ui_components.utility.getFraction

class EosUiNumberStepper @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val valueView: TextView
    private val decreaseView: View
    private val increaseView: View

    private var listener: NumberStepperListener? = null

    var minValue = DEFAULT_VALUE_MIN
        set(value) {
            field = value
            updateButtonState()
        }
    /**
     * The setter does not clamp, since only init, decrease and increase coerce into range.
     * Assigning the current number again skips the text, button and listener updates.
     */
    var value = DEFAULT_VALUE_MIN
        set(value) {
            if (field != value) {
                field = value
                valueView.text = value.toString()
                updateButtonState()
                listener?.onNumberStepperValueChange(value)
            }
        }
    var maxValue = DEFAULT_VALUE_MAX
        set(value) {
            field = value
            updateButtonState()
        }
    var isValueVisible: Boolean
        get() = valueView.visibility == View.VISIBLE
        set(value) {
            valueView.visibility = if (value) View.VISIBLE else View.GONE
        }


    init {
        inflate(context, R.layout.eos_ui_number_stepper_layout, this)
        valueView = findViewById(R.id.eos_ui_stepper_value)
        decreaseView = findViewById(R.id.eos_ui_stepper_decrease)
        increaseView = findViewById(R.id.eos_ui_stepper_increase)

        val typedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.EosUiNumberStepper,
            defStyleAttr,
            0
        )
        // The views must already be found here, because these setters write to them.
        minValue = typedArray.getInt(
            R.styleable.EosUiNumberStepper_eosUiNumberStepperMinValue,
            DEFAULT_VALUE_MIN
        )
        maxValue = typedArray.getInt(
            R.styleable.EosUiNumberStepper_eosUiNumberStepperMaxValue,
            DEFAULT_VALUE_MAX
        )
        // An initial value outside the bounds is clamped, e.g. 25 with the default max of 20
        // becomes 20. A min above the max gives an empty range, which makes coerceIn throw.
        value = typedArray.getInt(
            R.styleable.EosUiNumberStepper_eosUiNumberStepperInitialValue,
            minValue
        ).coerceIn(minValue..maxValue)
        isValueVisible = typedArray.getBoolean(
            R.styleable.EosUiNumberStepper_eosUiNumberStepperValueIsVisible,
            true
        )
        typedArray.recycle()

        decreaseView.setOnClickListener { decrease() }
        increaseView.setOnClickListener { increase() }
        // Needed when the value equals the field's starting 0, since the setter then skips writing
        // the text.
        valueView.text = value.toString()
    }

    fun setNumberStepperListener(listener: NumberStepperListener) {
        this.listener = listener
    }

    private fun decrease() {
        // At the minimum the result is coerced back to the same number, so the setter sees no
        // change and no callback fires.
        value = (value - 1).coerceIn(minValue..maxValue)
    }

    private fun increase() {
        value = (value + 1).coerceIn(minValue..maxValue)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        val fractionResId =
            if (enabled) R.fraction.eos_ui_alpha_enabled else R.fraction.eos_ui_alpha_disabled
        increaseView.alpha = context.getFraction(fractionResId)
        decreaseView.alpha = context.getFraction(fractionResId)
        // Must follow super.setEnabled, because updateButtonState reads isEnabled.
        updateButtonState()
    }

    private fun updateButtonState() {
        decreaseView.isEnabled = isEnabled && value > minValue
        increaseView.isEnabled = isEnabled && value < maxValue
    }

    interface NumberStepperListener {
        fun onNumberStepperValueChange(newValue: Int)
    }

    companion object {
        const val DEFAULT_VALUE_MIN = 0
        const val DEFAULT_VALUE_MAX = 20
    }
}
