/*
 * Extends the shared product fields with the string identifiers that pin down one specific
 * product: owner, product, tariff level, comfort level and customer type. Each setter stores its
 * string as given, and the overridden getter returns it, or null until it is set. No identifier is
 * validated here or combined with another.
 */
package de.rendavia.mticket.productdata;

import de.rendavia.mticket.RenteRoMobileShopProductData;

/**
 * Default implementation of the {@link RenteRoMobileShopProductData} interface.
 *
 */
public class ProductData extends BaseProductData implements RenteRoMobileShopProductData {

    /**
     * The five identifiers are independent; none is derived from another or from the inherited
     * fields.
     */
    private String productOwner;
    private String product;
    private String tarifflevel;
    private String comfortlevel;
    private String customerType;

    public void setTMSProductOwnerIdentifier(String productOwner) {
        this.productOwner = productOwner;
    }

    @Override
    public String getTMSProductOwnerIdentifier() {
        return productOwner;
    }


    public void setTMSProductIdentifier(String product) {
        this.product = product;
    }

    @Override
    public String getTMSProductIdentifier() {
        return product;
    }


    public void setTMSTariffLevelIdentifier(String tarifflevel) {
        this.tarifflevel = tarifflevel;
    }

    @Override
    public String getTMSTariffLevelIdentifier() {
        return tarifflevel;
    }


    public void setTMSComfortLevelIdentifier(String comfortlevel) {
        this.comfortlevel = comfortlevel;
    }

    @Override
    public String getTMSComfortLevelIdentifier() {
        return comfortlevel;
    }


    public void setTMSCustomerTypeIdentifier(String customerType) {
        this.customerType = customerType;
    }

    @Override
    public String getTMSCustomerTypeIdentifier() {
        return customerType;
    }
}
