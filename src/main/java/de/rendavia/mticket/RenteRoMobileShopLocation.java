package de.rendavia.mticket;

import android.location.Location;

/**
 * A stop or place that the host hands to the shop, e.g. from its location picker.
 */
public interface RenteRoMobileShopLocation {
    String getTMSIdentifier();

    String getTMSName();

    String getTMSRegion();

    Location getTMSGeoLocation();

    int getTMSType();
}
