/*
 * Captures one HTTP reply, meaning its status, headers and body. It is either read from a finished
 * HttpURLConnection, built directly, or synthesized from an exception, so failures travel in the
 * same shape as replies. When the body is set through setBody and the status is not 200, a
 * top-level JSON message field is pulled from the body and stored on the status as the server
 * message. The class is Parcelable, so it can be passed between Android components, and
 * writeToParcel and the Parcel constructor must keep the same field order. Helpers expose the
 * server Date header as epoch time and a loose emptiness test on the body.
 */
package de.rendavia.mticket.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.exception.HttpResponseStatusException;
import de.rendavia.mticket.exception.InvalidSignatureException;
import de.rendavia.mticket.network.HttpHeaderList;
import de.rendavia.mticket.network.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.net.ssl.SSLException;

public class BaseHttpResponse implements Parcelable {

    /**
     * Android uses this to rebuild instances from a Parcel through the private Parcel constructor.
     */
    public static final Creator<BaseHttpResponse> CREATOR = new Creator<BaseHttpResponse>() {
        @Override
        public BaseHttpResponse createFromParcel(Parcel in) {
            return new BaseHttpResponse(in);
        }

        @Override
        public BaseHttpResponse[] newArray(int size) {
            return new BaseHttpResponse[size];
        }
    };
    private static final String TAG = "BaseHttpResponse";
    /**
     * An RFC 1123 style HTTP date, parsed with an English locale so that day and month names match
     * regardless of the device language.
     */
    private static final String DATE_SERVER_PATTERN = "EEE, d MMM yyyy HH:mm:ss z";
    private HttpResponseStatus mStatus;
    private HttpHeaderList mHeaders;
    private String mBody;


    /**
     * Status and headers are read before the body because setBody consults the status code and the
     * Content-Type header.
     */
    public BaseHttpResponse(HttpURLConnection connection) throws IOException {
        setStatus(connection);
        setHeader(connection);

        String body = null;
        InputStream is = null;
        try {
            // Codes below 400 are read from the normal stream and 4xx or 5xx codes from the error
            // stream, because HttpURLConnection throws on getInputStream for those codes.
            if (mStatus.getStatusCode() < 400) {
                is = connection.getInputStream();
            } else {
                is = connection.getErrorStream();
            }

            body = HttpUtils.convertInputStreamToString(is);
        } catch (IOException e) {
            // A read failure is logged and leaves the body null instead of failing construction;
            // the status and headers are still kept.
            LogCat.stackTrace(TAG, e.getClass().getSimpleName() + " while reading input stream. " + e.getMessage(), e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LogCat.stackTrace(TAG, e);
                }
            }
        }

        setBody(body);
    }

    /**
     * Goes through setBody, so a non-200 status still gets its server message extracted; the
     * status passed in must not be null.
     */
    public BaseHttpResponse(HttpResponseStatus status, HttpHeaderList header, String body) {
        mStatus = status;
        mHeaders = header;
        setBody(body);
    }

    public BaseHttpResponse(Throwable throwable) {
        // A status exception already carries a full response, so its status, headers and body are
        // copied as they are, without extracting the message again.
        if (throwable instanceof HttpResponseStatusException) {
            HttpResponseStatusException he = (HttpResponseStatusException) throwable;
            mStatus = he.getBaseHttpResponse().getHttpResponseStatus();
            mHeaders = he.getBaseHttpResponse().getHttpHeaderList();
            mBody = he.getBaseHttpResponse().getBody();
        } else {

            // Other throwables get a synthetic status code chosen by type; for example,
            // SocketTimeoutException and SSLException both map to 3. Headers and body stay null,
            // and the throwable is attached to the status.
            if (throwable instanceof ConnectException) {
                mStatus = new HttpResponseStatus(2);
            } else if (throwable instanceof SocketTimeoutException) {
                mStatus = new HttpResponseStatus(3);
            } else if (throwable instanceof SSLException) {
                mStatus = new HttpResponseStatus(3);
            } else if (throwable instanceof InvalidSignatureException) {
                mStatus = new HttpResponseStatus(5);
            } else if (throwable instanceof UnknownHostException) {
                mStatus = new HttpResponseStatus(0);
            } else {
                mStatus = new HttpResponseStatus(-1);
            }

            mStatus.setException(throwable);
        }
    }

    /**
     * Reads in the exact order writeToParcel writes: status, header bundle, body. The body is
     * assigned directly, so the extraction and logging in setBody do not run again.
     */
    private BaseHttpResponse(Parcel in) {
        mStatus = in.readParcelable(HttpResponseStatus.class.getClassLoader());
        Bundle headers = in.readBundle(getClass().getClassLoader());
        mHeaders = headers != null ? new HttpHeaderList(headers) : null;
        mBody = in.readString();
    }

    private void setStatus(HttpURLConnection connection) throws IOException {
        mStatus = new HttpResponseStatus(connection);
    }

    private void setHeader(HttpURLConnection connection) {
        mHeaders = new HttpHeaderList(connection.getHeaderFields());
    }

    private void setBody(String body) {
        mBody = body;

        // Any status other than exactly 200 is treated as possibly carrying an error message, so
        // 201 and 204 bodies are parsed too; when nothing is found, null is passed to the status.
        if (mStatus.getStatusCode() != HttpURLConnection.HTTP_OK) {
            mStatus.setServerMessage(getErrorMessageFromServer());

            if (mStatus.hasServerMessage()) {
                LogCat.w(TAG, "Server responds with: " + mStatus.getServerMessage());
            }
        }
    }

    /**
     * Parses the server's Date header into epoch milliseconds; a missing header, which throws
     * NullPointerException, or an unparseable value falls back to the device clock read just
     * before.
     */
    public long getServerTime() {
        String headerDate = getHeaderByName("Date");
        long serverTime = System.currentTimeMillis();

        try {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
            SimpleDateFormat format = new SimpleDateFormat(DATE_SERVER_PATTERN, Locale.ENGLISH);
            serverTime = format.parse(headerDate).getTime();
        } catch (IllegalArgumentException | NullPointerException | ParseException e) {
            LogCat.stackTrace(TAG, e.getClass().getSimpleName() + " in getServerTimeOffset: " + e.getMessage(), e);
        }

        return serverTime;
    }

    public String getBody() {
        return mBody;
    }

    public boolean isBodyEmpty() {
        // Treats null, the empty string and the literal texts {} and [] as empty; whitespace
        // variants such as { } count as non-empty.
        return mBody == null
                || mBody.length() == 0
                || mBody.equals("{}")
                || mBody.equals("[]");
    }

    public HttpResponseStatus getHttpResponseStatus() {
        return mStatus;
    }

    public String getHeaderByName(String name) {
        // Null when no headers were recorded, as in a response built from a non-status exception,
        // and also when the name is absent.
        if (mHeaders == null) {
            return null;
        }

        if (mHeaders.contains(name)) {
            return mHeaders.get(name);
        }

        return null;
    }

    public HttpHeaderList getHttpHeaderList() {
        return mHeaders;
    }

    /**
     * Returns the string value of a top-level message field only for a non-empty body whose
     * Content-Type starts with application/json, so a value with a charset suffix also matches.
     * For {"message":"Invalid ticket"} it returns Invalid ticket; a numeric or object message, an
     * array root or malformed JSON gives null.
     */
    private String getErrorMessageFromServer() {
        String contentType = getHeaderByName("Content-Type");
        String errorMessage = null;

        if (mBody != null && mBody.length() > 0) {
            if (contentType != null && contentType.startsWith("application/json")) {
                try {
                    JsonElement root = new JsonParser().parse(mBody);
                    JsonObject object;

                    if (root.isJsonObject()) {
                        object = root.getAsJsonObject();

                        if (object.has("message")) {
                            JsonElement element = object.get("message");

                            if (element.isJsonPrimitive()) {
                                JsonPrimitive primitive = element.getAsJsonPrimitive();

                                if (primitive.isString())
                                    errorMessage = primitive.getAsString();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any parse failure is logged and swallowed, so a malformed error body cannot
                    // abort response construction.
                    LogCat.stackTrace(TAG, "getErrorMessageFromServer() parsing of json body failed", e);
                }
            }
        }

        return errorMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match the Parcel constructor; headers are written as a Bundle or as null,
        // and a null bundle reads back as null headers.
        out.writeParcelable(mStatus, 0);
        out.writeBundle(mHeaders != null ? mHeaders.getAsBundle() : null);
        out.writeString(mBody);
    }
}
