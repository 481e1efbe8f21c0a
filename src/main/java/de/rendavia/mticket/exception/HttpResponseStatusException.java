/*
 * Keeps the whole response with the exception, so a catcher can inspect it through the getters,
 * while the message carries only the status code.
 */
package de.rendavia.mticket.exception;

import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.HttpResponseStatus;

/**
 * Thrown when the server answers with a status that the request does not accept.
 */
public class HttpResponseStatusException extends Exception {

    private final BaseHttpResponse mResponse;

    public HttpResponseStatusException(BaseHttpResponse response) {
        // With status code 404 the message reads "HTTP status 404"; a response without a status
        // gives "HTTP status null" instead of failing.
        super("HTTP status " + (response.getHttpResponseStatus() == null ? null : response.getHttpResponseStatus().getStatusCode()));
        mResponse = response;
    }

    public BaseHttpResponse getBaseHttpResponse() {
        return mResponse;
    }

    public HttpResponseStatus getHttpResponseStatus() {
        return mResponse.getHttpResponseStatus();
    }
}
