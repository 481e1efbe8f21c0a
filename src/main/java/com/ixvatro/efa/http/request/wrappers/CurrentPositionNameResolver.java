/*
 * Looks up a name for a coordinate by sending a stop-finder request limited to one result and
 * reporting the outcome to an ICurrentPositionNameResolverListener. resolveName skips calls that
 * come sooner than updateInterval after the last request. It aborts any request still running
 * before it starts a new one, so only the newest position is resolved. stop() aborts without
 * starting another. The inner Listener turns a finished request into one Odv, falling back to the
 * localized unknown-point name when no match came back.
 */
package com.ixvatro.efa.http.request.wrappers;

import android.util.Log;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.point.StopFinderRequest;

public class CurrentPositionNameResolver {
    private long updateInterval;
    StopFinderRequest runningRequest = null;

    String mapName = null;

    /**
     * -1 makes the first call pass the interval check.
     */
    private long lastRequestTimestamp = -1;

    ICurrentPositionNameResolverListener listener;

    /**
     * Used to resolve the geographic name near a certain position. Waits at least
     * <code>updateInterval</code> milliseconds before starting another
     * request for resolving the name of an position.
     *
     * @param updateInterval Minimal time in milliseconds between sending a new request to resolve the name.
     */
    public CurrentPositionNameResolver(long updateInterval,ICurrentPositionNameResolverListener listener) {
        this.setUpdateInterval(updateInterval);
        this.mapName = AppConfig.getInstance().Map_Name;
        this.listener=listener;
    }

    /**
     * The same as <code>CurrentPositionNameResolver(0, listener)</code>
     */
    public CurrentPositionNameResolver(ICurrentPositionNameResolverListener listener) {
        this(0, listener);
    }

    public long getUpdateInterval() {
        return updateInterval;
    }

    public void resolveName(Odv position) {
        // With interval 5000, last request at 10000 and now 12000, 2000 < 5000, so the call
        // returns before any abort or request.
        if (System.currentTimeMillis() - lastRequestTimestamp < this.getUpdateInterval()) {
            return;
        }

        if (this.runningRequest != null) {
            // a request is already being done, abort
            this.runningRequest.abort();
            this.runningRequest = null;
        }

        Log.d("CurrentPositionNameResolver", "Resolving name for " + position.toString());

        this.runningRequest = new StopFinderRequest(position.getCoordX(), position.getCoordY(), position.getLevel(), mapName,
                true, new Listener());
        // One result is enough because only the first match is reported.
        this.runningRequest.setMaxNumberOfResults(1);
        this.runningRequest.getAdditionalParameters().put("convertPOIsITKernel2LocationServer", "1");
        this.runningRequest.start();
        // Set after start, so the interval counts from when the last request was sent, not when it
        // finished.
        this.lastRequestTimestamp = System.currentTimeMillis();
    }

    public void setUpdateInterval(long updateInterval) {
        this.updateInterval = updateInterval;
    }

    public void stop() {
        if (this.runningRequest != null) {
            this.runningRequest.abort();
            this.runningRequest = null;
        }
    }

    class Listener implements IHttpListener {

        @Override
        public void onAborted(HttpRequest httpRequest) {
            listener.onAborted(httpRequest);
        }

        @Override
        public void onContentUpdate(HttpRequest httpRequest) {
        }

        @Override
        public void onResponseReceived(HttpRequest httpRequest) {
            // The fallback Odv carries only the unknown-point name when the request found nothing.
            Odv ret = new Odv();
            ret.setName(ContextProvider.getInstance().getContext().getString(R.string.unknown_point));

            StopFinderRequest sf = (StopFinderRequest) httpRequest;
            if (sf.getPossibleMatches() != null && sf.getPossibleMatches().size() > 0) {
                ret = sf.getPossibleMatches().get(0);
            }
            listener.onResult(ret);
        }
    }
}
