/*
 * Signs a customer in by POSTing the username and password as JSON to the customer token endpoint,
 * and keeps the token from the reply. After the base handler runs, onResponseReceived treats
 * status 0 as success: it strips surrounding quotes from the body, stores the result in token and
 * calls onRequestFinished. Any other status makes it read an optional "message" and call
 * onRequestFailed. A failure to read or parse the body sets -4, which createMentzTicketingError
 * maps to PARSER.
 */
package com.ixvatro.efa.mentzticketing.requests;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.mentzticketing.MentzTicketingError;

import java.io.IOException;

public class MentzTicketingSignInRequest extends AbstractMentzTicketingRequest {

    private final static int ERROR_WRONG_CREDENTIALS = 401;
    private final static int ERROR_GENERAL = 400;

    private String username;
    private String password;
    /**
     * This is null until a response with status 0 has been handled.
     */
    private String token;

    public MentzTicketingSignInRequest(final MentzTicketingRequestListener listener, final String username, final String password) {
        super();
        this.listener = listener;
        this.username = username;
        this.password = password;
    }

    @Override
    public MentzTicketingError createMentzTicketingError() {
        MentzTicketingError result = new MentzTicketingError(MentzTicketingError.ErrorType.UNKNOWN);

        // 401 is tested before the 400–499 range, so wrong credentials map to AUTHORIZATION and
        // not to SERVER_NOTAVAILABLE.
        if (httpStatusCode == 401) {
            result = new MentzTicketingError(MentzTicketingError.ErrorType.AUTHORIZATION);
        } else if (httpStatusCode == -4) {
            result = new MentzTicketingError(MentzTicketingError.ErrorType.PARSER);
        } else if (httpStatusCode == -2) {
            result = new MentzTicketingError(MentzTicketingError.ErrorType.NO_NETWORK);
        } else if ((httpStatusCode == -3) || ((httpStatusCode >= 400) && (httpStatusCode < 500))) {
            result = new MentzTicketingError(MentzTicketingError.ErrorType.SERVER_NOTAVAILABLE);
        }

        result.setProcess(MentzTicketingError.Process.SIGNIN);
        return result;
    }

    @Override
    protected String getLogTag() {
        return "MentzTicketingSignInRequest";
    }

    @Override
    protected String getURL() {
        return AppConfig.getInstance().MentzTicketing_BaseUrl + "/rest/default/" + AppConfig.getInstance().MentzTicketing_API_Version + "/integration/customer/token";
    }

    public String getToken() {
        return token;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public void request() {
        // getBytes() here encodes with the platform default charset.
        super.requestPost(null, getPostData().getBytes(), "application/json");
    }

    private String getPostData() {
        // Gson's JsonObject escapes quotes and backslashes in the credentials. The body looks like
        // {"username":"u","password":"p"}.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("username", username);
        jsonObject.addProperty("password", password);

        return jsonObject.toString();
    }

    @Override
    public void onAborted(HttpRequest httpReq) {
        httpStatusCode = httpReq.getReturnCode();
        MDVLogger.d(getLogTag(), "Aborted...HttpStatusCode: " + httpStatusCode);
        try {
            // The body is only logged here. A read error is printed and does not stop the failure
            // callback below.
            String json = httpReq.getResponseAsString();
            MDVLogger.d(getLogTag(), "Response: " + json);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (listener != null) {
            listener.onRequestFailed(this);
        }
    }

    @Override
    public void onContentUpdate(HttpRequest httpReq) {
    }

    @Override
    public void onResponseReceived(HttpRequest httpReq) {
        super.onResponseReceived(httpReq);

        if (httpStatusCode == 0) {
            try {
                String jsonToken = httpReq.getResponseAsString();

                // token may come wrapped in quotes -> cut them
                if (jsonToken.startsWith("\"") && jsonToken.endsWith("\"")) {
                    // For example, a body of "abc" in quotes becomes abc. A body without quotes is
                    // stored unchanged.
                    jsonToken = jsonToken.substring(1, jsonToken.length() - 1);
                }

                token = jsonToken;

                if (listener != null) {
                    listener.onRequestFinished(this);
                }

            } catch (IOException e) {
                MDVLogger.w(getLogTag(), e.getMessage(), e);
                httpStatusCode = -4;

                if (listener != null) {
                    listener.onRequestFailed(this);
                }
                return;
            }
        } else {
            try {
                String json = httpReq.getResponseAsString();
                MDVLogger.d(getLogTag(), "HttpStatusCode: " + httpStatusCode + " Response: " + json);

                // A body that is not a JSON object throws here and is reported as a parser error.
                final JsonObject jsonObject = new JsonParser().parse(json).getAsJsonObject();

                if (jsonObject.has("message") && !jsonObject.get("message").isJsonNull()) {
                    mentzTicketingErrorMessage = jsonObject.get("message").getAsString();
                }
            } catch (Exception e) {
                MDVLogger.w(getLogTag(), e.getMessage(), e);
                httpStatusCode = -4;

                if (listener != null) {
                    listener.onRequestFailed(this);
                }

                return;
            }

            // This is reached for every non-zero status whose body parsed, with or without a
            // message.
            if (listener != null) {
                listener.onRequestFailed(this);
            }
        }
    }

}
