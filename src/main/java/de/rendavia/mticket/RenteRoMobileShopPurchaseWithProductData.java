package de.rendavia.mticket;

import java.util.Date;

/**
 * A valid purchase together with the product data it was bought with.
 */
public interface RenteRoMobileShopPurchaseWithProductData extends RenteRoMobileShopProductData {
    String getTMSTicketName();

    String getTMSPurchaseId();

    Date getTMSValidityEnd();

    String getTMSDescription();
}
