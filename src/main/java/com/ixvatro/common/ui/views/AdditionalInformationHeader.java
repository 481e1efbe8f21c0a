/*
 * A header bar with two tappable labels (an additional-menu text and a map text) and an open/close
 * icon; it tints the tapped label and reports taps to one registered listener. Tapping a label
 * gives it the corporate primary color and gives the other label white, then notifies the
 * listener. Tapping elsewhere on the header reports a header touch instead. Callers can also set
 * label texts and selection colors directly and swap the arrow image. The child views are looked
 * up in init, so every setter relies on a constructor having run.
 */
package com.ixvatro.common.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;

public class AdditionalInformationHeader extends RelativeLayout {
    private int unselectedColor = Color.WHITE;
    /**
     * Field initializers run after super() but before init, so this color is ready when the click
     * handlers first use it.
     */
    private int selectedColor = getResources().getColor(R.color.corporate_identity_primary_color);
    private TextView mapText;
    private TextView additionalMenuText;
    private ImageView openCloseImg;

    private AdditionalInfoListener listener;

    public AdditionalInformationHeader(Context context) {
        super(context);
        init(context);
    }

    public AdditionalInformationHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdditionalInformationHeader(Context context, AttributeSet attrs,
                                       int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater rowInflate = LayoutInflater.from(context);
        // Passing this with attachToRoot true adds the inflated children directly to this
        // RelativeLayout, which is why findViewById on this finds them.
        rowInflate.inflate(R.layout.hermes_basic_additional_header, this, true);

        additionalMenuText = (TextView) this.findViewById(R.id.information_text);
        additionalMenuText.setTextColor(unselectedColor);
        additionalMenuText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                additionalMenuText.setTextColor(selectedColor);
                mapText.setTextColor(unselectedColor);
                // The color change happens even with no listener set; only the callback is
                // skipped.
                if(listener != null) {
                    listener.onAdditionalMenuClicked();
                }
            }
        });

        openCloseImg = (ImageView) this.findViewById(R.id.openCloseIcon);

        mapText = (TextView) this.findViewById(R.id.map_text);
        mapText.setText(I18n.get("MapMap"));
        mapText.setTextColor(unselectedColor);
        mapText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mapText.setTextColor(selectedColor);
                additionalMenuText.setTextColor(unselectedColor);
                if(listener != null) {
                    listener.onMapMenuClicked();
                }
            }
        });

        // touching the entire header is reported to the listener
        this.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The menu label turns selected only when a listener is set, and the map label's
                // color is left as it was.
                if(listener != null) {
                    listener.onHeaderTouched();
                    additionalMenuText.setTextColor(selectedColor);
                }
            }

        });
    }

    public void setAdditionalMenuText(String text) {
        // A null text is ignored, so the previous label text stays.
        if (additionalMenuText != null && text != null) {
            additionalMenuText.setText(text);
        }
    }

    public void setMapText(String text) {
        if (mapText != null && text != null) {
            mapText.setText(text);
        }
    }

    public AdditionalInfoListener getListener() {
        return listener;
    }

    public void setListener(AdditionalInfoListener listener) {
        this.listener = listener;
    }

    // by default, everything is unselected
    public void resetSelections() {
        this.additionalMenuText.setTextColor(unselectedColor);
        this.mapText.setTextColor(unselectedColor);
    }

    /**
     * The map label is always unselected here, so passing false leaves both labels unselected, the
     * same result as resetSelections.
     */
    public void setAdditionalTextSelected(boolean textSelected) {
        this.additionalMenuText.setTextColor(textSelected ? selectedColor : unselectedColor);
        this.mapText.setTextColor(unselectedColor);
    }

    /**
     * This mirrors setAdditionalTextSelected: the menu label is always unselected and only the map
     * label follows the flag.
     */
    public void setMenuTextSelected(boolean mapSelected) {
        this.additionalMenuText.setTextColor(unselectedColor);
        this.mapText.setTextColor(mapSelected ? selectedColor : unselectedColor);
    }

    /**
     * image is a drawable resource id, passed to setImageResource.
     */
    public void setArrowImage(int image) {
        this.openCloseImg.setImageResource(image);
    }

    public void hideMapButton() {
        // GONE removes the label from layout as well as from view, and nothing here makes it
        // visible again.
        this.mapText.setVisibility(View.GONE);
    }

    public interface AdditionalInfoListener {
        void onAdditionalMenuClicked();

        void onMapMenuClicked();

        void onHeaderTouched();
    }

}
