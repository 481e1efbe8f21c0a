/*
 * Wraps one swappable progress view and a text view in a frame, choosing the inner view by type.
 * The frame caches maximum, progress and both tint lists, so each setter forwards to the current
 * inner view and the type setter can seed a new one with them. Circular types show the current
 * number centred over the bar and ignore text set from outside. Other types show an optional
 * caption 8dp below the bar.
 */
package eos.uptrade.ui_components

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.IntDef
import androidx.core.widget.TextViewCompat
import eos.uptrade.ui_components.utility.dp
import eos.uptrade.ui_components.utility.getFraction

class EosUiProgressbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = R.style.EosUi_Widget_Progressbar,
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Source-only annotation, so lint can flag values outside these six constants; nothing checks
     * them at run time.
     */
    @IntDef(
        SIMPLE,
        INDETERMINATE,
        STEPPED,
        CIRCULAR_SMALL,
        CIRCULAR_MEDIUM,
        CIRCULAR_BIG
    )
    @Retention(AnnotationRetention.SOURCE)
    annotation class EosUiProgressbarType

    private val textView: TextView
    /**
     * True only for the three circular types; decides whether the text view shows numbers or a
     * caption and how handleLayout places both views.
     */
    private var isCircular = false
    private var progressbar: EosUiProgressbarInterface? = null
    var maximum = DEFAULT_VALUE_MAX_STEPPED
        set(value) {
            field = value
            progressbar?.setMax(value)
            // In circular mode the text shows whichever of maximum or progress was assigned last;
            // init sets progress after maximum, so the progress number wins.
            if (isCircular) textView.text = value.toString()
        }
    var progress = 0
        set(value) {
            field = value
            progressbar?.setProgress(value)
            if (isCircular) textView.text = value.toString()
        }

    var text: CharSequence?
        get() = textView.text
        set(value) {
            // Ignored while circular. A null or blank caption hides the text view with GONE so it
            // takes no space.
            if (!isCircular) {
                textView.text = value
                textView.visibility = if (value.isNullOrBlank()) GONE else VISIBLE
            }
        }

    var progressTintList: ColorStateList? = null
        get() = field
        set(value) {
            field = value
            progressbar?.setProgressColorStateList(value)
        }

    var progressBackgroundTintList: ColorStateList? = null
        get() = field
        set(value) {
            field = value
            progressbar?.setProgressBackgroundColorStateList(value)
        }

    var type: Int = SIMPLE
        @EosUiProgressbarType get() = field
        set(@EosUiProgressbarType value) {
            field = value
            progressbar?.let { removeView(it.getView()) }
            // Any value outside the six constants still builds a simple bar, e.g. 9 gives the
            // simple style with isCircular false, while the field keeps 9.
            val eupi: EosUiProgressbarInterface = when (value) {
                SIMPLE -> EosUiProgressbarSimple(
                    getContext(),
                    defStyleAttr = R.attr.eosUiProgressbarSimpleStyle
                )

                INDETERMINATE -> EosUiProgressbarSimple(
                    getContext(),
                    defStyleAttr = R.attr.eosUiProgressbarIndeterminateStyle
                )

                STEPPED -> EosUiProgressbarStepped(
                    getContext(),
                    defStyleAttr = R.attr.eosUiProgressbarSteppedStyle
                )

                CIRCULAR_SMALL -> EosUiProgressbarSimple(
                    getContext(),
                    defStyleAttr = R.attr.eosUiProgressbarCircularSmallStyle
                )

                CIRCULAR_MEDIUM -> EosUiProgressbarSimple(
                    getContext(),
                    defStyleAttr = R.attr.eosUiProgressbarCircularMediumStyle
                )

                CIRCULAR_BIG -> EosUiProgressbarSimple(
                    getContext(),
                    defStyleAttr = R.attr.eosUiProgressbarCircularBigStyle
                )

                else -> EosUiProgressbarSimple(
                    getContext(),
                    defStyleAttr = R.attr.eosUiProgressbarSimpleStyle
                )
            }
            // Index 0 puts the bar first in drawing order, so the text view is drawn on top of it.
            // The cached values then go straight to the new view, which leaves the text unchanged.
            addView(eupi.getView(), 0)
            eupi.setMax(maximum)
            eupi.setProgress(progress)
            eupi.setProgressBackgroundColorStateList(progressBackgroundTintList)
            eupi.setProgressColorStateList(progressTintList)
            progressbar = eupi
            // Must be set before handleLayout, which reads it.
            isCircular = value == CIRCULAR_SMALL || value == CIRCULAR_MEDIUM || value == CIRCULAR_BIG
            handleLayout(eupi.getView())
        }

    init {
        // The type field still holds SIMPLE here, so this is false until the type setter runs.
        isCircular = type == CIRCULAR_SMALL || type == CIRCULAR_MEDIUM || type == CIRCULAR_BIG
        val attributeSet = context.obtainStyledAttributes(
            attrs,
            R.styleable.EosUiProgressbar, defStyleAttr, defStyleRes
        )
        try {
            inflate(getContext(), R.layout.eos_ui_progressbar_text, this)
            // The text view must exist before type is assigned, because the type setter calls
            // handleLayout, which changes its layout params and text appearance.
            textView = findViewById(R.id.eos_ui_progressbar_text)

            // Set attributes
            type = attributeSet.getInt(
                R.styleable.EosUiProgressbar_eosUiProgressbarType,
                SIMPLE
            )
            // Stepped bars read their own step attributes and default to 10 steps, while the
            // others read android:max and android:progress and default to 100. Progress defaults
            // to 0 in both cases.
            maximum = if (type == STEPPED) attributeSet.getInt(
                R.styleable.EosUiProgressbar_eosUiProgressbarSteppedMaxSteps,
                DEFAULT_VALUE_MAX_STEPPED
            ) else attributeSet.getInt(
                R.styleable.EosUiProgressbar_android_max,
                DEFAULT_VALUE_MAX_SIMPLE
            )
            progress = if (type == STEPPED) attributeSet.getInt(
                R.styleable.EosUiProgressbar_eosUiProgressbarSteppedProgress,
                0
            ) else attributeSet.getInt(
                R.styleable.EosUiProgressbar_android_progress,
                0
            )
            text = attributeSet.getString(R.styleable.EosUiProgressbar_eosUiProgressbarText)
        } finally {
            // Recycled in finally so the typed array is released even if inflation or a read
            // throws.
            attributeSet.recycle()
        }
    }

    private fun handleLayout(progressbar: View) {
        // The cast holds because children added to a FrameLayout get FrameLayout.LayoutParams.
        val progressbarLayoutParams = progressbar.layoutParams as LayoutParams
        progressbarLayoutParams.width = if (isCircular) LayoutParams.WRAP_CONTENT
        else LayoutParams.MATCH_PARENT
        progressbarLayoutParams.height = LayoutParams.WRAP_CONTENT
        progressbarLayoutParams.gravity = if (isCircular) Gravity.CENTER
        else Gravity.CENTER_HORIZONTAL
        progressbarLayoutParams.setMargins(0, 0, 0, 0)
        progressbar.layoutParams = progressbarLayoutParams

        // TextView
        val textViewLayoutParams = textView.layoutParams as LayoutParams
        textViewLayoutParams.width = LayoutParams.MATCH_PARENT
        textViewLayoutParams.height = if (isCircular) LayoutParams.MATCH_PARENT
        else LayoutParams.WRAP_CONTENT
        textViewLayoutParams.gravity = if (!isCircular) Gravity.CENTER_HORIZONTAL
        else Gravity.CENTER
        // Non-circular captions sit 8dp below the bar, while circular text fills the frame,
        // centred over the bar.
        textViewLayoutParams.setMargins(0, if (isCircular) 0 else 8.dp(context), 0, 0)
        textView.layoutParams = textViewLayoutParams
        TextViewCompat.setTextAppearance(
            textView,
            when (type) {
                // Small and medium circles share one text appearance.
                CIRCULAR_SMALL -> R.style.EosUiTextAppearance_Initials4
                CIRCULAR_MEDIUM -> R.style.EosUiTextAppearance_Initials4
                CIRCULAR_BIG -> R.style.EosUiTextAppearance_Initials2
                else -> R.style.EosUiTextAppearance_Body4
            }
        )
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        val fractionResId =
            if (enabled) R.fraction.eos_ui_alpha_enabled else R.fraction.eos_ui_alpha_disabled
        // ViewGroup.setEnabled does not pass the state to its children, so the whole frame is
        // dimmed through its own alpha.
        alpha = context.getFraction(fractionResId)
    }

    companion object {
        const val DEFAULT_VALUE_MAX_SIMPLE = 100
        const val DEFAULT_VALUE_MAX_STEPPED = 10

        const val SIMPLE = 0
        const val INDETERMINATE = 1
        const val STEPPED = 2
        const val CIRCULAR_SMALL = 3
        const val CIRCULAR_MEDIUM = 4
        const val CIRCULAR_BIG = 5
    }
}
