/*
 * A swipe-to-confirm control: the user drags a thumb across a track to switch between a forward
 * state and a reverse state, and each state shows its own title, subtitle and icon. Touch
 * listeners on the thumb and the text area only record which one got ACTION_DOWN. They return
 * false, so the gesture can reach this layout's onTouchEvent, which either drags the thumb or
 * plays a short hint nudge. On release, the thumb position is compared with snapPercent to choose
 * completeSwipe or settleSlider. completeSwipe flips sliderType and isCheckedIn, refreshes the
 * texts, shrinks the tail, re-anchors it and notifies the Callback. The Space key and the
 * accessibility click action also call completeSwipe.
 */
package eos.uptrade.ui_components

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.animation.doOnEnd
import androidx.core.content.ContextCompat
import androidx.core.math.MathUtils
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.google.android.material.theme.overlay.MaterialThemeOverlay
import eos.uptrade.ui_components.utility.dimensionFromAttribute

/**
 * The incoming context is wrapped with MaterialThemeOverlay before it reaches the superclass, so
 * the overlay theme from attrs or defStyleAttr applies to the inflated children and to the
 * attribute lookup in init.
 */
class EosUiSlider @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.eosUiSliderStyle
) :
    ConstraintLayout(
        MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, DEF_STYLE_RES),
        attrs,
        defStyleAttr
    ) {

    /**
     * SLIDER rests at the left and completes with a rightward swipe; SLIDER_REVERSE rests at the
     * right and completes with a leftward swipe.
     */
    enum class SliderType {
        SLIDER, SLIDER_REVERSE
    }

    /**
     * FULL_* targets are the two ends of the track; HINT_* targets are a small nudge away from the
     * resting end.
     */
    enum class SliderAnimationTypes {
        FULL_RIGHT_SLIDE, FULL_LEFT_SLIDE, HINT_RIGHT_SLIDE, HINT_LEFT_SLIDE
    }

    private var thumbAnimator: ValueAnimator? = null
    private var tailAnimator: ValueAnimator? = null

    /**
     * The equality check ends the recursion: updateSlider calls settleSlider, which calls
     * animateSliderToLeft/Right, and those write this property back with a value it already holds.
     */
    var sliderType: SliderType? = null
        set(value) {
            if (field != value) {
                field = value
                updateSlider()
            }
        }
    /**
     * This is a fraction of the layout width. With width 1000, thumb width 100 and 0.3, a forward
     * swipe completes once thumb.x is above 200, and a reverse swipe completes once thumb.x is
     * below 700.
     */
    var snapPercent = 0.3f

    var forwardText: CharSequence? = null
        set(value) {
            field = value
            updateTitle()
        }
    var forwardSubtitleText: CharSequence? = null
        set(value) {
            field = value
            updateSubtitle()
        }
    var forwardIconDrawable: Drawable? = null
        set(value) {
            field = value
            updateIcon()
        }

    var reverseText: CharSequence? = null
        set(value) {
            field = value
            updateTitle()
        }
    var reverseSubtitleText: CharSequence? = null
        set(value) {
            field = value
            updateSubtitle()
        }
    var reverseIconDrawable: Drawable? = null
        set(value) {
            field = value
            updateIcon()
        }


    private val density = resources.displayMetrics.density
    private val slider: CardView
    private val textsLayout: LinearLayout
    private val title: TextView
    private val subtitle: TextView
    private val progressbar: ProgressBar
    private val progressbarBackground: View
    private val thumb: View
    private val thumbTail: View
    private val thumbIcon: ImageView
    private val padding = 0 * density
    /**
     * This is the finger's rawX minus thumb.x at ACTION_DOWN, so the thumb keeps its offset under
     * the finger and does not jump.
     */
    private var startTouchX = 0f
    private var isSliding = false
    /**
     * These flags are set by the child touch listeners on ACTION_DOWN and then read by
     * onTouchEvent in the same event dispatch.
     */
    private var buttonTouched = false
    private var bgTouched = false
    private var isDragEnabled = true
    /**
     * sliderType is still null here, so this evaluates to false; init recomputes it after the
     * attributes are applied.
     */
    private var isCheckedIn = sliderType == SliderType.SLIDER_REVERSE

    /**
     * While loading, dragging is disabled, and the thumb is animated back to the resting end for
     * its current state. Clearing the flag re-enables dragging but does not move the thumb.
     */
    var isLoading = false
        set(value) {
            field = value
            progressbar.visibility = if (value) VISIBLE else GONE
            progressbarBackground.visibility = if (value) VISIBLE else GONE
            setDragEnabled(!value)
        }

    companion object {
        const val ANIM_DURATION = 1700L
        const val ANIM_DURATION_SHORT = 400L
    }

    /**
     * Both methods are invoked synchronously when a swipe completes, before the thumb animation
     * has finished.
     */
    interface Callback {
        fun onSlideCompleted()
        fun onReverseSlideCompleted()
    }

    var callback: Callback? = null

    /**
     * The child views must be found before any property is assigned, because every setter writes
     * to those views. Assigning sliderType runs updateSlider, but its animations return early
     * because the view is not laid out yet.
     */
    init {
        // the context wrapped with the theme overlay
        val themedContext = this.context
        val a = themedContext.obtainStyledAttributes(
            attrs, R.styleable.EosUiSlider,
            defStyleAttr, DEF_STYLE_RES
        )
        inflate(themedContext, R.layout.eos_ui_slider, this)

        slider = findViewById(R.id.eos_ui_slider)
        textsLayout = findViewById(R.id.eos_ui_slider_texts)
        title = findViewById(R.id.eos_ui_slider_text)
        subtitle = findViewById(R.id.eos_ui_slider_subtitle)
        progressbar = findViewById(R.id.eos_ui_slider_progressBar)
        progressbarBackground = findViewById(R.id.eos_ui_slider_progressBarBG)
        thumb = findViewById(R.id.eos_ui_slider_thumb)
        thumbTail = findViewById(R.id.eos_ui_slider_thumb_tail)
        thumbIcon = findViewById(R.id.eos_ui_slider_thumb_icon)

        clipChildren = false
        clipToPadding = false

        elevation = dimensionFromAttribute(themedContext, R.attr.eosUiDimButtonElevation)

        a.apply {

            // An attribute value of 1 selects reverse; any other value, or no value, selects
            // forward.
            sliderType = if (a.getInteger(R.styleable.EosUiSlider_eosUiSliderType, 0) == 1) {
                SliderType.SLIDER_REVERSE
            } else
                SliderType.SLIDER


            val androidText = a.getString(R.styleable.EosUiSlider_android_text)
            val forwardText = a.getString(R.styleable.EosUiSlider_eosUiSliderForwardText)

            // A non-blank android:text takes precedence over the forward text attribute.
            this@EosUiSlider.forwardText = if (androidText.isNullOrBlank()) forwardText else androidText

            reverseText = a.getString(R.styleable.EosUiSlider_eosUiSliderReverseText)

            forwardSubtitleText =
                a.getString(R.styleable.EosUiSlider_eosUiSliderForwardSubtitle)
            reverseSubtitleText =
                a.getString(R.styleable.EosUiSlider_eosUiSliderReverseSubtitle)

            reverseIconDrawable = a.getDrawable(R.styleable.EosUiSlider_eosUiSliderReverseIcon)
                ?: ContextCompat.getDrawable(themedContext, R.drawable.eos_ui_ic_chevron_left_double)
            forwardIconDrawable = a.getDrawable(R.styleable.EosUiSlider_eosUiSliderForwardIcon)
                ?: ContextCompat.getDrawable(themedContext, R.drawable.eos_ui_ic_chevron_right_double)

            // A non-zero snap position attribute wins. Otherwise the snap percent attribute is
            // used, with 0.3 as the default, so an explicit snap position of 0 cannot be told
            // apart from an unset one.
            snapPercent = if (getFloat(R.styleable.EosUiSlider_eosUiSliderSnapPos, 0f) == 0f) {
                getFloat(
                    R.styleable.EosUiSlider_eosUiSliderSnapPercent,
                    snapPercent
                )
            } else {
                getFloat(
                    R.styleable.EosUiSlider_eosUiSliderSnapPos, snapPercent
                )
            }
        }

        thumb.setOnTouchListener { _, ev ->
            if (ev.action == MotionEvent.ACTION_DOWN) {
                buttonTouched = true
            }
            return@setOnTouchListener false
        }

        textsLayout.setOnTouchListener { _, ev ->
            if (ev.action == MotionEvent.ACTION_DOWN) {
                bgTouched = true
            }
            return@setOnTouchListener false
        }

        // The layout is marked clickable so it is offered as a clickable node, and its click
        // action is routed to completeSwipe further below.
        isClickable = true

        setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP && event.keyCode == KeyEvent.KEYCODE_SPACE) {
                completeSwipe()
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }

        isCheckedIn = sliderType == SliderType.SLIDER_REVERSE

        // This is only a provisional position; onLayout places the thumb at the correct end once
        // the sizes are known.
        thumb.x = padding
        a.recycle()
        // Accessibility services perform the swipe through the click action, because they cannot
        // drag.
        ViewCompat.replaceAccessibilityAction(
            this@EosUiSlider,
            AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK,
            null
        ) { _, _ ->
            completeSwipe()
            return@replaceAccessibilityAction true
        }
    }

    fun setForwardIconDrawableRes(@DrawableRes drawableRes: Int) {
        forwardIconDrawable = ContextCompat.getDrawable(context, drawableRes)
    }

    fun setReverseIconDrawableRes(@DrawableRes drawableRes: Int) {
        reverseIconDrawable = ContextCompat.getDrawable(context, drawableRes)
    }


    private fun setDragEnabled(value: Boolean) {
        // The thumb moves only when dragging changes from enabled to disabled; re-enabling leaves
        // it where it is.
        if (isDragEnabled != value) {
            isDragEnabled = value
            if (!value) {
                if (isCheckedIn) animateThumb(
                    SliderAnimationTypes.FULL_RIGHT_SLIDE,
                    ANIM_DURATION
                )
                else animateThumb(SliderAnimationTypes.FULL_LEFT_SLIDE, ANIM_DURATION)
            }
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // When the size changes, the thumb is placed directly at its resting end; with width 1000
        // and thumb width 100, a checked-in thumb goes to x=900. Any animators started by
        // updateSlider are then cancelled, so this direct placement stays.
        if (changed) {
            val paddingRight = width - padding - thumb.width
            val pos = if (isCheckedIn) paddingRight else padding
            thumb.x = pos
            updateSlider()
            thumbAnimator?.cancel()
            tailAnimator?.cancel()
        }

    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (!isDragEnabled) return false
        if (!isEnabled) return false

        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                // A press on the thumb starts a drag. A press on the text area only plays the
                // hint. A press on neither falls through and returns false.
                if (buttonTouched) {
                    isSliding = true
                    startTouchX = event.rawX - thumb.x
                    // This stops a scrolling parent from taking over the horizontal drag.
                    requestDisallowInterceptTouchEvent(true)
                    thumbAnimator?.cancel()
                    tailAnimator?.cancel()
                    buttonTouched = false
                    return true
                } else if (bgTouched) {
                    isSliding = false
                    animateSliderHint()
                    return true
                }
            }

            MotionEvent.ACTION_MOVE -> {
                if (isSliding) {
                    // For example, if ACTION_DOWN arrived at rawX 150 with thumb.x 0, then
                    // startTouchX is 150, and a later move to rawX 450 gives newX 300 before it is
                    // clamped.
                    val newX = event.rawX - startTouchX
                    val maxX = width - padding - thumb.width
                    val minX = padding

                    thumb.x = MathUtils.clamp(newX, minX, maxX)

                    updateTail()

                    return true
                }
            }

            MotionEvent.ACTION_UP -> {
                if (isSliding) {
                    // The forward check uses the thumb's right edge against width*snapPercent, and
                    // the reverse check uses its left edge against width*(1-snapPercent), so both
                    // need the same travel.
                    if (if (sliderType == SliderType.SLIDER_REVERSE) thumb.x < width * (1 - snapPercent)
                        else thumb.x + thumb.width > width * snapPercent
                    ) {
                        completeSwipe()
                    } else {
                        settleSlider()
                    }

                    isSliding = false

                    return true
                } else if (bgTouched) {
                    animateSliderHintReturn()

                    bgTouched = false

                    return true
                }
            }

            // A cancelled gesture, including one in the middle of a drag, sends the thumb back to
            // its resting end with the short duration.
            MotionEvent.ACTION_CANCEL -> {
                isSliding = false
                animateSliderHintReturn()

                bgTouched = false
                return true
            }
        }
        return false
    }

    private fun completeSwipe() {
        // This guard also blocks the Space key and accessibility triggers while loading or
        // disabled.
        if (!isDragEnabled || !isEnabled) return
        // animateSliderToLeft/Right flips isCheckedIn first, so the tail animation and the
        // constraint switch that follow act on the new state; the callback runs last.
        if (sliderType == SliderType.SLIDER_REVERSE) {
            animateSliderToLeft()
            deferredTailAnim()
            switchConstraints()
            callback?.onReverseSlideCompleted()
        } else {
            animateSliderToRight()
            deferredTailAnim()
            switchConstraints()
            callback?.onSlideCompleted()
        }
    }

    private fun updateSlider() {
        // This returns the thumb to the resting end for the current sliderType and realigns the
        // tail to match.
        settleSlider()
        deferredTailAnim()
        switchConstraints()
    }

    private fun settleSlider() {
        if (sliderType == SliderType.SLIDER)
            animateSliderToLeft()
        else
            animateSliderToRight()
    }

    private fun updateTitle() {
        title.text = if (isCheckedIn) reverseText else forwardText
        updateContentDescription()
    }

    private fun updateSubtitle() {
        if (isCheckedIn) {
            subtitle.text = reverseSubtitleText
            subtitle.visibility = if (!reverseSubtitleText.isNullOrBlank()) VISIBLE else GONE

        } else {
            subtitle.text = forwardSubtitleText
            subtitle.visibility = if (!forwardSubtitleText.isNullOrBlank()) VISIBLE else GONE
        }
        updateContentDescription()
    }

    /**
     * The title and subtitle are joined with a space; an empty subtitle leaves only a trailing
     * space.
     */
    private fun updateContentDescription() {
        val text = title.text
        val subText = subtitle.text
        contentDescription = "$text $subText"
    }

    private fun updateIcon() {
        thumbIcon.setImageDrawable(if (isCheckedIn) reverseIconDrawable else forwardIconDrawable)
    }


    //---------------------animations---------------------------
    private fun animateSliderHint() {
        // The hint target is 6.6% of the slider card width; with a width of 1000, that is x=66
        // forward, or the right end minus 66 in reverse.
        if (sliderType == SliderType.SLIDER)
            animateThumb(SliderAnimationTypes.HINT_RIGHT_SLIDE, ANIM_DURATION_SHORT)
        else
            animateThumb(SliderAnimationTypes.HINT_LEFT_SLIDE, ANIM_DURATION_SHORT)
    }

    private fun animateSliderHintReturn() {
        if (sliderType == SliderType.SLIDER)
            animateThumb(SliderAnimationTypes.FULL_LEFT_SLIDE, ANIM_DURATION_SHORT)
        else
            animateThumb(SliderAnimationTypes.FULL_RIGHT_SLIDE, ANIM_DURATION_SHORT)
    }

    private fun animateSliderToLeft() {
        // The animation starts from the thumb's current x, but the state, texts and icon switch
        // immediately rather than when the animation ends. The text margin reserves the thumb's
        // width on the side where the thumb now rests.
        animateThumb(SliderAnimationTypes.FULL_LEFT_SLIDE, ANIM_DURATION)
        isCheckedIn = false
        sliderType = SliderType.SLIDER
        setHorizontalMargins(textsLayout, thumb.width, 0)
        updateTitle()
        updateSubtitle()
        updateIcon()
    }

    private fun animateSliderToRight() {
        animateThumb(SliderAnimationTypes.FULL_RIGHT_SLIDE, ANIM_DURATION)
        isCheckedIn = true
        sliderType = SliderType.SLIDER_REVERSE
        setHorizontalMargins(textsLayout, 0, thumb.width)
        updateTitle()
        updateSubtitle()
        updateIcon()
    }

    private fun setHorizontalMargins(
        view: LinearLayout,
        startMargin: Int,
        endMargin: Int
    ) {
        // LayoutParams here resolves to ConstraintLayout.LayoutParams, so the view must be a
        // direct child of this layout.
        val params = view.layoutParams as LayoutParams
        params.marginStart = startMargin
        params.marginEnd = endMargin
        view.layoutParams = params
        view.gravity = Gravity.CENTER
        view.requestLayout()
    }

    private fun setHorizontalConstraints(
        view: View,
        startToStart: Int,
        endToEnd: Int
    ): LayoutParams {
        val params = view.layoutParams as LayoutParams
        // 0 is ConstraintLayout's PARENT_ID and -1 is UNSET, so exactly one side of the view is
        // pinned to the parent; width 0 lets the constraints size it.
        params.startToStart = startToStart
        params.endToEnd = endToEnd
        view.layoutParams.width = 0
        view.layoutParams = params
        view.requestLayout()
        return params
    }


    private fun animateThumb(slideType: SliderAnimationTypes, animationTime: Long) {
        // These targets are based on the slider card's width, while the drag bounds in
        // onTouchEvent use this layout's width.
        val rightSlideX = slider.width.toFloat() - thumb.width
        val leftSlideX = padding
        val hintRightX = slider.width * 0.066f
        val hintLeftX = rightSlideX - hintRightX

        val thumbDistance = when (slideType) {
            SliderAnimationTypes.FULL_RIGHT_SLIDE -> rightSlideX
            SliderAnimationTypes.FULL_LEFT_SLIDE -> leftSlideX
            SliderAnimationTypes.HINT_RIGHT_SLIDE -> hintRightX
            SliderAnimationTypes.HINT_LEFT_SLIDE -> hintLeftX
        }

        // Before the first layout the sizes are zero, so the call does nothing and onLayout does
        // the positioning instead.
        if (!isLaidOut) return

        // Cancelling the running animator first keeps only one thumb animation active; its cancel
        // listener clears the field before the new animator is assigned.
        thumbAnimator?.cancel()

        thumbAnimator = ValueAnimator.ofFloat(thumb.x, thumbDistance)
        thumbAnimator?.apply {
            interpolator = DecelerateInterpolator(2.6f)
            duration = animationTime
            addUpdateListener {
                thumb.x = it.animatedValue as Float
                updateTail()
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    thumbAnimator = null
                }

                override fun onAnimationCancel(animation: Animator) {
                    thumbAnimator = null
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            })
            start()
        }
    }

    /**
     * The tail fills the track behind the thumb: with width 1000, x 300 and thumb width 100, it is
     * 400 wide while unchecked and 700 wide while checked in.
     */
    private fun updateTail() {
        if (isCheckedIn) {
            thumbTail.layoutParams.width = slider.width - thumb.x.toInt()
            thumbTail.requestLayout()
        } else {
            thumbTail.layoutParams.width = thumb.x.toInt() + thumb.width
            thumbTail.requestLayout()
        }
        invalidate()
    }

    private fun deferredTailAnim() {
        // A call made while a tail animation is running is ignored, so back-to-back updates do not
        // restart the shrink.
        if (tailAnimator != null) return
        if (!isLaidOut) return

        tailAnimator?.cancel()

        val params = thumbTail.layoutParams as LayoutParams

        // The existing params object is mutated on each frame, so only requestLayout is needed and
        // not a new assignment.
        tailAnimator = ValueAnimator.ofInt(params.width, 0)
        tailAnimator?.apply {
            addUpdateListener {
                params.width = it.animatedValue as Int
                thumbTail.requestLayout()
            }
            duration = ANIM_DURATION
            doOnEnd {
                params.width = 0
                tailAnimator = null
            }
            start()
        }
    }

    private fun switchConstraints() {
        //set thumbTail
        if (isCheckedIn) {
            setHorizontalConstraints(thumbTail, -1, 0)
        } else {
            setHorizontalConstraints(thumbTail, 0, -1)
        }
    }
}
