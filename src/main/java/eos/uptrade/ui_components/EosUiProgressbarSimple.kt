/*
 * Adapts the platform ProgressBar to the container contract, so one class serves the simple,
 * indeterminate and circular types, which differ only by the style attribute passed in.
 */
package eos.uptrade.ui_components

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import eos.uptrade.ui_components.utility.getFraction

class EosUiProgressbarSimple @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = R.style.EosUi_Widget_Progressbar,
) : ProgressBar(context, attrs, defStyleAttr, defStyleRes),
    EosUiProgressbarInterface {

    override fun getView(): View {
        return this
    }

    override fun setProgressColorStateList(colorList: ColorStateList?) {
        // Both tints get the list, so it colours the bar in determinate and indeterminate mode
        // alike.
        progressTintList = colorList
        indeterminateTintList = colorList
    }

    override fun setProgressBackgroundColorStateList(colorList: ColorStateList?) {
        // The list tints both the progress track and the view's own background.
        progressBackgroundTintList = colorList
        backgroundTintList = colorList
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        val fractionResId =
            if (enabled) R.fraction.eos_ui_alpha_enabled else R.fraction.eos_ui_alpha_disabled
        // Dims the bar when it is disabled directly.
        alpha = context.getFraction(fractionResId)
    }
}
