/*
 * Inflates a layout holding one image into this LinearLayout and runs a repeating animation on
 * that image. Subclasses provide the Animation and its duration. The animation is built lazily on
 * the first getViewAnimation call, then given infinite repeat, a linear interpolator and the
 * subclass duration, and cached from then on. setDrawable hides the image. Each layout pass with a
 * non-zero size schedules startAnimationView on the main thread 200 ms later, which shows the
 * image and restarts the cached animation.
 */
package de.rendavia.mticket.view.ticket;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.ticket.TicketHeaderAnimationParams;
import de.rentero.mobile.android.R;

/**
 * Class to inflate and animate the animation view.
 * Should be extended to create more animations.
 */
public abstract class AnimationView extends LinearLayout {

    public static final String TAG = "AnimationView";

    /**
     * This is the return value of inflate with this as root, so it is this view itself and not the
     * inflated child.
     */
    private View mRootView = null;
    /**
     * Only set through the protected setter, so it stays null unless a subclass supplies
     * parameters.
     */
    private TicketHeaderAnimationParams mAnimationParams;
    /**
     * Cached animation; null means getViewAnimation builds a new one.
     */
    private Animation mAnim = null;
    private ImageView mImage;
    private final Interpolator mInterpolator = new LinearInterpolator();
    private Drawable mDraw;

    public AnimationView(Context context) {
        super(context);
        init();
    }

    public AnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The inflated layout is attached directly to this view.
        mRootView = inflater.inflate(R.layout.eos_ms_night_rider_layout, this);
        mImage = mRootView.findViewById(R.id.night_rider_img);
    }

    @Override
    public View getRootView() {
        return mRootView;
    }

    public TicketHeaderAnimationParams getTicketAnimationParams() {
        return mAnimationParams;
    }

    protected void setTicketAnimationParams(TicketHeaderAnimationParams ticketAnimationParams) {
        this.mAnimationParams = ticketAnimationParams;
    }

    public void setDrawable(final Drawable draw) {
        mDraw = draw;
        getImageView().setImageDrawable(mDraw);
        // The image stays hidden until startAnimationView makes it visible.
        getImageView().setVisibility(View.INVISIBLE);
    }

    public Drawable getDrawable() {
        return mDraw;
    }

    public ImageView getImageView() {
        return mImage;
    }

    @Override
    public void setAnimation(Animation anim) {
        mAnim = anim;
    }

    public Animation getViewAnimation() {
        LogCat.v(TAG, "getViewAnimation()");
        // If createAnimation returns null, nothing is cached and the next call tries again;
        // applyAnimationParams ignores null.
        if (mAnim == null) {
            mAnim = createAnimation();
            applyAnimationParams(mAnim);
        }
        return mAnim;
    }

    protected abstract long calculateAnimationDuration();

    public abstract Animation createAnimation();

    protected void applyAnimationParams(Animation anim) {
        if (anim != null) {
            LogCat.v(TAG, "applyAnimationParams");

            // Duration is asked of the subclass each time an animation is created.
            anim.setDuration(calculateAnimationDuration());
            anim.setRepeatCount(Animation.INFINITE);
            anim.setInterpolator(getInterpolator());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Zero-sized layouts are ignored. Every real size change posts another start, and
        // startAnimationView clears any running animation first, so the starts do not stack.
        if (w > 0 && h > 0) {
            // Posted to the main looper so the image is animated on the UI thread after the layout
            // settles.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                LogCat.v(TAG, "Handler startAnimationView postDelayed");
                AnimationView.this.startAnimationView();
            }, 200);
        }
    }

    public void startAnimationView() {
        LogCat.v(TAG, "startAnimationView");
        getImageView().setVisibility(View.VISIBLE);

        // Clears any earlier run so the same cached Animation restarts from the beginning.
        getImageView().clearAnimation();
        final Animation animation = getViewAnimation();
        getImageView().startAnimation(animation);
    }

    public Interpolator getInterpolator() {
        return mInterpolator;
    }
}
