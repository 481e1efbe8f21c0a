/*
 * Combines a BrandedButton and a ProgressBar, inflated from a layout, into one clickable frame.
 * Taps on the frame reach onClick, which passes them to the registered ClickListener at most once
 * per second. Callers switch the spinner with showProgress and hideProgress, and setEnabled dims
 * the whole frame and blocks its clicks.
 */
package de.norlalin.htd.android.lib.ui.view.base;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ui.view.branded.BrandedButton;
import de.norlalin.htd.android.lib.util.ElapsedTime;
import de.norlalin.htd.android.lib.util.ElevationSupport;

public class ButtonWithProgress extends InflatedFrameLayout implements View.OnClickListener
{
    /**
     * Both views are looked up in onViewInflated, which the superclass constructor calls, so they
     * are set before any constructor here returns.
     */
    public BrandedButton button;
    public ProgressBar progressBar;
    public ClickListener clickListener;
    /**
     * Wall-clock time of the last click handed to the listener; it stays 0 until the first one.
     */
    public long lastClickTime;

    public interface ClickListener
    {
        void onClick(View view);
    }

    public ButtonWithProgress(final Context context)
    {
        super(context);
    }

    public ButtonWithProgress(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ButtonWithProgress(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onViewInflated(final View view, final AttributeSet attrs)
    {
        this.button = view.findViewById(R.id.button_with_progress);
        this.progressBar = view.findViewById(R.id.progress_for_button);

        final int progressColor = ContextCompat.getColor(this.getContext(), R.color.light_gray);
        // SRC_ATOP paints the gray only where the spinner drawable is already opaque, so the
        // spinner keeps its shape.
        progressBar.getIndeterminateDrawable().setColorFilter(progressColor, PorterDuff.Mode.SRC_ATOP);

        if (ElevationSupport.isSupported()) {
            // Only when ElevationSupport.isSupported returns true. The large elevation keeps the
            // spinner drawn above the button, which can carry an elevation of its own.
            progressBar.setElevation(1000);
        }

        // The listener is registered on this frame rather than on the inner button.
        this.setOnClickListener(this);
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.view_button_with_progress;
    }

    @Override
    public void onClick(final View view)
    {
        final long elapsedClickTime = ElapsedTime.difference(System.currentTimeMillis(), lastClickTime);

        // Ignore clicks that follow the last handled one within a second
        if (clickListener != null && elapsedClickTime >= 1000) {
            clickListener.onClick(view);
            // The time is stamped after the listener returns, so the one-second window counts from
            // the end of the handler. Taps dropped while no listener is set leave the stamp
            // unchanged.
            lastClickTime = System.currentTimeMillis();
        }
    }

    public void setText(final CharSequence text)
    {
        this.button.setText(text);
    }

    public void setText(final int stringRes)
    {
        this.button.setText(stringRes);
    }

    public void hideProgress()
    {
        this.progressBar.setVisibility(GONE);
    }

    public void showProgress()
    {
        this.progressBar.setVisibility(VISIBLE);
    }

    public void setClickListener(final ClickListener clickListener)
    {
        this.clickListener = clickListener;
    }

    @Override
    public void setEnabled(final boolean isEnabled) {
        if (isEnabled) {
            this.setClickable(true);
            this.setAlpha(1.0f);
        } else {
            // With clickability off, onClick stops firing, and the 0.5 alpha dims the button and
            // the spinner together.
            this.setClickable(false);
            this.setAlpha(0.5f);
        }
    }

    /**
     * Overloads View.setBackground(Drawable). The int is a color, and it becomes the inner
     * button's branded tint rather than this frame's background.
     */
    public void setBackground(final int color)
    {
        this.button.setBrandedBackgroundTint(color);
    }
}
