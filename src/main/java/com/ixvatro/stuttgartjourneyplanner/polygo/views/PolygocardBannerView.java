/*
 * Displays a one-line hint about a stored card and a trip: the zones the card covers, the zones
 * that need an additional ticket, or a fixed hint. The type is read from the bannerType XML
 * attribute at construction and can be replaced later, and each setBannerType call re-renders the
 * text at once. The zone lists must therefore be set through setCoveredZones or setTripExtraZones
 * before setBannerType, because they are read only while rendering. The close button hides the
 * banner and notifies the callback registered with setBannerCallback.
 */
package com.ixvatro.stuttgartjourneyplanner.polygo.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixvatro.stuttgartjourneyplanner.R;

import java.util.Collections;
import java.util.List;

public class PolygocardBannerView extends RelativeLayout {
    RelativeLayout polygocardBannerContainer;
    ImageButton closeButton;
    TextView textContent;

    PolygocardBannerCallback bannerCallback;

    PolygocardBannerType bannerType;
    /**
     * Zones the card covers, shown for RIDE_INCLUDED. This holds the caller's list, and rendering
     * sorts it in place, so the caller's order changes too.
     */
    List<String> coveredZones;
    /**
     * Zones the trip needs beyond the card, shown for NEED_ADDITIONAL_TICKET. This is also the
     * caller's list, sorted in place when rendered.
     */
    List<String> tripExtraZones;
    long daysTillExpired;

    public PolygocardBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getBannerType(attrs);
        initView();
    }

    public PolygocardBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getBannerType(attrs);
        initView();
    }

    public void setBannerCallback(PolygocardBannerCallback bannerCallback) {
        this.bannerCallback = bannerCallback;
    }

    public PolygocardBannerType getBannerType() {
        return bannerType;
    }

    public void setTripExtraZones(List<String> tripExtraZones) {
        this.tripExtraZones = tripExtraZones;
    }

    public void setCoveredZones(List<String> coveredZones) {
        this.coveredZones = coveredZones;
    }

    /**
     * Renders immediately, so set any zone list the type needs before calling this.
     */
    public void setBannerType(PolygocardBannerType bannerType) {
        this.bannerType = bannerType;
        setViewsForBannerType();
    }

    public void setBannerType(PolygocardBannerType bannerType, long daysTillExpired) {
        this.bannerType = bannerType;
        this.daysTillExpired = daysTillExpired;
        setViewsForBannerType();
    }

    public enum PolygocardBannerType {
        RIDE_INCLUDED(2),
        NEED_ADDITIONAL_TICKET(3),
        FIX_HINT(4);

        /**
         * Matches the integer stored in the bannerType XML attribute. fromValue maps it back and
         * returns null for any other value.
         */
        public final int value;

        PolygocardBannerType(int value) {
            this.value = value;
        }

        public static PolygocardBannerType fromValue(int value) {
            for (PolygocardBannerType polygoCardBannerType : PolygocardBannerType.values()) {
                if (polygoCardBannerType.value == value) {
                    return polygoCardBannerType;
                }
            }
            return null;
        }
    }

    private void getBannerType(AttributeSet attrs) {
        TypedArray attributes = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.PolygocardBannerView, 0, 0);
        // A missing attribute reads as 0, which fromValue maps to null. setViewsForBannerType then
        // returns without setting text until setBannerType supplies a type.
        int bannerTypeValue = attributes.getInt(R.styleable.PolygocardBannerView_bannerType, 0);
        // The TypedArray is recycled once the single int has been read.
        attributes.recycle();
        bannerType = PolygocardBannerType.fromValue(bannerTypeValue);
    }

    private void initView(){
        String infoServiceName = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService( infoServiceName );
        // With a non-null root and no attach flag, inflate attaches the layout to this view.
        layoutInflater.inflate(R.layout.view_polygocard_banner, this);

        closeButton = findViewById(R.id.banner_close_button);
        textContent = findViewById(R.id.banner_text_view);
        polygocardBannerContainer = findViewById(R.id.polygocard_banner_container);

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Hides the whole banner view, not only the inner container, before notifying the
                // callback.
                setVisibility(GONE);
                bannerCallback.onBannerDismiss();
            }
        });

        setViewsForBannerType();
    }

    private void setViewsForBannerType(){
        if (bannerType == null){
            return;
        }
        // Tints the close icon white.
        closeButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
        closeButton.setVisibility(VISIBLE);

        String hintString = null;
        String zoneIdsString;
        StringBuilder zoneIdsAsStringBuilder = new StringBuilder();

        switch (bannerType){
            case RIDE_INCLUDED:
                // A null list leaves hintString null, which clears the text. Zone ids are sorted
                // as strings and joined with ", ", so ["2","10","1"] becomes "1, 10, 2".
                if (coveredZones != null){
                    for (int i = 0; i < coveredZones.size(); i++) {
                        Collections.sort(coveredZones);
                        zoneIdsAsStringBuilder.append(coveredZones.get(i));
                        if (i != coveredZones.size() -1){
                            zoneIdsAsStringBuilder.append(", ");
                        }
                    }
                    zoneIdsString = zoneIdsAsStringBuilder.toString();
                    // The joined ids replace the literal "%1$" in the resource text; String.format
                    // is not used. An empty list falls into the multiple-zones branch with an
                    // empty id string.
                    if (coveredZones.size() == 1){
                        hintString = getContext().getString(R.string.banner_card_ride_included_single);
                        hintString = hintString.replace("%1$", zoneIdsString);
                    } else {
                        hintString = getContext().getString(R.string.banner_card_ride_included_multiple);
                        hintString = hintString.replace("%1$", zoneIdsString);
                    }
                }
                break;
            case NEED_ADDITIONAL_TICKET:
                // Same joining and wording choice as RIDE_INCLUDED, applied to the extra zones.
                if (tripExtraZones != null) {
                    for (int i = 0; i < tripExtraZones.size(); i++) {
                        Collections.sort(tripExtraZones);
                        zoneIdsAsStringBuilder.append(tripExtraZones.get(i));
                        if (i != tripExtraZones.size() -1){
                            zoneIdsAsStringBuilder.append(", ");
                        }
                    }
                    zoneIdsString = zoneIdsAsStringBuilder.toString();
                    if (tripExtraZones.size() == 1){
                        hintString = getContext().getString(R.string.banner_card_need_additional_ticket_single);
                        hintString = hintString.replace("%1$", zoneIdsString);
                    } else {
                        hintString = getContext().getString(R.string.banner_card_need_additional_ticket_multiple);
                        hintString = hintString.replace("%1$", zoneIdsString);
                    }
                }
                break;
            case FIX_HINT:
                // The close button is made visible again for every other type before the switch.
                closeButton.setVisibility(GONE);
                hintString = getContext().getString(R.string.banner_card_ride_fix_hint);
                break;
        }

        // A null hint clears the text view.
        textContent.setText(hintString);
    }
}
