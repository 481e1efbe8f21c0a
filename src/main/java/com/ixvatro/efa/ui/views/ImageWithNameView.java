/*
 * Shows an icon and a text label inflated from a layout resource, plus an optional blinker image
 * whose id is looked up by name at runtime. Each constructor ends in init, which inflates the
 * layout, caches the icon, label and blinker views and applies the stored text color and size. The
 * setLine overloads then fill in a bitmap or drawable resource and the text, re-apply the stored
 * color and, when asked, make the blinker visible and start a blinking animation on it.
 */
package com.ixvatro.efa.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.common.R;

public class ImageWithNameView extends FrameLayout {

    /**
     * Stays null when the package has no id resource named "blinker_image_view_with_name"; every
     * use of it checks for null first.
     */
    private ImageView blinker = null;
    private ImageView icon = null;
    private TextView name = null;
    /**
     * Zero means no custom color: init and setLine apply it only when it is non-zero, so a color
     * value of 0 leaves the layout's own text color in place.
     */
    private int textColor = 0;
    /**
     * Scaled pixels, because TextView.setTextSize(float) interprets its argument as sp.
     */
    private float textSizeSP = 14;


    public ImageWithNameView(Context context) {
        super(context);
        init();
    }
    
    public ImageWithNameView(Context context, int textSizeSP) {
        super(context);
        // Stored before init runs so that init's setTextSize call picks up this size instead of
        // the default 14.
        this.textSizeSP = textSizeSP;
        init();
    }


    public ImageWithNameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    public ImageWithNameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    protected void init() {
        // Clearing children first means a repeated init call replaces the inflated layout instead
        // of stacking a second copy on top.
        this.removeAllViews();
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View iwName = inflater.inflate(R.layout.image_with_name_view, null);
        this.addView(iwName);
        this.icon = (ImageView) iwName.findViewById(R.id.image_with_name_view_icon);
        this.name = (TextView) iwName.findViewById(R.id.image_with_name_view_name);

        // getIdentifier returns 0 when no such resource exists, hence the > 0 check before the
        // lookup.
        int blinkerId = getResources().getIdentifier("blinker_image_view_with_name", "id", getContext().getPackageName());
        if (blinkerId > 0) {
            this.blinker = (ImageView) iwName.findViewById(blinkerId);
        }
        
        if (this.textColor != 0) {
            this.name.setTextColor(this.textColor);
        }
        
        this.name.setTextSize(textSizeSP);

    }


    public ImageView getIcon() {
        return this.icon;
    }


    public TextView getName() {
        return this.name;
    }


    public ImageView getBlinker() {
        return blinker;
    }


    public int getTextColor() {
        return this.textColor;
    }


    /**
     * Only stores the color; it shows up at the next setLine or init call, not on the current
     * text.
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }


    /**
     * Unlike setTextColor, this applies at once, relying on init having found the name view.
     */
    public void setTextSizeSP(float textSizeSP) {
        this.textSizeSP = textSizeSP;
        this.name.setTextSize(textSizeSP);
    }


    /**
     * Passes false for the flag, so the blinker is left as it is.
     */
    public void setLine(Bitmap icon, String name) {
        this.setLine(icon, name, false);
    }


    public void setLine(Bitmap icon, String name, boolean isFootPatch) {

        if (this.icon != null) {
            this.icon.setImageBitmap(icon);
        }

        if (this.name != null) {
            this.name.setText(name);
            if (this.textColor != 0) {
                this.name.setTextColor(this.textColor);
            }
        }

        // The blinker is shown and animated only when it exists and the flag is true; passing
        // false later does not hide it or stop an animation already running.
        if (this.blinker != null && isFootPatch) {
            blinker.setVisibility(View.VISIBLE);
            // The animation resource is resolved by name on every call rather than cached.
            int blinkerAnimId = this.getResources().getIdentifier(
                    "blinking_animation", "anim", this.getContext().getPackageName());
            Animation blinkingAnim = AnimationUtils.loadAnimation(getContext(),
                    blinkerAnimId);
            this.blinker.startAnimation(blinkingAnim);
        }

        // A new image or text can change the measured size, so a new layout pass is requested.
        this.requestLayout();

    }


    public void setLine(int drawable, String name) {
        this.setLine(drawable, name, false);
    }


    public void setLine(int drawable, String name, boolean isFootPatch) {
        if (this.icon != null) {
            this.icon.setImageResource(drawable);
        }

        if (this.name != null) {
            this.name.setText(name);
            if (this.textColor != 0) {
                this.name.setTextColor(this.textColor);
            }
        }

        if (this.blinker != null && isFootPatch) {
            blinker.setVisibility(View.VISIBLE);
            int blinkerAnimId = this.getResources().getIdentifier(
                    "blinking_animation", "anim",
                    this.getContext().getPackageName());
            Animation blinkingAnim = AnimationUtils.loadAnimation(getContext(),
                    blinkerAnimId);
            this.blinker.startAnimation(blinkingAnim);
        }

        this.requestLayout();
    }


}
