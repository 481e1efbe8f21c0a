/*
 * Wraps an HTTP GET so it also carries its tile key and measures how long the request took. After
 * the inherited run finishes, it stores the elapsed time and tells RequestManager that this
 * runnable is done.
 */
package com.ixvatro.common.map.tiles;

import android.os.SystemClock;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.RequestManager;
import com.ixvatro.common.util.MDVLogger;

/**
 * A dedicated {@link HttpGetRequest} for tile download.
 */
public class TileRequest extends HttpGetRequest {

    /**
     * Stays -1 until run has completed.
     */
    private long duration = -1;
    /**
     * Read back by TileDownloader callbacks to find which tile the response belongs to.
     */
    private final String key;

    /**
     * Constructor.
     *
     * @param url The URL to request a tile for.
     */
    public TileRequest(String url, String key, final IHttpListener listener) {
        super(url, listener);
        this.key = key;
    }

    public long getDuration() {
        return duration;
    }

    public String getKey() {
        return key;
    }

    @Override
    public void run() {
        MDVLogger.v("TileRequest", "Starting request for tile " + this.key + "....");
        long start = SystemClock.elapsedRealtime();
        super.run();
        // Measured with elapsedRealtime, so it spans the whole inherited run and is unaffected by
        // wall-clock changes.
        duration = SystemClock.elapsedRealtime() - start;
        MDVLogger.v("TileRequest", "Tile request for " + this.key + " took " + this.duration + "ms.");

        // Called after the timing and logging, once the inherited run has returned.
        RequestManager.getInstance().onRunnableFinished(this);
    }

}
