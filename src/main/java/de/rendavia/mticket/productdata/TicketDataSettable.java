package de.rendavia.mticket.productdata;

import java.util.Date;

/**
 * Interface to allow the setting of common ticket data fields for products.
 *
 */
public interface TicketDataSettable {

    /**
     * Sets the displayable ticket name of the product.
     *
     * @param ticketName the ticket name
     */
    void setTMSTicketName(String ticketName);

    /**
     * Sets the purchase identifier of the product.
     */
    void setTMSPurchaseId(String purchaseId);

    /**
     * Sets the time stamp from which on the product is valid.
     *
     * @param time the begin of validity time stamp
     */
    void setTMSValidityBegin(Date time);

    /**
     * Sets the time stamp until which the product is valid.
     */
    void setTMSValidityEnd(Date time);

    void setTMSDescription(String description);
}
