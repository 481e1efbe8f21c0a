/*
 * Sends the shopping cart items to the server as a JSON POST with a bearer token and turns the
 * returned JSON array into purchased tickets. request() builds the body from items and passes this
 * object to the HTTP layer as its listener. onResponseReceived first lets the base class record
 * the return code and server clock offset, then fills purchasedTickets and reports success; any
 * read or parse failure stores -4 and reports failure. The class is also a request listener itself
 * and forwards to its own listener only callbacks that come from a
 * MentzTicketingCreateOrderRequest.
 */
package com.ixvatro.efa.mentzticketing.requests;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.mentzticketing.MentzTicketingError;
import com.ixvatro.efa.mentzticketing.MentzTicketingManager;
import com.ixvatro.efa.mentzticketing.MentzTicketingShoppingCartItem;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingCustomOption;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingPurchasedTicket;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MentzTicketingAddToCartRequest extends AbstractMentzTicketingRequest implements AbstractMentzTicketingRequest.MentzTicketingRequestListener {
    private String token;
    private List<MentzTicketingShoppingCartItem> items;
    /**
     * Filled by onResponseReceived and never cleared, so a second response on the same instance
     * adds its tickets to those of the first.
     */
    private List<MentzTicketingPurchasedTicket> purchasedTickets = new ArrayList<MentzTicketingPurchasedTicket>();

    public MentzTicketingAddToCartRequest(MentzTicketingRequestListener listener, String token, List<MentzTicketingShoppingCartItem> items) {
        this.listener = listener;
        this.token = token;
        this.items = items;
    }

    @Override
    protected String getLogTag() {
        return "MentzTicketingAddToCartRequest";
    }

    @Override
    public MentzTicketingError createMentzTicketingError() {
        MentzTicketingError mte = new MentzTicketingError(MentzTicketingError.ErrorType.UNKNOWN);
        // The 401 test runs before the 400–499 range, so 401 gives AUTHORIZATION while 404 gives
        // SERVER_NOTAVAILABLE. -4 is set by the parse catch blocks below. Codes that match no
        // branch, such as 500 or -99, stay UNKNOWN.
        if (httpStatusCode == 401) {
            mte = new MentzTicketingError(MentzTicketingError.ErrorType.AUTHORIZATION);
        } else if (httpStatusCode == -4) {
            mte = new MentzTicketingError(MentzTicketingError.ErrorType.PARSER);
        } else if (httpStatusCode == -2) {
            mte = new MentzTicketingError(MentzTicketingError.ErrorType.NO_NETWORK);
        } else if (httpStatusCode == -99) {
            // aborted, keeps the unknown error
        } else if (httpStatusCode == -3 || (httpStatusCode >= 400 && httpStatusCode < 500)) {
            mte = new MentzTicketingError(MentzTicketingError.ErrorType.SERVER_NOTAVAILABLE);
        }
        mte.setProcess(MentzTicketingError.Process.PURCHASE);
        return mte;
    }

    /**
     * Wraps each cart item's own JSON in an array under "items", so two items give
     * {"items":[{...},{...}]} and an empty list gives {"items":[]}.
     */
    private String getPostData() {
        JsonObject postItem = new JsonObject();
        JsonArray cartItems = new JsonArray();

        for (MentzTicketingShoppingCartItem ticket : items) {
            cartItems.add(ticket.toJSON());
        }

        postItem.add("items", cartItems);
        return postItem.toString();

    }

    @Override
    protected String getURL() {
        return AppConfig.getInstance().MentzTicketing_BaseUrl + "/rest/default/" + AppConfig.getInstance().MentzTicketing_API_Version + "/mentz/addtocart";
    }

    public void request() {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Bearer " + token);
        // getBytes() encodes the body with the platform default charset before it is posted.
        super.requestPost(headers, getPostData().getBytes(), "application/json");
    }

    @Override
    public void onAborted(HttpRequest request) {
        // Keeps the HTTP layer's return code so that createMentzTicketingError can map it after
        // the failure callback.
        httpStatusCode = request.getReturnCode();
        MDVLogger.d(getLogTag(), "Aborted...HttpStatusCode: " + httpStatusCode);
        if (listener != null)
            listener.onRequestFailed(this);
    }

    @Override
    public void onContentUpdate(HttpRequest request) {
        // not interested, because we are only intereseted in the JSON response
    }

    @Override
    public void onResponseReceived(HttpRequest request) {
        // Must run first: it sets httpStatusCode from the response, which the check below reads,
        // and updates the manager's server time difference from the Date header.
        super.onResponseReceived(request);

        try {
            String responseStr = request.getResponseAsString();
            MDVLogger.d(getLogTag(), "HttpStatusCode: " + httpStatusCode + " Response: " + responseStr);

            // The body is parsed only when the return code is 0.
            if (httpStatusCode == 0) {
                JsonParser parser = new JsonParser();
                JsonElement element = parser.parse(responseStr);

                // A body that is not an array, such as a JSON object, produces no tickets.
                if (element.isJsonArray() == true) {
                    for (Iterator<JsonElement> iterator = element.getAsJsonArray().iterator(); iterator.hasNext();) {
                        JsonObject property = iterator.next().getAsJsonObject();

                        // Entries without both barcode and ticketData are skipped. Every other
                        // field read below is required: for a missing one Gson's get returns null,
                        // and the following call throws into the generic catch.
                        if (property.has("barcode") == true && property.has("ticketData") == true) {
                            JsonObject ticketData = property.get("ticketData").getAsJsonObject();
                            JsonArray additionalDataArray = ticketData.get("additionalData").getAsJsonArray();
                            HashMap<MentzTicketingCustomOption, String> custom_options = new HashMap<MentzTicketingCustomOption, String>();
                            String ticketId = null;
                            // A label equal to ticketId, ignoring case, supplies the ticket id;
                            // the last match wins, and the id stays null if there is none. Every
                            // other label becomes a custom option of type "default" with an empty
                            // choice list, mapped to its value string.
                            for (Iterator<JsonElement> iterator2 = additionalDataArray.iterator(); iterator2.hasNext();) {
                                JsonObject additionalData = iterator2.next().getAsJsonObject();
                                if (additionalData.get("label").getAsString().equalsIgnoreCase("ticketId")) {
                                    ticketId = additionalData.get("value").getAsString();
                                }
                                else {
                                    custom_options.put(new MentzTicketingCustomOption(additionalData.get("label").getAsString(), "default", new ArrayList<String>(1)), additionalData.get("value").getAsString());
                                }
                            }
                            JsonObject userData = property.get("userData").getAsJsonObject();

                            // The transaction time is parsed with the manager's date format into
                            // epoch milliseconds, where a mismatch throws ParseException. The
                            // price is parsed from its string form as a float, and the gender is
                            // lowercased.
                            MentzTicketingPurchasedTicket ticket = new MentzTicketingPurchasedTicket(
                                    MentzTicketingManager.getTicketingSystemDateTimeFormat().parse(property.get("transactionTime").getAsString()).getTime(),
                                    ticketId,
                                    ticketData.get("name").getAsString(),
                                    ticketData.get("sku").getAsString(),
                                    Float.parseFloat(ticketData.get("price").getAsString()),
                                    custom_options,
                                    property.get("barcode").getAsString(),
                                    ticketData.get("description").getAsString(),
                                    userData.get("name").getAsString(),
                                    userData.get("gender").getAsString().toLowerCase(),
                                    userData.get("dob").getAsString()
                            );
                            purchasedTickets.add(ticket);
                        }
                    }
                }
            }
        }
        catch (IOException e) {
            MDVLogger.d(getLogTag(), "Addtocart parsing failed");
            MDVLogger.w(getLogTag(), e.getMessage(), e);
            // -4 makes createMentzTicketingError return a PARSER error, and the return keeps the
            // success check below from running.
            httpStatusCode = -4;
            if (listener != null)
                listener.onRequestFailed(this);
            return;
        }
        catch (ParseException e) {
            MDVLogger.d(getLogTag(), "Addtocart parsing failed");
            MDVLogger.w(getLogTag(), e.getMessage(), e);
            // Raised when transactionTime does not fit the ticketing date format; it is handled
            // like a body read failure.
            httpStatusCode = -4;
            if (listener != null)
                listener.onRequestFailed(this);
            return;
        }
        catch (Exception e) {
            MDVLogger.d(getLogTag(), "Addtocart parsing failed");
            MDVLogger.w(getLogTag(), e.getMessage(), e);
            // Catches Gson shape errors, such as an array element that is not an object or a
            // missing field, and treats them as parse failures too.
            httpStatusCode = -4;
            if (listener != null)
                listener.onRequestFailed(this);
            return;
        }

        // Success is reported only when at least one ticket has been collected.
        if (purchasedTickets.size() > 0) {
            listener.onRequestFinished(this);
        }
    }

    @Override
    public void onRequestFinished(AbstractMentzTicketingRequest ticketRequest) {
        // Callbacks from any other request type are dropped. A create-order result is passed on
        // unchanged, so the outer listener receives the order request, not this one.
        if (ticketRequest instanceof MentzTicketingCreateOrderRequest == true) {
            MDVLogger.d(getLogTag(), "Order created");
            this.listener.onRequestFinished(ticketRequest);
        }
    }

    @Override
    public void onRequestFailed(AbstractMentzTicketingRequest ticketRequest) {
        if (ticketRequest instanceof MentzTicketingCreateOrderRequest == true) {
            MDVLogger.d(getLogTag(), "Order creation failed");
            this.listener.onRequestFailed(ticketRequest);
        }
    }

    /**
     * Returns the field itself, so callers see tickets that later responses add.
     */
    public List<MentzTicketingPurchasedTicket> getPurchasedTickets() {
        return purchasedTickets;
    }
}
