/*
 * Holds the fields shared by every product description handed to the mobile shop: quantity,
 * validity start, tariff zone identifiers, the start, via and destination locations, price and
 * currency. Each public setter stores its argument, and the matching overridden getter returns it
 * unchanged. Lists and locations are kept by reference, so later changes the caller makes to them
 * show through the getters. Subclasses add product identifiers and purchase data on top of these
 * fields.
 */
package de.rendavia.mticket.productdata;

import de.rendavia.mticket.RenteRoMobileShopBaseProductData;
import de.rendavia.mticket.RenteRoMobileShopLocation;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * Base implementation of the {@link RenteRoMobileShopBaseProductData} interface.
 *
 */
public abstract class BaseProductData implements RenteRoMobileShopBaseProductData {

    private int quantity;
    /**
     * Stays null until a setter runs, so the getter returns null before then.
     */
    private Date validityBegin;
    private List<String> zones;

    private RenteRoMobileShopLocation startLocation;
    private List<RenteRoMobileShopLocation> viaLocations;
    private RenteRoMobileShopLocation destLocation;

    private BigDecimal price;
    private String currency;

    public void setTMSQuantity(int quantity) {
        this.quantity = quantity;
    }

    @Override
    public int getTMSQuantity() {
        return quantity;
    }

    /**
     * Takes epoch milliseconds and wraps them in a new Date, so 0 becomes the epoch instant;
     * PurchaseWithProductData routes its Date-taking setter through this method.
     */
    public void setTMSValidityBegin(long time) {
        this.validityBegin = new Date(time);
    }

    @Override
    public Date getTMSValidityBegin() {
        return validityBegin;
    }

    public void setTMSTariffZoneIdentifiers(List<String> zones) {
        this.zones = zones;
    }

    @Override
    public List<String> getTMSTariffZoneIdentifiers() {
        return zones;
    }

    public void setTMSStartLocation(RenteRoMobileShopLocation startLocation) {
        this.startLocation = startLocation;
    }

    @Override
    public RenteRoMobileShopLocation getTMSStartLocation() {
        return startLocation;
    }

    public void setTMSViaLocations(List<RenteRoMobileShopLocation> viaLocations) {
        this.viaLocations = viaLocations;
    }

    @Override
    public List<RenteRoMobileShopLocation> getTMSViaLocations() {
        return viaLocations;
    }


    public void setTMSDestinationLocation(RenteRoMobileShopLocation destLocation) {
        this.destLocation = destLocation;
    }

    @Override
    public RenteRoMobileShopLocation getTMSDestinationLocation() {
        return destLocation;
    }

    /**
     * Stored as given, with no scale or rounding applied; the currency lives in its own field and
     * is not checked against the price.
     */
    public void setTMSPrice(BigDecimal price) {
        this.price = price;
    }

    @Override
    public BigDecimal getTMSPrice() {
        return price;
    }


    public void setTMSCurrency(String currency) {
        this.currency = currency;
    }

    @Override
    public String getTMSCurrency() {
        return currency;
    }
}
