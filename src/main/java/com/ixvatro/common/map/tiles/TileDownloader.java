/*
 * Turns tile keys into download requests and relays the results to one listener. requestTile skips
 * keys already in flight, formats the URL through the storage formatter, and enqueues a
 * TileRequest on RequestManager with this object as callback. It also records the request id for
 * later cancelling. The response and abort callbacks drop the key from the in-flight list before
 * forwarding, which lets that tile be requested again. tilesForRoute computes the set of tile keys
 * that cover a route at a zoom level.
 */
package com.ixvatro.common.map.tiles;

import android.os.SystemClock;
import android.util.Log;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.HttpRequestManager;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.RequestManager;
import com.ixvatro.common.http.PriorityRunnable;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.RingBuffer;
import com.ixvatro.efa.basic.RoutePoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Downloads map tiles and reports the results to a listener.
 */
public class TileDownloader implements IHttpListener {

    private static final String LOG_TAG = "TileDownloader";
    /**
     * Holds the ids of up to 200 issued requests; abortRunningRequests cancels every id it still
     * contains.
     */
    RingBuffer<Long> requestIDs = new RingBuffer<>(200);
    private IHttpListener listener = null;
    /**
     * Keys enqueued and not yet answered or aborted; used for duplicate checks and for queueSize.
     */
    private final List<String> requestedTiles = Collections.synchronizedList(new ArrayList<String>());
    private ITiletStorageFormatter tileStorageFormatter;

    /**
     * Keys use the "row_column_level" form that the formatters parse, and the TreeSet drops
     * duplicates from overlapping boxes.
     */
    public static Set<String> tilesForRoute(List<RoutePoint> routePoints, MapConfiguration mapConf, int level) {
        long startTime = SystemClock.elapsedRealtime();
        Set<String> result = new TreeSet<String>();

        MapConfiguration.ZoomlevelConfiguration zoomlevel = mapConf.getZoomlevel(level);
        // A level absent from the configuration yields an empty set, not an error.
        if (null == zoomlevel) {
            return result;
        }

        int offScreenPixel = 150;
        // -1 marks that no previous box exists yet, so the gap fill is skipped for the first route
        // point.
        int oldLeftColumn = -1;
        int oldRightColumn = -1;
        int oldLeftRow = -1;
        int oldRightRow = -1;

        for (RoutePoint routePoint : routePoints) {
            /* determine the left/right, upper/lower coordinates of the bounding box around the waypoint */
            double left = routePoint.x - offScreenPixel;
            double right = routePoint.x + offScreenPixel;
            double top = routePoint.y - offScreenPixel;       //ylevels are calculated top to bottom
            double bottom = routePoint.y + offScreenPixel;

            // Subtracting the offset and dividing by the tile size gives the tile index, and the
            // cast truncates. With x 1000, offset 0 and width 256, left 850 maps to column 3 and
            // right 1150 to column 4.
            int leftColumn = (int) ((left - zoomlevel.realOffsetX) / zoomlevel.getRealTileWidth());
            int leftRow = (int) ((top - zoomlevel.realOffsetY) / zoomlevel.getRealTileHeight());
            int rightColumn = (int) ((right - zoomlevel.realOffsetX) / zoomlevel.getRealTileWidth());
            int rightRow = (int) ((bottom - zoomlevel.realOffsetY) / zoomlevel.getRealTileHeight());

            // If we move from one waypoint to the next, there is probably an overlap
            if (leftColumn == oldLeftColumn && leftRow == oldLeftRow && rightColumn == oldRightColumn && rightRow == oldRightRow) {
                // no change, so don't bother
            } else {
                // fill the gap to the previous bounding box if the tiles are not adjacent
                if (oldRightColumn != -1 && oldRightRow != -1) {
                    int from = Math.min(leftColumn, oldRightColumn);
                    int to = Math.max(leftColumn, oldRightColumn);
                    int fromRow = Math.min(leftRow, oldRightRow);
                    int toRow = Math.max(leftRow, oldRightRow);

                    // Fills only when the previous box's right edge and the new left edge are more
                    // than one tile apart. For example, old right column 4 and new left column 8
                    // add every tile in columns 4 to 8 across the rows between them.
                    if (to - from > 1 || toRow - fromRow > 1) {
                        for (int column = from; column <= to; column++) {
                            for (int row = fromRow; row <= toRow; row++) {
                                result.add(row + "_" + column + "_" + level);
                            }
                        }
                    }
                }
                // request tiles from left to right
                for (int column = leftColumn; column <= rightColumn; column++) {
                    for (int row = leftRow; row <= rightRow; row++) {
                        result.add(row + "_" + column + "_" + level);
                    }
                }
            }
            // Updated even when the box is unchanged, so the next point is compared with this one.
            oldLeftColumn = leftColumn;
            oldRightColumn = rightColumn;
            oldLeftRow = leftRow;
            oldRightRow = rightRow;
        }


        Log.d("BENCHMARK", "TileDownloader:tileForRoute took: " + (SystemClock.elapsedRealtime() - startTime) + " #tiles: " + result.size() + " #routePoints:" + routePoints.size());
        return result;
    }


    public TileDownloader(IHttpListener listener, ITiletStorageFormatter tileStorageFormatter) {
        this.tileStorageFormatter = tileStorageFormatter;
        this.listener = listener;
    }

    /**
     * Cancels through HttpRequestManager by id, then clears the pending keys and the
     * RequestManager queue.
     */
    public void abortRunningRequests() {
        Iterator<Long> it = requestIDs.iterator();
        while (it.hasNext()) {
            long id = it.next();
            Log.d(LOG_TAG, "TileDownloader: trying to abort id: " + id);
            HttpRequestManager.getInstance().cancelRequest(id);
        }
        clearQueue();
    }


    /**
     * Forgetting the keys lets the same tiles be requested again later.
     */
    public void clearQueue() {
        requestedTiles.clear();
        RequestManager.getInstance().clearQueue();
    }


    public boolean isRequested(String tileKey) {
        return requestedTiles.contains(tileKey);
    }

    @Override
    public void onAborted(final HttpRequest httpRequest) {
        // Only tile requests are handled; an exception from the listener is logged and not
        // rethrown.
        if (httpRequest instanceof TileRequest) {
            try {
                TileRequest tileRequest = (TileRequest) httpRequest;
                Log.w(LOG_TAG, "onAborted: retCode " +
                        httpRequest.getReturnCode() + " for tile " + tileRequest.getKey());
                // Removing the key lets a later requestTile retry this tile.
                requestedTiles.remove(tileRequest.getKey());
                listener.onAborted(httpRequest);
            } catch (Exception ex) {
                MDVLogger.e(LOG_TAG, ex.getMessage(), ex);

            }
        }
    }

    @Override
    public void onContentUpdate(final HttpRequest httpRequest) {
        // Forwarded for every request type, unlike the other two callbacks.
        listener.onContentUpdate(httpRequest);
    }

    @Override
    public void onResponseReceived(final HttpRequest httpRequest) {
        // Responses that are not TileRequest instances are neither tracked nor forwarded.
        if (httpRequest instanceof TileRequest) {
            final TileRequest tileReq = (TileRequest) httpRequest;
            requestedTiles.remove(tileReq.getKey());
            listener.onResponseReceived(httpRequest);
        }
    }

    /**
     * The number of outstanding requests.
     */
    public int queueSize() {
        return requestedTiles.size();
    }

    /**
     * Requests a tile.
     *
     * @param tileKey  The tile identifier.
     * @param priority The priority of the tile request.
     */
    public void requestTile(
            final String tileKey, final boolean priority) {

        // A key already in flight is logged and ignored, so repeated calls cause one download.
        if (requestedTiles.contains(tileKey)) {
            Log.d(LOG_TAG, "Tile " + tileKey + " already requested.");
        } else {
            final String url = tileStorageFormatter.generateUrl(tileKey);

            Log.d(LOG_TAG, "Tile " + tileKey + " requested.");
            TileRequest tileDownloadRequest =
                    new TileRequest(url, tileKey, this);
            if (priority) {
                tileDownloadRequest.setPriority(PriorityRunnable.PRIORITY_HIGH);
            }
            synchronized (requestIDs) {
                // The id is recorded before enqueueing, so abortRunningRequests can reach the
                // request as soon as it is queued.
                long requestID = tileDownloadRequest.getRequestID();
                requestIDs.add(requestID);
            }
            RequestManager.getInstance().enqueue(tileDownloadRequest, priority);
            // The key is marked as pending only after the request has been handed to
            // RequestManager.
            requestedTiles.add(tileKey);
        }
    }

    /**
     * All route tiles are requested at normal priority, in the sorted order of the key set.
     */
    public void requestTilesForRoute(List<RoutePoint> routePoints, MapConfiguration mapConf, int level) {
        Set<String> tiles = tilesForRoute(routePoints, mapConf, level);
        for (String tile : tiles) {
            requestTile(tile, false);
        }
    }
}
