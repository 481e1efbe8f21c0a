/*
 * Serves map tile bitmaps for one layer by checking an in-memory provider, then a per-manager file
 * provider, then an optional shared file provider, and only then reading the tile from app assets
 * or asking a TileDownloader to fetch it. Downloaded bytes come back through the IHttpListener
 * callbacks, are decoded in registerTile, stored in the caches, and the layer is told to repaint.
 * An asynchronous path queues WorkerRunnable tasks on a thread pool, and the pending keys and
 * futures it records let clearQueue cancel them. Scaled preview tiles are also built from an
 * adjacent zoom level's memory tiles. Offline zoom-level ZIP archives are downloaded or deleted
 * one level at a time and recorded in app preferences as "saved_zoomlevel" plus the level.
 * setContext must be called before asset loading or offline downloads, because no constructor sets
 * the context.
 */
package com.ixvatro.common.map.tiles;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.map.layer.ILayer;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.TiledLayer;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.ZIPFetcher;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.ICache;
import com.ixvatro.common.util.storage.LinkedCache;
import com.ixvatro.common.util.storage.MapTilesCache;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Acts as the HTTP listener of its own TileDownloader, so finished and aborted tile requests
 * arrive in onResponseReceived and onAborted.
 */
public class TileManager implements IHttpListener {

    /**
     * While false, getTile returns null and registerTile skips the memory cache but still writes
     * the file cache.
     */
    private boolean isActive = true;
    /**
     * Keyed by target tile key and filled only by generateTilePreviews, which clears it before
     * each run; reset also clears it.
     */
    private final HashMap<String, Bitmap> previewTiles = new HashMap<>();
    /**
     * When null, the first offline download reads the base URL from the configured redirect URL.
     */
    private String offlineMapBaseUrl = AppConfig.getInstance().Map_Offline_BaseUrl;
    /**
     * Sizes the pool in the seven-argument constructor, e.g. 4 cores give 8 core and 8 maximum
     * threads.
     */
    public static final int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    /**
     * Holds at most 100 waiting tasks; with the executor's default abort policy a submit beyond
     * that, with all threads busy, throws, which loadTileAsynchronously catches.
     */
    final ArrayBlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<>(100);
    ThreadPoolExecutor threadPool = null;
    /**
     * Checked before each zoom level starts and on every progress update; nothing here sets it
     * back to false.
     */
    private boolean abortMapTileDownload = false;
    private boolean abortMapTileDeletion = false;
/**
 * Created only if benchmarkingEnabled is true while a constructor runs; getTile appends entries
 * such as "[F/3]" and onResponseReceived appends "W[duration]" per key.
 */
Map<String, String> benchmark = null;
boolean benchmarkingEnabled = false;

    private Context context = null;

    // caches tiles in memory
    private final TileMemoryProvider memoryTileProvider;

    // caches tile files
    private TileFileSystemProvider fileTileProvider = null;

    // in case the tiles are read from the assets instead of a server
    private boolean isStoredLocally = false;
    /**
     * Keys whose asset read is in progress; a key is removed only after a successful read, so a
     * key whose asset fails to open stays here and blocks later attempts until clearQueue.
     */
    private final List<String> requestedLocalTiles = Collections.synchronizedList(new ArrayList<String>());

    // global cache tile files
    private TileFileSystemProvider sharedFileTileProvider = null;

    // this is how we abstract a URL to a tile
    private ITiletStorageFormatter tileStorageFormatter;

    // downloads the tiles from their source
    TileDownloader tileDownloader = null;

    /**
     * Time of the latest registration per key, read by ageOfTile.
     */
    Map<String, Long> registerTimestamps = Collections.synchronizedMap(new HashMap<String, Long>());
    /**
     * Keys queued or running in a WorkerRunnable; used with tileDownloader.isRequested to avoid
     * loading the same tile twice.
     */
    Set<String> asynchronouslyRequestedTiles = Collections.synchronizedSet(new HashSet<String>());

    AtomicInteger numberOfAsyncTasks = new AtomicInteger(0);

    // the layer that the tiles belong to
    private final ILayer myLayer;

    /**
     * Lets clearQueue cancel queued work; iteration over a synchronized map still needs an
     * explicit lock on it, hence the synchronized blocks.
     */
    private final Map<Runnable, Future> futures = Collections.synchronizedMap(new HashMap<Runnable, Future>());

    /**
     * Counts onAborted calls per key; at 3 the asynchronous path stops trying, and a successful
     * response removes the entry.
     */
    private final HashMap<String, Integer> tilesWith404Error = new HashMap<>();

    /**
     * Registers the global map tile cache with the storage manager if needed, then empties it on
     * an AsyncTask background thread so the caller is not blocked by file deletion.
     */
    public static void clearMapTileCache() {
        MapTilesCache tileCache;
        if (!ExternalStorageManager.getInstance().isCacheRegistered(MapTilesCache.class)) {
            // cache is not registered yet
            tileCache = new MapTilesCache();
            ExternalStorageManager.getInstance().initCache(tileCache);
        } else {
            tileCache = (MapTilesCache) ExternalStorageManager.getInstance().getCache(MapTilesCache.class);
        }
        // A final copy is needed so the anonymous task can capture it.
        final MapTilesCache cache = tileCache;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                cache.forceCleanCache();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

            }
        }.execute();
    }

    /**
     * Uses cache tag "map", which matches none of the OSM or map broker tags, so the MDV formatter
     * is chosen, and no shared provider is added.
     */
    public TileManager(Context context, String baseUrl, String servletName, final ILayer layer) {
        this(context, baseUrl, servletName, layer, false,"map");
    }

    /**
     * Delegates with addMDVstorage true, so the per-manager file provider is always created on
     * this path.
     */
    public TileManager(Context context, String baseUrl, String servletName, final ILayer layer, boolean addFileTileProvider,String cacheTag) {
        this(context,baseUrl,servletName,layer,addFileTileProvider,cacheTag,true);
    }

    /**
     * Builds a manager around a given cache; the MDV formatter is always used, and the shared
     * provider, when requested, wraps the same cache as the per-manager one.
     */
    public TileManager(Context pContext, String pBaseUrl, String pServletName, final ILayer layer, boolean addFileTileProvider, ICache cache) {
        // Two core threads; extra threads up to 4 start only once the 100-slot queue is full, and
        // idle extra threads end after 30 seconds.
        threadPool = new ThreadPoolExecutor(2, 4, 30, TimeUnit.SECONDS, workQueue);
        this.tileStorageFormatter = new MdvTileStorageFormatter(pBaseUrl, 100, pServletName);
        this.myLayer = layer;

        // Any base URL without an http: or https: prefix, e.g. "tiles/", is treated as an asset
        // folder, and missing tiles are read from assets instead of the network.
        if (pBaseUrl.startsWith("http:") || pBaseUrl.startsWith("https:")) {
            isStoredLocally = false;
        } else {
            isStoredLocally = true;
        }

        memoryTileProvider = new TileMemoryProvider();

        fileTileProvider = new TileFileSystemProvider(pContext, cache);
        // Logs the benchmark map every 10 seconds, starting immediately.
        if (benchmarkingEnabled) {
            benchmark = new ConcurrentHashMap<>();
            Timer t = new Timer();
            final TileManager tm = this;
            t.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    MDVLogger.d("BENCHMARK",tm.benchmark.toString());
                }
            }, 0, 10000);
        }
        // Passes this manager as the listener, so request results come back through
        // onResponseReceived and onAborted.
        tileDownloader = new TileDownloader(this, this.tileStorageFormatter);
        if (addFileTileProvider)
            this.sharedFileTileProvider = new TileFileSystemProvider(pContext, cache);
    }

    /**
     * The cache tag picks the URL formatter, compared case-insensitively: "OSM" gives the OSM
     * formatter, "osm_inverse" the inverse one, "it_los" or "it_los_mrcv" the map broker one, and
     * any other tag the MDV formatter with formatIdentifier.
     */
    public TileManager(Context context, String baseUrl, String formatIdentifier, final ILayer layer, boolean addFileTileProvider, String cacheTag, boolean addMDVstorage) {
        threadPool = new ThreadPoolExecutor(NUMBER_OF_CORES * 2, NUMBER_OF_CORES * 2, 30, TimeUnit.SECONDS, workQueue);
        if(cacheTag.equalsIgnoreCase("osm")){//OSMRAW
            tileStorageFormatter = new OSMTileStorageFormatter(baseUrl);
        }else if(cacheTag.equalsIgnoreCase("osm_inverse")){
            tileStorageFormatter = new OSMInverseTileStorageFormatter(baseUrl);
        }else if(cacheTag.equalsIgnoreCase("it_los")||cacheTag.equalsIgnoreCase("it_los_mrcv")) {
            tileStorageFormatter = new MapBrokerTileStorageFormatter(baseUrl);
        } else {
            this.tileStorageFormatter = new MdvTileStorageFormatter(baseUrl, 100, formatIdentifier);
        }
        this.myLayer = layer;

        if (baseUrl.startsWith("http:") || baseUrl.startsWith("https:")) {
            isStoredLocally = false;
        } else {
            isStoredLocally = true;
        }

        memoryTileProvider = new TileMemoryProvider();

        // With addMDVstorage false this provider stays null, so lookups go straight to the shared
        // provider or the source.
        if (addMDVstorage)
            fileTileProvider = new TileFileSystemProvider(context, false, cacheTag);
        if (benchmarkingEnabled) {
            benchmark = new ConcurrentHashMap<>();
            Timer t = new Timer();
            final TileManager tm = this;
            t.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    MDVLogger.d("BENCHMARK",tm.benchmark.toString());
                }
            }, 0, 10000);
        }
        tileDownloader = new TileDownloader(this, this.tileStorageFormatter);
        if (addFileTileProvider)
            this.sharedFileTileProvider = new TileFileSystemProvider(context, addFileTileProvider, cacheTag);
    }

    /**
     * Drops all pending work: asset and asynchronous dedup sets, the downloader's queue, and every
     * tracked future, cancelled with interruption. Running workers also remove themselves from
     * futures, so the map is locked during the cancel loop.
     */
    public void clearQueue() {
        MDVLogger.v("TileManager","CLEARQUEUE: BEGIN: ThreadPool active tasks: " + workQueue.size() + " threads: " + threadPool.getActiveCount() + " completed tasks " + threadPool.getCompletedTaskCount());
        requestedLocalTiles.clear();

        asynchronouslyRequestedTiles.clear();
        tileDownloader.clearQueue();

        synchronized (futures) {
            for (Map.Entry<Runnable, Future> futureEntry : futures.entrySet()) {
                futureEntry.getValue().cancel(true);
            }
            futures.clear();
        }
        MDVLogger.v("TileManager","CLEARQUEUE END queue size: " + workQueue.size() + " ThreadPool taskcount: " + threadPool.getTaskCount() + " threads: " + threadPool.getActiveCount() + " completed tasks " + threadPool.getCompletedTaskCount());
    }

    /**
     * Delegates to whichever file providers exist.
     */
    public void removeCaches() {
        if (fileTileProvider != null)
            this.fileTileProvider.removeCaches();
        if (sharedFileTileProvider != null)
            this.sharedFileTileProvider.removeCaches();
    }

    /**
     * Clears memory tiles and previews; also used as the recovery step after an OutOfMemoryError.
     */
    public void reset() {
        memoryTileProvider.clear();
        previewTiles.clear();
    }

    /**
     * Returns the tile only if memory or a file cache already holds it; a miss starts a load and
     * returns null. With assets, loadLocalTile runs on the calling thread and registers the tile,
     * but this call still returns null, so the next call finds it in memory. File hits are copied
     * into memory. The benchmark letters are M, F, S and W for memory, file, shared and fetch.
     */
    public Bitmap getTile(String tileKey, boolean allowRequest) {

        if (!isActive)
            return null;

        long begin = SystemClock.elapsedRealtime();
        Bitmap tile = memoryTileProvider.getTile(tileKey);
        String website = "";
        if (tile != null)
            website = "M";
        if (tile == null) {
            // not yet in memory, now check if the tile is in the file cache
            if (this.fileTileProvider != null) {
                tile = this.fileTileProvider.getTile(tileKey);
                if (tile != null) {
                    // take it into the memory cache, so we don't have to do this step again
                    this.memoryTileProvider.updateTile(tileKey, tile);
                    website = "F";
                }
            }
        }
        if (tile == null) {
            // not in the file system either, now check if the tile is in the global file cache
            if (this.sharedFileTileProvider != null) {
                tile = this.sharedFileTileProvider.getTile(tileKey);
                if (tile != null) {
                    // take it into the memory cache, so we don't have to do this step again
                    this.memoryTileProvider.updateTile(tileKey, tile);
                    website = "S";
                }
            }
        }
        if (tile == null) {
            // still not found, read it from the assets if the tiles are stored locally
            if (isStoredLocally) {
                this.loadLocalTile(tileKey);
            } else {
                // the tile is neither in memory, the file cache, nor on local storage, so we do a request on
                // the server
                this.requestTile(tileKey);
            }
            website = "W";
        }
        if (this.benchmarkingEnabled) {
            long end = SystemClock.elapsedRealtime();
            long duration = end-begin;
            String bench = benchmark.get(tileKey);
            if (bench == null) bench = "";
            StringBuffer buffer = new StringBuffer(bench);
            buffer.append("[").append(website).append("/").append(duration).append("]");
            benchmark.put(tileKey, buffer.toString());
        }
        return tile;
    }


    /**
     * Never blocks on file or network: returns the memory tile, or null after queueing a
     * background load. Any exception is swallowed and whatever was found so far is returned.
     */
    public Bitmap getTileAsynchronously(String tileKey, boolean localOnly){
        Bitmap tile = null;
        try {
            tile = memoryTileProvider.getTile(tileKey);
            // not in memory, load it in the background
            if(tile==null){
                loadTileAsynchronously(tileKey, localOnly);

             }
           } catch (Exception e) {

        }
        return tile;
    }

    /**
     * Queues a WorkerRunnable unless the key is already pending here or in the downloader, or has
     * 3 or more recorded aborts. The failure count is cleared only by onResponseReceived, which
     * the synchronous getTile path can still trigger because it does not check this map.
     */
    protected void loadTileAsynchronously(String tileKey, boolean localOnly) {
        if (asynchronouslyRequestedTiles.contains(tileKey) || tileDownloader.isRequested(tileKey))
            return;

        // don't load it again if we already tried sufficiently often
        if (tilesWith404Error.containsKey(tileKey)) {
            int numFailures = tilesWith404Error.get(tileKey);
            if (numFailures >= 3)
                return;
        }

        // register the asynchronous request, so we don't do it twice
        asynchronouslyRequestedTiles.add(tileKey);
        WorkerRunnable command = new WorkerRunnable(tileKey, localOnly);


        try {
            // Submission can be rejected when the queue holds 100 tasks and all threads are busy;
            // the catch removes the key so it can be requested again later.
            Future futureTask = threadPool.submit(command);
            synchronized (futures) {
                futures.put(command, futureTask);
            }
        } catch(Exception ex){
            asynchronouslyRequestedTiles.remove(tileKey);
            MDVLogger.e("TileManager", "Exception caught. " + ex.getLocalizedMessage(), ex);
        }

        MDVLogger.v("TileManager","ThreadPool active tasks: " + workQueue.size() + " threads: " + threadPool.getActiveCount() + " completed tasks " + threadPool.getCompletedTaskCount() + " futures: " + futures.size());
    }

    /**
     * Builds temporary bitmaps for the visible tiles of the target zoom level by scaling the
     * source level's memory tiles into them, for levels at most one step apart.
     * getPixelToWorldFactor is used as pixels per world unit. With source 0.5 and target 1.0 the
     * correction is 0.5, so the source area is half the screen size in pixels and each 256-pixel
     * source tile is drawn 512 pixels wide.
     */
    public void generateTilePreviews(Odv centralCoords, MapConfiguration.ZoomlevelConfiguration sourceConfig, MapConfiguration.ZoomlevelConfiguration targetConfig, float scaleFactor, int mapScreenSizeWidth, int mapScreenSizeHeight) {
        if (sourceConfig == null)
            return;

        int sizeDiff = Math.abs((sourceConfig.zoomlevelIndex - targetConfig.zoomlevelIndex));
        if (sizeDiff > 1)
            return;

        // we need a mapping from pixel width to world coordinates
        // later a mapping from world coordinates to pixels of the target zoom factor width

        this.previewTiles.clear();

        double pixelWorldX = sourceConfig.getPixelToWorldFactorX();
        double pixelTargetWorldX = targetConfig.getPixelToWorldFactorX();

        // The X ratio is also used for the vertical sizes below.
        double targetCorrectionX = pixelWorldX / pixelTargetWorldX;

        Rect visibleTargetTilesRect = new Rect();
        Rect visibleSourceTilesRect = new Rect();
        // The screen is measured in source pixels, e.g. 1000 pixels times 0.5 gives 500.
        TiledLayer.calculateDisplayedTiles(visibleSourceTilesRect, centralCoords, (int) (mapScreenSizeWidth * targetCorrectionX), (int) (mapScreenSizeHeight * targetCorrectionX), sourceConfig);

        // now the target tiles positions
        TiledLayer.calculateDisplayedTiles(visibleTargetTilesRect, centralCoords, mapScreenSizeWidth, mapScreenSizeHeight, targetConfig);

        // we know the top left position of the map in real world coordinates
        double tlx = visibleTargetTilesRect.left * targetConfig.tilePixelWidth / targetConfig.getPixelToWorldFactorX();
        // Tile index times tile pixel size divided by pixels per world unit gives world units,
        // e.g. row 10, 256 pixels and factor 0.5 give 5120, before the offset is added.
        double tly = visibleTargetTilesRect.top * targetConfig.tilePixelHeight / targetConfig.getPixelToWorldFactorY();

        tlx += targetConfig.realOffsetX;
        tly += targetConfig.realOffsetY;

        // The tile bounds are inclusive, so left 3 and right 5 give 3 tiles.
        int numberOfHorizontalTiles = visibleTargetTilesRect.right - visibleTargetTilesRect.left + 1;
        int numberOfVerticalTiles = visibleTargetTilesRect.bottom - visibleTargetTilesRect.top + 1;

        // Size of one source tile once drawn in target pixels, e.g. 256 / 0.5 = 512.
        int targetTilePixelWidth = (int) (sourceConfig.tilePixelWidth / targetCorrectionX);
        int targetTilePixelHeight = (int) (sourceConfig.tilePixelHeight / targetCorrectionX);

        Rect requiredSourceTiles = new Rect(); // rectangle of source tiles that we need to fill the target tile. Coordinates are tiles in source data

        Paint borderPaint = new Paint();
        borderPaint.setColor(0xFFFF00FF);
        borderPaint.setStyle(Paint.Style.STROKE);

        for (int xx = 0; xx < numberOfHorizontalTiles; ++xx) {
            for (int yy = 0; yy < numberOfVerticalTiles; ++yy) {
                // Tile keys are "row_column_zoomlevelIndex"; source keys below use the same
                // format.
                String strPreviewTileKey = (visibleTargetTilesRect.top + yy) + "_" + (visibleTargetTilesRect.left + xx) + "_" + (targetConfig.zoomlevelIndex);

                // the real tile is already in the memory cache, no preview needed
                if (this.memoryTileProvider.hasTile(strPreviewTileKey)) {
                    continue;
                }

                // create the preview if we have at least one of the required source tiles in the cache

                Bitmap newPreview = null;
                // A failed allocation clears memory tiles and previews, so this tile is skipped
                // and later tiles find no source tiles to draw.
                try {
                    newPreview = Bitmap.createBitmap(targetConfig.tilePixelWidth, targetConfig.tilePixelHeight, Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError e) {
                    MDVLogger.e("TileManager", "TilePreviews out of memory, resetting...");
                    reset();
                }
                if (newPreview != null) {

                    final Canvas newPreviewCanvas = new Canvas(newPreview);
                    final Paint newTilePaint = null;

                    // The colour has zero alpha, so areas no source tile covers stay transparent.
                    newPreviewCanvas.drawColor(0x00FF00FF);
                    // World coordinates of this preview tile's upper left corner; its centre is
                    // used to find the source tiles beneath it.
                    double newPreviewTileLeft = xx * targetConfig.getRealTileWidth() + tlx; // upper left corner of new preview tile in world coordinates
                    double newPreviewTileTop = yy * targetConfig.getRealTileHeight() + tly;
                    Odv centerOdv = new Odv();
                    centerOdv.setCoordX(newPreviewTileLeft + targetConfig.getRealTileWidth() / 2.0);
                    centerOdv.setCoordY(newPreviewTileTop + targetConfig.getRealTileHeight() / 2.0);


                    // This target tile's size in source pixels, e.g. 256 * 0.5 = 128, gives the
                    // source tile range around the centre.
                    int sizeThisWayX = (int)(targetConfig.tilePixelWidth * targetCorrectionX);
                    int sizeThisWayY = (int)(targetConfig.tilePixelHeight * targetCorrectionX);

                    TiledLayer.calculateDisplayedTiles(requiredSourceTiles, centerOdv, sizeThisWayX, sizeThisWayY, sourceConfig);

                    // now we know how much to adjust for this tile in pixel
                    double differenceLeft = sourceConfig.realOffsetX + requiredSourceTiles.left * sourceConfig.getRealTileWidth() - (centerOdv.getCoordX() - targetConfig.getRealTileWidth() / 2.0);
                    double differenceUp = sourceConfig.realOffsetY + requiredSourceTiles.top * sourceConfig.getRealTileHeight() - (centerOdv.getCoordY() - targetConfig.getRealTileHeight() / 2.0);

                    // Multiplying by the source factor and dividing by the correction equals
                    // multiplying by the target factor, e.g. -100 world units at 1.0 give -100
                    // pixels.
                    int pixelDifferenceLeft = (int) (differenceLeft * sourceConfig.getPixelToWorldFactorX() / targetCorrectionX);
                    int pixelDifferenceUp = (int) (differenceUp * sourceConfig.getPixelToWorldFactorY() / targetCorrectionX);

                    // The source rectangle is resized to each bitmap's real size below, so the
                    // whole bitmap is scaled into the destination.
                    Rect sourcePreviewTileRect = new Rect(0, 0, sourceConfig.tilePixelWidth, sourceConfig.tilePixelHeight);
                    Rect destPreviewTileRect = new Rect(0, 0, targetTilePixelWidth, targetTilePixelHeight);

                    boolean tileUpdated = false;
                    for (int ax = 0; ax < requiredSourceTiles.right - requiredSourceTiles.left + 1; ++ax) {
                        for (int ay = 0; ay < requiredSourceTiles.bottom - requiredSourceTiles.top + 1; ++ay) {
                            String strTileKey = (requiredSourceTiles.top + ay) + "_" + (requiredSourceTiles.left + ax) + "_" + (sourceConfig.zoomlevelIndex);
                            Bitmap tile = this.memoryTileProvider.getTile(strTileKey);

                            // A missing source tile leaves a transparent gap instead of cancelling
                            // the preview.
                            if (tile == null) {
                                continue;
                            }
                            // let's draw

                            sourcePreviewTileRect.right = tile.getWidth();
                            sourcePreviewTileRect.bottom = tile.getHeight();

                            // E.g. second column, 512-pixel scaled tiles and an offset of -100
                            // give a left edge of 412.
                            int totalOffsetDestLeft = ax * targetTilePixelWidth + pixelDifferenceLeft;
                            int totalOffsetDestUp = ay * targetTilePixelHeight + pixelDifferenceUp;

                            destPreviewTileRect.left = totalOffsetDestLeft;
                            destPreviewTileRect.top = totalOffsetDestUp;

                            destPreviewTileRect.right = totalOffsetDestLeft + targetTilePixelWidth;
                            destPreviewTileRect.bottom = totalOffsetDestUp + targetTilePixelHeight;

                            newPreviewCanvas.drawBitmap(tile, sourcePreviewTileRect, destPreviewTileRect, newTilePaint);

                            tileUpdated = true; // at least one tile was found
                        }
                    }

                    // A preview with no source tile drawn is discarded.
                    if (tileUpdated) {
                        // put the new preview into cache
                        this.previewTiles.put(strPreviewTileKey, newPreview);
                    }
                }
            }
        }
    }

    /**
     * Returns null when no preview exists for the key.
     */
    public Bitmap getTilePreview(String previewTileKey){
        if(previewTiles.containsKey(previewTileKey)){
            return previewTiles.get(previewTileKey);
        }
        return null;
    }

    public ITiletStorageFormatter getTileStorageFormatter() {
        return this.tileStorageFormatter;
    }

    public void touchTile(String tileKey) {
        this.memoryTileProvider.touchTile(tileKey);
    }

    /**
     * Reads the asset on the calling thread through the context's AssetManager at the path the
     * formatter builds, then registers the bytes like a download. An IOException only prints the
     * stack trace.
     */
    protected void loadLocalTile(String tileKey) {
        if (this.requestedLocalTiles.contains(tileKey))
            return;
        this.requestedLocalTiles.add(tileKey);
        String filePath = this.tileStorageFormatter.generateUrl(tileKey);
        MDVLogger.d("TileManager", "Reading tile from local: " + filePath);
        try {
            InputStream is = this.context.getAssets().open(filePath);
            byte[] buffer = this.loadBinaryAsset(is);
            is.close();
            this.requestedLocalTiles.remove(tileKey);
            this.registerTile(tileKey, buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads in 1024-byte chunks until read returns -1; an IOException stops the loop and returns
     * the bytes read so far, and an empty stream gives an empty array.
     */
    protected byte[] loadBinaryAsset(InputStream is) {
        ByteArrayBuffer bab = new ByteArrayBuffer(1024);
        int bytesRead = 0;
        byte[] buffer = new byte[1024];
        while (bytesRead != -1) {
            try {
                bytesRead = is.read(buffer);
                if (bytesRead > 0) {
                    bab.append(buffer, 0, bytesRead);
                }
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }

        return bab.toByteArray();
    }

    protected void requestTile(String tileKey) {
        this.tileDownloader.requestTile(tileKey, true);
    }

    /**
     * The timestamp is recorded before decoding, so ageOfTile restarts even if the bytes do not
     * decode. Undecodable bytes give a null bitmap, so nothing is cached and no repaint is
     * requested. The file cache gets the raw bytes, not the bitmap, and an OutOfMemoryError
     * empties the memory caches through reset.
     */
    protected void registerTile(String tileKey, byte[] bitmapBytes) {
        MDVLogger.v("TileReq","TileReq: registered " + tileKey);
        this.registerTimestamps.put(tileKey, Long.valueOf(SystemClock.elapsedRealtime()));

        try {
            Bitmap pic1 = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
            if (pic1 != null) {
                if (isActive)
                    this.memoryTileProvider.updateTile(tileKey, pic1);
                if (this.fileTileProvider != null) {
                    this.fileTileProvider.updateTile(tileKey, bitmapBytes);
                }
                if (this.myLayer != null)
                    this.myLayer.setNeedsRepaint();
            }
        } catch (OutOfMemoryError e) {
            MDVLogger.e("TileManager", "TileMemory out of memory, resetting...");
            reset();
        }
    }

    /**
     * Stores a bitmap found in a file provider in memory and in the per-manager file provider, so
     * a tile from the shared provider is copied there too. An existing timestamp is kept, so
     * ageOfTile keeps counting from the first registration.
     */
    protected void registerTileFromLocalStorage(String tileKey, Bitmap tile) {
        MDVLogger.d("TileManager", "register tile from local storage: " + tileKey);
        this.memoryTileProvider.updateTile(tileKey, tile);
        if (this.fileTileProvider != null) {
            this.fileTileProvider.updateTile(tileKey, tile);
        }
        if (!this.registerTimestamps.containsKey(tileKey)) {
            this.registerTimestamps.put(tileKey, Long.valueOf(SystemClock.elapsedRealtime()));
        }
        if (this.myLayer != null)
            this.myLayer.setNeedsRepaint();
    }

    /**
     * Milliseconds since registration, capped at 255; unknown keys also give 255. E.g. 100 ms
     * gives 100, and 400 ms gives 255 and drops the entry, so the map does not grow with old
     * tiles.
     */
    public long ageOfTile(String tileKey) {
        if (!this.registerTimestamps.containsKey(tileKey))
            return 255;

        long t = SystemClock.elapsedRealtime() - registerTimestamps.get(tileKey).longValue();
        if (t > 255) {
            this.registerTimestamps.remove(tileKey);
            t = 255;
        }
        return t;
    }

    /**
     * Checks memory and both file providers only; assets and the network are not consulted.
     */
    public boolean isLocalTile(String tileKey) {

        boolean found = memoryTileProvider.hasTile(tileKey);
        if (!found) {
            if (this.fileTileProvider != null) {
                found = this.fileTileProvider.hasTile(tileKey);
            }
        }
        if (!found) {
            if (this.sharedFileTileProvider != null) {
                found = this.sharedFileTileProvider.hasTile(tileKey);
            }
        }
        return found;
    }

    /**
     * Deactivating also aborts the downloader's running requests, which can then arrive in
     * onAborted.
     */
    public void setActive(boolean isActive) {
        this.isActive = isActive;
        if (!isActive)
            this.tileDownloader.abortRunningRequests();
    }

    public void setNumberOfTiles(int tc) {
    }

    public void vanishTile(String tileKey) {
        if (memoryTileProvider != null && memoryTileProvider.hasTile(tileKey))
            memoryTileProvider.removeTile(tileKey);
    }
    public void clearPreview(String tileKey) {
        this.previewTiles.remove(tileKey);
    }

    public boolean isActive() {
        return this.isActive;
    }

    public void setContext(Context pContext) {
        this.context = pContext;
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Stops the running ZIP download at its next progress update and keeps later zoom levels from
     * starting.
     */
    public void abortMapTileDownload() {
        abortMapTileDownload = true;
    }

    /**
     * Downloads and unpacks the archive for the first level in the list into the shared cache;
     * when unpacking ends, the level is marked saved, removed from the list and the method
     * recurses on the rest. The list is modified, so it must be mutable. The context must be an
     * Activity for the UI updates, and the resource arrays are indexed by zoom level number.
     */
    public void downloadMapTiles(final List<Integer> zoomlevels, final ProgressDialog progressBar) {
        if (this.sharedFileTileProvider != null && !abortMapTileDownload) {
            if (zoomlevels.size() > 0) {
                try {
                    // If the redirect lookup also fails, the URL stays null and nothing further
                    // happens for this call.
                    if (offlineMapBaseUrl == null)
                        this.getOfflineMapUrlFromRedirectUrl();

                    if (offlineMapBaseUrl != null) {
                        Resources res = context.getResources();
                        String[] zoomlevelFileSizes = res.getStringArray(R.array.offline_map_zoomlevel_filesizes); // kb
                        String[] zoomlevelFiles = res.getStringArray(R.array.offline_map_zoomlevel_files);

                        String zoomLevelFileSize = zoomlevelFileSizes[zoomlevels.get(0)];
                        // Listed size in kb times 1024; progress reports are divided by it, e.g. a
                        // listed 2048 and a report of 1048576 give 50 percent.
                        double currentDownloadSize = Double.valueOf(zoomLevelFileSize) * 1024.0;

                        String requestPath = offlineMapBaseUrl + zoomlevelFiles[zoomlevels.get(0)];

                        if (progressBar != null) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressBar.isShowing()) {
                                        String message = context.getResources().getString(R.string.downloading_zoomlevel).replace("$NAME$", String.valueOf(zoomlevels.get(0)));
                                        progressBar.setMessage(message);
                                    }
                                }
                            });
                            if (progressBar.isShowing()) progressBar.setProgress(0);
                        }
                        // The cache group "offline_N" tags the unpacked files so
                        // deleteOfflineMapTiles can remove the same level later.
                        ZIPFetcher zip = new ZIPFetcher(requestPath, this.sharedFileTileProvider.getTilesCache().getDirectory().getPath(), this.sharedFileTileProvider, "offline_" + String.valueOf(zoomlevels.get(0)));

                        zip.setZIPFetcherListener(new ZIPFetcher.ZIPFetcherListener() {
                            @Override
                            public void downloadFinished() {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressBar != null && progressBar.isShowing()) {
                                            String message = context.getResources().getString(R.string.installing_zoomlevel).replace("$NAME$", String.valueOf(zoomlevels.get(0)));
                                            progressBar.setMessage(message);
                                        }
                                    }
                                });
                                if (progressBar != null && progressBar.isShowing()) progressBar.setProgress(100);
                            }

                            @Override
                            public void unzipFinished() {
                                if (zoomlevels.size() > 0) {
                                    ProfileManager.getInstance().setAppPreference("saved_zoomlevel" + String.valueOf(zoomlevels.get(0)), "true");
                                    zoomlevels.remove(0);
                                    downloadMapTiles(zoomlevels, progressBar);
                                }
                            }

                            @Override
                            public void downloadProgressUpdate(int kb) {
                                if (progressBar != null && progressBar.isShowing())
                                    progressBar.setProgress((int) ((kb / currentDownloadSize) * 100));
                                if (abortMapTileDownload) {
                                    if (zip != null) zip.abortDownload();
                                }
                            }
                        });
                        zip.startFetching();
                    }
                } catch (NullPointerException e) {
                    // A NullPointerException anywhere in the setup closes the dialog and shows the
                    // storage-not-mounted message.
                    if(progressBar!=null)progressBar.dismiss();
                    Toast.makeText(context, context.getResources().getString(R.string.sdcard_notmounted), Toast.LENGTH_LONG).show();
                }
            } else {
                if (progressBar != null) progressBar.dismiss();
            }
        }
    }

    /**
     * Collects the levels from 0 up to untilZoomlevel whose preference is not "true", e.g. until 3
     * with 0 and 2 saved gives [1, 3], and downloads them in that order.
     */
    public void downloadMapTilesUntilZoomlevel(int untilZoomlevel, final ProgressDialog progressBar) {
        if(this.sharedFileTileProvider != null) {
            List<Integer> zoomlevels = new ArrayList<Integer>(untilZoomlevel + 1);
            for(int i=0; i <= untilZoomlevel;i++) {
                boolean saved = false;
                if(ProfileManager.getInstance().getAppPreference("saved_zoomlevel"+i) != null)
                    saved = Boolean.valueOf(ProfileManager.getInstance().getAppPreference("saved_zoomlevel"+i));
                if(!saved) zoomlevels.add(i);
            }
            this.downloadMapTiles(zoomlevels,progressBar);
        }
    }

    /**
     * Takes the first line of the redirect URL's response as the offline base URL; on failure, or
     * an empty response, the field keeps its previous value. The nested finally still tries to
     * close the reader if closing the stream reader throws.
     */
    private void getOfflineMapUrlFromRedirectUrl() {
        URL url;
        InputStreamReader isr = null;
        BufferedReader reader = null;
        try {
            url = new URL(AppConfig.getInstance().Map_Offline_RedirectUrl);
            isr = new InputStreamReader(url.openStream());
            reader = new BufferedReader(isr);
            this.offlineMapBaseUrl = reader.readLine();
        } catch (MalformedURLException e) {
        } catch (IOException e) {
            MDVLogger.e("TileManager", "Error while getting Offline Map Base URL using the redirect URL", e);
        } finally {
            try {
                if (isr != null) {
                    isr.close();
                }
            } catch (IOException ignored) {

            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Checked at each recursion step, so deletion stops before the next level.
     */
    public void abortMapTileDeletion() {
        this.abortMapTileDeletion = true;
    }

    /**
     * Collects the levels from 0 up to untilZoomlevel whose preference is "true" and deletes them.
     * progressBar is used without a null check here, so callers must pass one.
     */
    public void deleteOfflineMapTilesUntilZoomlevel(int untilZoomlevel, final ProgressDialog progressBar) {
        if(this.sharedFileTileProvider != null) {
            List<Integer> zoomlevels = new ArrayList<Integer>(untilZoomlevel + 1);
            for(int i=0; i <= untilZoomlevel;i++) {
                boolean saved = false;
                if(ProfileManager.getInstance().getAppPreference("saved_zoomlevel"+i) != null)
                    saved = Boolean.valueOf(ProfileManager.getInstance().getAppPreference("saved_zoomlevel"+i));
                if(saved) zoomlevels.add(i);
            }
            this.deleteOfflineMapTiles(zoomlevels);
            if(progressBar.isShowing()) progressBar.cancel();
        }
    }

    /**
     * Removes the "offline_N" file group for the first level, marks it unsaved and recurses on a
     * subList view, so the caller's list is not changed. Deletion needs a LinkedCache. After an
     * IOException the level stays marked saved, but the remaining levels are still processed.
     */
    public void deleteOfflineMapTiles(List<Integer> zoomlevels) {
        if (this.sharedFileTileProvider != null && this.sharedFileTileProvider.getTilesCache() instanceof LinkedCache && !abortMapTileDeletion) {
            if (zoomlevels.size() > 0) {
                String cacheGroup = "offline_" + String.valueOf(zoomlevels.get(0));
                LinkedCache fileCache = (LinkedCache) this.sharedFileTileProvider.getTilesCache();
                try {
                    fileCache.removeAllFiles(cacheGroup);
                    ProfileManager.getInstance().setAppPreference("saved_zoomlevel" + String.valueOf(zoomlevels.get(0)),"false");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                deleteOfflineMapTiles(zoomlevels.subList(1, zoomlevels.size()));
            }
        }
    }


/**
 * Background task for one key, run on the pool. It checks the per-manager and shared file
 * providers, then loads from assets or the network. overallBegin is set when the task is created,
 * so the logged overall time includes queue wait.
 */
class WorkerRunnable implements Runnable {

    String key;
    boolean localOnly;
    long overallBegin;

    public WorkerRunnable(final String key, final boolean localOnly) {
        super();
        this.key = key;
        this.localOnly = localOnly;
        overallBegin = SystemClock.elapsedRealtime();
    }

    @Override
    public void run() {
        String tileSource = "file";
        Bitmap tile = null;
        long begin = SystemClock.elapsedRealtime();

        try {
            if (fileTileProvider != null) {
                // not yet in memory, now check if the tile is in the file cache
                tile = fileTileProvider.getTile(key);

                MDVLogger.v("TileManager","Looking for tile in file tile provider: " + key + ", found? " + (tile != null));
            }
            if (tile != null) {
                // take it into the memory cache, so we don't have to do this step again
                registerTileFromLocalStorage(key, tile);
                tileSource = "file";
            }
            if (tile == null) {
                // not in the file system either, now check if the tile is in the global file cache
                if (sharedFileTileProvider != null) {
                    tile = sharedFileTileProvider.getTile(key);
                    tileSource = "shared";

                    MDVLogger.v("TileManager","Looking for tile from shared file tile provider: " + key + ", found? " + (tile != null));
                }
            }
            if (tile != null) {
                // take it into the memory cache, so we don't have to do this step again
                registerTileFromLocalStorage(key, tile);
            }

            MDVLogger.v("TileManager","Looking for tile on remote: " + key + ", allowed? " + (!localOnly));

            // localOnly blocks only network requests; asset loading still happens when tiles are
            // stored locally.
            if (tile == null) {
                // still not found, read it from the assets if the tiles are stored locally
                if (isStoredLocally) {
                    loadLocalTile(key);
                } else {
                    if (!localOnly) {
                        MDVLogger.v("TileManager","Requesting tile with tile manager: " + key);

                        requestTile(key);
                    }
                }
                tileSource = "http";
            }

        } catch (Exception ex) {

        }

        // Removing the key here allows later requests; a download this task started is still
        // deduplicated through tileDownloader.isRequested.
        synchronized (futures) {
            futures.remove(this);
        }
        asynchronouslyRequestedTiles.remove(key);

        MDVLogger.v("TileManager","WorkerRunnable#overall took: " + (SystemClock.elapsedRealtime() - overallBegin ) + " WorkerRunnable#run [key] took: [" + key + "] " + (SystemClock.elapsedRealtime() - begin) + "ms source: " + tileSource);

    }

}


    /**
     * Counts each abort of a tile request; the third abort for a key stops further asynchronous
     * loads of it. Removing the key lets a later call queue it again while under that limit.
     */
    @Override
    public void onAborted(HttpRequest request) {
        if (request instanceof TileRequest) {
            String key = ((TileRequest) request).getKey();
            this.asynchronouslyRequestedTiles.remove(key); // allow to be loaded later on again


            int numberOfFailures = 0;
            if (tilesWith404Error.containsKey(key))
                numberOfFailures = tilesWith404Error.get(key);
            tilesWith404Error.put(key, ++numberOfFailures);

        }
    }

    @Override
    public void onContentUpdate(HttpRequest request) {
    }

    /**
     * Reads the response body fully and registers it like any tile, which decodes, caches and
     * triggers a repaint; responses from other request types are ignored.
     */
    @Override
    public void onResponseReceived(HttpRequest request) {
        if (request instanceof TileRequest) {
            // we only care about tile requests

            TileRequest thisTile = (TileRequest) request;
            // A success resets the failure count, so the asynchronous path will load this key
            // again.
            tilesWith404Error.remove(thisTile.getKey());

            if (this.benchmarkingEnabled) {
                String bench = benchmark.get(thisTile.getKey());
                if (bench == null) bench = "";
                StringBuffer buffer = new StringBuffer(bench);
                buffer.append("W[").append(thisTile.getDuration()).append("]");
                benchmark.put((thisTile).getKey(), buffer.toString());

            }
            InputStream is = thisTile.getInputStream();

            byte[] bitmapBytes = HttpRequest.readStreamToArray(is);

            this.registerTile(thisTile.getKey(), bitmapBytes);


        }
    }
}
