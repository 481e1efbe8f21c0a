/*
 * Fetches the remote configuration document over HTTP GET and fills a fresh AppConfig by parsing
 * the XML response with RemoteConfigResponseHandler. start marks the request active and sends it
 * with this object as its own HTTP listener, so parsing finishes before the caller's listener
 * hears of it. Both success and abort are forwarded to that listener with this request as the
 * argument, so the caller can then read getRemoteConfig.
 */
package com.ixvatro.common.util.config;

import android.util.Xml;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;

public class RemoteConfigRequest extends HttpGetRequest implements IHttpListener {
    /**
     * Stays null until a response is parsed, so getRemoteConfig returns null before that and after
     * an abort.
     */
    private AppConfig remoteConfig;

    public class RemoteAppConfig extends AppConfig {
        public RemoteAppConfig() {
        }
    }

    public RemoteConfigRequest(String url, IHttpListener listener) {
        super(url, listener);
        this.remoteConfig = null;
    }

    public AppConfig getRemoteConfig() {
        return this.remoteConfig;
    }

    @Override
    public void onAborted(HttpRequest request) {
        MDVLogger.e("RemoteConfig", "Remote config could not be loaded! Code: " + request.getReturnCode());
        if (getHttpListener() != null) {
            getHttpListener().onAborted(this);
        }
    }

    @Override
    public void onContentUpdate(HttpRequest request) {
    }

    @Override
    public void onResponseReceived(HttpRequest request) {
        // A request that is no longer active neither parses the body nor notifies its listener.
        if (!isActive()) {
            return;
        }
        // A new config object is built for each response, so a later response replaces the earlier
        // result instead of merging into it.
        this.remoteConfig = new RemoteAppConfig();
        RemoteConfigResponseHandler responseHandler = new RemoteConfigResponseHandler(this.remoteConfig);
        parseXmlResponse(readStreamToArray(request.getInputStream()), Xml.Encoding.UTF_8, responseHandler);
        if (getHttpListener() != null) {
            getHttpListener().onResponseReceived(this);
        }
    }

    @Override
    public void start() {
        String requestUrl = getUrl();
        setActive(true);
        // This object is passed as the HTTP listener rather than the caller's listener, which is
        // what routes the response through onResponseReceived above.
        HttpRequest.request(requestUrl, false, this);
    }
}
