/*
 * Fetches the user's profile with an authorized GET and builds a MentzTicketingUserData from the
 * JSON reply, including addresses and an optional logpay block. request() sends the Bearer token.
 * onResponseReceived parses the body, then calls the listener's onRequestFinished, or
 * onRequestFailed for a non-array body or any exception. onAborted records the return code and
 * reports failure. createMentzTicketingError classifies the stored httpStatusCode by the same
 * ordered rules, tagged with the GETUSERDATA process.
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
import com.ixvatro.efa.mentzticketing.data.MentzTicketingUserData;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingUserDataAddress;

import java.util.HashMap;
import java.util.Map;

public class MentzTicketingGetUserDataRequest extends AbstractMentzTicketingRequest {
	
	private String token;
	
	/**
	 * Assigned once per array element, so if the array holds several users only the last is kept.
	 * It is left unchanged when the array is empty.
	 */
	private MentzTicketingUserData userData;

	public MentzTicketingGetUserDataRequest(String token, MentzTicketingRequestListener listener) {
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

		mentzTicketingError.setProcess(MentzTicketingError.Process.GETUSERDATA);
		return mentzTicketingError;
	}
	
	@Override
	protected String getLogTag() {
		return "MentzTicketingGetUserDataRequest";
	}

	public MentzTicketingUserData getUserData() {
		return this.userData;
	}
	
	@Override
	protected String getURL() {
		return AppConfig.getInstance().MentzTicketing_BaseUrl + "/rest/default/" + AppConfig.getInstance().MentzTicketing_API_Version + "/mentz/getuserdata";
	}
	
	@Override
	public void request() {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "Bearer " + token);
		
		super.requestGet(headers);
	}

	@Override
	public void onAborted(HttpRequest httpRequest) {
		// Stores the return code for createMentzTicketingError. The response body is not read on
		// this path.
		httpStatusCode = httpRequest.getReturnCode();

    	MDVLogger.d(getLogTag(), "Aborted...HttpStatusCode: " + httpStatusCode);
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
	        
	        // A top-level array is the success shape. Any other body goes to the else branch as an
	        // error object.
	        if (jsonElement.isJsonArray()) {
		        JsonArray jsonArray = jsonElement.getAsJsonArray();
	 	       
		        // iterating JsonArray
		        for (JsonElement jsonArrayElement : jsonArray) {
		        	JsonObject jUserData = jsonArrayElement.getAsJsonObject();
					
					// Each top-level scalar is optional: a missing key and an explicit JSON null
					// both leave it null.
					String customerId = null;
					if (jUserData.has("customerId") && !jUserData.get("customerId").isJsonNull())
						customerId = jUserData.get("customerId").getAsString();
					
					String logpayId = null;
					if (jUserData.has("logpayId") && !jUserData.get("logpayId").isJsonNull())
						logpayId = jUserData.get("logpayId").getAsString();
					
					String firstname = null;
					if (jUserData.has("firstname") && !jUserData.get("firstname").isJsonNull())
						firstname = jUserData.get("firstname").getAsString();
					
					String lastname = null;
					if (jUserData.has("lastname") && !jUserData.get("lastname").isJsonNull())
						lastname = jUserData.get("lastname").getAsString();
					
					String gender = null;
					if (jUserData.has("gender") && !jUserData.get("gender").isJsonNull())
						gender = jUserData.get("gender").getAsString();
					
					String telephone = null;
					if (jUserData.has("telephone") && !jUserData.get("telephone").isJsonNull())
						telephone = jUserData.get("telephone").getAsString();
					
					MentzTicketingUserDataAddress[] addresses = null;
					// When the key is absent, addresses stays null rather than becoming an empty
					// array. An empty JSON list gives a zero-length array.
					if (jUserData.has("addresses")) {
				        JsonArray jAddresses = jUserData.get("addresses").getAsJsonArray();
				        // The array is sized from the JSON list, and idx fills it in the same
				        // order, so addresses[i] matches the i-th JSON entry.
				        addresses = new MentzTicketingUserDataAddress[jAddresses.size()];
				        
				        int idx = 0;
					    for (JsonElement jAddressElement : jAddresses) {
					    	JsonObject jAddress = jAddressElement.getAsJsonObject();

							// names given in an address replace the user's names
							if (jAddress.has("firstname") && !jAddress.get("firstname").isJsonNull()) {
								firstname = jAddress.get("firstname").getAsString();
							}
							
							if (jAddress.has("lastname") && !jAddress.get("lastname").isJsonNull()) {
								lastname = jAddress.get("lastname").getAsString();
							}
							
							String street = null;
							if (jAddress.has("street") && !jAddress.get("street").isJsonNull())
								street = jAddress.get("street").getAsString();
							
							String city = null;
							if (jAddress.has("city") && !jAddress.get("city").isJsonNull())
								city = jAddress.get("city").getAsString();
							
							String company = null;
							if (jAddress.has("company") && !jAddress.get("company").isJsonNull())
								company = jAddress.get("company").getAsString();
							
							MentzTicketingUserDataAddress address = new MentzTicketingUserDataAddress(null, null, street, city, company);
							addresses[idx] = address;
							
					        idx++;
					    }
					}
					
					String logpayState = null;
					String paymentMethod = null;
					String paymentLabel = null;
					String logpayStateTime = null;
					// code stays 0 when the logpay block or its code key is missing.
					int code = 0;
					// Inside the logpay block, keys are checked only for presence. A key whose
					// value is JSON null makes getAsString or getAsInt throw, and the response
					// ends as a parser failure.
					if (jUserData.has("logpay") && !jUserData.get("logpay").isJsonNull()) {
						JsonObject jLogpay = jUserData.get("logpay").getAsJsonObject();
						
						if (jLogpay.has("logpayState"))
							logpayState = jLogpay.get("logpayState").getAsString();
						
						if (jLogpay.has("paymentMethod"))
							paymentMethod = jLogpay.get("paymentMethod").getAsString();
						
						if (jLogpay.has("paymentLabel"))
							paymentLabel = jLogpay.get("paymentLabel").getAsString();
						
						if (jLogpay.has("logpayStateTime"))
							logpayStateTime = jLogpay.get("logpayStateTime").getAsString();
						
						if (jLogpay.has("code"))
							code = jLogpay.get("code").getAsInt();
					}
					
			        userData = new MentzTicketingUserData(customerId, logpayId, firstname, lastname, gender, telephone, addresses, logpayState, paymentMethod, paymentLabel, logpayStateTime, code);
		        }
		        
		        // Success is reported even for an empty array; then getUserData keeps its previous
		        // value, which is null for a new request.
		        if (this.listener != null)
		        	((MentzTicketingRequestListener)this.listener).onRequestFinished(this);
		        return;
	        } else {
	        	// Only the optional message is taken from an error object. A non-object, non-array
	        	// body throws here and ends in the catch.
	        	JsonObject jMessage = jsonElement.getAsJsonObject();
				if (jMessage.has("message") && !jMessage.get("message").isJsonNull())
					mentzTicketingErrorMessage = jMessage.get("message").getAsString();
	        }
		} catch (Exception ex) {
			MDVLogger.w(getLogTag(), ex.getMessage(), ex);
			
			if (this.listener != null) {
				// Setting -4 makes createMentzTicketingError report PARSER for any exception
				// during parsing.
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
