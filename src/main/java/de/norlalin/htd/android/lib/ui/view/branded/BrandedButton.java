/*
 * Button whose background tint follows a brand color. The constructors apply the color from
 * BrandConfig, and setBrandedBackgroundTint can replace it later. The tint list maps enabled,
 * disabled and pressed states to the accent, a fixed near-white and a shade derived by SpanUtils.
 */
package de.norlalin.htd.android.lib.ui.view.branded;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.BrandConfig;
import de.norlalin.htd.android.lib.util.SpanUtils;

public class BrandedButton extends AppCompatButton {

    public BrandedButton(Context context) {
        super(context);
        applyBrandTint(context);
    }

    public BrandedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBrandTint(context);
    }

    public BrandedButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyBrandTint(context);
    }

    public void setBrandedBackgroundTint(final int accentColor) {
        final ColorStateList tintList = createTintList(accentColor);
        SpanUtils.setBackgroundTint(this, tintList);
    }

    public final ColorStateList createTintList(final int accentColor)
    {
        final int backgroundColorDisabled = ContextCompat.getColor(getContext(), R.color.almost_white);
        // ColorStateList takes the first spec that matches, so the order decides the color.
        // Enabled and not pressed gives the accent, and any disabled state gives almost_white,
        // even when pressed. Enabled and pressed falls past the first two specs to the derived
        // shade, so the three specs cover every combination of the two states.
        final ColorStateList tintList = new ColorStateList(
            new int[][] {
                new int[]{ android.R.attr.state_enabled, -android.R.attr.state_pressed },
                new int[]{ -android.R.attr.state_enabled },
                new int[]{ android.R.attr.state_pressed },
            },
            new int[] {
                    accentColor,
                    backgroundColorDisabled,
                    SpanUtils.deriveShade(accentColor)
            }
        );
        return tintList;
    }

    /**
     * Being final, it cannot be overridden, so the call made during construction always runs this
     * version.
     */
    public final void applyBrandTint(Context context)
    {
        final int accentColor = BrandConfig.getBrandColor(context);
        setBrandedBackgroundTint(accentColor);
    }

}
