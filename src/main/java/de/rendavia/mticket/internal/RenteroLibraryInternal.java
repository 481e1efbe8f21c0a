/*
 * Keeps the static state and the entry points behind the library facade. init creates the library
 * once and bridges the session's login and logout events to the login listeners. Many entry points
 * call init(context) first, so they work without an explicit init; hasSyncedManifest and
 * hasSyncedTickets use requireInit instead and throw before it. Sync methods schedule WorkManager
 * work and observe its LiveData on the main thread, turning the work's states into listener calls.
 * Host intents are stored per backend key and looked up by the active backend's key.
 */
package de.rendavia.mticket.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import de.rendavia.bestprice.model.BestPriceJourney;
import de.rendavia.mticket.GetTicketsCallback;
import de.rendavia.mticket.GetValidPurchasesWithDataCallback;
import de.rendavia.mticket.GetValidPurchasesWithSimpleDataCallback;
import de.rendavia.mticket.LogoutCallback;
import de.rendavia.mticket.ProductPurchasableCallback;
import de.rendavia.mticket.RenteRoCategoryIdentifier;
import de.rendavia.mticket.RenteRoMobileShopLocation;
import de.rendavia.mticket.RenteRoMobileShopProductData;
import de.rendavia.mticket.RenteRoMobileShopPurchaseWithProductData;
import de.rendavia.mticket.RenteRoMobileShopPurchaseWithSimpleProductData;
import de.rendavia.mticket.RenteRoMobileShopRelationData;
import de.rendavia.mticket.RenteRoMobileShopSimpleProductData;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.RenteroIntentBuilder;
import de.rendavia.mticket.RenteroLibrary;
import de.rendavia.mticket.RenteroLibrary.LibraryAction;
import de.rendavia.mticket.RenteroLibraryAccessTokenCallback;
import de.rendavia.mticket.RenteroLibraryCustomerStorageSyncEventListener;
import de.rendavia.mticket.RenteroLibraryExternalTracker;
import de.rendavia.mticket.RenteroLibraryLoginEventListener;
import de.rendavia.mticket.RenteroLibraryNavigationDrawerHandler;
import de.rendavia.mticket.RenteroLibraryProduct;
import de.rendavia.mticket.RenteroLibraryProductSyncEventListener;
import de.rendavia.mticket.RenteroLibraryPurchaseEventListener;
import de.rendavia.mticket.RenteroLibrarySimpleProduct;
import de.rendavia.mticket.RenteroLibraryTabBarHandler;
import de.rendavia.mticket.RenteroLibraryTicketDownloadEventListener;
import de.rendavia.mticket.RenteroLibraryTicketSyncEventListener2;
import de.rendavia.mticket.SubscriptionAvailableCallback;
import de.rendavia.mticket.XiXoCheckInStateListener;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.buyticket.product.ExternalProductReceiver;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.di.product.MainComponent;
import de.rendavia.mticket.di.product.MainComponentLocator;
import de.rendavia.mticket.exception.TicketNotFoundException;
import de.rendavia.mticket.fragment.ticketlist.TicketListTabId;
import de.rendavia.mticket.model.location.BaseLocation;
import de.rendavia.mticket.model.product.ExternalProductIdentifier;
import de.rendavia.mticket.model.product.category_tree.app_models.Category;
import de.rendavia.mticket.model.storage.Storage;
import de.rendavia.mticket.model.storage.StorageItem;
import de.rendavia.mticket.model.storage.StorageValidator;
import de.rendavia.mticket.model.storage.StorageValidatorException;
import de.rendavia.mticket.peer.storage.DeleteStorageCallback;
import de.rendavia.mticket.peer.storage.GetStorageCallback;
import de.rendavia.mticket.peer.storage.SaveStorageCallback;
import de.rendavia.mticket.productdata.ProductDataReverseSearcher;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.customer.CustomerDataRequestCallback;
import de.rendavia.mticket.services.resources.ResourceRepositoryWrapper;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncWorker;
import de.rendavia.mticket.services.sync.tickets.TicketDownloadWorker;
import de.rendavia.mticket.services.sync.tickets.TicketSyncWorker;
import de.rendavia.mticket.services.widget.ProductsWidgetUpdateWorker;
import de.rendavia.mticket.session.OnSessionChangedListener;
import de.rendavia.mticket.shortcut.ApplicationShortcutHandler;
import de.rendavia.mticket.ticket.RenteroTicketActivity;
import de.rendavia.mticket.tracking.Tracking;
import de.rendavia.mticket.xixo.XiXoAccessor;

import java.io.InputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

/**
 * Holds the state behind the static {@link RenteroLibrary} facade: the created library, the
 * registered listeners and the host's intents and handlers.
 */
public final class RenteroLibraryInternal {

    private static final String TAG = "RenteroLibraryInternal";

    /**
     * The library created by {@link #init(Context)}; null until then.
     */
    public static MobileShopLibrary mobileShopLibrary;

    /**
     * Read by start after each launch: false makes start override the transition with 0, 0.
     * Public, and also set through setAnimationOnActivityChange.
     */
    public static boolean sAnimationOnActivityChange = true;

    /**
     * Guards the check-and-create in init, so two threads calling it at once load the backends and
     * create the library only once.
     */
    private static final Object sInitLock = new Object();
    /**
     * The application context stored by init, usually the application context rather than the
     * caller's activity. requireInit treats null as "not initialised".
     */
    private static Context sAppContext;

    /**
     * Copy-on-write sets: the notify loops iterate a snapshot, so a listener may add or remove
     * listeners while being called without a ConcurrentModificationException. Adding a listener
     * that is already present keeps one entry and add returns false.
     */
    private static final Set<RenteroLibraryLoginEventListener> sLoginListeners = new CopyOnWriteArraySet<>();
    private static final Set<RenteroLibraryProductSyncEventListener> sProductSyncListeners = new CopyOnWriteArraySet<>();
    private static final Set<RenteroLibraryPurchaseEventListener> sPurchaseListeners = new CopyOnWriteArraySet<>();
    private static final Set<RenteroLibraryTicketDownloadEventListener> sTicketDownloadListeners = new CopyOnWriteArraySet<>();
    private static final Set<RenteroLibraryTicketSyncEventListener2> sTicketSyncListeners = new CopyOnWriteArraySet<>();
    private static final Set<RenteroLibraryCustomerStorageSyncEventListener> sCustomerStorageListeners = new CopyOnWriteArraySet<>();
    /**
     * Only stored here; other code reads the receivers through getExternalProductReceiverSet.
     */
    private static final Set<ExternalProductReceiver> sExternalProductReceivers = new CopyOnWriteArraySet<>();

    /**
     * Host intents keyed by backend key; a later put for the same key replaces the earlier intent.
     * The getters read the entry of the active backend, so intents for other backends wait until
     * that backend becomes active.
     */
    private static final Map<String, Intent> sLocationPickerIntents = new HashMap<>();
    private static final Map<String, Intent> sJourneyPlannerIntents = new HashMap<>();
    /**
     * The extras of the active backend's product list intent also serve as the settings that
     * getSetting reads.
     */
    private static final Map<String, Intent> sProductListIntents = new HashMap<>();
    private static final Map<String, Intent> sTicketListIntents = new HashMap<>();

    /**
     * Null until the host sets them; the setters also pass them on to XiXoAccessor.
     */
    private static RenteroLibraryNavigationDrawerHandler sNavigationDrawerHandler;
    private static RenteroLibraryTabBarHandler sTabBarHandler;
    private static boolean sDrawerToggleIsBackButton = false;

    private RenteroLibraryInternal() {
    }

    /**
     * Hands the opened stream of a downloaded resource to its receiver.
     */
    public interface ResourceOpenListener {
        void onOpen(String key, InputStream stream);
    }

    // region init and backend

    /**
     * Loads the backends, creates the library with its component once and connects the session
     * events to the login listeners. Later calls do nothing.
     */
    public static void init(Context context) {
        // Only the null check and creation run under the lock. mobileShopLibrary is assigned last,
        // so if initialize throws it stays null and the next call runs the whole block again.
        synchronized (sInitLock) {
            if (mobileShopLibrary != null) {
                return;
            }
            // Falls back to the passed context when getApplicationContext returns null.
            final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            sAppContext = appContext;
            BackendManager.initBackends(appContext);
            mobileShopLibrary = MobileShopLibraryFactory.INSTANCE.initialize(appContext);
        }
        // Reached only by the call that created the library, because every later call returns
        // inside the lock; the session bridge and the migrations below therefore run once per
        // process.
        final MainComponent component = MainComponentLocator.getMainComponent(sAppContext);
        // One bridge listener on the session fans each event out to all login listeners. The set
        // is read at event time, so listeners added after init are reached too.
        component.getSession().setOnSessionChangedListener(new OnSessionChangedListener() {
            @Override
            public void onUserLoggedIn() {
                for (RenteroLibraryLoginEventListener listener : sLoginListeners) {
                    listener.onUserLoggedIn();
                }
            }

            @Override
            public void onUserLoggedOut() {
                for (RenteroLibraryLoginEventListener listener : sLoginListeners) {
                    listener.onUserLoggedOut();
                }
            }
        });
        // Both migrations run after the library and session are set up, on the first init only.
        new de.rendavia.mticket.crypto.SharedPrefsCryptoMigration(sAppContext).migrateSharedPrefs();
        new de.rendavia.mticket.database.migration.SQLiteToRoomMigrationHelper(sAppContext).migrateDatabase();
    }

    /**
     * For methods that do not initialise on their own: it returns the stored application context
     * and throws IllegalStateException until init has run.
     */
    private static Context requireInit() {
        if (sAppContext == null) {
            throw new IllegalStateException("RenteroLibrary.init has not been called.");
        }
        return sAppContext;
    }

    public static Set<String> getBackendKeys(Context context) {
        return BackendManager.getBackendKeys(context);
    }

    /**
     * Before init the key is only stored; afterwards a different key starts the backend change.
     */
    public static void setBackend(Context context, String backendKey) {
        // An unknown key throws IllegalArgumentException before anything is saved or changed.
        if (!BackendManager.isBackendKeyValid(context, backendKey)) {
            throw new IllegalArgumentException("Unknown backend: " + backendKey);
        }
        final Backend backend = BackendManager.getBackend(context, backendKey);
        final Backend active = BackendManager.getActiveBackendOrNull();
        if (active == null) {
            BackendManager.saveActiveBackend(context, backend);
        } else if (!active.equals(backend)) {
            BackendManager.startBackendChange(context, backend);
        }
    }

    /**
     * Changes client name and API key on the Backend object that getBackend returns; an unknown
     * key throws. Nothing here saves the backend or starts a backend change.
     */
    public static void updateBackend(Context context, String backendKey, String clientName, String apiKey) {
        final Backend backend = BackendManager.getBackend(context, backendKey);
        if (backend == null) {
            throw new IllegalArgumentException("Unknown backend: " + backendKey);
        }
        backend.setClientName(clientName);
        backend.setAPIKey(apiKey);
    }

    /**
     * True only with two or more backends; with exactly one backend loaded the count 1 gives
     * false, and isBackendSelectionRequired then always answers false.
     */
    public static boolean hasFeatureBackendSelectableByUser() {
        return BackendManager.getBackendCount() > 1;
    }

    /**
     * The backends are loaded first so the count is right; selection is required only when the
     * user can choose and no backend has been selected yet.
     */
    public static boolean isBackendSelectionRequired(Context context) {
        BackendManager.ensureBackendsLoaded(context);
        return hasFeatureBackendSelectableByUser() && !BackendManager.isActiveBackendSelected(context);
    }

    public static String getSelectedBackend(Context context) {
        BackendManager.ensureBackendsLoaded(context);
        return BackendManager.getActiveBackendKey(context);
    }

    public static AlertDialog getBackendSelectionDialog(Context context, boolean cancelable) {
        BackendManager.ensureBackendsLoaded(context);
        return BackendManager.getChooseBackendDialog(context, cancelable);
    }

    public static TimeZone getTimezone() {
        return BackendManager.getActiveBackend().getTimeZone();
    }

    /**
     * Without a product list intent for the active backend, or without extras on it, Bundle.EMPTY
     * answers defaultValue for every key.
     */
    public static String getSetting(String key, String defaultValue) {
        final Bundle settings = getSettings();
        return settings.getString(key, defaultValue);
    }

    private static Bundle getSettings() {
        final Intent intent = sProductListIntents.get(BackendManager.getActiveBackend().getKey());
        if (intent == null || intent.getExtras() == null) {
            return Bundle.EMPTY;
        }
        return intent.getExtras();
    }

    // endregion

    // region listeners

    public static boolean addLoginEventListener(RenteroLibraryLoginEventListener listener) {
        // The add and remove methods return whether the set changed: false for a listener already
        // present, or for one that was never registered.
        return sLoginListeners.add(listener);
    }

    public static boolean removeLoginEventListener(RenteroLibraryLoginEventListener listener) {
        return sLoginListeners.remove(listener);
    }

    public static boolean addProductSyncEventListener(RenteroLibraryProductSyncEventListener listener) {
        return sProductSyncListeners.add(listener);
    }

    public static boolean removeProductSyncEventListener(RenteroLibraryProductSyncEventListener listener) {
        return sProductSyncListeners.remove(listener);
    }

    public static boolean addPurchaseEventListener(RenteroLibraryPurchaseEventListener listener) {
        return sPurchaseListeners.add(listener);
    }

    public static boolean removePurchaseEventListener(RenteroLibraryPurchaseEventListener listener) {
        return sPurchaseListeners.remove(listener);
    }

    /**
     * The get methods return read-only views of the live sets: they follow later adds and removes,
     * and callers can iterate but not modify them.
     */
    public static Set<RenteroLibraryPurchaseEventListener> getPurchaseEventListeners() {
        return Collections.unmodifiableSet(sPurchaseListeners);
    }

    public static boolean addTicketDownloadEventListener(RenteroLibraryTicketDownloadEventListener listener) {
        return sTicketDownloadListeners.add(listener);
    }

    public static boolean removeTicketDownloadEventListener(RenteroLibraryTicketDownloadEventListener listener) {
        return sTicketDownloadListeners.remove(listener);
    }

    public static Set<RenteroLibraryTicketDownloadEventListener> getTicketDownloadEventListeners() {
        return Collections.unmodifiableSet(sTicketDownloadListeners);
    }

    public static boolean addTicketSyncEventListener(RenteroLibraryTicketSyncEventListener2 listener) {
        return sTicketSyncListeners.add(listener);
    }

    public static boolean removeTicketSyncEventListener(RenteroLibraryTicketSyncEventListener2 listener) {
        return sTicketSyncListeners.remove(listener);
    }

    public static Set<RenteroLibraryTicketSyncEventListener2> getTicketSyncEventListeners() {
        return Collections.unmodifiableSet(sTicketSyncListeners);
    }

    public static boolean addCustomerStorageSyncEventListener(RenteroLibraryCustomerStorageSyncEventListener listener) {
        return sCustomerStorageListeners.add(listener);
    }

    public static boolean removeCustomerStorageSyncEventListener(RenteroLibraryCustomerStorageSyncEventListener listener) {
        return sCustomerStorageListeners.remove(listener);
    }

    public static boolean addExternalProductReceiver(ExternalProductReceiver receiver) {
        return sExternalProductReceivers.add(receiver);
    }

    public static boolean removeExternalProductReceiver(ExternalProductReceiver receiver) {
        return sExternalProductReceivers.remove(receiver);
    }

    public static Set<ExternalProductReceiver> getExternalProductReceiverSet() {
        return Collections.unmodifiableSet(sExternalProductReceivers);
    }

    // endregion

    // region sync

    /**
     * Schedules the manifest sync. Unless silent, the product sync listeners hear its end.
     *
     * @return false when the cached manifest is still fresh and nothing was scheduled.
     */
    public static boolean syncManifest(Context context, boolean silent, boolean forceCompleteRefresh) {
        // init runs first so the backends are loaded before the active backend is read.
        init(context);
        final Backend backend = BackendManager.getActiveBackend();
        final WorkRequest request = ManifestSyncWorker.Companion.scheduleWork(context,
                forceCompleteRefresh, backend.getAppLanguage(context));
        // A null request means no work was scheduled, so no observer is attached and no listener
        // hears anything.
        if (request == null) {
            return false;
        }
        if (!silent) {
            // Any finished state other than SUCCEEDED, that is FAILED or CANCELLED, counts as
            // failure and reports the status code the worker wrote, or -1 when it wrote none (see
            // readStatus).
            observeUntilFinished(context, request, workInfo -> {
                if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                    for (RenteroLibraryProductSyncEventListener listener : sProductSyncListeners) {
                        listener.onProductSyncFinished();
                    }
                } else {
                    final HttpResponseStatus status = readStatus(workInfo.getOutputData());
                    for (RenteroLibraryProductSyncEventListener listener : sProductSyncListeners) {
                        listener.onProductSyncFailed(status.getStatusCode());
                    }
                }
            });
        }
        return true;
    }

    public static boolean hasSyncedManifest() {
        // Throws before init; a stored sync date of 0 or below counts as never synced.
        return ServiceUtils.getLastManifestSyncDate(requireInit()) > 0;
    }

    public static Instant getLastManifestSyncInstant(Context context) {
        return ServiceUtils.getLastManifestSyncInstant(context);
    }

    public static void updateOverviewList(Context context) {
        init(context);
        // Only schedules the widget update; the work is not observed and nobody is told its
        // result.
        ProductsWidgetUpdateWorker.Companion.scheduleWork(context);
    }

    /**
     * Schedules the ticket sync. Unless silent, the ticket sync listeners hear the meta download's
     * progress and the sync's end; after a successful sync the templates are downloaded when asked
     * for.
     */
    public static boolean syncTickets(Context context, boolean silent, boolean downloadTicketTemplates, boolean forceRefresh) {
        init(context);
        final WorkRequest request = TicketSyncWorker.Companion.scheduleWork(context, forceRefresh);
        if (request == null) {
            return false;
        }
        // Observed even when silent, unlike syncManifest, because the template download after a
        // successful sync must still be started.
        observe(context, request, workInfo -> {
            // Progress is forwarded only while the work is RUNNING and only when not silent;
            // WorkManager leaves progress empty in the other states.
            if (!silent && workInfo.getState() == WorkInfo.State.RUNNING) {
                notifyTicketMetaProgress(workInfo.getProgress());
            }
        }, workInfo -> {
            // The template download is scheduled before listeners hear of the end, and also for
            // silent syncs; a failed or cancelled sync downloads no templates.
            final boolean succeeded = workInfo.getState() == WorkInfo.State.SUCCEEDED;
            if (succeeded && downloadTicketTemplates) {
                downloadTicketTemplates(context);
            }
            if (silent) {
                return;
            }
            for (RenteroLibraryTicketSyncEventListener2 listener : sTicketSyncListeners) {
                if (succeeded) {
                    // The worker's CHANGED output is passed on; false when the worker put none.
                    listener.onTicketSyncFinished(workInfo.getOutputData().getBoolean(TicketSyncWorker.CHANGED, false));
                } else {
                    listener.onTicketSyncFailed(readStatus(workInfo.getOutputData()));
                }
            }
        });
        return true;
    }

    private static void notifyTicketMetaProgress(Data progress) {
        final String[] ids = progress.getStringArray(TicketSyncWorker.KEY_META_TICKET_LIST);
        // A missing id array becomes an empty list, so listeners never get null; a present array
        // becomes a fixed-size list view of it.
        final List<String> purchaseIds = ids == null ? new ArrayList<>() : java.util.Arrays.asList(ids);
        // A missing KEY_PROGRESS reads -1; any value that matches none of the four phases falls to
        // default and notifies nobody.
        switch (progress.getInt(TicketSyncWorker.KEY_PROGRESS, -1)) {
            case TicketSyncWorker.RESULT_META_STARTED:
                for (RenteroLibraryTicketSyncEventListener2 listener : sTicketSyncListeners) {
                    // The count defaults to 0 when the worker put none.
                    listener.onTicketMetaDownloadStarted(progress.getInt(TicketSyncWorker.KEY_META_COUNT, 0));
                }
                break;
            case TicketSyncWorker.RESULT_META_DOWNLOAD_FINISHED:
                for (RenteroLibraryTicketSyncEventListener2 listener : sTicketSyncListeners) {
                    listener.onTicketMetaDownloadFinished(purchaseIds);
                }
                break;
            case TicketSyncWorker.RESULT_META_DOWNLOAD_FAILED:
                for (RenteroLibraryTicketSyncEventListener2 listener : sTicketSyncListeners) {
                    // The failure status here is read from the progress data, whereas a failed
                    // sync's final status comes from the output data.
                    listener.onTicketMetaDownloadFailed(readStatus(progress), purchaseIds);
                }
                break;
            case TicketSyncWorker.RESULT_META_STOPPED:
                for (RenteroLibraryTicketSyncEventListener2 listener : sTicketSyncListeners) {
                    listener.onTicketMetaDownloadStopped();
                }
                break;
            default:
                break;
        }
    }

    public static boolean downloadTicketTemplates(Context context) {
        return downloadTicketTemplates(context, new ArrayList<>());
    }

    public static boolean downloadTicketTemplates(Context context, List<String> ticketIds) {
        init(context);
        // false when the worker scheduled nothing (a null request).
        return TicketDownloadWorker.Companion.scheduleWork(context, ticketIds) != null;
    }

    public static boolean hasSyncedTickets() {
        return ServiceUtils.getLastTicketSyncDate(requireInit()) > 0;
    }

    public static Instant getLastTicketSyncInstant(Context context) {
        return ServiceUtils.getLastTicketSyncInstant(context);
    }

    public static void getTickets(Context context, GetTicketsCallback callback) {
        init(context);
        MainComponentLocator.getMainComponent(context).getTicketStorageHelper().getTickets(callback);
    }

    private static HttpResponseStatus readStatus(Data data) {
        final String json = data.getString("http_response_status");
        // Workers put their status as JSON under this key; without it listeners get a status with
        // code -1 instead of an HTTP code.
        return json == null ? new HttpResponseStatus(-1) : HttpResponseStatus.fromJson(json);
    }

    /**
     * Calls the consumer on the main thread once the work has reached a finished state.
     */
    private static void observeUntilFinished(Context context, WorkRequest request, Consumer<WorkInfo> onFinished) {
        // The empty onChange ignores every intermediate state, so only the finished one reaches
        // the consumer.
        observe(context, request, workInfo -> {
        }, onFinished);
    }

    /**
     * Hands each state of the work to onChange and the finished one to onFinished, on the main
     * thread.
     */
    private static void observe(Context context, WorkRequest request, Consumer<WorkInfo> onChange, Consumer<WorkInfo> onFinished) {
        // The LiveData is fetched on the calling thread, but observeForever must be called on the
        // main thread, hence the post to the main looper.
        final LiveData<WorkInfo> liveData = WorkManager.getInstance(context).getWorkInfoByIdLiveData(request.getId());
        // observeForever has no lifecycle owner, so the observer stays registered until it removes
        // itself; reaching a finished state is the only point where that happens.
        new Handler(Looper.getMainLooper()).post(() -> liveData.observeForever(new Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo workInfo) {
                // Null updates are skipped and the observer keeps waiting for a real WorkInfo.
                if (workInfo == null) {
                    return;
                }
                onChange.accept(workInfo);
                // onChange also sees the finished state. The observer is removed before
                // onFinished, so a callback that throws still leaves no observer behind, and no
                // second finished update can reach it.
                if (workInfo.getState().isFinished()) {
                    liveData.removeObserver(this);
                    onFinished.accept(workInfo);
                }
            }
        }));
    }

    // endregion

    // region screens

    private static int start(Activity activity, RenteroIntentBuilder builder, LibraryAction action, boolean showAsStandaloneScreen) {
        // Every library screen launched through here initialises first and uses the same request
        // code.
        init(activity);
        // Only a screen that is not standalone also gets the action as its root action.
        if (!showAsStandaloneScreen) {
            builder.rootAction(action);
        }
        // Started for result with LIBRARY_REQUEST_CODE, which is also returned, so the host can
        // match the result in onActivityResult.
        activity.startActivityForResult(builder.action(action).create(activity), RenteroLibrary.LIBRARY_REQUEST_CODE);
        // overridePendingTransition(0, 0) right after starting the activity turns off the
        // transition animation of this launch.
        if (!sAnimationOnActivityChange) {
            activity.overridePendingTransition(0, 0);
        }
        return RenteroLibrary.LIBRARY_REQUEST_CODE;
    }

    public static int showProductListScreen(Activity activity, boolean showAsStandaloneScreen) {
        return start(activity, new RenteroIntentBuilder(), LibraryAction.SHOW_PRODCUT_LIST_SCREEN, showAsStandaloneScreen);
    }

    public static int showProductListScreenByCategoryId(Activity activity, boolean showAsStandaloneScreen, RenteRoCategoryIdentifier productCategoryId) {
        // An id missing from the stored category tree, or no stored tree at all, falls back to the
        // plain product list instead of failing.
        final Category category = ProductCategories.find(activity, productCategoryId);
        if (category == null) {
            return showProductListScreen(activity, showAsStandaloneScreen);
        }
        return start(activity, new RenteroIntentBuilder().showProductCategory(category),
                LibraryAction.SHOW_PRODCUT_LIST_SCREEN, showAsStandaloneScreen);
    }

    public static Map<RenteRoCategoryIdentifier, String> getProductCategories(Context context) {
        return ProductCategories.getNames(context);
    }

    /**
     * The callback is called on a background thread.
     */
    public static void isProductPurchasable(RenteRoMobileShopProductData product, Context context, ProductPurchasableCallback callback) {
        init(context);
        ProductPurchasability.check(context, new RenteroLibraryProduct(product), callback);
    }

    public static void isProductPurchasable(RenteRoMobileShopSimpleProductData product, Context context, ProductPurchasableCallback callback) {
        init(context);
        ProductPurchasability.check(context, new RenteroLibrarySimpleProduct(product), callback);
    }

    public static int showProduct(Activity activity, RenteRoMobileShopProductData product, boolean standaloneScreen) {
        return start(activity, new RenteroIntentBuilder().product(new RenteroLibraryProduct(product)),
                LibraryAction.SHOW_PRODUCT_SCREEN, standaloneScreen);
    }

    public static int showProduct(Activity activity, RenteRoMobileShopSimpleProductData product, boolean standaloneScreen) {
        return start(activity, new RenteroIntentBuilder().simpleProduct(new RenteroLibrarySimpleProduct(product)),
                LibraryAction.SHOW_PRODUCT_SCREEN, standaloneScreen);
    }

    public static int showProduct(Activity activity, RenteRoMobileShopRelationData product, boolean standaloneScreen) {
        return start(activity, new RenteroIntentBuilder().externalProductIdentifier(new ExternalProductIdentifier(product)),
                LibraryAction.SHOW_PRODUCT_SCREEN, standaloneScreen);
    }

    public static int showTicketListScreen(Activity activity, boolean showAsStandaloneScreen) {
        return start(activity, new RenteroIntentBuilder(), LibraryAction.SHOW_TICKET_LIST_SCREEN, showAsStandaloneScreen);
    }

    public static int showTicketListScreen(Activity activity, TicketListTabId tabId) {
        // Always opened as a standalone screen, with the tab handed to showTicketsTab.
        return start(activity, new RenteroIntentBuilder().showTicketsTab(tabId), LibraryAction.SHOW_TICKET_LIST_SCREEN, true);
    }

    /**
     * Opens the ticket's screen.
     *
     * @throws TicketNotFoundException when no ticket of the purchase is stored
     */
    public static void showTicket(Context context, String purchaseId) throws TicketNotFoundException {
        init(context);
        if (!MainComponentLocator.getMainComponent(context).getTicketStorageHelper().hasTicketBlocking(purchaseId)) {
            throw new TicketNotFoundException(purchaseId);
        }
        final Intent intent = new Intent(context, RenteroTicketActivity.class).putExtra(RenteroTicketActivity.TICKET_ID, purchaseId);
        // Starting an activity from a context that is not an activity, such as the application
        // context, needs FLAG_ACTIVITY_NEW_TASK, or Android throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static int showInfoScreen(Activity activity, boolean showAsStandaloneScreen) {
        return start(activity, new RenteroIntentBuilder(), LibraryAction.SHOW_INFO_SCREEN, showAsStandaloneScreen);
    }

    public static int showPersonalData(Activity activity, boolean showAsStandaloneScreen) {
        return start(activity, new RenteroIntentBuilder(), LibraryAction.SHOW_PERSONAL_DATA_SCREEN, showAsStandaloneScreen);
    }

    public static int showLoginData(Activity activity, boolean showAsStandaloneScreen) {
        return start(activity, new RenteroIntentBuilder(), LibraryAction.SHOW_CHANGE_LOGIN_CREDENTIALS_SCREEN, showAsStandaloneScreen);
    }

    /**
     * @throws IllegalStateException when a user is already logged in.
     */
    public static int showLoginScreen(Activity activity, boolean showAsStandaloneScreen) throws IllegalStateException {
        // Checked before start; isUserLoggedIn already runs init.
        if (isUserLoggedIn(activity)) {
            throw new IllegalStateException("A user is already logged in.");
        }
        return start(activity, new RenteroIntentBuilder(), LibraryAction.SHOW_LOGIN_SCREEN, showAsStandaloneScreen);
    }

    public static int showDashboard(Activity activity) {
        return start(activity, new RenteroIntentBuilder(), LibraryAction.SHOW_DASHBOARD, true);
    }

    public static int showDefaultRootScreen(Activity activity) {
        init(activity);
        // Unlike start, only justEnterTab is set on the builder (no action), and
        // sAnimationOnActivityChange is not applied.
        activity.startActivityForResult(new RenteroIntentBuilder().justEnterTab().create(activity), RenteroLibrary.LIBRARY_REQUEST_CODE);
        return RenteroLibrary.LIBRARY_REQUEST_CODE;
    }

    public static int showPaymentManagementScreen(Activity activity, boolean showAsStandaloneScreen) {
        return start(activity, new RenteroIntentBuilder(), LibraryAction.SHOW_PAYMENT_METHODS_SCREEN, showAsStandaloneScreen);
    }

    public static int showSubscriptionManagementScreen(Activity activity, boolean showAsStandaloneScreen) {
        return start(activity, new RenteroIntentBuilder(), LibraryAction.SHOW_SUBSCRIPTION_MANAGEMENT_SCREEN, showAsStandaloneScreen);
    }

    /**
     * Shows the screen of the bundle's library action in the library activity: on top of the
     * current one when it is to go on the back stack, else in its place.
     */
    public static void forwardToFragment(RenteroActivity activity, Bundle bundle, boolean addToBackStack) {
        final Intent intent = new RenteroIntentBuilder(bundle).create(activity);
        if (!addToBackStack) {
            // CLEAR_TOP with SINGLE_TOP finishes the activities above an existing library activity
            // and hands it the new intent instead of stacking another one; with addToBackStack the
            // flags are left off and a new activity is stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        activity.startActivity(intent);
    }

    // endregion

    // region account

    public static boolean isUserLoggedIn(Context context) {
        init(context);
        // The session's isAuthenticated decides; init runs first so the component is available.
        return MainComponentLocator.getMainComponent(context).getSession().isAuthenticated();
    }

    public static String getUsername(Context context) {
        init(context);
        return MainComponentLocator.getMainComponent(context).getSession().getUsername();
    }

    public static void logoutCurrentUser(Context context, LogoutCallback callback) {
        init(context);
        MainComponentLocator.getMainComponent(context).getSession().logout(false, callback);
    }

    public static void isSubscriptionAvailable(Context context, SubscriptionAvailableCallback callback) {
        init(context);
        MainComponentLocator.getMainComponent(context).getSubscriptionUseCases().isOneOrMoreSubscriptionAvailable(callback);
    }

    public static void requestAccessToken(Context context, String clientId, RenteroLibraryAccessTokenCallback callback) {
        init(context);
        MainComponentLocator.getMainComponent(context).getTConnectClientAuthRequestWrapper().requestAccessToken(clientId, callback);
    }

    public static void requestCustomerData(Context context, CustomerDataRequestCallback callback) {
        init(context);
        MainComponentLocator.getMainComponent(context).getCustomerCurrentRequestWrapper().requestCustomerData(callback);
    }

    public static <T> void getValidPurchasesWithProductDataAsync(Context context, GetValidPurchasesWithDataCallback<T> callback) {
        init(context);
        // The cast is unchecked: whatever T the caller chose, the callback is handed to the
        // searcher as one for RenteRoMobileShopPurchaseWithProductData.
        @SuppressWarnings("unchecked")
        final GetValidPurchasesWithDataCallback<? super RenteRoMobileShopPurchaseWithProductData> purchaseCallback =
                (GetValidPurchasesWithDataCallback<? super RenteRoMobileShopPurchaseWithProductData>) callback;
        ProductDataReverseSearcher.getValidPurchasesWithProductDataAsync(context, purchaseCallback);
    }

    public static <T> void getValidPurchasesWithSimpleProductDataAsync(Context context, GetValidPurchasesWithSimpleDataCallback<T> callback) {
        init(context);
        // Same unchecked cast as above, for the simple product data purchases.
        @SuppressWarnings("unchecked")
        final GetValidPurchasesWithSimpleDataCallback<? super RenteRoMobileShopPurchaseWithSimpleProductData> purchaseCallback =
                (GetValidPurchasesWithSimpleDataCallback<? super RenteRoMobileShopPurchaseWithSimpleProductData>) callback;
        ProductDataReverseSearcher.getValidPurchasesWithSimpleProductDataAsync(context, purchaseCallback);
    }

    // endregion

    // region customer storage

    public static void getFromCustomerStorage(Context context, String type, String key, GetStorageCallback<StorageItem> callback) {
        init(context);
        MainComponentLocator.getMainComponent(context).getCustomerStorage().getItem(type, key, callback);
    }

    public static void getFromCustomerStorage(Context context, String type, GetStorageCallback<Storage> callback) {
        init(context);
        MainComponentLocator.getMainComponent(context).getCustomerStorage().get(type, callback);
    }

    public static void saveIntoCustomerStorage(Context context, String type, String key, String data,
                                               SaveStorageCallback<StorageItem> callback) throws StorageValidatorException {
        // Name, key and value are validated before init and before anything is saved, so invalid
        // input throws StorageValidatorException and stores nothing.
        StorageValidator.validateStorageName(type);
        StorageValidator.validateStorageKey(key);
        StorageValidator.validateStorageValue(data);
        init(context);
        MainComponentLocator.getMainComponent(context).getCustomerStorage().saveItem(type, new StorageItem(key, data, 0L), callback);
    }

    public static void saveIntoCustomerStorage(Context context, String type, Map<String, String> items,
                                               SaveStorageCallback<List<StorageItem>> callback) throws StorageValidatorException {
        StorageValidator.validateStorageName(type);
        final List<StorageItem> storageItems = new ArrayList<>();
        // Each entry is validated while the list is built; the first invalid key or value throws,
        // and nothing is saved, not even the entries checked before it.
        for (Map.Entry<String, String> entry : items.entrySet()) {
            StorageValidator.validateStorageKey(entry.getKey());
            StorageValidator.validateStorageValue(entry.getValue());
            storageItems.add(new StorageItem(entry.getKey(), entry.getValue(), 0L));
        }
        // Only a fully validated list reaches the storage, in a single save call for the whole
        // type.
        init(context);
        MainComponentLocator.getMainComponent(context).getCustomerStorage().save(type, storageItems, callback);
    }

    public static void deleteFromCustomerStorage(Context context, String type, String key, DeleteStorageCallback callback) {
        init(context);
        MainComponentLocator.getMainComponent(context).getCustomerStorage().delete(type, key, callback);
    }

    /**
     * Opens the downloaded resource of the given key off the main thread and hands the stream to
     * the listener on the main thread; a missing resource gives a null stream.
     */
    public static void asyncOpenResourceByKey(Context context, Object owner, String key, ResourceOpenListener listener) {
        init(context);
        new ResourceRepositoryWrapper(context).openResourceByKey(key, listener);
    }

    // endregion

    // region host hooks

    public static void setNavigationDrawerHandler(RenteroLibraryNavigationDrawerHandler handler) {
        // Stored here for getNavigationDrawerHandler and passed to XiXoAccessor as well, so both
        // use the same handler; null is stored and passed on the same way.
        sNavigationDrawerHandler = handler;
        XiXoAccessor.INSTANCE.setNavigationDrawerHandler(handler);
    }

    public static RenteroLibraryNavigationDrawerHandler getNavigationDrawerHandler() {
        return sNavigationDrawerHandler;
    }

    public static void setTabBarHandler(RenteroLibraryTabBarHandler handler) {
        // Stored for getTabBarHandler and passed to XiXoAccessor too, as with the drawer handler.
        sTabBarHandler = handler;
        XiXoAccessor.INSTANCE.setTabBarDrawerHandler(handler);
    }

    public static RenteroLibraryTabBarHandler getTabBarHandler() {
        return sTabBarHandler;
    }

    public static void setDrawerToggleIsBackButton(boolean isBackButton) {
        sDrawerToggleIsBackButton = isBackButton;
    }

    public static boolean isDrawerToggleBackButton() {
        return sDrawerToggleIsBackButton;
    }

    public static void setAnimationOnActivityChange(boolean enable) {
        sAnimationOnActivityChange = enable;
    }

    /**
     * Sets the picked location as the result of the host's picker activity, which the location
     * screen reads under {@link RenteroLibrary#EXTRA_LOCATION} when the picker finishes.
     */
    public static void setLocationResult(Activity activity, RenteRoMobileShopLocation location) {
        // Without a geo location, latitude and longitude become 0f; with one, the double
        // coordinates are narrowed to float.
        final android.location.Location geo = location.getTMSGeoLocation();
        final BaseLocation result = new BaseLocation(location.getTMSType(), location.getTMSIdentifier(),
                location.getTMSName(), location.getTMSRegion(), null,
                geo == null ? 0f : (float) geo.getLatitude(), geo == null ? 0f : (float) geo.getLongitude(),
                System.currentTimeMillis());
        // The complete name is built before the location is put into the result intent, so the
        // receiving screen gets it filled.
        result.buildCompleteName();
        // Sets RESULT_OK; the host still has to finish its picker activity for the result to
        // arrive.
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra(RenteroLibrary.EXTRA_LOCATION, result));
    }

    public static void setLocationPickerIntent(Context context, String backendKey, Intent intent) {
        // Any key is accepted; only the entry for the active backend is ever read back.
        sLocationPickerIntents.put(backendKey, intent);
    }

    public static Intent getLocationPickerIntent() {
        // Uses getActiveBackend, unlike the journey planner and ticket list getters, which answer
        // null when there is no active backend.
        return sLocationPickerIntents.get(BackendManager.getActiveBackend().getKey());
    }

    public static void setJourneyPlannerIntent(Context context, String backendKey, Intent intent) {
        sJourneyPlannerIntents.put(backendKey, intent);
    }

    public static Intent getJourneyPlannerIntent() {
        final Backend backend = BackendManager.getActiveBackendOrNull();
        return backend == null ? null : sJourneyPlannerIntents.get(backend.getKey());
    }

    public static void startJourneyPlannerActivity(RenteroActivity activity, Intent intent) {
        // A null intent, for example when no planner was set for the active backend, starts
        // nothing.
        if (intent != null) {
            activity.startActivity(intent);
        }
    }

    public static void setProductListIntent(Context context, String backendKey, Intent intent) {
        sProductListIntents.put(backendKey, intent);
    }

    public static void setTicketListIntent(Context context, String backendKey, Intent intent) {
        sTicketListIntents.put(backendKey, intent);
    }

    public static Intent getTicketListIntent() {
        final Backend backend = BackendManager.getActiveBackendOrNull();
        return backend == null ? null : sTicketListIntents.get(backend.getKey());
    }

    public static void setExternalTrackerForBackend(Context context, String backendKey, RenteroLibraryExternalTracker tracker) {
        Tracking.setExternalTracker(backendKey, tracker);
    }

    public static void disableAllAppShortcuts() {
        // Turns off both shortcuts that this class can switch.
        setMyTicketAppShortcutActive(false);
        setProductListAppShortcutActive(false);
    }

    public static void setMyTicketAppShortcutActive(boolean active) {
        ApplicationShortcutHandler.setMyTicketShortcutActive(active);
    }

    public static void setProductListAppShortcutActive(boolean active) {
        ApplicationShortcutHandler.setProductListShortcutActive(active);
    }

    // endregion

    // region BestPrice and XiXo

    public static void showBestPriceDashboard(Context context, BestPriceJourney journey) {
        XiXoAccessor.INSTANCE.startBestPriceDashboard(context, journey);
    }

    public static Intent createBestPriceDashboardIntent(Context context, BestPriceJourney journey) {
        return XiXoAccessor.INSTANCE.createBestPriceDashboardIntent(context, journey);
    }

    public static void setBestPriceJourneyPlannerIntent(Intent intent) {
        XiXoAccessor.INSTANCE.setJourneyPlannerIntent(intent);
    }

    public static void showXiXoDashboard(Context context) {
        XiXoAccessor.INSTANCE.startXiXoDashboard(context);
    }

    public static Intent createXiXoDashboardIntent(Context context) {
        return XiXoAccessor.INSTANCE.createXiXoDashboardIntent(context);
    }

    public static void isXiXoUserCheckedIn(Consumer<Boolean> callback) {
        // The answer comes through the consumer, not as a return value; XiXoAccessor decides when
        // and on which thread it is called.
        XiXoAccessor.INSTANCE.isCheckedIn(callback);
    }

    public static void addXiXoCheckInStateListener(XiXoCheckInStateListener listener) {
        XiXoAccessor.INSTANCE.addXiXoCheckInStateListener(listener);
    }

    public static void removeXiXoCheckInStateListener(XiXoCheckInStateListener listener) {
        XiXoAccessor.INSTANCE.removeXiXoCheckInStateListener(listener);
    }

    // endregion
}
