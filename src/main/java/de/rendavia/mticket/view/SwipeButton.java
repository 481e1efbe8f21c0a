/*
 * A slide-to-confirm control: the user drags a thumb whose width grows with the finger. Releasing
 * it once it is wider than 80% of the control animates it to the end and fires
 * SwipeListener.onSwiped. An earlier release, a cancel or reset shrinks it back to 64 dp. Pressing
 * the slider text makes the thumb jump to 96 dp, and releasing the text pulls it back. All motion
 * goes through animateThumb, which keeps at most one ValueAnimator in the animator field and uses
 * atEnd and jumping to tell the update listener how to change the width.
 */
package de.rendavia.mticket.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.rentero.mobile.android.R;

public class SwipeButton extends RelativeLayout implements View.OnTouchListener
{

    /**
     * Optional. onSwiped is called only when the thumb is released past the threshold, right after
     * the end animation starts.
     */
    public SwipeListener swipeListener = null;


    /**
     * Non-null only while an animation runs, because both the end and the cancel callbacks clear
     * it.
     */
    private ValueAnimator animator = null;
    private LinearLayout thumb;
    private TextView sliderText;
    private boolean locked = false;
    /**
     * Swipe button enabled/disabled flag
     */
    private boolean enabled = true;
    /**
     * flag to indicate of the thumb is at the end of the track
     */
    private boolean atEnd = false;
    /**
     * jumping flag
     */
    private boolean jumping = false;


    /**
     * Captured on each ACTION_DOWN so that, for a thumb at x 0, the width grows by exactly the
     * drag distance rather than jumping to the touch point.
     */
    private float touchOffset = 0;

    // cache display density
    private float density = getResources().getDisplayMetrics().density;


    public SwipeButton(Context context)
    {
        super(context);
        initViews(context);
    }


    public SwipeButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews(context);
    }


    public SwipeButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SwipeButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }


    private void initViews(Context context)
    {
        // Both the thumb and the text send their touches to onTouch, which tells them apart by
        // view id.
        final View view = inflate(context, R.layout.rentero_swipe_button, this);
        // init our views
        thumb = (LinearLayout) view.findViewById(R.id.thumb);
        sliderText = (TextView) view.findViewById(R.id.sliderText);
        // set the touch listener
        thumb.setOnTouchListener(this);
        sliderText.setOnTouchListener(this);

    }


    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        boolean consumed = false;
        switch (view.getId())
        {
            case R.id.thumb:
                // While locked or disabled, thumb touches change nothing and the method returns
                // false.
                if (locked || !enabled)
                {
                    break;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    touchOffset = event.getRawX() - thumb.getX();
                    if (Build.VERSION.SDK_INT >= 21)
                    {
                        // The thumb is raised to 6 dp elevation while held and drops back to 2 dp
                        // on release or cancel; elevation exists only from API 21.
                        thumb.setElevation(density * 6f);
                    }
                }
                else if (event.getAction() == MotionEvent.ACTION_MOVE)
                {
                    final ViewGroup.LayoutParams p = thumb.getLayoutParams();
                    // The width follows the raw screen X minus the offset saved on DOWN. Example:
                    // at density 2 with raw X 300 and offset 250, the width is 128 + 50 = 178 px.
                    p.width = Math.round(64 * density) + Math.round(event.getRawX() - touchOffset);
                    thumb.setLayoutParams(p);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    if (Build.VERSION.SDK_INT >= 21)
                    {
                        thumb.setElevation(density * 2f);
                    }
                    // Success threshold: in a 500 px wide control the thumb must be wider than 400
                    // px at release.
                    if (thumb.getWidth() > getWidth() * 0.8f)
                    {
                        animateThumb(true, false);
                        if (swipeListener != null)
                        {
                            swipeListener.onSwiped();
                        }
                    }
                    else
                    {
                        animateThumb(false, false);
                    }
                }
                else if (event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    if (Build.VERSION.SDK_INT >= 21)
                    {
                        thumb.setElevation(density * 2f);
                    }
                    animateThumb(false, false);
                }
                break;
            case R.id.sliderText:
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // Pressing the text plays the short jump, and only this DOWN is consumed, so
                    // the later events of the gesture, including the UP, reach this listener.
                    animateThumb(true, true);
                    consumed = true;
                }
                else if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    animateThumb(false, false);
                    consumed = false;
                }
                break;
            default:
                break;
        }

        return consumed;
    }


    /**
     * Animates the thumb towards the end or back to the start of the track.
     *
     * @param atEnd
     *          whether the thumb moves to the end of the track
     * @param jump
     *          whether the thumb only jumps a short distance
     */
    private void animateThumb(final boolean atEnd, boolean jump)
    {

        // nothing to do if an animation towards the same state is already running
        if ((atEnd == this.atEnd) && (animator != null))
        {
            // A request in the other direction does not return here: it cancels the running
            // animator below and starts a new one.
            return;
        }
        // set the state variables
        jumping = jump;
        // The update listener reads these fields, not the parameters, so they must be set before
        // the animator starts.
        this.atEnd = atEnd;

        // determine the end position of the thumb
        final float containerWidth = getWidth() - thumb.getWidth();

        if (animator != null)
        {
            // Cancelling fires onAnimationCancel, which nulls the field before it is reassigned
            // below.
            animator.cancel();
        }

        final DecelerateInterpolator inter = new DecelerateInterpolator(2.6f);
        if (atEnd)
        {
            if (jump)
            {
                // For the jump only the timing matters: the update listener ignores the animated
                // value and sets the width to 96 dp on every frame.
                animator = ValueAnimator.ofFloat(0, Math.round(64 * density * 1.5f));
            }
            else
            {
                // Runs from the current thumb width to the free track length, the control width
                // minus the thumb width; each frame adds the current animated value to the width.
                animator = ValueAnimator.ofFloat(thumb.getWidth(), containerWidth);
            }
        }
        else
        {
            // Shrinking ignores the animated value; the 500 ms duration and the interpolator only
            // pace the update callbacks.
            animator = ValueAnimator.ofFloat(Math.round(thumb.getWidth() * density), 0);
        }

        animator.setDuration(500);
        animator.setInterpolator(inter);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {

            @Override
            public void onAnimationUpdate(ValueAnimator anim)
            {
                final ViewGroup.LayoutParams p = thumb.getLayoutParams();
                if (SwipeButton.this.atEnd)
                {
                    if (jumping)
                    {
                        p.width = Math.round(density * 64 * 1.5f);
                    }
                    else
                    {
                        p.width += Math.round((Float) anim.getAnimatedValue());
                    }
                }
                else
                {
                    // Each frame removes 10 dp until the width reaches 64 dp; at density 2 a 178
                    // px thumb goes to 158, 138 and 118, and is then clamped to 128.
                    if (p.width > Math.round(density * 64))
                    {
                        p.width -= Math.round(density * 10);
                    }
                    else
                    {
                        p.width = Math.round(density * 64);
                    }
                }
                thumb.setLayoutParams(p);
            }
        });
        animator.addListener(new Animator.AnimatorListener()
        {

            @Override
            public void onAnimationStart(Animator animator)
            {
            }


            @Override
            public void onAnimationRepeat(Animator animator)
            {
            }


            @Override
            public void onAnimationEnd(Animator animator)
            {
                // Clearing the field lets a later call in the same direction start a new animation
                // instead of returning early.
                SwipeButton.this.animator = null;
            }


            @Override
            public void onAnimationCancel(Animator animator)
            {
                SwipeButton.this.animator = null;
            }
        });
        animator.start();
    }


    // Public API methods
    public final void reset()
    {
        // Shrinks the thumb back to 64 dp, and does nothing if a shrink is already running.
        animateThumb(false, false);
    }


    public final void setSliderIcon(Drawable buttonDrawable)
    {
        // setCompoundDrawables uses the drawable's own bounds, so the caller must set them or the
        // icon is not drawn at the end of the text.
        sliderText.setPadding(Math.round(density * 90), 0, Math.round(density * 10), 0);
        sliderText.setCompoundDrawables(null, null, buttonDrawable, null);
    }

    /**
     * Interface definition for a callback to be invoked when a SwipeButton is completely swiped.
     */
    public interface SwipeListener
    {
        /**
         * Called on the UI thread from onTouch, once per successful release.
         */
        void onSwiped();
    }
}
