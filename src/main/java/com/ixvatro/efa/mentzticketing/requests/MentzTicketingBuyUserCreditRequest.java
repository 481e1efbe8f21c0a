/*
 * Buys user credit by POSTing one charge item as JSON with a bearer token, and decides success
 * from a confirmation flag in the reply. The body is parsed whatever the HTTP return code. An
 * array that contains an object whose confirm is "1" reports success. Any other body reports
 * failure, after storing the server message when the body is an object that carries one. Read and
 * parse errors store -4, and createMentzTicketingError maps the stored code to an error tagged
 * with the credit purchase process.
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
import com.ixvatro.efa.mentzticketing.MentzTicketingShoppingCartItem;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public class MentzTicketingBuyUserCreditRequest extends AbstractMentzTicketingRequest {
    private String token;
    private MentzTicketingShoppingCartItem chargeItem;


    /**
         * Tries to buy credits asynchronously
         * @param listener
         * @param token
         * @param chargeItem
         */
        public MentzTicketingBuyUserCreditRequest(MentzTicketingRequestListener listener, String token, MentzTicketingShoppingCartItem chargeItem) {
            this.listener = listener;
            this.token = token;
            this.chargeItem = chargeItem;
        }

        @Override
        protected String getLogTag() {
            return "MentzTicketingBuyUserCreditRequest";
        }

        @Override
        public MentzTicketingError createMentzTicketingError() {
            MentzTicketingError mte = new MentzTicketingError(MentzTicketingError.ErrorType.UNKNOWN);
            // Uses the same mapping as the cart request: 401 gives AUTHORIZATION before the 4xx
            // range is checked, -4 gives PARSER and -2 gives NO_NETWORK. Codes such as -99 or 500
            // stay UNKNOWN; only the process tag differs.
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
            mte.setProcess(MentzTicketingError.Process.BUYCREDIT);
            return mte;
        }

        private String getPostData() {
            JsonObject postItem = new JsonObject();
            // The body is a single object {"item": ...} holding the charge item's JSON, not an
            // array.
            postItem.add("item", chargeItem.toJSON());

            return postItem.toString();
        }

        @Override
        protected String getURL() {
            return AppConfig.getInstance().MentzTicketing_BaseUrl + "/rest/default/" + AppConfig.getInstance().MentzTicketing_API_Version + "/mentz/buycredit";
        }

        @Override
        public void request() {
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", "Bearer " + token);
            super.requestPost(headers, getPostData().getBytes(), "application/json");
        }

    @Override
    public void onAborted(HttpRequest request) {
        httpStatusCode = request.getReturnCode();
        MDVLogger.d(getLogTag(), "Aborted...HttpStatusCode: " + httpStatusCode);

        try {
            // The body is read here only for logging. A failed read is printed and does not stop
            // the failure callback.
            String responseStr = request.getResponseAsString();
            MDVLogger.d(getLogTag(), " Response: " + responseStr);
        } catch (IOException blaex) {
            blaex.printStackTrace();
        }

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

                // No return-code check guards parsing, so error bodies are parsed as well.
                JsonParser parser = new JsonParser();
                JsonElement element = parser.parse(responseStr);

                if (element.isJsonArray()) {
                    JsonArray propertyArray = element.getAsJsonArray();

                    for (Iterator<JsonElement> iterator = propertyArray.iterator(); iterator.hasNext();) {
                        JsonObject property = iterator.next().getAsJsonObject();

                        // getAsString yields "1" for both the string "1" and the number 1, so
                        // either form confirms. The first confirming entry ends the method, and
                        // entries without confirm are skipped.
                        if (property.has("confirm") && property.get("confirm").getAsString().equals("1")) {
                            if (listener != null)
                                listener.onRequestFinished(this);
                            return;
                        }
                    }
                } else {
                    // A body that is neither an array nor an object, such as a bare string, throws
                    // here and is handled as a parse error.
                    JsonObject jobj = element.getAsJsonObject();
                    if (jobj.has("message") && !jobj.get("message").isJsonNull()) {
                        // Stored for getMentzTicketingErrorMessage; execution then falls through
                        // to the failure callback at the end.
                        mentzTicketingErrorMessage = jobj.get("message").getAsString();
                    }
                }
            } catch (Exception blaex) {
                MDVLogger.w(getLogTag(), blaex.getMessage(), blaex);
                if (listener != null) {
                    // -4 makes createMentzTicketingError report a PARSER error.
                    httpStatusCode = -4;
                    listener.onRequestFailed(this);
                }
                return;
            }

            // Reached for an array with no confirming entry and for any object body.
            if (listener != null)
                listener.onRequestFailed(this);
        }
}
