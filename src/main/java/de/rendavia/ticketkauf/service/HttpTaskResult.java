package de.rendavia.ticketkauf.service;

import de.rendavia.mticket.request.BaseHttpResponse;

/**
 * Outcome of an {@link HttpRequestTask}: the response (or the failure as a response status) and
 * the parsed response object, which is null when the request failed.
 *
 * @param <T> type of the response object
 */
public class HttpTaskResult<T> {

    private final BaseHttpResponse mResponse;
    private final T mResponseObject;

    public HttpTaskResult(BaseHttpResponse response, T responseObject) {
        mResponse = response;
        mResponseObject = responseObject;
    }

    public BaseHttpResponse getResponse() {
        return mResponse;
    }

    public T getResponseObject() {
        return mResponseObject;
    }
}
