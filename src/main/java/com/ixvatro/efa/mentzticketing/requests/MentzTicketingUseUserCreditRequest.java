/*
 * Spends the user's credit on one shopping-cart item by POSTing the item as JSON to the credit
 * endpoint with a bearer token. Response handling, order parsing and error creation come from the
 * list-orders request. This class changes only the log tag, the URL, the request body and the
 * process recorded on errors.
 */
package com.ixvatro.efa.mentzticketing.requests;

import com.google.gson.JsonObject;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.mentzticketing.MentzTicketingError;
import com.ixvatro.efa.mentzticketing.MentzTicketingShoppingCartItem;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingPurchasedTicket;

import java.util.HashMap;
import java.util.List;

/**
 * Buys one cart item with the user's credit. The server answers with the resulting orders, in
 * the form listorders returns, so the parsing is the list-orders request's.
 */
public class MentzTicketingUseUserCreditRequest extends MentzTicketingListOrdersRequest {
    /**
     * Kept here as well as passed to the superclass, because request() builds the Authorization
     * header from it.
     */
    private final String token;
    private final MentzTicketingShoppingCartItem item;

    public MentzTicketingUseUserCreditRequest(MentzTicketingRequestListener listener, String token, MentzTicketingShoppingCartItem item) {
        super(listener, token);
        this.token = token;
        this.item = item;
    }

    @Override
    protected String getLogTag() {
        return "MentzTicketingUseUserCreditRequest";
    }

    @Override
    public MentzTicketingError createMentzTicketingError() {
        MentzTicketingError mte = super.createMentzTicketingError();
        // Replaces the process on the error the parent builds with PURCHASE and leaves everything
        // else as the parent set it.
        mte.setProcess(MentzTicketingError.Process.PURCHASE);
        return mte;
    }

    @Override
    protected String getURL() {
        // With a base URL B and an API version V this gives B/rest/default/V/mentz/usecredit.
        return AppConfig.getInstance().MentzTicketing_BaseUrl + "/rest/default/" + AppConfig.getInstance().MentzTicketing_API_Version + "/mentz/usecredit";
    }

    @Override
    public void request() {
        // The body is one object that wraps the item's JSON under "item", as in {"item": {...}}.
        // It is sent as the bytes of that string, with content type application/json.
        JsonObject postItem = new JsonObject();
        postItem.add("item", item.toJSON());
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Bearer " + token);
        super.requestPost(headers, postItem.toString().getBytes(), "application/json");
    }

    /** The tickets bought with the credit. */
    public List<MentzTicketingPurchasedTicket> getPurchasedTickets() {
        // Same list as the inherited getOrders, filled by the list-orders parsing of this
        // request's response.
        return getOrders();
    }
}
