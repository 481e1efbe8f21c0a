/*
 * Base frame that inflates a subclass's layout into itself during construction. It then hands the
 * inflated views to the subclass through the onViewInflated callback.
 */
package de.norlalin.htd.android.lib.ui.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

abstract public class InflatedFrameLayout extends FrameLayout implements ViewInflationCallback
{
    public InflatedFrameLayout(final Context context)
    {
        super(context);
        inflateLayout(context, null);
    }

    public InflatedFrameLayout(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        inflateLayout(context, attrs);
    }

    public InflatedFrameLayout(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        inflateLayout(context, attrs);
    }

    public abstract int getLayoutId();

    /**
     * Runs inside the superclass constructor, before subclass field initializers run. A subclass
     * must not initialize the fields that onViewInflated sets, or those values would be
     * overwritten afterwards.
     */
    public void inflateLayout(final Context context, final AttributeSet attrs)
    {
        final int layoutRes = getLayoutId();
        // A layout id of 0 skips both inflation and the onViewInflated callback.
        if (layoutRes != 0) {
            // With this view as the root, the layout is attached here and the returned view is
            // this frame.
            final View inflatedLayout = FrameLayout.inflate(context, layoutRes, this);
            onViewInflated(inflatedLayout, attrs);
        }
    }
}
