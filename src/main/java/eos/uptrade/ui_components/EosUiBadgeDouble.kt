/*
 * A two-part badge with left and right texts on one background, split by a guideline placed at a
 * fraction of the parent. The type chooses the background drawable and both text appearances. Any
 * change of type or text reapplies the visibility, appearance, background and guideline position.
 * Init reads the type first, then the ratio, whose default depends on that type, and then the
 * texts.
 */
package eos.uptrade.ui_components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.TextViewCompat

class EosUiBadgeDouble @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.eosUiBadgeDoubleLightStyle
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * The initializer stores into the field without running the setter. This matters because the
     * child views are only assigned later in init.
     */
    var type: Type = Type.DOUBLE_LIGHT
        set(value) {
            field = value
            updateLeftBadge()
            updateRightBadge()
        }

    /**
     * Follows type; init reads it after the type attribute. Later type changes do not update
     * ratioPercentage.
     */
    private val defaultRatio get() = when (type) {
        Type.DOUBLE -> 0.7f
        Type.DOUBLE_LIGHT -> 0.4f
    }
    /**
     * Init always overwrites 0.5f. That value reaches the guideline only briefly, when the type
     * assignment in init calls updateRatio before the ratio attribute has been read.
     */
    var ratioPercentage: Float = 0.5f
        set(value) {
            field = value
            // The fraction goes straight to the guideline, so 0.4 puts the split at 40% of the
            // parent.
            updateRatio()
        }
    var leftText: CharSequence?
        get() = textViewLeft.text
        set(value) {
            textViewLeft.text = value
            // The view is written first because updateLeftBadge reads leftText back through the
            // getter to decide visibility.
            updateLeftBadge()
        }
    var rightText: CharSequence?
        get() = textViewRight.text
        set(value) {
            textViewRight.text = value
            updateRightBadge()
        }

    private val badge: View
    private val textViewRight: TextView
    private val textViewLeft: TextView
    private val guideline: Guideline

    private fun updateLeftBadge() {
        // Blank text hides the side: both null and "   " give GONE.
        textViewLeft.isVisible = !leftText.isNullOrBlank()
        TextViewCompat.setTextAppearance(
            textViewLeft,
            when (type) {
                Type.DOUBLE -> R.style.EosUiTextAppearance_Badge_Secondary
                Type.DOUBLE_LIGHT -> R.style.EosUiTextAppearance_Badge_Secondary_Light
            }
        )
        // The background and guideline are reapplied on every text change, so one setter call
        // leaves the whole badge consistent.
        updateBackground()
        updateRatio()
    }

    private fun updateRightBadge() {
        textViewRight.isVisible = !rightText.isNullOrBlank()
        TextViewCompat.setTextAppearance(
            textViewRight,
            when (type) {
                Type.DOUBLE -> R.style.EosUiTextAppearance_Badge_Secondary
                // In the light type only the right text uses the bold appearance. In DOUBLE both
                // sides share one style.
                Type.DOUBLE_LIGHT -> R.style.EosUiTextAppearance_Badge_Secondary_Light_Bold
            }
        )
        updateBackground()
        updateRatio()
    }

    private fun updateBackground() {
        badge.background = ContextCompat.getDrawable(
            context, when (type) {
                Type.DOUBLE -> R.drawable.eos_ui_badge_double_background
                Type.DOUBLE_LIGHT -> R.drawable.eos_ui_badge_double_light_background
            }
        )
    }

    private fun updateRatio() {
        // setGuidelinePercent places the split, and the two texts and the background take their
        // layout from this guideline.
        guideline.setGuidelinePercent(ratioPercentage)
    }

    enum class Type {
        DOUBLE, DOUBLE_LIGHT
    }

    init {
        val typedArray =
            context.obtainStyledAttributes(attrs, R.styleable.EosUiBadgeDouble, defStyleAttr, 0)
        try {
            inflate(context, R.layout.eos_ui_badge_double, this)
            badge = findViewById(R.id.badge_secondary_background)
            textViewRight = findViewById(R.id.badge_double_text_right)
            textViewLeft = findViewById(R.id.badge_double_text_left)
            guideline = findViewById(R.id.badge_double_guide)

            // An attribute value of 0, or no attribute at all, gives DOUBLE. Any other value gives
            // DOUBLE_LIGHT. So an unstyled badge ends up as DOUBLE, not the property's
            // DOUBLE_LIGHT default.
            type = if (typedArray.getInteger(
                    R.styleable.EosUiBadgeDouble_eosUiBadgeDoubleType,
                    0
                ) == 0
            ) {
                Type.DOUBLE
            } else {
                Type.DOUBLE_LIGHT
            }
            // With no custom ratio the split follows the type just read, for example 0.7 for
            // DOUBLE.
            ratioPercentage = typedArray.getFloat(
                R.styleable.EosUiBadgeDouble_eosUiBadgeDoubleCustomRatio,
                defaultRatio
            )
            // A missing text attribute yields null, which hides that side.
            leftText =
                typedArray.getString(R.styleable.EosUiBadgeDouble_eosUiBadgeDoubleLeftText)
            rightText =
                typedArray.getString(R.styleable.EosUiBadgeDouble_eosUiBadgeDoubleRightText)

        } finally {
            // The finally block recycles the array even if inflation or a view lookup throws.
            typedArray.recycle()
        }
    }
}
