/*
 * Checkbox whose button drawable is tinted from the brand color when it is constructed. The box
 * shows the accent when checked and a shade derived by SpanUtils otherwise.
 */
package de.norlalin.htd.android.lib.ui.view.branded;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import de.norlalin.htd.android.lib.config.BrandConfig;
import de.norlalin.htd.android.lib.util.SpanUtils;

public class BrandedCheckBox extends AppCompatCheckBox {

    public BrandedCheckBox(Context context) {
        super(context);
        applyBrandTint(context);
    }

    public BrandedCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBrandTint(context);
    }

    public BrandedCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyBrandTint(context);
    }

    public final ColorStateList createTintList(final int accentColor) {
        // The empty spec matches every state, so it must stay last. A checked box hits the first
        // spec, and any other state falls through to the derived shade.
        final ColorStateList colorStateList = new ColorStateList(
            new int[][] {
                new int[]{ android.R.attr.state_checked },
                new int[]{ }
            },
            new int[] {
                accentColor,
                SpanUtils.deriveShade(accentColor)
            }
        );
        return colorStateList;
    }

    public final void applyBrandTint(Context context)
    {
        final int accentColor = BrandConfig.getBrandColor(context);
        // CompoundButtonCompat applies the tint list to the box drawable across platform versions,
        // not to the view background.
        CompoundButtonCompat.setButtonTintList(this, createTintList(accentColor));
    }

}
