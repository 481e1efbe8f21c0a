/*
 * An AppCompatButton that, before Lollipop, tints its background with the themeColor XML
 * attribute, and outside the layout editor always calls ScreenHelper.applyWindowFlags. All
 * constructors go through the same helper; a button built from code passes no attributes and so is
 * never tinted.
 */
package de.rendavia.mticket.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import androidx.appcompat.widget.AppCompatButton;
import android.util.AttributeSet;

import de.rendavia.mticket.backend.ScreenHelper;
import de.rentero.mobile.android.R;

public class ThemeButton extends AppCompatButton
{

    /**
     * Inflate view from resources with a default style.
     */
    public ThemeButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        applyThemeColor(attrs);
    }


    /**
     * Inflate view from resources.
     */
    public ThemeButton(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        applyThemeColor(attributeSet);
    }


    /**
     * Create button from code.
     */
    public ThemeButton(Context context)
    {
        super(context);
        applyThemeColor(null);
    }


    /**
     * Tints the background with the themeColor attribute on devices before Lollipop.
     */
    @SuppressWarnings("deprecation")
    private void applyThemeColor(AttributeSet attributeSet)
    {
        // isInEditMode is true in the layout editor, where both tinting and the window flags are
        // skipped.
        if (!isInEditMode())
        {

            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) && attributeSet != null)
            {
                TypedArray a = getContext().obtainStyledAttributes(attributeSet, R.styleable.ThemeButton);
                // 1 is the default and serves as a not-set marker, so a colour whose value is
                // exactly 1 is also treated as absent.
                int themeColor = a.getColor(R.styleable.ThemeButton_themeColor, 1);
                if (themeColor != 1)
                {
                    final Drawable background = getBackground();
                    if (background != null)
                    {
                        // MULTIPLY colours the existing drawable while keeping its shape and
                        // shading; without a background drawable a flat colour is set instead.
                        background.setColorFilter(themeColor, PorterDuff.Mode.MULTIPLY);
                    }
                    else
                    {
                        setBackgroundColor(themeColor);
                    }
                }
                // The TypedArray must not be used after recycle.
                a.recycle();
            }
            ScreenHelper.applyWindowFlags();
        }
    }

}
