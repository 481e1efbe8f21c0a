/*
 * Fetches the user's credit balances with an authorized GET and turns the JSON reply into a map
 * from label to integer amount. request() sends the token as a Bearer header. The HTTP layer then
 * calls onResponseReceived or onAborted, and each of these ends by telling a set listener of
 * success or failure. On failure, createMentzTicketingError turns the stored httpStatusCode into
 * an error type tagged with the GETUSERCREDIT process. getUserCredit holds the parsed balances
 * once onRequestFinished has been called.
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

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MentzTicketingGetUserCreditRequest extends AbstractMentzTicketingRequest {
	
	private String token;
	
	private final Map<String,Integer> userCredit = new HashMap<String, Integer>();

	public MentzTicketingGetUserCreditRequest(MentzTicketingRequestListener listener, String token) {
		this.listener = listener;
		this.token = token;
	}

	@Override
	public MentzTicketingError createMentzTicketingError() {
		MentzTicketingError mentzTicketingError = new MentzTicketingError(MentzTicketingError.ErrorType.UNKNOWN);
		// The checks run in order, so 401 becomes AUTHORIZATION before the 4xx range is tested.
		// For example, 404 maps to SERVER_NOTAVAILABLE, while 500 or -99 keep UNKNOWN.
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

		mentzTicketingError.setProcess(MentzTicketingError.Process.GETUSERCREDIT);
		return mentzTicketingError;
	}
	
	@Override
	protected String getLogTag() {
		return "MentzTicketingGetUserCreditRequest";
	}

	/**
	 * Returns the live map, not a copy, so its contents change when a later response is parsed.
	 */
	public Map<String,Integer> getUserCredit() {
		return this.userCredit;
	}
	
	@Override
	protected String getURL() {
		return AppConfig.getInstance().MentzTicketing_BaseUrl + "/rest/default/" + AppConfig.getInstance().MentzTicketing_API_Version + "/mentz/getusercredit";
	}
	
	@Override
	public void request() {
		HashMap<String, String> headers = new HashMap<String, String>();
		// The token is sent after the "Bearer " prefix in the Authorization header.
		headers.put("Authorization", "Bearer " + token);
		
		super.requestGet(headers);
	}

	@Override
	public void onAborted(HttpRequest httpRequest) {
		// Stores the code so createMentzTicketingError can classify the failure. The body is only
		// logged, and a read error while logging does not stop the failure callback.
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
			// Cleared first so that a repeated response replaces the earlier balances instead of
			// adding to them.
			userCredit.clear();
			
			String response = httpRequest.getResponseAsString();
			
			MDVLogger.d(getLogTag(), "HttpStatusCode: " + httpStatusCode + " Response: " + response);
			
			JsonParser jsonParser = new JsonParser();
	        JsonElement jsonElement = jsonParser.parse(response);
	        
	        // A top-level array is the success shape. Any other shape is read as an error object
	        // whose optional message is kept, and then the listener gets onRequestFailed below.
	        if (jsonElement.isJsonArray()) {
		        JsonArray jsonArray = jsonElement.getAsJsonArray();
	 	       
		        // iterating JsonArray
				Iterator<JsonElement> iterJsonArray = jsonArray.iterator();
				while (iterJsonArray.hasNext()) {
		        	JsonElement jsonArrayElement = iterJsonArray.next();		        	
		        	JsonObject jCredit = jsonArrayElement.getAsJsonObject();

					// iterating JsonObject
					for (java.util.Map.Entry<String, JsonElement> entry : jCredit.entrySet()) {
						String label = entry.getKey();
						int credits = entry.getValue().getAsInt();
						userCredit.put(label, credits);
					}
		        }
		        
		        // An empty array still reports success, with an empty map.
		        if (this.listener != null)
		        	((MentzTicketingRequestListener)this.listener).onRequestFinished(this);
		        return;
	        } else {
	        	JsonObject jsonObject = jsonElement.getAsJsonObject();
				if (jsonObject.has("message") && !jsonObject.get("message").isJsonNull())
					mentzTicketingErrorMessage = jsonObject.get("message").getAsString();
	        }
		} catch (Exception ex) {
			MDVLogger.w(getLogTag(), ex.getMessage(), ex);
			
			if (this.listener != null) {
				// Setting -4 makes createMentzTicketingError report PARSER for any exception
				// thrown while reading or parsing the body.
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
