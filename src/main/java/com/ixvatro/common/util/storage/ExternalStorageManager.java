/*
 * Keeps a process-wide registry of file caches and points all of them at one root directory. The
 * root is null when caching is disabled or storage is absent. init must be given a Context before
 * getExternalCacheDir is called, because that method reads the context's files directory.
 * Registered caches are cleaned in the background, their sizes are summed to enforce a limit, and
 * listeners hear when storage presence changes. The registry list is guarded by synchronizing on
 * the list itself.
 */
package com.ixvatro.common.util.storage;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;

import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.efa.gis.GISDataCache;
import com.ixvatro.efa.gis.LinkedGISDataCache;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExternalStorageManager {
    private static final String LOG_TAG = "ExternalStorageManager";
    /**
     * Limit of 100,000,000 bytes, checked once in init against the summed cache sizes.
     */
    private static final long MAX_CACHE_SIZE = 100000000l;

    private static ExternalStorageManager instance;


    private final List<ICache> caches;
    /**
     * Null means there is no storage directory. externalStoragePresent reports this field, not the
     * device state.
     */
    File externalCacheDir = null;
    /**
     * Each type string maps to a plain or a linked cache class, and "it_los" and "it_los_mrcv"
     * share classes. An unknown type throws IllegalArgumentException, and a null type throws
     * NullPointerException.
     */
    public static ICache createCache(String type, boolean linked){
        if(type.equals("map")){
            return (linked)? new LinkedMapTilesCache():new MapTilesCache();
        }
        else if(type.equals("sat")){
            return (linked)? new LinkedSatMapTilesCache():new SatMapTilesCache();
        }
        else if(type.equals("hyb")){
            return (linked)? new LinkedHybridMapTilesCache():new HybridMapTilesCache();
        }
        else if(type.equals("gis")){
            return (linked)? new LinkedGISDataCache():new GISDataCache();
        }
        else if(type.equals("osm")){
            return (linked)? new LinkedOSMMapTilesCache():new OSMMapTilesCache();
        }
        else if(type.equals("osm_inverse")){
            return (linked)? new LinkedOSMInverseMapTilesCache():new OSMInverseMapTilesCache();
        }
        else if(type.equals("it_los") || type.equals("it_los_mrcv")){
            return (linked)? new LinkedITLOSMapTilesCache():new ITLOSMapTilesCache();
        }
        else if(type.equals("netplan")){
            return (linked)? new LinkedNetPlanTilesCache():new NetPlanTilesCache();
        }
        else if(type.equals("top")){
            return (linked)? new LinkedTopMapTilesCache():new TopMapTilesCache();
        }
        else if(type.equals("sate_cycle_paths")){
            return (linked)? new LinkedStateCyclePathsMapTilesCache():new StateCyclePathsMapTilesCache();
        }
        else if(type.equals("cylce_paths")){
            return (linked)? new LinkedCyclePathsMapTilesCache():new CyclePathsMapTilesCache();
        }
        else{
            throw new IllegalArgumentException("Can't create an appropriate instance of ICache of type: "+type);
        }
    }


    /**
     * A synchronized set still needs a lock on itself during iteration, as
     * setExternalStoragePresent takes.
     */
    Set<ExternalStorageStateListener> listeners = Collections.synchronizedSet(new HashSet<ExternalStorageStateListener>());
    private Context context;


    public ExternalStorageManager(){
        caches = new ArrayList<ICache>();
    }

    /**
     * Lazily creates the shared instance. The constructor is public, so other instances can exist,
     * and they do not share this instance's caches.
     */
    public static synchronized ExternalStorageManager getInstance(){
        if(instance==null){
            instance = new ExternalStorageManager();
        }
        return instance;
    }

    /**
     * Calls the new listener at once with the current state, so it does not have to wait for a
     * change.
     */
    public void addExternalStorageStateListener(ExternalStorageStateListener esManager) {
        listeners.add(esManager);
        esManager.onExternalStorageStatePresent(externalStoragePresent());
    }

    /**
     * Only the exact string "true" enables caching, and a missing preference disables it. A
     * NullPointerException from the profile lookup falls back to enabled.
     */
    private boolean cacheEnabled(){
        String cacheEnable;
        try {
            cacheEnable = ProfileManager.getInstance().getAppPreference("AppCache.Enabled");
        }catch(NullPointerException npe){
            Log.w(LOG_TAG, "Most likely ProfileManager isn't setup correctly");
            cacheEnable = "true"; //TODO default believes cache is enabled, do we want that?
        }
        return cacheEnable!= null && cacheEnable.equals("true");

    }

    private void cleanCaches(){
        // new Handler() binds to the calling thread's Looper, so the calling thread must have one.
        // The cleanup runs later on that thread while holding the caches lock.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                synchronized (caches) {
                    for (ICache cache : caches) {
                        cache.cleanCache();
                    }
                }
            }
        });
    }

    public void clear(IGenericProgressListener listener){
        enforceCleaning(listener);
    }

    public void deregisterCache(ICache cache){
        synchronized (caches) {
            Log.d(LOG_TAG, "Registering cache: " + cache.getClass());
            caches.remove(cache);
        }
    }

    public boolean externalStoragePresent(){
        return externalCacheDir != null;
    }

    public double freeSpaceInGB() {
        if(Environment.getExternalStorageDirectory() != null) {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Multiplies as double so the product cannot overflow int. For example, 1,000,000
            // blocks of 4096 bytes give 4,096,000,000 bytes, about 3.81 GB.
            double freeBytes = stat.getAvailableBlocks() * (double) stat.getBlockSize();
            return freeBytes / 1024.0 / 1024.0 / 1024.0;
        } else{
            // -1 tells callers that no storage directory was found.
            return -1;
        }
    }

    public double freeSpaceInMB() {
        if(Environment.getExternalStorageDirectory() != null) {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            double freeBytes = stat.getAvailableBlocks() * (double) stat.getBlockSize();
            return freeBytes / 1024.0 / 1024.0;
        } else{
            return -1;
        }
    }

    /**
     * Matches the exact runtime class, so a subclass of the given class is not found. Returns null
     * when no cache matches.
     */
    public ICache getCache(Class cache){
        synchronized (caches) {
            for(ICache iCache : caches){
                if(iCache.getClass().equals(cache)){
                    return iCache;
                }
            }
        }
        return null;
    }

    public File getExternalCacheDir(){
        File dir;
        // The folder is named after the package and sits under the app's files directory. It needs
        // init to have set the context.
        dir = new File(context.getFilesDir(), context.getPackageName());
        if(!dir.exists()){
            // The .nomedia marker is only created when the folder is new, and a failure to create
            // it is ignored.
            dir.mkdirs();
            File file = new File(dir, ".nomedia");
            try {
                file.createNewFile();
            } catch (IOException e) {
            }
        }
        return dir;
    }
    
    public void init(Context context){
        Log.d(LOG_TAG, "ExternalStorageManager#init");
        long start = SystemClock.elapsedRealtime();
        this.context = context;
        // Caching needs both the preference and mounted external storage; otherwise every cache
        // gets a null root.
        if(cacheEnabled() && sdCardPresent()){
            externalCacheDir = getExternalCacheDir();
            updateCachesParentDir();
            cleanCaches();
            // Measured while the cleanup is only posted, so the size still includes files that
            // cleanup may remove.
            if(totalCacheSize() > MAX_CACHE_SIZE){
                enforceCleaning(null);
            }
        }
        else{
            externalCacheDir = null;
            updateCachesParentDir();
        }
        Log.d("BENCHMARK", "init took: "+(SystemClock.elapsedRealtime()-start));
    }

    /**
     * Sets up the cache's directory the same way registration does, but does not add the cache to
     * the registry.
     */
    public void initCache(ICache cache) {
        cache.setRootDirectory(externalCacheDir);
        File dir = cache.getDirectory();
        if(dir != null) {
            dir.mkdirs();
        }
    }

    public boolean isCacheRegistered(Class<? extends ICache> cls){
        synchronized (caches) {
            for(ICache cache : caches){
                if(cache.getClass().equals(cls)){
                    return true;
                }
            }
        }
        return false;
    }

    public ICache registerCache(final ICache cache){
        synchronized (caches) {
            // contains uses equals, so if an equal cache is already registered, that cache is
            // returned instead of the argument. Callers should keep the returned reference.
            if (!caches.contains(cache)) {
                Log.d(LOG_TAG, "Registering cache: " + cache.getClass());
                caches.add(cache);
                cache.setRootDirectory(externalCacheDir);
                File dir = cache.getDirectory();
                if (dir != null) {
                    dir.mkdirs();
                }
                // Each new registration starts its own thread for cleanCache, which runs outside
                // the caches lock.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        cache.cleanCache();
                    }
                }).start();
                return cache;
            } else {
                Log.d(LOG_TAG, "Registering cache: " + cache.getClass() + " requested. But already in list, using existing reference instead");
                return caches.get(caches.indexOf(cache));
            }
        }
    }

    public void removeExternalStorageStateListener(ExternalStorageStateListener esManager) {
        listeners.remove(esManager);
    }

    private boolean sdCardPresent(){
        long start = SystemClock.elapsedRealtime();
        // Only MEDIA_MOUNTED counts as present; other states, such as a read-only mount, report
        // absent.
        boolean ret = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        Log.d(LOG_TAG, "sdCardPresent: "+(SystemClock.elapsedRealtime()-start));
        return ret;

    }

    public void setExternalStoragePresent(boolean present){

        Log.d(LOG_TAG, "External storage present: "+present);
        // Moves every cache's root before notifying listeners, so listeners already see the caches
        // at their new location.
        if(present){
            externalCacheDir = getExternalCacheDir();
        }
        else{
            externalCacheDir = null;

        }
        updateCachesParentDir();
        synchronized (listeners) {
            for (ExternalStorageStateListener listener : listeners) {
                listener.onExternalStorageStatePresent(present);
            }
        }
    }

    public long size(boolean megabyte){
        // Uses decimal megabytes with integer division. For example, 250,000,000 bytes give 250,
        // and 1,999,999 bytes give 1.
        return totalCacheSize() / ((megabyte)?1000000l:1l);
    }

    private long totalCacheSize(){
        // Sums under the lock so that no cache can be registered or removed partway through the
        // sum.
        synchronized (caches) {
            long size = 0;
            for(ICache cache : caches){
                size+=cache.size();
            }
            return size;
        }
    }

    private void updateCachesParentDir() {
        synchronized (caches) {
            for(ICache cache : caches){
                cache.setRootDirectory(externalCacheDir);
                File dir = cache.getDirectory();
                if(dir != null){
                    if(!dir.exists()){
                        // A failed mkdirs is logged rather than thrown, and the loop goes on with
                        // the remaining caches.
                        if(!dir.mkdirs()){
                            Log.e(LOG_TAG, "Couldn't create directory: "+dir.getAbsolutePath());
                        }
                    }
                }
            }
        }
    }

    private void enforceCleaning(final IGenericProgressListener listener) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                synchronized (caches) {
                    for (ICache cache : ExternalStorageManager.this.caches) {
                        // Only caches with ownership 0 are force-cleaned; the others are left
                        // untouched. The listener is then told of success on the Handler's thread.
                        if (cache.getOwnership() == 0) {
                            cache.forceCleanCache();
                        }
                    }
                    if (listener != null) {
                        listener.onFinished(true, null);
                    }
                }
            }

        });
    }

    public interface ExternalStorageStateListener {
        public void onExternalStorageStatePresent(boolean present);
    }
}
