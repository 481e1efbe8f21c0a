package de.rendavia.mticket;

/**
 * A product named by its owner, product, tariff level, comfort level and customer type.
 */
public interface RenteRoMobileShopProductData extends RenteRoMobileShopBaseProductData {
    String getTMSProductOwnerIdentifier();

    String getTMSProductIdentifier();

    String getTMSTariffLevelIdentifier();

    String getTMSComfortLevelIdentifier();

    String getTMSCustomerTypeIdentifier();
}
