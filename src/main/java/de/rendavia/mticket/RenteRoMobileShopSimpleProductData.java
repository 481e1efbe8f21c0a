package de.rendavia.mticket;

/**
 * A product named by the identifier of a product preset.
 */
public interface RenteRoMobileShopSimpleProductData extends RenteRoMobileShopBaseProductData {
    String getTMSIdentifier();
}
