/*
 * Fetches a URL for changing payment data with an authenticated GET. A JSON array reply counts as
 * success: each element is read as a string, and the last one is kept as the URL returned by
 * getLogPayURL. An object reply is a failure that may carry a server message. Read or parse errors
 * store -4, which createMentzTicketingError maps to a PARSER error tagged with the change-payment
 * process.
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

import java.util.HashMap;
import java.util.Iterator;

public class MentzTicketingChangePaymentMethodRequest extends AbstractMentzTicketingRequest {
    private String token;
	/**
	 * Null until a successful response sets it from the last array element.
	 */
	private String logPayURL;

    public MentzTicketingChangePaymentMethodRequest(String token, MentzTicketingRequestListener listener) {
		this.listener = listener;
		this.token = token;
    }


	@Override
	protected String getLogTag() {
		return "MentzTicketingChangePaymentMethodRequest";
	}

	@Override
	public MentzTicketingError createMentzTicketingError() {
		MentzTicketingError mte = new MentzTicketingError(MentzTicketingError.ErrorType.UNKNOWN);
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
		mte.setProcess(MentzTicketingError.Process.CHANGEPAYMENTMETHOD);
		return mte;
	}

	public String getLogPayURL() {
		return logPayURL;
	}

	@Override
    protected String getURL() {
        return AppConfig.getInstance().MentzTicketing_BaseUrl + "/rest/default/" + AppConfig.getInstance().MentzTicketing_API_Version + "/mentz/changepaymentdata";
    }

    public void request() {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Bearer " + token);
		// A GET with only the Authorization header and no body.
		super.requestGet(headers);
    }

    @Override
    public void onAborted(HttpRequest request) {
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
        super.onResponseReceived(request);
		try {
			String responseStr = request.getResponseAsString();
			MDVLogger.d(getLogTag(), "HttpStatusCode: " + httpStatusCode + " Response: " + responseStr);

			JsonParser parser = new JsonParser();
			// The return code is not checked before parsing.
			JsonElement element = parser.parse(responseStr);

			if (element.isJsonArray()) {
				JsonArray propertyArray = element.getAsJsonArray();

				for (Iterator<JsonElement> iterator = propertyArray.iterator(); iterator.hasNext();) {
					// An element that is a JSON object makes getAsString throw, and the request
					// then fails with -4. With ["a","b"] the URL ends as "b". An empty array still
					// reports success, with logPayURL left null.
					String value = iterator.next().getAsString();
					logPayURL = value;
				}

				if (listener != null)
					listener.onRequestFinished(this);
				return;
			} else {
				JsonObject jobj = element.getAsJsonObject();
				// Stored for getMentzTicketingErrorMessage before execution falls through to the
				// failure callback.
				if (jobj.has("message") && !jobj.get("message").isJsonNull()) {
					mentzTicketingErrorMessage = jobj.get("message").getAsString();
				}
			}
		} catch (Exception blaex) {
			MDVLogger.w(getLogTag(), blaex.getMessage(), blaex);
			if (listener != null) {
				httpStatusCode = -4;
				listener.onRequestFailed(this);
			}
			return;
		}

		if (listener != null)
			listener.onRequestFailed(this);
    }
}
