package de.rendavia.mticket.view.header;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import de.rendavia.mticket.view.Releasable;

/**
 * A moving image of a ticket header, which a copy of the screen cannot show: an animated drawable
 * runs its own animation, any other image sweeps to and fro across the header while it is shown.
 * {@link #release()} stops it.
 */
public class AnimatedImageView extends ImageView implements Releasable
{
    private static final long SWEEP_DURATION_MS = 2000;

    private ObjectAnimator mSweep;

    public AnimatedImageView(Context context, Drawable drawable)
    {
        super(context);
        setImageDrawable(drawable);
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        start();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        release();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mSweep != null)
        {
            // the sweep spans a quarter of the width either side
            mSweep.setFloatValues(-w / 4f, w / 4f);
        }
    }

    private void start()
    {
        final Drawable drawable = getDrawable();
        if (drawable instanceof Animatable)
        {
            ((Animatable) drawable).start();
            return;
        }
        if (mSweep == null)
        {
            mSweep = ObjectAnimator.ofFloat(this, "translationX", -getWidth() / 4f, getWidth() / 4f);
            mSweep.setDuration(SWEEP_DURATION_MS);
            mSweep.setInterpolator(new LinearInterpolator());
            mSweep.setRepeatCount(ValueAnimator.INFINITE);
            mSweep.setRepeatMode(ValueAnimator.REVERSE);
        }
        mSweep.start();
    }

    @Override
    public void release()
    {
        final Drawable drawable = getDrawable();
        if (drawable instanceof Animatable)
        {
            ((Animatable) drawable).stop();
        }
        if (mSweep != null)
        {
            mSweep.cancel();
            setTranslationX(0f);
        }
    }
}
