package com.ixvatro.efa.mentzticketing;

import com.ixvatro.efa.ticketing.TicketExtension;

/**
 * Links a trip's ticket to the in-app shop product that sells it.
 */
public class MentzTicketExtension extends TicketExtension {

    private MentzTicketingProductData productData;

    public void setProductData(MentzTicketingProductData productData) {
        this.productData = productData;
    }
}
