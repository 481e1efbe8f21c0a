package eos.uptrade.ui_components

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.annotation.AttrRes

import com.google.android.material.theme.overlay.MaterialThemeOverlay

import eos.uptrade.ui_components.drawable.WaveDrawable

/**
 * A view showing an animated wave rendered with [WaveDrawable] as its background.
 * The style is applied by wrapping the context in [MaterialThemeOverlay] with the
 * `EosUi.Widget.Wave` style.
 */
class EosUiWaveView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    @AttrRes defStyleAttr: Int = R.attr.eosUiWaveViewStyle
) : View(
    MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, R.style.EosUi_Widget_Wave),
    attrs,
    defStyleAttr
) {

    init {
        // Must use this.context, the overlay-wrapped context given to super, not the raw
        // constructor argument, so the layers load with the overlay theme.
        background = WaveDrawable(this.context)
    }
}
