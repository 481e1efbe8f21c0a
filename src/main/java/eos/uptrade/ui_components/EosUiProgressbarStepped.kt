package eos.uptrade.ui_components

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

import eos.uptrade.ui_components.utility.getFraction

/**
 * A stepped progressbar which can be used instead of a regular progressbar.
 */
class EosUiProgressbarStepped @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = R.style.EosUi_Widget_Progressbar
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes), EosUiProgressbarInterface {

    /**
     * Holds one child View per step. setupSteps rebuilds it whenever the maximum changes.
     */
    private val progressStepsLayout: LinearLayout

    private var maximum = 0
    fun getMaximum() = maximum
    private var progress = 0
    fun getProgress() = progress
    private var progressColorList: ColorStateList? = null
    private var progressBackgroundColorList: ColorStateList? = null

    init {
        val typedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.EosUiProgressbarStepped,
            defStyleAttr,
            defStyleRes
        )
        try {
            // The layout must be inflated and progressStepsLayout found before setMax, since
            // setupSteps adds its step views to it.
            inflate(context, R.layout.eos_ui_progressbar_steps, this)
            progressStepsLayout = findViewById(R.id.progress_steps)
            // maximum starts at 0, so the default of 1 always differs and the first setMax always
            // builds the steps.
            setMax(typedArray.getInt(R.styleable.EosUiProgressbarStepped_eosUiProgressbarSteppedMaxSteps, 1))
            setProgress(typedArray.getInt(R.styleable.EosUiProgressbarStepped_eosUiProgressbarSteppedProgress, 0))
        } finally {
            // Recycled in finally so the TypedArray is returned even if inflation or a setter
            // throws.
            typedArray.recycle()
        }
    }

    /**
     * Manages the visual representation of steps which are displayed in this progressbar by setting their corresponding
     * drawables.
     *
     * @param steps The number of segments to be displayed.
     */
    private fun setupSteps(steps: Int) {
        progressStepsLayout.removeAllViews()
        // A single step uses its own drawable and no margins. For zero or negative counts the loop
        // below adds nothing, leaving an empty bar.
        if (steps == 1) {
            addElement(0, 0, R.drawable.eos_ui_progressbar_step_single_selector)
        } else {
            for (index in 0 until steps) {
                when (index) {
                    // Margins are raw pixels: 2 px on each inner edge gives a 4 px gap between
                    // neighbouring steps and none at the outer ends.
                    0 -> addElement(0, 2, R.drawable.eos_ui_progressbar_step_start_selector)
                    steps - 1 -> addElement(2, 0, R.drawable.eos_ui_progressbar_step_end_selector)
                    else -> addElement(2, 2, R.drawable.eos_ui_progressbar_step_middle_selector)
                }
            }
        }
        // New step views start enabled and untinted, so the current progress and colors must be
        // reapplied.
        updateProgress()
    }

    /**
     * Creates a single layout container, which in the case of this class describes a single step of the progresbar.
     *
     * @param marginStart The "left" margin of this step, in pixels
     * @param marginEnd The "right" margin of this step, in pixels
     * @param drawable The drawable which should be displayed as this step.
     */
    private fun addElement(marginStart: Int, marginEnd: Int, @DrawableRes drawable: Int) {
        val view = View(context)
        view.layoutParams = LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.MATCH_PARENT
        ).apply {
            // Width 0 with equal weight splits the width evenly, e.g. with 4 steps each takes a
            // quarter.
            weight = 1f
            this.marginStart = marginStart
            this.marginEnd = marginEnd
        }
        view.background = ContextCompat.getDrawable(context, drawable)
        progressStepsLayout.addView(view)
    }

    override fun getView(): View = this

    /**
     * Function which sets the steps of the progressbar.
     *
     * @param max The maximum amount of progress steps.
     */
    override fun setMax(max: Int) {
        // An unchanged maximum skips the rebuild and keeps the existing step views.
        if (max != maximum) {
            maximum = max
            setupSteps(max)
            updateProgress()
        }
    }

    /**
     * Function which sets the progress.
     *
     * @param progress Amount of progress.
     */
    override fun setProgress(progress: Int) {
        // Not clamped: a value above maximum marks every step, and zero or a negative value marks
        // none.
        this.progress = progress
        updateProgress()
    }

    override fun setProgressColorStateList(colorList: ColorStateList?) {
        progressColorList = colorList
        updateProgress()
    }

    override fun setProgressBackgroundColorStateList(colorList: ColorStateList?) {
        progressBackgroundColorList = colorList
        updateProgress()
    }

    /**
     * Updates the progressbar by marking each step as activated/deactivated.
     * This function also handles the tinting of a single step.
     */
    private fun updateProgress() {
        for (index in 0 until progressStepsLayout.childCount) {
            val child = progressStepsLayout.getChildAt(index)
            // Steps before progress count as done, e.g. progress 2 of 4 enables steps 0 and 1. The
            // enabled state drives the step selectors. A null color list clears the tint.
            val isSelected = index < progress
            child.isEnabled = isSelected
            child.backgroundTintList = if (isSelected) progressColorList else progressBackgroundColorList
        }
    }

    /**
     * The step children keep their progress-driven enabled state, so only the alpha shows that the
     * whole bar is disabled.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        alpha = getFraction(
            context,
            if (enabled) R.fraction.eos_ui_alpha_enabled else R.fraction.eos_ui_alpha_disabled
        )
    }
}
