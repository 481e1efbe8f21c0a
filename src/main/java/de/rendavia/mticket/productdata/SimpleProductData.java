/*
 * Adds a TMS identifier to the base product data: the setter stores it, and the interface getter
 * returns it, which stays null until setTMSIdentifier runs.
 */
package de.rendavia.mticket.productdata;

import de.rendavia.mticket.RenteRoMobileShopSimpleProductData;

/**
 * Default implementation of the {@link RenteRoMobileShopSimpleProductData} interface.
 */
public class SimpleProductData extends BaseProductData implements RenteRoMobileShopSimpleProductData {
    private String tmsIdentifier;

    public void setTMSIdentifier(String tmsIdentifier) {
        this.tmsIdentifier = tmsIdentifier;
    }

    @Override
    public String getTMSIdentifier() {
        return tmsIdentifier;
    }
}
