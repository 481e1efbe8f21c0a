/*
 * Holds the outcome of an HTTP call: the status code and message, an optional server message, a
 * transient cause and an optional error dialog. Codes are either real HTTP codes or small app
 * codes, for failures where no HTTP status line was read. Instances move between components as a
 * Parcel, where the cause is written too. They also move as JSON through the shared Gson instance,
 * where the transient cause is left out. The has* checks guard the optional parts for callers and
 * for toString.
 */
package de.rendavia.mticket.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.error.ErrorDialogInfo;

import java.io.IOException;
import java.net.HttpURLConnection;

public class HttpResponseStatus implements Parcelable {

    private static final String TAG = HttpResponseStatus.class.getSimpleName();

    public static final int OK = HttpURLConnection.HTTP_OK;
    public static final int OK_NO_CONTENT = HttpURLConnection.HTTP_NO_CONTENT;
    public static final int INTERNAL_SERVER_ERROR = HttpURLConnection.HTTP_INTERNAL_ERROR;
    public static final int FORBIDDEN = HttpURLConnection.HTTP_FORBIDDEN;
    public static final int UNAUTHORIZED = HttpURLConnection.HTTP_UNAUTHORIZED;
    public static final int NOT_FOUND = HttpURLConnection.HTTP_NOT_FOUND;
    public static final int BAD_REQUEST = HttpURLConnection.HTTP_BAD_REQUEST;
    /**
     * These are literal numbers rather than HttpURLConnection constants. 503 has the same value as
     * HttpURLConnection.HTTP_UNAVAILABLE.
     */
    public static final int SYSTEM_MAINTENANCE = 503;
    public static final int OUTDATED_APP_VERSION = 409;
    public static final int OUTDATED_OS_VERSION = 410;

    // Custom statuses from the APP
    public static final int UNKNOWN_ERROR = -1;
    /**
     * App codes lie below 100, so they never collide with a code from a real HTTP status line.
     */
    public static final int NO_USER_LOGGED_IN = -2;
    public static final int NETWORK_UNREACHABLE = 0;
    @Deprecated
    public static final int NETWORK_NO_HTTP_RESPONSE = 1;
    public static final int NETWORK_CONNECTION_TIMEOUT = 2;
    public static final int NETWORK_SOCKET_TIMEOUT = 3;
    public static final int NETWORK_NO_INTERNET = 4;
    public static final int INVALID_SIGNATURE = 5;

    private int status_code;
    private String status_code_msg = "";
    private String server_message = "";
    /**
     * transient keeps the cause out of Gson output, but writeToParcel still writes it on purpose.
     */
    private transient Throwable exception;
    private ErrorDialogInfo mErrorDialog;

    /**
     * The default is UNKNOWN_ERROR (-1), not 0, because 0 already means NETWORK_UNREACHABLE.
     */
    public HttpResponseStatus() {
        setStatusCode(UNKNOWN_ERROR);
    }

    public HttpResponseStatus(int statusCode) {
        setStatusCode(statusCode);
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Changing one side without
     * the other garbles every later field.
     */
    private HttpResponseStatus(final Parcel parcel) {
        this.status_code = parcel.readInt();
        this.status_code_msg = parcel.readString();
        this.server_message = parcel.readString();
        this.exception = (Throwable) parcel.readSerializable();
        this.mErrorDialog = parcel.readParcelable(ErrorDialogInfo.class.getClassLoader());
    }

    /**
     * getResponseCode connects if needed and throws IOException on failure. It returns -1 when no
     * valid status line is found, which here reads as UNKNOWN_ERROR. The message may be null,
     * which replaces the "" default.
     */
    public HttpResponseStatus(HttpURLConnection urlConnection) throws IOException {
        setStatusCode(urlConnection.getResponseCode());
        setStatusCodeMessage(urlConnection.getResponseMessage());
    }

    public int getStatusCode() {
        return status_code;
    }

    public void setStatusCode(int status_code) {
        this.status_code = status_code;
    }

    public String getStatusCodeMessage() {
        return status_code_msg;
    }

    public void setStatusCodeMessage(String status_code_msg) {
        this.status_code_msg = status_code_msg;
    }

    public boolean hasServerMessage() {
        // isGraphic needs at least one visible character, so " " counts as having no server
        // message.
        return server_message != null && TextUtils.isGraphic(server_message);
    }

    public String getServerMessage() {
        return server_message;
    }

    public void setServerMessage(String server_message) {
        this.server_message = server_message;
    }

    public boolean hasException() {
        return exception != null;
    }

    public void setException(Throwable e) {
        this.exception = e;
    }

    public Throwable getException() {
        return exception;
    }

    public boolean hasExceptionMessage() {
        return hasException() && exception.getMessage() != null
            && TextUtils.isGraphic(exception.getMessage());
    }

    /**
     * Returns null both with no cause and with a cause that has no message; use
     * hasExceptionMessage to tell these apart.
     */
    public String getExceptionMessage() {
        return (exception != null) ? exception.getMessage() : null;
    }

    public void setErrorDialog(final ErrorDialogInfo errorDialog) {
        this.mErrorDialog = errorDialog;
    }

    public ErrorDialogInfo getErrorDialogInfo() {
        return mErrorDialog;
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public String toString() {
        // Example: 404 with "Not Found" and no server message or cause gives
        // "HttpResponseStatus{status_code = 404, status_code_msg = Not Found}".
        String str = "HttpResponseStatus{status_code = " + status_code;
        str += ", status_code_msg = " + status_code_msg;
        if (hasServerMessage()) {
            str += ", server_message = " + server_message;
        }
        if (hasException()) {
            str += ", exception = " + exception.getClass().getSimpleName() + ": " + exception.getMessage();
        }
        return str + "}";
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int i) {
        parcel.writeInt(this.status_code);
        parcel.writeString(this.status_code_msg);
        parcel.writeString(this.server_message);
        // Throwable is Serializable, but writeSerializable throws a RuntimeException if the cause
        // refers to anything that cannot be serialized.
        parcel.writeSerializable(this.exception);
        parcel.writeParcelable(this.mErrorDialog, i);
    }

    public static final Parcelable.Creator<HttpResponseStatus> CREATOR
            = new Parcelable.Creator<HttpResponseStatus>() {

        @Override
        public HttpResponseStatus createFromParcel(final Parcel inP) {
            return new HttpResponseStatus(inP);
        }

        @Override
        public HttpResponseStatus[] newArray(final int size) {
            return new HttpResponseStatus[size];
        }
    };

    /**
     * Translates a status object to a json string.
     *
     * @param status The HttpResponseStatus.
     * @return String The json string.
     */
    public static String toJson(final HttpResponseStatus status) {
        // The whole object goes through the shared Gson instance, the error dialog included; the
        // cause (transient) stays out, as Gson can't reach into a Throwable's fields.
        return GsonUtils.getGson().toJson(status, HttpResponseStatus.class);
    }

    /**
     * Translates a json string to a HttpResponseStatus object.
     *
     * @param statusString A json string of an HttpResponseStatus.
     * @return A HttpResponseStatus object.
     */
    public static HttpResponseStatus fromJson(final String statusString) {
        // Gson builds the object through the no-arg constructor. A JSON without status_code
        // therefore yields UNKNOWN_ERROR, and missing messages stay "".
        return GsonUtils.getGson().fromJson(statusString, HttpResponseStatus.class);
    }

}
