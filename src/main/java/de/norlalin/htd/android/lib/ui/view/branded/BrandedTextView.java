/*
 * Text view that applies no brand color by itself. Callers pass a color to setBrandedTextColor or
 * setBrandedLinkTextColor, which turn it into a two-state list.
 */
package de.norlalin.htd.android.lib.ui.view.branded;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import de.norlalin.htd.android.lib.util.SpanUtils;

public class BrandedTextView extends AppCompatTextView {

    public BrandedTextView(Context context) {
        super(context);
    }

    public BrandedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBrandedTextColor(final int color) {
        this.setTextColor(createTintList(color));
    }

    public void setBrandedLinkTextColor(final int color) {
        this.setLinkTextColor(createTintList(color));
    }

    public final ColorStateList createTintList(final int color) {
        // The pressed spec is checked first and yields the derived shade, and every other state
        // falls to the empty set and shows the color as given. Each call replaces whatever text or
        // link colors were set before, including those from XML.
        final ColorStateList tintList = new ColorStateList(
            new int[][] {
                PRESSED_STATE_SET,
                EMPTY_STATE_SET
            },
            new int[] {
                SpanUtils.deriveShade(color),
                color
            }
        );
        return tintList;
    }

}
