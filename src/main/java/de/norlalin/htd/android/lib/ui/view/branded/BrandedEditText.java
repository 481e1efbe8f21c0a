/*
 * Edit text whose background tint and hint color both follow the brand color. The color comes from
 * BrandConfig in the constructors and can be replaced through setBrandedBackgroundTint.
 */
package de.norlalin.htd.android.lib.ui.view.branded;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import de.norlalin.htd.android.lib.config.BrandConfig;
import de.norlalin.htd.android.lib.util.SpanUtils;

public class BrandedEditText extends AppCompatEditText {

    public BrandedEditText(Context context) {
        super(context);
        applyBrandTint(context);
    }

    public BrandedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBrandTint(context);
    }

    public BrandedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyBrandTint(context);
    }

    public void setBrandedBackgroundTint(final int accentColor) {
        final ColorStateList tintList = createTintList(accentColor);
        SpanUtils.setBackgroundTint(this, tintList);
        // The same list drives the hint color, so the hint and the background switch colors
        // together.
        setHintTextColor(tintList);
    }

    public final ColorStateList createTintList(final int accentColor) {
        // The first spec needs pressed, focused, selected and window-focused all at once, and only
        // then is the accent used. Any other state, for example focused but not pressed, matches
        // the empty set and gets the derived shade, so the empty set must stay last.
        final ColorStateList tintList = new ColorStateList(
                new int[][] {
                    PRESSED_FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SET,
                    EMPTY_STATE_SET
                },
                new int[] {
                    accentColor,
                    SpanUtils.deriveShade(accentColor)
                }
        );
        return tintList;
    }

    public final void applyBrandTint(Context context)
    {
        final int accentColor = BrandConfig.getBrandColor(context);
        setBrandedBackgroundTint(accentColor);
    }

}
