package de.rendavia.mticket.request;

/**
 * Receives the outcome of a request run by a {@link RequestHandler}.
 *
 * @param <T> type of the parsed response
 */
public interface RequestResultCallback<T> {

    /**
     * The request succeeded; response is null when the server sent no body.
     */
    void onSuccess(T response);

    void onError(HttpResponseStatus responseStatus);
}
