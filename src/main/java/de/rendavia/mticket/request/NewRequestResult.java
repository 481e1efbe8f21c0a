package de.rendavia.mticket.request;

import android.content.Context;

import de.rendavia.mticket.common.DeviceUtils;
import de.rendavia.mticket.exception.HttpResponseStatusException;
import de.rendavia.mticket.exception.InvalidSignatureException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/**
 * A result class of an http request. This class wraps all information of the result.
 *
 * @param <T> Type of the Response object.
 */
public class NewRequestResult<T> {

    /** Defines that the result contains a response. */
    public static final int TYPE_RESPONSE = 0;
    /** Defines that the result contains an auth required info. */
    public static final int TYPE_AUTH_REQUIRED = 1;
    /** Defines that the result contains an exception. */
    public static final int TYPE_EXCEPTION = 2;

    /**
     * Expected to be one of the TYPE_ constants. The constructor does not check it.
     */
    private final int mType;
    private final int mCode;
    private final T mResponse;
    private final Exception mException;

    /**
     * Initialize a new NewRequestResult object.
     *
     * @param type A type for the response.
     * @param code The response code.
     * @param response The Response object on success, otherwise null.
     * @param exception If an exception was thrown, an Exception object, otherwise null.
     */
    public NewRequestResult(final int type, final int code, T response, Exception exception) {
        this.mType = type;
        this.mCode = code;
        this.mResponse = response;
        this.mException = exception;
    }

    /**
     * Initialize a new NewRequestResult as type {@link #TYPE_RESPONSE}.
     *
     * @param code see {@link #NewRequestResult(int, int, Object, Exception)}
     * @param response see {@link #NewRequestResult(int, int, Object, Exception)}
     */
    public NewRequestResult(final int code, T response) {
        this(TYPE_RESPONSE, code, response, null);
    }

    /**
     * Initialize a new NewRequestResult of the given type without response or exception.
     *
     * @param type The type of the result, e.g. {@link #TYPE_AUTH_REQUIRED}.
     */
    public NewRequestResult(final int type) {
        // The code is 0 because no HTTP response exists for these results.
        this(type, 0, null, null);
    }

    /**
     * Initialize a new NewRequestResult as TYPE_EXCEPTION.
     *
     * @param exception On error, the Exception.
     */
    public NewRequestResult(Exception exception) {
        // The code is 0. The exception is stored as given, null included.
        this(TYPE_EXCEPTION, 0, null, exception);
    }

    /**
     * Get the current type.
     *
     * @return int of the result type.
     */
    public int getType() {
        return mType;
    }

    /**
     * The http response status code, otherwise 0;
     *
     * @return int of the http response code.
     */
    public int getCode() {
        return mCode;
    }

    /**
     * Get the Response object.
     *
     * @return the Response object or null.
     */
    public T getResponse() {
        return mResponse;
    }

    /**
     * If present, get the Exception object.
     *
     * @return the Exception object or null.
     */
    public Exception getException() {
        return mException;
    }

    /**
     * Transforms this object into the old response status object.
     *
     * @param context Context for accessing shared components.
     * @return The HttpResponseStatus.
     */
    public HttpResponseStatus toOldResponseStatus(final Context context) {
        // Only the exception is examined; mType and mCode are ignored. Without an exception the
        // result maps to UNKNOWN_ERROR.
        HttpResponseStatus responseStatus;
        Exception e = getException();
        // The server's own status object is returned unchanged, and no exception is attached to
        // it.
        if (e instanceof HttpResponseStatusException) {
            // Get the Http Response object from the Exception and get its status object
            responseStatus = ((HttpResponseStatusException) e).getHttpResponseStatus();
        } else {
            // Other exceptions.
            if (e instanceof ConnectException) {
                responseStatus = new HttpResponseStatus(HttpResponseStatus.NETWORK_CONNECTION_TIMEOUT);
            } else if (e instanceof SocketTimeoutException) {
                responseStatus = new HttpResponseStatus(HttpResponseStatus.NETWORK_SOCKET_TIMEOUT);
            } else if (e instanceof SSLException) {
                responseStatus = new HttpResponseStatus(HttpResponseStatus.NETWORK_SOCKET_TIMEOUT);
            } else if (e instanceof InvalidSignatureException) {
                responseStatus = new HttpResponseStatus(HttpResponseStatus.INVALID_SIGNATURE);
            } else if (e instanceof UnknownHostException) {
                // An unresolvable host gives NETWORK_UNREACHABLE while the device reports
                // connectivity, and NETWORK_NO_INTERNET otherwise.
                if (DeviceUtils.isConnectedToInternet(context)) {
                    responseStatus = new HttpResponseStatus(HttpResponseStatus.NETWORK_UNREACHABLE);
                } else {
                    responseStatus = new HttpResponseStatus(HttpResponseStatus.NETWORK_NO_INTERNET);
                }
            } else {
                responseStatus = new HttpResponseStatus(HttpResponseStatus.UNKNOWN_ERROR);
            }
            // The cause is kept on every non-HTTP status so callers can still inspect it.
            responseStatus.setException(e);
        }
        return responseStatus;
    }

}
