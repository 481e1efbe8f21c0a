package de.rendavia.mticket;

/**
 * A product of an external service, referenced by its reference, path and service name.
 */
public interface RenteRoMobileShopRelationData {
    String getTMSReference();

    String getTMSPath();

    String getTMSService();
}
