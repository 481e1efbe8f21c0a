/*
 * Sends a GET request and signs it in with HTTP basic auth when a stored htaccess entry matches
 * its URL. addAuthenticationHeader looks up the entry and keeps it in mHtaccessStorageEntry. On a
 * 401, handleResponseStatus reads that field to tell a wrong entry from a missing one. Each case
 * is written to LogCat and stored as a warning log message. No request signature is added, and the
 * response signature is not checked.
 */
package de.rendavia.mticket.request;

import android.content.Context;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.LogMessageRepositoryWrapper;
import de.rendavia.mticket.di.product.MainComponentLocator;
import de.rendavia.mticket.exception.HttpResponseStatusException;
import de.rendavia.mticket.model.log.GelfLogMessage;
import de.rendavia.mticket.model.manifest.SimpleHtaccessStorageEntry;

import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;

/**
 * A GET request, authenticated with a matching htaccess entry if one is stored.
 */
public abstract class GetRequest<T> extends BaseHttpRequest<T> {

    /**
     * Set only by addAuthenticationHeader when at least one entry matches. It stays null
     * otherwise, and logWrongHtaccessStorageEntry uses that null to choose the missing-entry log.
     */
    private SimpleHtaccessStorageEntry mHtaccessStorageEntry;

    public GetRequest(Context context, URL url) {
        super(context, url);
    }

    @Override
    protected void setRequestMethod(HttpURLConnection connection) {
        try {
            connection.setRequestMethod("GET");
        } catch (ProtocolException e) {
            // Should never be thrown, since only valid request methods are given.
            e.printStackTrace();
        }
    }

    @Override
    protected void handleResponseStatus(BaseHttpResponse response) throws HttpResponseStatusException {
        final int statusCode = response.getHttpResponseStatus().getStatusCode();
        // Only 200 returns normally. A 401 is logged and also returns without throwing, so the
        // caller goes on with that response. Every other code, including 204 and 404, throws
        // HttpResponseStatusException carrying the response.
        switch (statusCode) {
            case HttpResponseStatus.OK:
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                logWrongHtaccessStorageEntry();
                break;
            default:
                throw new HttpResponseStatusException(response);
        }
    }

    @Override
    protected void addAuthenticationHeader() {
        // This lookup blocks on the calling thread until the repository returns every entry that
        // matches mUrl.
        List<SimpleHtaccessStorageEntry> htaccessStorageEntries = MainComponentLocator
            .getMainComponent(getContext()).getHtaccessRepository().getAllWithMatchingURLBlocking(mUrl);
        // With several matches only the first is used. With none, no header is sent and the field
        // stays null. Example: username "a" and password "b" give the credential string "a:b".
        if (htaccessStorageEntries.size() >= 1) {
            mHtaccessStorageEntry = htaccessStorageEntries.get(0);
            addBasicAuthenticationHeader(mHtaccessStorageEntry.getUsername() + ":"
                + mHtaccessStorageEntry.getPassword());
        }
    }

    protected void logWrongHtaccessStorageEntry() {
        if (mHtaccessStorageEntry == null) {
            logMissingHtaccessStorageEntry();
        } else {
            LogCat.e("BaseHttpRequest", "logWrongHtaccessStorageEntry() Authentication failed!"
                + " The HtaccessStorageEntry for the host " + mHtaccessStorageEntry.getHost() +
                " seems to be wrong");
            GelfLogMessage logMessage = new GelfLogMessage(GelfLogMessage.LogLevel.LEVEL_WARNING,
                "Wrong HtaccessStorageEntry", getContext());
            // The log message carries host, username and realm, and leaves out the password.
            logMessage.setMessage("Wrong HtaccessStorageEntry for uri " + mUrl.toString() +
                " host=" + mHtaccessStorageEntry.getHost() + ", username= "
                + mHtaccessStorageEntry.getUsername() + ", realm= " + mHtaccessStorageEntry.getRealm());
            LogMessageRepositoryWrapper logMessageRepositoryWrapper =
                new LogMessageRepositoryWrapper(getContext());
            logMessageRepositoryWrapper.insertLogMessage(logMessage);
        }
    }

    /**
     * Reached only from a 401 when no stored entry matched mUrl.
     */
    private void logMissingHtaccessStorageEntry() {
        LogCat.e("BaseHttpRequest", "logMissingHtaccessStorageEntry() Authentication failed! No HtaccessStorage"
                + "Entries available for " + mUrl.toString());
        GelfLogMessage logMessage = new GelfLogMessage(GelfLogMessage.LogLevel.LEVEL_WARNING,
            "Found no HtaccessStorageEntries", getContext());
        logMessage.setMessage("Found no HtaccessStorageEntries for uri " + mUrl.toString());
        LogMessageRepositoryWrapper logMessageRepositoryWrapper =
            new LogMessageRepositoryWrapper(getContext());
        logMessageRepositoryWrapper.insertLogMessage(logMessage);
    }

    @Override
    protected void addRequestSignature() {
        // There is no API-Signature for GET requests
    }

    @Override
    protected void checkResponseSignature(BaseHttpResponse response) {
        // The server's response to a GET request is not signature-checked
    }
}
