/*
 * Mirrors PurchaseWithProductData but builds on SimpleProductData, attaching a ticket name,
 * purchase id, validity end and description to it. Through TicketDataSettable, code that fills
 * purchase fields can treat this class and its full-product counterpart alike. The two classes
 * keep the same four fields in separate declarations, so a change made to one class does not carry
 * over to the other.
 */
package de.rendavia.mticket.productdata;

import de.rendavia.mticket.RenteRoMobileShopPurchaseWithSimpleProductData;

import java.util.Date;

/**
 * Default implementation of the {@link RenteRoMobileShopPurchaseWithSimpleProductData} interface.
 *
 */
public class PurchaseWithSimpleProductData extends SimpleProductData
        implements RenteRoMobileShopPurchaseWithSimpleProductData, TicketDataSettable {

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

    @Override
    public void setTMSValidityBegin(Date validityBegin) {
        // Delegates to the long-taking setTMSValidityBegin overload with the Date's millisecond
        // value; passing null throws NullPointerException before anything is stored.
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
        // Prints the purchase fields first, then the superclass's own string.
        return "PurchaseWithSimpleProductData{" +
                "ticketName='" + ticketName + '\'' +
                ", purchaseId='" + purchaseId + '\'' +
                ", validityEnd=" + validityEnd +
                ", description='" + description + '\'' +
                "} " + super.toString();
    }
}
