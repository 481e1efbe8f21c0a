/*
 * Events a banner host handles: click, check state and dismissal.
 */
package com.ixvatro.stuttgartjourneyplanner.polygo.views;

public interface PolygocardBannerCallback {
    void onBannerClick();
    void onCheckChanged(boolean isChecked);
    void onBannerDismiss();
}
