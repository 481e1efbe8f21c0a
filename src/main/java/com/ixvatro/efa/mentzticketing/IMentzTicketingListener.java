/*
 * Receives the in-app shop's results, one callback per outcome. These cover sign-in and sign-out,
 * loaded products and orders, a charged credit, a completed purchase, and errors, which arrive as
 * MentzTicketingError.
 */
package com.ixvatro.efa.mentzticketing;

import com.ixvatro.efa.mentzticketing.data.MentzTicketingParentProduct;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingProductCategory;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingPurchasedTicket;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Told what the in-app shop's requests bring back.
 */
public interface IMentzTicketingListener {

    void onSignIn(String username);

    void onSignOut();

    /**
     * The products come grouped by category in a LinkedHashMap, which keeps the categories in
     * insertion order.
     */
    void onProductListLoaded(LinkedHashMap<MentzTicketingProductCategory, List<MentzTicketingParentProduct>> productsByCategory);

    void onOrderListLoaded(List<MentzTicketingPurchasedTicket> orders);

    void onCreditCharged();

    void onPurchaseCompleted();

    void onTicketingError(MentzTicketingError error);
}
