/*
 * Triggers order creation on the server by POSTing an empty body, typed as JSON, with a bearer
 * token. Success depends only on the return code that the base class records. A code of 0 calls
 * onRequestFinished, and any other code calls onRequestFailed, with the code kept for
 * createMentzTicketingError, which tags errors with the purchase process. The response body is
 * read only for logging.
 */
package com.ixvatro.efa.mentzticketing.requests;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.mentzticketing.MentzTicketingError;

import java.io.IOException;
import java.util.HashMap;

public class MentzTicketingCreateOrderRequest extends AbstractMentzTicketingRequest {
    private String token;

    public MentzTicketingCreateOrderRequest(MentzTicketingRequestListener listener, String token) {
        this.listener = listener;
        this.token = token;
    }


    @Override
    protected String getLogTag() {
        return "MentzTicketingCreateOrderRequest";
    }

    @Override
    public MentzTicketingError createMentzTicketingError() {
        MentzTicketingError mte = new MentzTicketingError(MentzTicketingError.ErrorType.UNKNOWN);
        // Uses the same mapping as the other requests. This class never sets -4 itself, so a
        // PARSER error comes only from a -4 return code.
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
     * getBytes() on the empty string gives a zero-length array, so the POST carries no payload but
     * still declares application/json.
     */
    private String getPostData() {
        //nothing needed here, just triggers the order to be created
        return "";
    }

    @Override
    protected String getURL() {
        return AppConfig.getInstance().MentzTicketing_BaseUrl + "/rest/default/" + AppConfig.getInstance().MentzTicketing_API_Version + "/mentz/createorder";
    }

    public void request() {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Bearer " + token);
        super.requestPost(headers, getPostData().getBytes(), "application/json");
    }

    @Override
    public void onAborted(HttpRequest request) {
        // Keeps the abort return code for createMentzTicketingError before reporting failure.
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

            // The body content is ignored; only the return code decides the outcome.
            if (httpStatusCode == 0) {
                if (listener != null)
                    listener.onRequestFinished(this);
                return;
            }
        } catch (IOException blaex) {
            // A failed body read is printed and falls through to the failure callback, even when
            // the code was 0.
            blaex.printStackTrace();
        }

        if (listener != null)
            listener.onRequestFailed(this);
    }
}
