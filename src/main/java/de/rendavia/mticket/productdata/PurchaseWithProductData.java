/*
 * Adds purchase details to the full product data so that one object describes both what was bought
 * and the purchase record: ticket name, purchase id, validity end and description. It also
 * implements TicketDataSettable, so callers can fill these fields and the validity start through
 * that interface without knowing the concrete class. toString lists the four purchase fields first
 * and then appends the superclass string.
 */
package de.rendavia.mticket.productdata;

import de.rendavia.mticket.RenteRoMobileShopPurchaseWithProductData;

import java.util.Date;

/**
 * Default implementation of the {@link RenteRoMobileShopPurchaseWithProductData} interface.
 *
 */
public class PurchaseWithProductData extends ProductData
        implements RenteRoMobileShopPurchaseWithProductData, TicketDataSettable {

    private String ticketName;
    private String purchaseId;
    private Date validityEnd;
    private String description;

    @Override
    public String getTMSTicketName() {
        return ticketName;
    }

    @Override
    public void setTMSTicketName(String ticketName) {
        this.ticketName = ticketName;
    }

    @Override
    public String getTMSPurchaseId() {
        return purchaseId;
    }

    @Override
    public void setTMSPurchaseId(String purchaseId) {
        this.purchaseId = purchaseId;
    }

    /**
     * Converts the Date to milliseconds and hands it to the inherited long setter, which stores a
     * fresh Date; a null argument throws NullPointerException.
     */
    @Override
    public void setTMSValidityBegin(Date validityBegin) {
        this.setTMSValidityBegin(validityBegin.getTime());
    }

    @Override
    public Date getTMSValidityEnd() {
        return validityEnd;
    }

    @Override
    public void setTMSValidityEnd(Date validityEnd) {
        this.validityEnd = validityEnd;
    }

    @Override
    public String getTMSDescription() {
        return description;
    }

    @Override
    public void setTMSDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "PurchaseWithProductData{" +
                "ticketName='" + ticketName + '\'' +
                ", purchaseId='" + purchaseId + '\'' +
                ", validityEnd=" + validityEnd +
                ", description='" + description + '\'' +
                "} " + super.toString();
    }
}
