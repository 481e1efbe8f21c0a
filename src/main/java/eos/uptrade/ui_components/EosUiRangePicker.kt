/*
 * A grid for range selection that measures itself at the full height of its content and fades when
 * disabled, passing the enabled state to its adapter.
 */
package eos.uptrade.ui_components

import android.content.Context
import android.util.AttributeSet
import android.widget.GridView

import eos.uptrade.ui_components.utility.getFraction

class EosUiRangePicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = R.style.EosUi_Widget_RangePicker
) : GridView(context, attrs, defStyleAttr, defStyleRes) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // An AT_MOST bound of Int.MAX_VALUE shr 2 fits the measure spec's size bits and lets every
        // row be measured, so the grid is as tall as its content.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST))
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        (adapter as EosUiRangeSelectionAdapter).isEnabled = enabled
        alpha = getFraction(
            context,
            if (enabled) R.fraction.eos_ui_alpha_enabled else R.fraction.eos_ui_alpha_disabled
        )
    }
}
