/*
 * Progress bar whose indeterminate drawable is tinted with the brand color from BrandConfig as
 * soon as it is constructed.
 */
package de.norlalin.htd.android.lib.ui.view.branded;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import androidx.core.graphics.drawable.DrawableCompat;

import de.norlalin.htd.android.lib.config.BrandConfig;

public class BrandedProgressBar extends ProgressBar {

    public BrandedProgressBar(Context context) {
        super(context);
        applyBrandTint(context);
    }

    public BrandedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBrandTint(context);
    }

    public BrandedProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyBrandTint(context);
    }

    private void setIndeterminateDrawableTint(final int color) {
        // Below Lollipop, the drawable is wrapped with DrawableCompat so that setTint works there.
        // It is then unwrapped and set back as the indeterminate drawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable drawable = DrawableCompat.wrap(getIndeterminateDrawable());
            DrawableCompat.setTint(drawable, color);
            setIndeterminateDrawable(DrawableCompat.unwrap(drawable));
        } else {
            // SRC_IN keeps the drawable's alpha and replaces its color, so the spinner keeps its
            // shape in the brand color.
            getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    public final void applyBrandTint(Context context)
    {
        final int accentColor = BrandConfig.getBrandColor(context);
        setIndeterminateDrawableTint(accentColor);
    }
}
