package de.rendavia.mticket;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * The journey data of a product: quantity, validity, zones, route and price.
 */
public interface RenteRoMobileShopBaseProductData {
    int getTMSQuantity();

    Date getTMSValidityBegin();

    List<String> getTMSTariffZoneIdentifiers();

    RenteRoMobileShopLocation getTMSStartLocation();

    List<RenteRoMobileShopLocation> getTMSViaLocations();

    RenteRoMobileShopLocation getTMSDestinationLocation();

    BigDecimal getTMSPrice();

    String getTMSCurrency();
}
