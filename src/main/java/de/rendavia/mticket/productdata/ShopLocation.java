/*
 * Adapts a BaseLocation to the shop's location interface by copying its id, name and region when
 * the object is constructed. The copy has no link to the source, so the setters change only this
 * object. Geo location and type have no backing data: their getters always return null and 0.
 */
package de.rendavia.mticket.productdata;

import android.location.Location;

import de.rendavia.mticket.RenteRoMobileShopLocation;
import de.rendavia.mticket.model.location.BaseLocation;

/**
 * Default implementation of the {@link RenteRoMobileShopLocation} interface.
 *
 */
public class ShopLocation implements RenteRoMobileShopLocation {
    private String id;
    private String name;
    private String region;

    /**
     * A null argument throws NullPointerException on the first getter call.
     */
    public ShopLocation(BaseLocation shopLocation) {
        id = shopLocation.getId();
        name = shopLocation.getName();
        region = shopLocation.getRegion();
    }

    public void setTMSIdentifier(String id) {
        this.id = id;
    }

    @Override
    public String getTMSIdentifier() {
        return id;
    }


    public void setTMSName(String name) {
        this.name = name;
    }

    @Override
    public String getTMSName() {
        return name;
    }


    public void setTMSRegion(String region) {
        this.region = region;
    }

    @Override
    public String getTMSRegion() {
        return region;
    }


    @Override
    public Location getTMSGeoLocation() {
        return null;
    }

    @Override
    public int getTMSType() {
        return 0;
    }
}
