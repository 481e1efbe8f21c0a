/*
 * Switch whose thumb and track are recolored from the brand color when it is constructed. The
 * thumb takes the accent, and the track takes a shade derived by SpanUtils.
 */
package de.norlalin.htd.android.lib.ui.view.branded;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

import de.norlalin.htd.android.lib.config.BrandConfig;
import de.norlalin.htd.android.lib.util.SpanUtils;

public class BrandedSwitch extends SwitchCompat {

    public BrandedSwitch(Context context) {
        super(context);
        applyBrandTint(context);
    }

    public BrandedSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBrandTint(context);
    }

    public BrandedSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyBrandTint(context);
    }

    public final void applyBrandTint(Context context)
    {
        final int accentColor = BrandConfig.getBrandColor(context);

        final int trackBlendColor = SpanUtils.deriveShade(accentColor);
        // A color filter applies in every drawable state, so with SRC_IN both parts keep these
        // colors whether the switch is on or off.
        getTrackDrawable().setColorFilter(trackBlendColor, PorterDuff.Mode.SRC_IN);
        getThumbDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

}
