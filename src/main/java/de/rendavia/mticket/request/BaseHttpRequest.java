/*
 * Runs one HTTP call over HttpURLConnection and turns the reply into a typed result. The
 * constructor opens and configures the connection and sets the common headers. execute then adds
 * authentication and a signature through subclass hooks, writes the body or connects, and passes
 * the connection to receiveResponse. That method reads a BaseHttpResponse, disconnects, and lets
 * the subclass check the status and signature before createResponseObject builds the result. Each
 * instance wraps the single connection opened in its constructor, and the last response stays
 * available through getResponse.
 */
package de.rendavia.mticket.request;

import android.content.Context;
import android.util.Base64;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.di.product.MainComponentLocator;
import de.rendavia.mticket.exception.AuthRequiredException;
import de.rendavia.mticket.exception.HttpResponseStatusException;
import de.rendavia.mticket.exception.InvalidSignatureException;
import de.rendavia.mticket.network.HttpHeaderList;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

public abstract class BaseHttpRequest<ResponseObject> {

    protected static final String TAG = "BaseHttpRequest";

    /**
     * A connect timeout of 30 000 ms and a read timeout of 60 000 ms, converted from seconds and
     * narrowed to int because setConnectTimeout and setReadTimeout take int.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(30);
    private static final int DEFAULT_SOCKET_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(60);
    private final Context mContext;
    protected String fullTAG = TAG;
    protected URL mUrl;
    protected HttpURLConnection mConnection;
    protected String mRequestBody;
    private BaseHttpResponse mHttpResponse;
    private long mStartTimestamp = 0;

    public BaseHttpRequest(Context context, URL url) {
        mContext = context;
        mUrl = url;

        // This is a process-wide system property, so it turns off persistent HTTP connections for
        // every HttpURLConnection in the app, not just this one.
        System.setProperty("http.keepAlive", "false");

        try {
            mConnection = (HttpURLConnection) url.openConnection();
            mConnection.setUseCaches(false);
            mConnection.setInstanceFollowRedirects(true);
            mConnection.setDoInput(true);
            mConnection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
            mConnection.setReadTimeout(DEFAULT_SOCKET_TIMEOUT);

            // Called from the constructor, so a subclass override runs before that subclass's own
            // field initializers and must not rely on its instance fields.
            setRequestMethod(mConnection);

            // getPort returns -1 when the URL names no port, so the scheme default is used
            // instead; an https URL without a port gives host:443 in the Host header.
            int port = url.getPort();
            if (port == -1) {
                port = url.getDefaultPort();
            }

            mConnection.setRequestProperty("Host", url.getHost() + ':' + port);
            mConnection.setRequestProperty("Accept-Language", getAppLanguage(context));
            mConnection.setRequestProperty("Accept-Charset", "utf-8");
            mConnection.setRequestProperty("User-Agent", getUserAgent(getContext()));

        } catch (IOException e) {
            // If opening fails, the trace is printed and mConnection may stay null; cancel checks
            // for that case.
            e.printStackTrace();
        }
    }


    protected void addBasicAuthenticationHeader(String authString) {
        // NO_WRAP keeps the Base64 output on one line, because a line break would corrupt the
        // header value; Basic authentication expects authString in user:password form.
        String encodedAuthHeader = Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);

        mConnection.setRequestProperty("Authorization", "Basic " + encodedAuthHeader);
    }

    protected static String getUserAgent(Context context) {
        return BackendManager.getActiveBackend().getUserAgent(context);
    }

    protected static String getAppLanguage(Context context) {
        // Falls back to en when no customer language is stored.
        final String appLang = SharedPrefs.readString(context, MobileShopPrefKey.CUSTOMER_LANGUAGE, "en");

        return appLang;
    }

    protected abstract boolean isAuthenticationRequired();

    protected abstract void addAuthenticationHeader() throws AuthRequiredException;

    protected abstract void addRequestSignature();

    protected abstract void checkResponseSignature(BaseHttpResponse response) throws InvalidSignatureException;

    protected abstract void handleResponseStatus(BaseHttpResponse response) throws HttpResponseStatusException;

    protected abstract void setRequestMethod(HttpURLConnection con);

    protected abstract ResponseObject createResponseObject(BaseHttpResponse response);

    public ResponseObject executeWithName(String name) throws HttpResponseStatusException, InvalidSignatureException, IOException, AuthRequiredException {
        // The name becomes part of the thread name set in execute; for example, login gives
        // BaseHttpRequest-login.
        fullTAG = TAG + "-" + name;

        return execute();
    }

    public ResponseObject execute() throws HttpResponseStatusException, InvalidSignatureException, IOException, AuthRequiredException {
        Thread.currentThread().setName(fullTAG);

        // All headers must be set before getOutputStream or connect, because HttpURLConnection
        // refuses request property changes once it is connected; an AuthRequiredException aborts
        // the call before any connection is made.
        if (isAuthenticationRequired()) {
            addAuthenticationHeader();
        }

        addRequestSignature();

        new HttpHeaderList(mConnection.getRequestProperties());


        // Only POST and PUT with a non-null body write one; every other case, including a POST
        // with no body, goes through a plain connect.
        if ((mConnection.getRequestMethod().equals("POST")
                || mConnection.getRequestMethod().equals("PUT"))
                && mRequestBody != null) {
            OutputStreamWriter writer = new OutputStreamWriter(mConnection.getOutputStream(), StandardCharsets.UTF_8);

            try {
                // capture start time as close as possible, right after connection establishment
                mStartTimestamp = MainComponentLocator.getMainComponent(mContext).getNetworkTimeUtils().getNetworkTime();

                writer.write(mRequestBody);
                writer.close();
            } catch (IOException e) {
                // On a failed write, the connection is closed before the exception propagates, so
                // no half-sent request stays open.
                mConnection.disconnect();
                throw e;
            }
        } else {
            // capture start time as close as possible, right before connection establishment
            mStartTimestamp = MainComponentLocator.getMainComponent(mContext).getNetworkTimeUtils().getNetworkTime();

            mConnection.connect();
        }

        // If receiveResponse throws on a bad status or signature, mHttpResponse keeps its previous
        // value and no response object is built.
        mHttpResponse = receiveResponse(mConnection);

        return createResponseObject(mHttpResponse);
    }

    protected BaseHttpResponse receiveResponse(HttpURLConnection connection) throws InvalidSignatureException, IOException, HttpResponseStatusException {
        BaseHttpResponse httpResponse;
        try {
            // The finally block disconnects even when reading the reply throws, so the connection
            // is released before any status or signature check runs.
            httpResponse = new BaseHttpResponse(connection);
        } finally {
            connection.disconnect();
        }

        // The status is checked first, so checkResponseSignature only sees responses the status
        // hook accepted; either hook can abort the call by throwing.
        handleResponseStatus(httpResponse);

        checkResponseSignature(httpResponse);

        return httpResponse;
    }

    public BaseHttpResponse getResponse() {
        // Null until execute has passed a response through receiveResponse without an exception.
        return mHttpResponse;
    }

    public void cancel() {
        // Reads the field once into a local; does nothing when the constructor failed to open a
        // connection.
        HttpURLConnection connection = mConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    protected Context getContext() {
        return mContext;
    }
}
