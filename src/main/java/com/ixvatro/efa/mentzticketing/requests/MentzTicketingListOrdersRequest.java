/*
 * Loads the user's past orders with an authorized GET and turns each order in the JSON array into
 * a MentzTicketingPurchasedTicket. request() sends the Bearer token. onResponseReceived parses the
 * body, appends tickets to the orders list and then notifies the listener of success, or of
 * failure for a non-array body or any exception. onAborted logs the code and body and reports
 * failure. createMentzTicketingError maps the stored httpStatusCode to an error type tagged with
 * LISTORDERS.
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
import com.ixvatro.efa.mentzticketing.data.MentzTicketingCustomOption;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingPurchasedTicket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MentzTicketingListOrdersRequest extends AbstractMentzTicketingRequest {
	
	private String token;
	
	/**
	 * Filled by onResponseReceived, which appends without clearing the list first. getOrders
	 * returns this same list.
	 */
	private final List<MentzTicketingPurchasedTicket> orders = new ArrayList<MentzTicketingPurchasedTicket>();

	public MentzTicketingListOrdersRequest(MentzTicketingRequestListener listener, String token) {
		this.listener = listener;
		this.token = token;
	}

	@Override
	public MentzTicketingError createMentzTicketingError() {
		MentzTicketingError mentzTicketingError = new MentzTicketingError(MentzTicketingError.ErrorType.UNKNOWN);
		// The checks run in order: 401 is AUTHORIZATION, any other 4xx or -3 is
		// SERVER_NOTAVAILABLE, and 5xx or -99 stay UNKNOWN.
		if (httpStatusCode == 401) {
			mentzTicketingError = new MentzTicketingError(MentzTicketingError.ErrorType.AUTHORIZATION);
		} else if (httpStatusCode == -4) {
			mentzTicketingError = new MentzTicketingError(MentzTicketingError.ErrorType.PARSER);
		} else if (httpStatusCode == -2) {
			mentzTicketingError = new MentzTicketingError(MentzTicketingError.ErrorType.NO_NETWORK);
		} else if (httpStatusCode == -99) {
			// nothing to do
		} else if (httpStatusCode == -3 || (httpStatusCode >= 400 && httpStatusCode < 500)) {
			mentzTicketingError = new MentzTicketingError(MentzTicketingError.ErrorType.SERVER_NOTAVAILABLE);
		}

		mentzTicketingError.setProcess(MentzTicketingError.Process.LISTORDERS);
		return mentzTicketingError;
	}
	
	@Override
	protected String getLogTag() {
		return "MentzTicketingListOrdersRequest";
	}

	public List<MentzTicketingPurchasedTicket> getOrders() {
		return this.orders;
	}
	
	@Override
	protected String getURL() {
		return AppConfig.getInstance().MentzTicketing_BaseUrl + "/rest/default/" + AppConfig.getInstance().MentzTicketing_API_Version + "/mentz/listorders";
	}
	
	@Override
	public void request() {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "Bearer " + token);
		
		super.requestGet(headers);
	}

	@Override
	public void onAborted(HttpRequest httpRequest) {
		// Stores the return code so createMentzTicketingError can classify the abort. A failure to
		// read the body for logging does not stop the failure callback.
		httpStatusCode = httpRequest.getReturnCode();

    	MDVLogger.d(getLogTag(), "Aborted...HttpStatusCode: " + httpStatusCode);
    	try {
			String response = httpRequest.getResponseAsString();
			MDVLogger.d(getLogTag(), " Response: " + response);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (this.listener != null)
			((MentzTicketingRequestListener)this.listener).onRequestFailed(this);
	}

	@Override
	public void onContentUpdate(HttpRequest httpRequest) {
		// nothing to do
	}

	@Override
	public void onResponseReceived(HttpRequest httpRequest) {
		super.onResponseReceived(httpRequest);
		
		try {			
			String response = httpRequest.getResponseAsString();
			
			MDVLogger.d(getLogTag(), "HttpStatusCode: " + httpStatusCode + " Response: " + response);
			
			JsonParser jsonParser = new JsonParser();
	        JsonElement jsonElement = jsonParser.parse(response);
	        
	        if (jsonElement.isJsonArray()) {
		        JsonArray jsonArray = jsonElement.getAsJsonArray();
	 	       
		        // iterating JsonArray
		        for (JsonElement jsonArrayElement : jsonArray) {
		        	JsonObject jOrder = jsonArrayElement.getAsJsonObject();
		        	// createdat is required and is parsed with the shared ticketing date format
		        	// into epoch milliseconds. A missing key or a non-matching value throws, which
		        	// fails the whole response, not just this order.
		        	String createdat = jOrder.get("createdat").getAsString();
					long ticketTimestamp = MentzTicketingManager.getTicketingSystemDateTimeFormat().parse(createdat).getTime();

					JsonArray jProducts = jOrder.get("products").getAsJsonArray();
					
					// orders without products are not listed
					if (jProducts.size() == 0)
						continue; // skip
					
					JsonObject jProduct = jProducts.get(0).getAsJsonObject(); // only the first product is read
					
					// name, sku, price and additionalData are required: a missing key makes get
					// return null, and the following call throws into the catch. description is
					// optional and defaults to an empty string.
					String label = jProduct.get("name").getAsString();
					String plan = "";
					if (jProduct.has("description")) {
						plan = jProduct.get("description").getAsString();
					}
					String sku = jProduct.get("sku").getAsString();
					String price = jProduct.get("price").getAsString();
					// The price is read as a string and parsed as a float, so "2.50" becomes 2.5f.
					// A non-numeric value throws NumberFormatException.
					float fPrice = Float.parseFloat(price);
			        
					JsonArray products = jProduct.get("additionalData").getAsJsonArray();
					
					Map<MentzTicketingCustomOption, String> customerOptions = new HashMap<MentzTicketingCustomOption, String>();
					String ticketID = null;
					
					Iterator<JsonElement> iterJsonArray = products.iterator();
					while (iterJsonArray.hasNext()) {
			        	JsonElement jsonProductElement = iterJsonArray.next();
						
						JsonObject jProduct2 = jsonProductElement.getAsJsonObject();
						
						String key = jProduct2.get("label").getAsString();
						String value = jProduct2.get("value").getAsString();
						
						// The ticketId entry, matched ignoring case, sets the ticket ID and is not
						// kept as an option. If several appear, the last one wins; if none
						// appears, the ID stays null.
						if (key.equalsIgnoreCase("ticketId")) {
							ticketID = value;
						} else {
							// Every other entry becomes a custom option built from its label, the
							// fixed string "default" and an empty list, and that option is mapped
							// to the entry's value.
							List<String> values = new ArrayList<String>(1);
							MentzTicketingCustomOption option = new MentzTicketingCustomOption(
									key,
									"default",
									values);
							customerOptions.put(option, value);
						}
					}
					
					MentzTicketingPurchasedTicket ticket = new MentzTicketingPurchasedTicket(ticketTimestamp, ticketID, label, sku, fPrice, customerOptions, null, plan);
					orders.add(ticket);
		        }
		        
		        // Success is reported even when the array is empty or every order had no products,
		        // in which case no ticket is added.
		        if (this.listener != null)
		        	((MentzTicketingRequestListener)this.listener).onRequestFinished(this);
		        return;
	        } else {
	        	// Only the optional message is taken from an error object. A non-object, non-array
	        	// body throws here and ends in the catch.
	        	JsonObject jsonObject = jsonElement.getAsJsonObject();
				if (jsonObject.has("message") && !jsonObject.get("message").isJsonNull())
					mentzTicketingErrorMessage = jsonObject.get("message").getAsString();
	        }
		} catch (Exception ex) {
			MDVLogger.w(getLogTag(), ex.getMessage(), ex);
			
			if (this.listener != null) {
				// Setting -4 makes createMentzTicketingError report PARSER for any exception
				// during parsing, including a bad date or price.
				httpStatusCode = -4;
				((MentzTicketingRequestListener)this.listener).onRequestFailed(this);
			}
			return;
		}
		
		// Reached only when the body was a JSON object, whether or not it carried a message.
		if (this.listener != null)
			((MentzTicketingRequestListener)this.listener).onRequestFailed(this);
	}
}
