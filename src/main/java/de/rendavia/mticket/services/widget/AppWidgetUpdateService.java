/*
 * Refreshes the rows behind a products home-screen widget. Each products start request builds up
 * to ten rows, favorites first and then products, stores them, prices each one through a backend
 * cart request, and asks the widget provider to redraw after each step. The work runs on a private
 * HandlerThread. Results return to the main thread as MainHandler messages that either redraw the
 * widget or close the start request and schedule or remove later updates. A shared CancelToken,
 * checked inside synchronized blocks around row writes, lets a newer start or onDestroy stop an
 * older run. Rows that need a nearby station wait for a location fix, with staged timeouts, before
 * they are priced.
 */
package de.rendavia.mticket.services.widget;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.ActivityCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.widget.FrameLayout;

import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonParser;
import de.rendavia.mticket.RenteroLibrary;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.e;
import de.rendavia.mticket.common.h;
import de.rendavia.mticket.common.l;
import de.rendavia.mticket.common.t;
import de.rendavia.mticket.d.a;
import de.rendavia.mticket.l.e.c;
import de.rendavia.mticket.l.e.d;
import de.rendavia.mticket.model.o.f;
import de.rendavia.mticket.model.t.b;
import de.rendavia.mticket.view.a_2;
import de.rendavia.mticket.view.d_2;
import de.rendavia.mticket.view.f.z;
import de.rendavia.mticket.view.i;
import de.rentero.mobile.android.R;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class AppWidgetUpdateService extends Service
{
    /**
     * Intent action name; onStartCommand reads only EXTRA_WIDGET_TYPE and does not inspect the
     * action.
     */
    public static final String ACTION_UPDATE_WIDGET = AppWidgetUpdateService.class.getName() + ".UPDATE_WIDGET";

    /**
     * Int extra that selects the update kind: only 2 starts work, and any other value, including a
     * missing extra read as -1, is logged and ignored.
     */
    public static final String EXTRA_WIDGET_TYPE = AppWidgetUpdateService.class.getName() + ".WIDGET_TYPE";

    private static final String TAG = AppWidgetUpdateService.class.getSimpleName();

    /**
     * Upper bound on widget rows: favorites take slots first and products fill whatever remains.
     */
    private static final int MAX_ITEMS = 10;

    /**
     * MSG_REFRESH carries only the cancel token, while MSG_FINISH also carries the start id in
     * arg1 and a 0 or 1 row flag in arg2.
     */
    private static final int MSG_REFRESH = 1;

    private static final int MSG_FINISH = 2;

    /**
     * Staged location waits used by postLocationTimeout: a first wait after initial pricing, a
     * second wait in the last resort state, an overall budget counted from run start, and a floor
     * for any single delay.
     */
    private static final long LOCATION_FIRST_TIMEOUT_MS = 3000;

    private static final long LOCATION_SECOND_TIMEOUT_MS = 10000;

    private static final long LOCATION_TOTAL_TIMEOUT_MS = 30000;

    private static final long LOCATION_MIN_TIMEOUT_MS = 500;

    private AppWidgetItemPeer mItemPeer;

    private c mFavoritePeer;

    private d mProductPeer;

    private Handler mMainHandler;

    private Handler mWorkerHandler;

    private HandlerThread mThread;

    private Looper mHandlerLooper;

    private ProductsUpdate mCurrentRefresh;

    /**
     * Static, so it shows whether a service instance is alive in this process; init uses it to
     * decide whether stored rows may have been left in an intermediate state.
     */
    private static boolean sRunning = false;

    /**
     * Newest start id, passed to stopSelfResult so that a start arriving later keeps the service
     * alive.
     */
    private int mLastStartId = -1;

    /**
     * Start ids whose request is still open, keyed by id.
     */
    private final SparseBooleanArray mRunningIds = new SparseBooleanArray();

    /**
     * Repairs stored rows only when no instance is alive, since no live run can still be working
     * on them.
     */
    public static void init(Context context)
    {
        if(!sRunning) {
            stopLeakedProgress(context);
        }
    }

    public static void stop(Context context)
    {
        context.stopService(new Intent(context, AppWidgetUpdateService.class));
    }

    /**
     * Scans every stored widget row, writes back only the rows it changed, and redraws the widget
     * once; with no changes nothing is written or redrawn.
     */
    private static void stopLeakedProgress(Context context)
    {
        AppWidgetItemPeer peer = new AppWidgetItemPeer(context);
        List<b> stuckItems = new ArrayList<>();

        for(b widgetItem : peer.queryAll(null, true, null)) {
            boolean stuckItem = false;

            // A row where a_4() holds but e() is null gets b_3(), the same call that location
            // handling makes on rows for which no station was found.
            if(widgetItem.a_4() && widgetItem.e() == null) {
                widgetItem.b_3();
                stuckItem = true;
            }

            // A null c_4() is replaced with the empty string through the a(String) overload that
            // updateItem uses to store the price text.
            if(widgetItem.c_4() == null) {
                widgetItem.a("");
                stuckItem = true;
            }

            if(stuckItem) {
                stuckItems.add(widgetItem);
            }
        }

        if(!stuckItems.isEmpty()) {
            peer.insertAll(stuckItems);
            ProductsAppWidgetProvider.refreshProductsList(context);
        }
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Library setup happens before any peer or request is built by this instance.
        RenteroLibrary.init(this);
        sRunning = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Every start id is recorded before dispatch, so finishRequest can tell when the last open
        // request has closed.
        mRunningIds.append(startId, true);
        mLastStartId = startId;

        super.onStartCommand(intent, flags, startId);

        int updateType = intent.getIntExtra(EXTRA_WIDGET_TYPE, -1);

        if(updateType == 2) {
            startProductsUpdate(startId);
        } else {
            LogCat.e(TAG, "onStartCommand: unknown type: " + updateType);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to rerun this request.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        sRunning = false;

        // Only when a run is active: its token is marked first so the worker's locked checks skip
        // further writes, and then stopLeakedProgress resets the rows that run left half done.
        if(mCurrentRefresh != null) {
            mCurrentRefresh.cancel();
            mCurrentRefresh = null;

            stopLeakedProgress(this);
        }

        // Quitting the looper ends the worker thread and drops its queued messages, including
        // pending start runnables and location timeouts.
        if(mHandlerLooper != null) {
            mHandlerLooper.quit();
            mHandlerLooper = null;
            mWorkerHandler = null;
        }

        super.onDestroy();
    }

    /**
     * A running refresh is cancelled, which closes its start id, and then replaced. Peers and the
     * worker thread are created on the first call only and reused afterwards. MainHandler is built
     * here, from onStartCommand on the main thread, so its messages run on that thread.
     */
    private void startProductsUpdate(int startId)
    {
        if(mCurrentRefresh != null) {
            mCurrentRefresh.cancel();
        } else {
            if(mItemPeer == null) {
                mItemPeer = new AppWidgetItemPeer(this);
            }

            if(mFavoritePeer == null) {
                mFavoritePeer = new c(this, a.a(this));
            }

            if(mProductPeer == null) {
                mProductPeer = new d(this, a.a(this));
            }

            if(mWorkerHandler == null) {
                mThread = new HandlerThread("WidgetUpdater");
                mThread.start();
                mHandlerLooper = mThread.getLooper();
                mWorkerHandler = new Handler(mHandlerLooper);
                mMainHandler = new MainHandler(this);
            }
        }

        // Assigned after execute() posts the work. Because MSG_FINISH is also handled on the main
        // thread, a finish cannot clear this field before the assignment happens.
        ProductsUpdate update = new ProductsUpdate(startId);
        update.execute();
        mCurrentRefresh = update;
    }

    /**
     * Called from the worker thread; the redraw runs later on the main thread and is dropped if
     * the token was cancelled by then.
     */
    private void postRefresh(de.rendavia.ticketkauf.service.a cancel)
    {
        mMainHandler.obtainMessage(MSG_REFRESH, cancel).sendToTarget();
    }

    /**
     * Callers pass itemCount as a flag: 1 when rows exist, 0 when the list is empty.
     */
    private void postFinish(de.rendavia.ticketkauf.service.a cancel, int startId, int itemCount)
    {
        mMainHandler.obtainMessage(MSG_FINISH, startId, itemCount, cancel).sendToTarget();
    }

    /**
     * Removes one start id. Once none remain, stopSelfResult(mLastStartId) stops the service only
     * if no start newer than that id has arrived, per the Service contract.
     */
    private void finishRequest(int startId)
    {
        mRunningIds.delete(startId);

        if(mRunningIds.size() <= 0) {
            stopSelfResult(mLastStartId);
        }
    }

    /**
     * Holds the service weakly, so queued messages do not keep a destroyed service reachable; a
     * null referent makes every message a no-op.
     */
    private static class MainHandler extends Handler
    {
        private final WeakReference<AppWidgetUpdateService> mContext;

        public MainHandler(AppWidgetUpdateService context)
        {
            mContext = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what) {

                case MSG_REFRESH: {
                    de.rendavia.ticketkauf.service.a cancel = (de.rendavia.ticketkauf.service.a)msg.obj;
                    Context context = mContext.get();
                    // A cancelled token means a newer run or onDestroy has taken over, so the
                    // stale redraw is dropped.
                    if(context != null && !cancel.isCancelled()) {
                        ProductsAppWidgetProvider.refreshProductsList(context);
                    }
                    break;
                }

                case MSG_FINISH: {
                    de.rendavia.ticketkauf.service.a cancel = (de.rendavia.ticketkauf.service.a)msg.obj;
                    AppWidgetUpdateService context = mContext.get();

                    // For a cancelled run, cancel() has already called finishRequest. Handling the
                    // finish again here would close the id twice and would clear the newer run's
                    // mCurrentRefresh.
                    if(context != null && !cancel.isCancelled()) {
                        context.finishRequest(msg.arg1);
                        context.mCurrentRefresh = null;

                        // Rows exist, so a later update is scheduled; an empty widget has its
                        // planned updates removed instead.
                        if(msg.arg2 != 0) {
                            ProductsAppWidgetProvider.scheduleUpdate(context);
                        } else {
                            ProductsAppWidgetProvider.removeUpdates(context);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * cancel() is synchronized on the token, so it waits while the worker is inside a
     * synchronized(mCancel) write. After cancel returns, any later check under that lock sees the
     * flag and skips its write.
     */
    private static class CancelToken implements de.rendavia.ticketkauf.service.a
    {
        private boolean mCancelled = false;

        @Override
        public boolean isCancelled()
        {
            return mCancelled;
        }

        public synchronized void cancel()
        {
            mCancelled = true;
        }
    }

    /**
     * One refresh run tied to one start id. The constructor, execute and cancel run on the main
     * thread; the work and the location timeouts run on the worker looper. mWidgetItems, mProducts
     * and, once built, mFieldHandlers are aligned by row position.
     */
    private class ProductsUpdate implements LocationListener
    {
        private final int mStartId;

        private final CancelToken mCancel;

        private final Context mViewContext;

        /**
         * Full favorites list from createItems; its first entries line up with the favorite rows
         * at the start of mWidgetItems, and getProductByPos relies on that.
         */
        private List<de.rendavia.mticket.model.o.c> mFavorites;

        private d_2 mBlockManager;

        private final List<b> mWidgetItems = new ArrayList<>();

        private final List<f> mProducts = new ArrayList<>();

        private final List<a_2> mFieldHandlers = new ArrayList<>();

        /**
         * Rows whose location field waits for a station, keyed by row position in mWidgetItems.
         */
        private final SparseArray<b> mLocationItems = new SparseArray<>();

        /**
         * NONE means no location is wanted; REQUESTED means a fix was asked for and the first wait
         * is running; LASTRESORT means the rows were priced without a station and the second wait
         * is running; RECEIVED means a fix arrived.
         */
        private static final int LOC_NONE        = 0;
        private static final int LOC_REQUESTED   = 1;
        private static final int LOC_LASTRESORT  = 2;
        private static final int LOC_RECEIVED    = 3;
        private int mLocationState = LOC_NONE;

        private Runnable mStartRunnable;

        private long mStartTime;

        /**
         * Taken from the first location field that has a geo_url; later rows reuse it for the
         * station lookup.
         */
        private String mGeoUrl;

        /**
         * In REQUESTED, the first wait ended without a fix, so the location rows are priced
         * without a station and a second wait starts; the run finishes only if that pricing fails.
         * In LASTRESORT, the second wait also ended, so the location fields get a null station and
         * the run finishes.
         */
        private Runnable mLocationTimeoutRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                switch(mLocationState) {
                    case LOC_REQUESTED: {
                        if(!updateLocationItems()) {
                            finish();
                        }

                        break;
                    }
                    case LOC_LASTRESORT: {
                        updateLocationItemLocations(null);
                        finish();
                        break;
                    }
                    default:
                        LogCat.e(TAG, "run: invalid state: " + mLocationState);
                        break;
                }
            }
        };

        @UiThread
        public ProductsUpdate(int startId)
        {
            mStartId = startId;
            mCancel = new CancelToken();
            // Themed wrapper, so views built by the field handlers can resolve theme attributes.
            mViewContext = new ContextThemeWrapper(AppWidgetUpdateService.this, R.style.ThemeDefault);
        }

        @UiThread
        public void execute()
        {
            // The worker thread is shared across runs and cancel() interrupts it, so each run
            // first clears any interrupt flag an earlier cancelled run left behind.
            Runnable startRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    //noinspection ResultOfMethodCallIgnored
                    Thread.interrupted();
                    mStartRunnable = null;
                    // Baseline for the total location budget that postLocationTimeout counts down.
                    mStartTime = SystemClock.elapsedRealtime();

                    // False means nothing is left pending and the run finishes now; true means a
                    // posted location timeout or a fix will finish it later.
                    if(!performProductsUpdate()) {
                        finish();
                    }
                }
            };

            mWorkerHandler.post(startRunnable);
            // Kept so cancel() can remove the runnable if the worker has not started it yet.
            mStartRunnable = startRunnable;
        }

        @UiThread
        private void cancel()
        {
            // The token is set first so the running worker sees it. Then the queued start is
            // removed, the start id is closed, and the worker thread is interrupted in case it is
            // waiting.
            mCancel.cancel();
            mWorkerHandler.removeCallbacks(mStartRunnable);
            finishRequest(mStartId);
            mThread.interrupt();
        }

        private void finish()
        {
            // Location updates are removed only if location handling advanced beyond NONE, and
            // only under a granted permission, which LocationManager calls need.
            if(mLocationState != LOC_NONE && checkGeoPermission()) {
                LocationManager lm = (LocationManager)getSystemService(LOCATION_SERVICE);
                lm.removeUpdates(this);
            }

            postFinish(mCancel, mStartId, mWidgetItems.isEmpty() ? 0 : 1);
        }

        /**
         * Returns true only when it leaves a location wait pending. Every other path, including
         * cancellation and an empty list, returns false so the caller finishes the run.
         */
        private boolean performProductsUpdate()
        {
            if(mCancel.isCancelled()) {
                return false;
            }

            createItems();

            // No favorites or products: all stored rows are deleted and the widget redrawn, and
            // the false result leads to a finish with row flag 0.
            if(mWidgetItems.isEmpty()) {
                mItemPeer.deleteAll(null, true);
                postRefresh(mCancel);
                return false;
            }

            // The block manager gets a detached FrameLayout as its parent for the field views it
            // builds.
            FrameLayout layout = new FrameLayout(mViewContext);
            mBlockManager = new d_2(null, layout);

            // create initial items
            for(int i = 0; i < mWidgetItems.size(); i++) {
                if(mCancel.isCancelled()) {
                    return false;
                }
                f product = getProductByPos(i);

                // Removing the entry from all three lists and stepping i back keeps them aligned.
                // For example, if row 1 fails, the old row 2 becomes row 1 and is handled next;
                // mFieldHandlers has no entry for the dropped row yet.
                if(product == null) {
                    /*
                     * The favorite's product could not be loaded from the database,
                     * so the favorite is dropped from the list.
                     */
                    mWidgetItems.remove(i);
                    mProducts.remove(i);
                    mFavorites.remove(i);
                    --i;
                    continue;
                }

                a_2 fieldHandler = createFields(product);
                mFieldHandlers.add(fieldHandler);

                b widgetItem = mWidgetItems.get(i);

                // For rows whose c() is 2, the same value createItems passes for favorite rows,
                // the favorite at this index supplies saved data, which is parsed and applied to
                // the field handler.
                if(widgetItem.c() == 2) {
                    String data = mFavorites.get(i).d();
                    JsonElement element = new JsonParser().parse(data);
                    fieldHandler.a(h.a_3(element));
                }

                checkForLocationField(i, widgetItem, fieldHandler);
            }

            // The full initial row list replaces the stored rows under the token lock, so a cancel
            // that has already happened prevents the write.
            synchronized(mCancel) {
                if(mCancel.isCancelled()) {
                    return false;
                }

                mItemPeer.replaceList(mWidgetItems);
            }

            postRefresh(mCancel);

            for(int i = 0; i < mWidgetItems.size(); i++) {
                // Rows waiting for a station are priced later, by the timeout or by
                // onLocationChanged; without a location state they are priced here like any other
                // row.
                if(mLocationState != LOC_NONE && mLocationItems.indexOfKey(i) >= 0) {
                    continue;
                }

                if(!updateItem(i, mWidgetItems.get(i))) {
                    return false;
                }

                postRefresh(mCancel);
            }

            boolean successState = false;

            // A location wait is pending: the first timeout is posted and true is returned, so the
            // run stays open.
            if(mLocationState != LOC_NONE) {
                postLocationTimeout(true);
                successState = true;
            }

            return successState;
        }

        /**
         * Fills the row list, favorites first. For example, 3 favorites and 12 products give 3
         * favorite rows and 7 product rows. Favorite rows get a null entry in mProducts, filled
         * later by getProductByPos.
         */
        private void createItems()
        {
            ArrayList<de.rendavia.mticket.model.o.c> favorites = mFavoritePeer.a_9();

            int count = 0;

            for(de.rendavia.mticket.model.o.c favorite : favorites) {
                i info = i.a(favorite);
                // The display name comes from i.a(favorite) when that yields info, otherwise from
                // favorite.f().
                String name = info != null ? info.a_5() : favorite.f();
                b widgetFav = new b(-1L, count, 0, 2, favorite.a(), null,
                                favorite.b(), name, null);
                mWidgetItems.add(widgetFav);
                mProducts.add(null);

                ++count;

                if(count >= MAX_ITEMS) {
                    break;
                }
            }

            // Products are read only when favorites left free slots.
            if(count < MAX_ITEMS) {
                List<f> products = mProductPeer.a_9();

                for(f p : products) {
                    b widgetProd = new b(-1L, count, 0, 1,
                                    p.a_3(), null, p.b(), p.d(), null);
                    mWidgetItems.add(widgetProd);
                    mProducts.add(p);
                    ++count;

                    if(count >= MAX_ITEMS) {
                        break;
                    }
                }
            }

            mFavorites = favorites;
        }

        /*
         * Location handling
         */

        @Override
        public void onLocationChanged(Location location)
        {
            // The pending timeout is removed, so it cannot run against a state this fix has
            // replaced.
            mWorkerHandler.removeCallbacks(mLocationTimeoutRunnable);
            mLocationState = LOC_RECEIVED;

            // After the station lookup the rows are priced. In RECEIVED state updateLocationItems
            // returns false once pricing is done, and a failed lookup write also returns false, so
            // the run finishes in both cases.
            if(!updateLocationItemLocations(location) || mLocationState == LOC_LASTRESORT
                    || !updateLocationItems()) {
                finish();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            // nothing
        }

        @Override
        public void onProviderEnabled(String provider)
        {
            // nothing
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            // nothing
        }

        /**
         * Returns null on a malformed URL, a cancelled token, a failed call, a status other than
         * 200, or an empty place list. Otherwise it returns the first element of the list that l.a
         * builds from the places and the location.
         */
        private de.rendavia.mticket.model.i.a requestNearestStation(Location myLocation)
        {
            de.rendavia.mticket.model.i.a nearest = null;

            de.rendavia.mticket.request.e.a request = null;

            try {
                request = de.rendavia.mticket.request.e.a.a(
                        AppWidgetUpdateService.this,
                        t.a_3(mGeoUrl),
                        myLocation);
            } catch(MalformedURLException e) {
                LogCat.stackTrace(TAG, e);
            }

            if(request != null && !mCancel.isCancelled()) {
                de.rendavia.ticketkauf.service.c result = de.rendavia.ticketkauf.service.b.a(
                        AppWidgetUpdateService.this, request, mCancel);

                if(result != null && result.a().a_3().getStatusCode() == HttpURLConnection.HTTP_OK) {
                    List places = (List)result.a_3();

                    if(places != null && places.size() > 0) {
                        nearest = (de.rendavia.mticket.model.i.a)l.a(places,
                                myLocation).get(0);
                    }
                }
            }

            return nearest;
        }

        /**
         * A null location skips the lookup, so every waiting row gets a null station and b_3().
         * The rows are written in one batch, and false is returned only when the token was
         * cancelled.
         */
        private boolean updateLocationItemLocations(Location myLocation)
        {
            de.rendavia.mticket.model.i.a nearest = null;

            if(myLocation != null) {
                nearest = requestNearestStation(myLocation);
            }

            List<b> items = new ArrayList<>();

            for(int i = 0, n = mLocationItems.size(); i < n; i++) {
                int posIndex = mLocationItems.keyAt(i);
                b item = mLocationItems.valueAt(i);

                a_2 fields = mFieldHandlers.get(posIndex);
                insertLocation(fields, nearest);
                item.a(nearest);

                if(nearest == null) {
                    item.b_3();
                }

                items.add(item);
            }

            synchronized(mCancel) {
                if(mCancel.isCancelled()) {
                    return false;
                }

                mItemPeer.insertAll(items);
            }

            postRefresh(mCancel);
            return true;
        }

        /**
         * Each row is stored and redrawn before and after its price request. If all rows succeed
         * in a state below RECEIVED, the state moves to LASTRESORT and the second wait starts,
         * returning true; in RECEIVED it returns false so the caller finishes.
         */
        private boolean updateLocationItems()
        {
            boolean ok = true;

            for(int i = 0, n = mLocationItems.size(); i < n; i++) {
                int posIndex = mLocationItems.keyAt(i);
                b item = mLocationItems.valueAt(i);

                synchronized(mCancel) {
                    if(mCancel.isCancelled()) {
                        ok = false;
                        break;
                    }

                    mItemPeer.insert(item);
                }

                postRefresh(mCancel);

                if(!updateItem(posIndex, item)) {
                    ok = false;
                    break;
                }

                postRefresh(mCancel);
            }

            if(ok) {
                if(mLocationState < LOC_RECEIVED) {
                    mLocationState = LOC_LASTRESORT;
                    postLocationTimeout(false);
                } else {
                    ok = false;
                }
            }

            return ok;
        }

        /**
         * The cart JSON is stored on the row before requestPrice assigns a random id, so the
         * stored JSON does not contain that id. The final write is skipped and false returned when
         * the token is cancelled.
         */
        private boolean updateItem(int posIndex, b widgetItem)
        {
            a_2 fields = mFieldHandlers.get(posIndex);
            de.rendavia.mticket.model.b.d cartProduct = createCartProduct(fields);

            widgetItem.b(h.a().toJson(cartProduct, de.rendavia.mticket.model.b.d.class));

            String price = requestPrice(cartProduct);
            widgetItem.a(price);

            synchronized(mCancel) {
                if(mCancel.isCancelled()) {
                    return false;
                }

                mItemPeer.insert(widgetItem);
            }

            return true;
        }

        /**
         * Wraps the single product in a cart under a fresh UUID so its entry can be found in the
         * response. A found total is formatted with the German locale; a failed call, a non-200
         * status or a missing entry yields the empty string.
         */
        private String requestPrice(de.rendavia.mticket.model.b.d cartProduct)
        {
            de.rendavia.mticket.model.b.a cart = new de.rendavia.mticket.model.b.a();
            String cartProductId = UUID.randomUUID().toString();
            cartProduct.a(cartProductId);
            cart.a(cartProduct);
            de.rendavia.mticket.model.b.b cartData = new de.rendavia.mticket.model.b.b(
                    cart
            );
            de.rendavia.mticket.request.b.a request = new de.rendavia.mticket.request.b.a(
                    AppWidgetUpdateService.this,
                    cartData,
                    0
            );
            de.rendavia.ticketkauf.service.c callResult = de.rendavia.ticketkauf.service.b.a(
                    AppWidgetUpdateService.this,
                    request, mCancel);

            BigDecimal priceSum = null;

            if(callResult != null && callResult.a().a_3().getStatusCode() == HttpURLConnection.HTTP_OK) {
                de.rendavia.mticket.model.b.c result = (de.rendavia.mticket.model.b.c)callResult.a_3();

                de.rendavia.mticket.model.b.d product = result.a_7().a(cartProductId);

                if(product != null) {
                    priceSum = product.a_9();
                }
            }

            return priceSum != null ? e.a(priceSum, Locale.GERMAN) : "";
        }

        /**
         * Checks only fields of type z named location, and stops at the first one that needs a
         * station. A field that already holds a station hands it to the row. Otherwise a usable
         * geo_url registers the row for a lookup.
         */
        private boolean checkForLocationField(int posIndex, b widgetItem, a_2 fields)
        {
            boolean needsLocation = false;

            for(z field : fields.a(z.class)) {
                if("location".equals(field.a_10().d())) {
                    de.rendavia.mticket.model.i.a station;
                    station = field.a_27();

                    if(station == null) {
                        JsonElement element;
                        element = field.a_10().a_3().get("geo_url");

                        // The row is registered only when h.a rejects this geo_url element.
                        if(!h.a(element)) {
                            mLocationItems.append(posIndex, widgetItem);

                            // Only the first geo_url starts a location request; if requestLocation
                            // reports success the state becomes REQUESTED, otherwise it stays NONE
                            // and this row does not wait.
                            if(mGeoUrl == null) {
                                mGeoUrl = element.getAsString();

                                if(requestLocation()) {
                                    mLocationState = LOC_REQUESTED;
                                }
                            }

                            needsLocation = mLocationState != LOC_NONE;
                        }
                    } else {
                        widgetItem.a(station);
                        needsLocation = true;
                    }

                    if(needsLocation) {
                        widgetItem.a_5();
                        break;
                    }
                }
            }

            return needsLocation;
        }

        /**
         * Sets the station, null included, on every location field that has a geo_url entry.
         */
        private void insertLocation(a_2 fields,
                de.rendavia.mticket.model.i.a nearest)
        {
           for(z field : fields.a(z.class)) {
               if("location".equals(field.a_10().d())) {
                   JsonElement element;
                   element = field.a_10().a_3().get("geo_url");

                   if(element != null) {
                       field.a(nearest);
                   }
               }
           }
        }

        private boolean requestLocation()
        {
            de.rendavia.mticket.backend.b.a_7();
            Backend.t();
            boolean locationRequested = false;

            return locationRequested;
        }

        /**
         * The delay is min(stage wait, max(500, 30000 − elapsed)). For example, the first wait at
         * 1000 ms elapsed gives 3000; the second at 25000 ms gives 5000; at 31000 ms the floor
         * gives 500.
         */
        private void postLocationTimeout(boolean first)
        {
            long updateTimeout = first ? LOCATION_FIRST_TIMEOUT_MS
                    : LOCATION_SECOND_TIMEOUT_MS;
            long timeFromStart = SystemClock.elapsedRealtime() - mStartTime;
            long delay = Math.min(updateTimeout,
                            Math.max(LOCATION_MIN_TIMEOUT_MS,
                                    LOCATION_TOTAL_TIMEOUT_MS - timeFromStart));
            mWorkerHandler.postDelayed(mLocationTimeoutRunnable, delay);
        }

        /**
         * Either fine or coarse location permission is enough.
         */
        private boolean checkGeoPermission()
        {
            return ActivityCompat.checkSelfPermission(AppWidgetUpdateService.this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(AppWidgetUpdateService.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED;
        }

        /*
         * Other helper methods
         */

        private f getProductByPos(int pos)
        {
            // Favorite rows start with null and load their product once by the favorite's b_3()
            // id, caching the result. A null result makes the caller drop the row.
            f product = mProducts.get(pos);

            if(product == null) {
                de.rendavia.mticket.model.o.c favorite = mFavorites.get(pos);
                product = mProductPeer.a(
                        favorite.b_3());
                mProducts.set(pos, product);
            }

            return product;
        }

        @NonNull
        private de.rendavia.mticket.model.b.d createCartProduct(a_2 fields)
        {
            // The field handler writes its values into a JSON object, which the serializer from
            // h.a() maps onto a cart product.
            JsonObject cartData = new JsonObject();
            fields.a(cartData, true, false);
            return h.a().fromJson(cartData, de.rendavia.mticket.model.b.d.class);
        }

        @NonNull
        private a_2 createFields(f p)
        {
            // a_3() is called on the single shared block manager before this product's b_7() is
            // loaded, and the resulting blocks build a new field handler for the product.
            mBlockManager.a_3();
            mBlockManager.a(p.b_7());
            return new de.rendavia.mticket.view.h(mViewContext, mBlockManager.a(),
                            p.a_3(), null,
                            null);
        }
    }
}
