package de.rendavia.mticket;

import java.util.Date;

/**
 * A valid purchase together with the simple product data it was bought with.
 */
public interface RenteRoMobileShopPurchaseWithSimpleProductData extends RenteRoMobileShopSimpleProductData {
    String getTMSTicketName();

    String getTMSPurchaseId();

    Date getTMSValidityEnd();

    String getTMSDescription();
}
