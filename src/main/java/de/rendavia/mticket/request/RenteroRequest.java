package de.rendavia.mticket.request;

import android.content.Context;

import com.google.gson.JsonParseException;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.crypto.HashAlgorithms;
import de.rendavia.mticket.di.product.MainComponentLocator;
import de.rendavia.mticket.exception.AuthRequiredException;
import de.rendavia.mticket.exception.HttpResponseStatusException;
import de.rendavia.mticket.exception.InvalidSignatureException;
import de.rendavia.mticket.helper.DeviceId;
import de.rendavia.mticket.model.error.ErrorDialogInfo;
import de.rendavia.mticket.model.login.Authorization;
import de.rendavia.mticket.model.login.AuthorizationHeader;
import de.rendavia.mticket.session.LoggingLogoutCallback;
import de.rendavia.mticket.session.MobileShopSession;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The request to RenteRo Server Endpoints.
 *
 * @param <T> Definition of the Response object.
 */
public abstract class RenteroRequest<T> extends BaseHttpRequest<T> {

    /**
     * The keys are compared with the connection's request method in setData, so they must match
     * the HTTP method names exactly.
     */
    public enum RequestMethod {

        GET("GET"),
        PUT("PUT"),
        DELETE("DELETE"),
        POST("POST");

        public final String key;

        private RequestMethod(final String _key) {
            this.key = _key;
        }
    }

    private static final String TAG = RenteroRequest.class.getSimpleName();

    // READ-ONLY STATICS
    protected static final SimpleDateFormat DATE_FORMAT_RFC_1123;

    static {
        // Locale.US keeps day and month names English on any device, and the GMT zone matches the
        // literal 'GMT' suffix.
        DATE_FORMAT_RFC_1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        DATE_FORMAT_RFC_1123.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    // RENTERO Header values
    protected static final String CONTENT_TYPE_KEY = "Content-Type";
    /**
     * Used in the response signature when the server sends no Content-Type.
     */
    protected static final String CONTENT_TYPE_DEFAULT = "application/json";
    protected static final String CONTENT_TYPE_VALUE_CHARSET_UTF8 = "application/json; charset=utf-8";
    protected static final String CONTENT_TYPE_VALUE_URL_ENCODED = "application/x-www-form-urlencoded";
    protected static final String EOS_DATE_KEY = "X-Eos-Date";
    protected static final String API_SIGNATURE_KEY = "X-Api-Signature";
    protected static final String CONTENT_LENGTH_KEY = "Content-Length";

    /**
     * Logout automatically if unauthorized. (default true)
     */
    protected boolean mAutoLogout = true;

    /**
     * Constructor with no data set and default charset for content type.
     *
     * @param context Context to read shared application data.
     * @param url Url to the endpoint.
     */
    public RenteroRequest(final Context context, final URL url) {
        super(context, url);
        // setData reads the method already set on mConnection. The body rule applied here follows
        // whatever method the connection has when this constructor runs.
        this.setData("", CONTENT_TYPE_VALUE_CHARSET_UTF8);
    }

    /**
     * Constructor with data set and default charset for content type.
     *
     * @param context Context to read shared application data.
     * @param url Url to the endpoint.
     * @param rawData The raw data to be send.
     */
    public RenteroRequest(final Context context, final URL url, final String rawData) {
        super(context, url);
        this.setData(rawData, CONTENT_TYPE_VALUE_CHARSET_UTF8);
    }

    /**
     * Constructor with data set and content type as defined as parameter.
     *
     * @param context Context to read shared application data.
     * @param url Url to the endpoint.
     * @param rawData The raw data to be send.
     * @param contentType The content type for the data, e.g. application/json.
     */
    public RenteroRequest(final Context context, final URL url, final String rawData, final String contentType) {
        super(context, url);
        this.setData(rawData, contentType);
    }

    @Override
    protected boolean isAuthenticationRequired() {
        // Authentication is always needed for requests to the own backend!
        return true;
    }

    @Override
    protected void addAuthenticationHeader() throws AuthRequiredException {
        final MobileShopSession session = MainComponentLocator.getMainComponent(getContext()).getSession();

        // Each known auth type sets its own headers plus Device-Identifier. Any other auth type
        // fails the request before it is sent.
        switch (session.getAuthType()) {
            case TCONNECT:
                addTConnectHeader();
                break;
            case AUTHORIZATION:
                addAuthorizationHeader();
                break;
            case ANONYMOUS:
                addAnonymousHeader();
                break;
            default:
                throw new AuthRequiredException("Authentication required for Endpoint: " + mUrl.getPath());
        }
    }

    protected void addAuthorizationHeader() {
        final MobileShopSession session = MainComponentLocator.getMainComponent(getContext()).getSession();

        // Every authorization header held by the session is added, and repeated names are added
        // rather than replaced.
        for (Authorization authorization : session.getAuthorization()) {
            final AuthorizationHeader authHeader = authorization.getHeader();

            final String httpHeaderName = authHeader.getHttpHeaderName();
            final String httpHeaderValue = authHeader.getHttpHeaderValue();

            mConnection.addRequestProperty(httpHeaderName, httpHeaderValue);
        }
        addDeviceIdentifierHeader();
    }

    protected void addAnonymousHeader() {
        // set header
        mConnection.addRequestProperty("X-RenteRo-Anonymous", "1");
        addDeviceIdentifierHeader();
    }

    protected void addTConnectHeader() {
        final MobileShopSession session = MainComponentLocator.getMainComponent(getContext()).getSession();
        final String accessToken = session.getTConnectAccessToken();

        // set header
        mConnection.addRequestProperty("Authorization", "Bearer " + accessToken);
        addDeviceIdentifierHeader();
    }

    protected void addDeviceIdentifierHeader() {
        // Keeps Device-Identifier to a single value if more than one auth header method runs.
        if (mConnection.getRequestProperties().containsKey("Device-Identifier")) {
            return;
        }
        mConnection.addRequestProperty("Device-Identifier", DeviceId.getHashedDeviceId(getContext()));
    }

    @Override
    protected void handleResponseStatus(BaseHttpResponse response) throws HttpResponseStatusException {
        final MobileShopSession session = MainComponentLocator.getMainComponent(getContext()).getSession();
        final HttpResponseStatus httpResponseStatus = response.getHttpResponseStatus();
        final int statusCode = httpResponseStatus.getStatusCode();

        // 200 and 204 pass. 401 may log out and then throws. 404 passes, so the caller handles it.
        // Anything else throws after trying to read an error dialog from the body.
        switch (statusCode) {
            case HttpResponseStatus.OK:
            case HttpResponseStatus.OK_NO_CONTENT:
                break;
            case HttpResponseStatus.UNAUTHORIZED:
                // Logout happens only with auto-logout enabled on an authenticated, registered
                // session. The exception is thrown either way.
                if (mAutoLogout && session.isCurrentAuthTypeRegistered() && session.isAuthenticated()) {
                    session.logout(true, new LoggingLogoutCallback());
                }
                throw new HttpResponseStatusException(response);
            case HttpResponseStatus.NOT_FOUND:
                // 404 does not throw an exception
                break;
            default:
                final String responseBody = response.getBody();
                if (responseBody != null && !responseBody.isEmpty()) {
                    try {
                        // If the body is not error dialog JSON, the dialog stays null and the
                        // exception below is still thrown.
                        ErrorDialogInfo errorDialogInfo = GsonUtils.getGson().fromJson(
                            responseBody, ErrorDialogInfo.class);
                        httpResponseStatus.setErrorDialog(errorDialogInfo);
                    } catch (JsonParseException e) {
                        // body is not an error dialog
                        LogCat.i(TAG, "handleResponse body: " + response.getBody());
                    }
                }
                throw new HttpResponseStatusException(response);
        }
    }

    @Override
    protected void addRequestSignature() {
        // The date comes from network time, not the device clock. It is set before the signature
        // is computed because the signature reads this header back from the connection.
        long networkTime = MainComponentLocator.getMainComponent(getContext()).getNetworkTimeUtils().getNetworkTime();
        // RENTERO Date format: EEE, dd MMM yyyy HH:mm:ss 'GMT'
        String eosDate;
        synchronized (DATE_FORMAT_RFC_1123) {
            eosDate = DATE_FORMAT_RFC_1123.format(new Date(networkTime));
        }
        mConnection.setRequestProperty(EOS_DATE_KEY, eosDate);
        // A missing body is signed as the empty string.
        if (mRequestBody == null) {
            mRequestBody = "";
        }
        mConnection.setRequestProperty(API_SIGNATURE_KEY, getApiSignatureForRequest(mConnection, mRequestBody));
    }

    // Request Signature Checks
    private static String getApiSignatureForRequest(final HttpURLConnection connection,
        final String body) {
        // The signed string is
        // bodyHash|host|port|path[?query]|X-Eos-Date|Content-Type|Authorization|X-RenteRo-Anonymous|X-EOS-SSO|User-Agent.
        // Missing headers give empty fields, so there are always ten. Both HMACs use the active
        // backend's API key.
        String bodyHash = HashAlgorithms.getHmacSha512(body, BackendManager.getActiveBackend().getAPIKey());

        URL connectionUrl = connection.getURL();
        int port = connectionUrl.getPort();
        // If the request does not contain a port, the default port for the protocol of the url
        // should be used
        if (port == -1) {
            port = connectionUrl.getDefaultPort();
        }

        StringBuilder header = new StringBuilder();
        header.append(bodyHash);
        header.append("|");
        header.append(connection.getURL().getHost());
        header.append("|");
        header.append(port);
        header.append("|");
        // Example: "/a/b?x=1" is signed as "/a/b?x=1", and "/a/b" alone as "/a/b".
        if (connection.getURL().getQuery() != null) {
            header.append(connection.getURL().getPath() + "?" + connection.getURL().getQuery());
        } else {
            header.append(connection.getURL().getPath());
        }
        header.append("|");
        header.append(convertNullToEmptyString(connection.getRequestProperty(EOS_DATE_KEY)));
        header.append("|");
        header.append(convertNullToEmptyString(connection.getRequestProperty(CONTENT_TYPE_KEY)));
        header.append("|");
        header.append(convertNullToEmptyString(connection.getRequestProperty("Authorization")));
        header.append("|");
        header.append(convertNullToEmptyString(connection.getRequestProperty("X-RenteRo-Anonymous")));
        header.append("|");
        header.append(convertNullToEmptyString(connection.getRequestProperty("X-EOS-SSO")));
        header.append("|");
        header.append(convertNullToEmptyString(connection.getRequestProperty("User-Agent")));
        String rawSignatureHeader = header.toString();
        return HashAlgorithms.getHmacSha512(rawSignatureHeader, BackendManager.getActiveBackend().getAPIKey());
    }

    private static String convertNullToEmptyString(String nullOrString) {
        return nullOrString == null ? "" : nullOrString;
    }

    @Override
    protected void checkResponseSignature(BaseHttpResponse response) throws InvalidSignatureException {
        String responseSignature = getApiSignatureForResponse(response);
        String xApiSignatureOfResponse = response.getHeaderByName(API_SIGNATURE_KEY);
        // The comparison ignores letter case. A response without the header compares against null
        // and always throws.
        if (!responseSignature.equalsIgnoreCase(xApiSignatureOfResponse)) {
            throw new InvalidSignatureException("API-Signature "
                + xApiSignatureOfResponse + " of Server response is invalid");
        }
    }

    private static String getApiSignatureForResponse(BaseHttpResponse response) {
        // The response signature covers only the body hash, X-Eos-Date and Content-Type, each
        // separated by "|". A missing date gives an empty field, and a missing Content-Type is
        // signed as application/json.
        String bodyHash = HashAlgorithms.getHmacSha512(response.getBody(), BackendManager.getActiveBackend().getAPIKey());

        StringBuilder header = new StringBuilder();
        header.append(bodyHash);
        header.append("|");
        header.append(convertNullToEmptyString(response.getHeaderByName(EOS_DATE_KEY)));
        header.append("|");
        if (response.getHeaderByName(CONTENT_TYPE_KEY) != null) {
            header.append(response.getHeaderByName(CONTENT_TYPE_KEY));
        } else {
            header.append(CONTENT_TYPE_DEFAULT);
        }
        return HashAlgorithms.getHmacSha512(header.toString(), BackendManager.getActiveBackend().getAPIKey());
    }

    /**
     * Enable/Disable automatic logout.
     *
     * @param auto Set true to enable (default), else false to disable.
     */
    public void setAutoLogout(boolean auto) {
        mAutoLogout = auto;
    }

    /**
     * Set the data for the http request.
     *
     * Depending on the effective method, special treatment for data is involved.
     * It is not recommended to call this method multiple times, as it will override set data.
     *
     * For GET and DELETE: The body is not set.
     * For PUT: Provided data is used as is.
     * For POST: If data was null or was empty (length < 1) an empty JSON object ("{}") is used.
     * In all cases Content-Type and Content-Length are set.
     */
    protected void setData(final String rawData, final String contentType) {

        // Depending on request method, add the parameters/body ...
        if (mConnection.getRequestMethod().equals(RequestMethod.POST.key)) {
            // POST sends "{}" for null or empty data. PUT sends the data as given, null included.
            // GET and DELETE leave the body unset.
            mRequestBody = (rawData == null || rawData.length() == 0) ? "{}" : rawData;
        } else if (mConnection.getRequestMethod().equals(RequestMethod.PUT.key)) {
            mRequestBody = rawData;
        }
        // ... and adapt the request settings.
        mConnection.setRequestProperty(CONTENT_TYPE_KEY, contentType);

        // Content-Length counts bytes in the default charset, UTF-8 on Android. Example: "ü" is
        // one char but two bytes, so the length is 2.
        if (mRequestBody == null) {
            mConnection.setRequestProperty(CONTENT_LENGTH_KEY, "0");
        } else {
            mConnection.setRequestProperty(CONTENT_LENGTH_KEY, String.valueOf(mRequestBody.getBytes().length));
        }
    }
}
