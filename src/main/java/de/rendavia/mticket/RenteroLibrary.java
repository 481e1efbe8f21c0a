package de.rendavia.mticket;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import de.rendavia.bestprice.model.BestPriceJourney;
import de.rendavia.mticket.buyticket.product.ExternalProductReceiver;
import de.rendavia.mticket.exception.TicketNotFoundException;
import de.rendavia.mticket.fragment.ticketlist.TicketListTabId;
import de.rendavia.mticket.internal.RenteroLibraryInternal;
import de.rendavia.mticket.model.storage.Storage;
import de.rendavia.mticket.model.storage.StorageItem;
import de.rendavia.mticket.model.storage.StorageValidatorException;
import de.rendavia.mticket.peer.storage.DeleteStorageCallback;
import de.rendavia.mticket.peer.storage.GetStorageCallback;
import de.rendavia.mticket.peer.storage.SaveStorageCallback;
import de.rendavia.mticket.request.customer.CustomerDataRequestCallback;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Consumer;

/**
 * Main entry point for the T-ICKEOS Library.
 * This class provides all available methods to communicate with the library.
 */
public abstract class RenteroLibrary {

    private static final String TAG = RenteroLibrary.class.getSimpleName();

    /**
     * Bundle extra (key) that holds the location object.
     */
    public static final String EXTRA_LOCATION = "de.rendavia.mticket.RenteroLibrary.LOCATION";

    /**
     * Bundle extra (key) to init the library with a specific backend.
     */
    public static final String EXTRA_BACKEND = "de.rendavia.mticket.RenteroLibrary.BACKEND";

    /**
     * Bundle extra (key) to set with hashmap to pass given data from an activity to the library
     */
    public static final String EXTRA_DATA = "de.rendavia.mticket.RenteroLibrary.DATA";

    /**
     * Bundle extra (key) to set for specific library action messages from an activity to the library
     */
    public static final String DATA_ACTION = "de.rendavia.mticket.RenteroLibrary.ACTION";

    /**
     * Bundle extra (key) to set with specific data for a hashmap passed by a bundle using {@link #DATA_ACTION}
     */
    public static final String DATA_PRODUCT = "de.rendavia.mticket.RenteroLibrary.PRODUCT";
    /**
     * Bundle extra (key) to set with specific data for a hashmap passed by a bundle using {@link #DATA_ACTION}
     */
    public static final String DATA_PRODUCT_CATEGORY = "de.rendavia.mticket.RenteroLibrary.PRODUCT_CATEGORY";

    /**
     * Bundle extra (key) to set with specific data for a hashmap passed by a bundle using {@link #DATA_ACTION}
     */
    public static final String DATA_SIMPLE_PRODUCT = "de.rendavia.mticket.RenteroLibrary.SIMPLE_PRODUCT";

    /**
     * Bundle extra (key) to set with specific data for a hashmap passed by a bundle using {@link #DATA_ACTION}
     *
     * @deprecated typo in name => use {@link #DATA_SIMPLE_PRODUCT}
     */
    @Deprecated
    public static final String DATA_SIMLPE_PRODUCT = DATA_SIMPLE_PRODUCT;

    /**
     * Bundle extra (key) to set with specific data for a hashmap passed by a bundle using {@link #DATA_ACTION}
     */
    public static final String DATA_TICKETLIST_TAB = "de.rendavia.mticket.RenteroLibrary.TICKETLIST_TAB";

    /**
     * Bundle extra (key) to set with specific data for a hashmap passed by a bundle using {@link #DATA_ACTION}
     */
    public static final String DATA_TAB_INIT_ACTION = "de.rendavia.mticket.RenteroLibrary.TAB_ENTER_ACTION";

    /**
     * Bundle extra (key) to set with specific data for a hashmap passed by a bundle using {@link #DATA_ACTION}
     */
    public static final String DATA_RELATION_PRODUCT = "de.rendavia.mticket.RenteroLibrary.RELATION_PRODUCT";

    /**
     * Standard request code to use when launching the T-ICKEOS Library Activity forResult.
     */
    public static final int LIBRARY_REQUEST_CODE = 0x20e9;

    /**
     * Standard result code to return from T-ICKEOS Library Activity, when back button was pressed.
     */
    public static final int RESULT_BACKPRESSED = 3;

    /**
     * This prefix has no trailing dot. The SETTING_BASE_ constants below add a section name and a
     * trailing dot, so a setting name is appended directly. For example, SETTING_BASE_TICKETLIST +
     * "X" gives "de.rendavia.mticket.RenteroLibrary.TICKETLIST.X". The EXTRA_ and DATA_ keys
     * above spell the same prefix as literals, so changing this value does not change them.
     */
    private static final String EXTRA_BASE = "de.rendavia.mticket.RenteroLibrary";

    /**
     * Base string for preset settings of the journey planner.
     */
    public static final String SETTING_BASE_JOURNEYPLANNER = EXTRA_BASE + ".JOURNEYPLANNER.";
    /**
     * Base string for preset settings of the location picker.
     */
    public static final String SETTING_BASE_LOCATIONPICKER = EXTRA_BASE + ".LOCATIONPICKER.";
    /**
     * This is the base string for preset settings of the product list. It follows the same pattern
     * as the other SETTING_BASE_ prefixes: section name plus trailing dot.
     */
    public static final String SETTING_BASE_PRODUCTLIST = EXTRA_BASE + ".PRODUCTLIST.";

    /**
     * Base string for preset settings of the ticket list.
     */
    public static final String SETTING_BASE_TICKETLIST = EXTRA_BASE + ".TICKETLIST.";

    /**
     * The class is abstract and its only constructor is private. That means it can be neither
     * instantiated nor subclassed from outside, and every entry point is static.
     */
    private RenteroLibrary() {
        // private constructor to enforce a static class.
    }

    /**
     * Enum for the different library actions.
     */
    public enum LibraryAction {// NOSONAR
        /**
         * use this action, to show the dashboard.
         */
        SHOW_DASHBOARD,
        /**
         * use this action, to show the product by a product id.
         */
        SHOW_PRODUCT_SCREEN,
        /**
         * use this action, to show the info screen.
         */
        SHOW_INFO_SCREEN,
        /**
         * use this action, to show the personal data screen.
         */
        SHOW_PERSONAL_DATA_SCREEN,
        /**
         * use this action, to show the payment methods screen.
         */
        SHOW_PAYMENT_METHODS_SCREEN,
        /**
         * use this action, to show the change login credentials screen.
         */
        SHOW_CHANGE_LOGIN_CREDENTIALS_SCREEN,
        /**
         * SHOW_LOGIN is a separate constant from SHOW_LOGIN_SCREEN below. Inserting, removing or
         * reordering constants changes ordinal() for every later constant.
         */
        SHOW_LOGIN,
        /**
         * use this action, to show the login screen.
         */
        SHOW_LOGIN_SCREEN,
        /**
         * use this action, to show the tconnect browser screen.
         */
        SHOW_TCONNECTBROWSER_SCREEN,
        /**
         * use this action, to show the product list.
         */
        SHOW_PRODCUT_LIST_SCREEN,
        /**
         * use this action, to show the ticket list.
         */
        SHOW_TICKET_LIST_SCREEN,
        /**
         * use this action, to show the subscription list.
         */
        SHOW_SUBSCRIPTION_MANAGEMENT_SCREEN,
        /**
         * This is undocumented like ENTER_TAB below. Adding constants at the end leaves the
         * ordinal() of earlier ones unchanged.
         */
        SHOW_REQUEST_RECEIPT,
        /**
         * This is the last constant, so appending here is the only change that keeps all existing
         * ordinal() values.
         */
        ENTER_TAB
    }

    /**
     * Initializes the RenteroLibraryInternal.
     *
     * @param context Context to use for initialization.
     */
    public static void init(Context context) {
        // Every public method in this class hands straight off to RenteroLibraryInternal. This
        // class holds no state besides its constants.
        RenteroLibraryInternal.init(context);
    }

    /**
     * Adds a new EventListener for login events.
     * These events are called for:
     * logged in
     * logged out
     * registered
     *
     * @param listener The to add RenteroLibraryLoginEventListener.
     * @return Returns true if the listener is not yet registered.
     */
    public static boolean addLoginEventListener(RenteroLibraryLoginEventListener listener) {
        // The boolean is passed through unchanged from RenteroLibraryInternal, as for every add
        // and remove listener method in this class.
        return RenteroLibraryInternal.addLoginEventListener(listener);
    }

    /**
     * Removes a EventListener for login events.
     * These events are called for:
     * logged in
     * logged out
     * registered
     *
     * @param listener The to remove RenteroLibraryLoginEventListener.
     * @return Returns true if the listener was successfully removed.
     */
    public static boolean removeLoginEventListener(RenteroLibraryLoginEventListener listener) {
        return RenteroLibraryInternal.removeLoginEventListener(listener);
    }

    /**
     * Adds a EventListener for products events.
     * These events are called for:
     * Library sync is finished.
     *
     * @param listener The to add RenteroLibraryProductSyncEventListener.
     * @return Returns true if the listener was successfully registered.
     */
    public static boolean addProductSyncEventListener(RenteroLibraryProductSyncEventListener listener) {
        return RenteroLibraryInternal.addProductSyncEventListener(listener);
    }

    /**
     * Removes a EventListener for products events.
     * These events are called for:
     * Library sync is finished.
     *
     * @param listener The to remove RenteroLibraryProductSyncEventListener.
     * @return Returns true if the listener was successfully removed.
     */
    public static boolean removeProductSyncEventListener(RenteroLibraryProductSyncEventListener listener) {
        return RenteroLibraryInternal.removeProductSyncEventListener(listener);
    }

    /**
     * Adds an EventListener for purchase events.
     * These events are called for:
     * Purchase is finished.
     *
     * @param listener The to add RenteroLibraryPurchaseEventListener.
     * @return Returns true if the listener was successfully registered.
     */
    public static boolean addPurchaseEventListener(RenteroLibraryPurchaseEventListener listener) {
        return RenteroLibraryInternal.addPurchaseEventListener(listener);
    }

    /**
     * Removes an EventListener for purchase events.
     * These events are called for:
     * Purchase is finished.
     *
     * @param listener The to remove RenteroLibraryPurchaseEventListener.
     * @return Returns true if the listener was successfully removed.
     */
    public static boolean removePurchaseEventListener(RenteroLibraryPurchaseEventListener listener) {
        return RenteroLibraryInternal.removePurchaseEventListener(listener);
    }

    /**
     * Adds an EventListener for ticket download events.
     * These events are called for:
     * Ticket download starts.
     * Ticket download finish together with a success/fail message.
     *
     * @param listener The to add RenteroLibraryTicketDownloadEventListener.
     * @return Returns true if the listener was successfully registered.
     */
    public static boolean addTicketDownloadEventListener(RenteroLibraryTicketDownloadEventListener listener) {
        return RenteroLibraryInternal.addTicketDownloadEventListener(listener);
    }

    /**
     * Removes an EventListener for ticket download events.
     * These events are called for:
     * Ticket download starts.
     * Ticket download finish together with a success/fail message.
     *
     * @param listener The to remove RenteroLibraryTicketDownloadEventListener.
     * @return Returns true if the listener was successfully removed.
     */
    public static boolean removeTicketDownloadEventListener(RenteroLibraryTicketDownloadEventListener listener) {
        return RenteroLibraryInternal.removeTicketDownloadEventListener(listener);
    }

    /**
     * Adds an EventListener for syncing tickets.
     *
     * @param listener The to add RenteroLibraryTicketSyncEventListener2.
     * @return Returns true if the listener was successfully registered.
     */
    public static boolean addTicketSyncEventListener(RenteroLibraryTicketSyncEventListener2 listener) {
        return RenteroLibraryInternal.addTicketSyncEventListener(listener);
    }

    /**
     * Removes an EventListener for syncing tickets.
     *
     * @param listener The to remove RenteroLibraryTicketSyncEventListener2.
     * @return Returns true if the listener was successfully removed.
     */
    public static boolean removeTicketSyncEventListener(RenteroLibraryTicketSyncEventListener2 listener) {
        return RenteroLibraryInternal.removeTicketSyncEventListener(listener);
    }

    /**
     * Adds an EventListener for syncing customer storage.
     *
     * @param listener The to add {@link RenteroLibraryCustomerStorageSyncEventListener}.
     * @return Returns true if the listener was successfully registered.
     */
    public static boolean addCustomerStorageSyncEventListener(RenteroLibraryCustomerStorageSyncEventListener listener) {
        return RenteroLibraryInternal.addCustomerStorageSyncEventListener(listener);
    }

    /**
     * Removes an EventListener for syncing customer storage.
     *
     * @param listener The to remove {@link RenteroLibraryCustomerStorageSyncEventListener}.
     * @return Returns true if the listener was successfully removed.
     */
    public static boolean removeCustomerStorageSyncEventListener(RenteroLibraryCustomerStorageSyncEventListener listener) {
        return RenteroLibraryInternal.removeCustomerStorageSyncEventListener(listener);
    }

    /**
     * Performs a MobileShop manifest sync.
     *
     * @param context the context for the sync.
     * @param silent  if true no update event will be triggered afterwards.
     * @return Returns true if a sync is started or false when no sync is needed.
     */
    public static boolean syncManifest(Context context, boolean silent) {
        // The third argument is always false from this public entry point; callers can only choose
        // silent.
        return RenteroLibraryInternal.syncManifest(context, silent, false);
    }

    /**
     * Invokes an update of the cached overview list.
     *
     * @param context the context for the sync.
     */
    public static void updateOverviewList(Context context) {
        RenteroLibraryInternal.updateOverviewList(context);
    }

    /**
     * Checks if an Manifest sync had been done so far.
     *
     * @return True if there is existing data.
     */
    public static boolean hasSyncedManifest() {
        return RenteroLibraryInternal.hasSyncedManifest();
    }

    /**
     * The timestamp of the last sync.
     *
     * @param context context for access storage
     * @return UTC {@link Instant} object or null if the last sync is unknown.
     */
    public static Instant getLastManifestSyncInstant(Context context) {
        return RenteroLibraryInternal.getLastManifestSyncInstant(context);
    }

    /**
     * Show the ProductListFragment.
     *
     * @param activity              calling Activity for library.
     * @param showAsStandaloneScreen true if standalone screen is needed.
     * @return the started requestCode.
     */
    public static int showProductListScreen(Activity activity, boolean showAsStandaloneScreen) {
        return RenteroLibraryInternal.showProductListScreen(activity, showAsStandaloneScreen);
    }

    /**
     * Shows the {@link RenteRoMobileShopProductData}s only of the given category.
     *
     * @param activity               calling {@link Activity} for library.
     * @param showAsStandaloneScreen true if standalone screen is needed.
     * @param productCategoryId      the category whose {@link RenteRoMobileShopProductData}s shall be shown
     * @return the started requestCode.
     */
    public static int showProductListScreenByCategoryId(Activity activity, boolean showAsStandaloneScreen, RenteRoCategoryIdentifier productCategoryId) {
        return RenteroLibraryInternal.showProductListScreenByCategoryId(activity, showAsStandaloneScreen, productCategoryId);
    }

    /**
     * Returns a Map of stored ProductCategories.
     *
     * @param context Context.
     * @return Map of stored {@link RenteRoCategoryIdentifier}s.
     */
    public static Map<RenteRoCategoryIdentifier, String> getProductCategories(Context context) {
        return RenteroLibraryInternal.getProductCategories(context);
    }

    /**
     * Returns the Timezone.
     *
     * @return the {@link TimeZone}.
     */
    public static TimeZone getTimezone(Context context) {
        return RenteroLibraryInternal.getTimezone();
    }

    /**
     * Checks if the product is purchasable.
     *
     * @param product  Product to check.
     * @param context  Context.
     * @param callback receives the result.
     */
    public static void isProductPurchasable(RenteRoMobileShopProductData product, Context context, ProductPurchasableCallback callback) {
        // isProductPurchasable has one overload per product type, and the choice is made at
        // compile time from the argument's static type. A bare null literal as product matches
        // both overloads and does not compile without a cast.
        RenteroLibraryInternal.isProductPurchasable(product, context, callback);
    }

    /**
     * Checks if the product is purchasable.
     *
     * @param product  Product to check.
     * @param context  Context.
     * @param callback receives the result.
     */
    public static void isProductPurchasable(RenteRoMobileShopSimpleProductData product, Context context, ProductPurchasableCallback callback) {
        // Same internal name as the overload above. Java selects the target by the static type
        // RenteRoMobileShopSimpleProductData.
        RenteroLibraryInternal.isProductPurchasable(product, context, callback);
    }

    /**
     * Show product by transfer of {@link RenteRoMobileShopProductData}.
     *
     * @param activity         calling Activity for library.
     * @param product          {@link RenteRoMobileShopProductData} to show.
     * @param standaloneScreen true if standalone screen is needed.
     * @return the started requestCode.
     */
    public static int showProduct(Activity activity, RenteRoMobileShopProductData product, boolean standaloneScreen) {
        // showProduct has three overloads that differ only in the product type. Passing a bare
        // null for product is ambiguous and needs a cast to pick one.
        return RenteroLibraryInternal.showProduct(activity, product, standaloneScreen);
    }

    /**
     * Show product by transfer of {@link RenteRoMobileShopSimpleProductData}.
     *
     * @param activity         calling Activity for library.
     * @param product          {@link RenteRoMobileShopSimpleProductData} to show.
     * @param standaloneScreen true if standalone screen is needed.
     * @return the started requestCode.
     */
    public static int showProduct(Activity activity, RenteRoMobileShopSimpleProductData product, boolean standaloneScreen) {
        // This is chosen over the other showProduct overloads only when the argument's static type
        // is RenteRoMobileShopSimpleProductData.
        return RenteroLibraryInternal.showProduct(activity, product, standaloneScreen);
    }

    /**
     * Show product by transfer of {@link RenteRoMobileShopRelationData}.
     *
     * @param activity         calling Activity for library.
     * @param product          {@link RenteRoMobileShopRelationData} to show.
     * @param standaloneScreen true if standalone screen is needed.
     * @return the started requestCode.
     */
    public static int showProduct(Activity activity, RenteRoMobileShopRelationData product, boolean standaloneScreen) {
        // This is chosen only for a static type of RenteRoMobileShopRelationData.
        return RenteroLibraryInternal.showProduct(activity, product, standaloneScreen);
    }

    /**
     * Performs a tickets sync.
     *
     * @param context                 the context for the sync.
     * @param silent                  if true no update event will be triggered afterwards.
     * @param downloadTicketTemplates true if the ticket templates shall be downloaded as well.
     * @return Returns true if a sync is started or false when no sync is needed.
     */
    public static boolean syncTickets(Context context, boolean silent, boolean downloadTicketTemplates) {
        // The fourth argument is always false from this entry point; callers choose only silent
        // and downloadTicketTemplates.
        return RenteroLibraryInternal.syncTickets(context, silent, downloadTicketTemplates, false);
    }

    /**
     * Downloads the missing ticket templates of all purchases.
     *
     * @param context The {@link Context}.
     * @return false if there are no purchases to download the templates for.
     * @see #downloadTicketTemplates(Context, List).
     */
    public static boolean downloadTicketTemplates(Context context) {
        // Without ticket ids, all purchases are considered. The overload below restricts the
        // download to the given ids.
        return RenteroLibraryInternal.downloadTicketTemplates(context);
    }

    /**
     * Downloads the missing ticket templates of the given tickets.
     *
     * @param ticketIds The ids of the tickets to download the TicketTemplates for.
     * @param context   The {@link Context}.
     * @return false if there are no purchases to download the templates to.
     * @see #downloadTicketTemplates(Context).
     */
    public static boolean downloadTicketTemplates(Context context, List<String> ticketIds) {
        // Overload resolution is by arity, so this list-taking variant and the all-purchases
        // variant cannot be confused at compile time.
        return RenteroLibraryInternal.downloadTicketTemplates(context, ticketIds);
    }

    /**
     * Checks if an Ticket sync had been done so far.
     *
     * @return True if there is existing data.
     */
    public static boolean hasSyncedTickets() {
        return RenteroLibraryInternal.hasSyncedTickets();
    }

    /**
     * The timestamp of the last sync.
     *
     * @param context context for access storage
     * @return UTC {@link Instant} object or null if the last sync is unknown.
     */
    public static Instant getLastTicketSyncInstant(Context context) {
        return RenteroLibraryInternal.getLastTicketSyncInstant(context);
    }

    /**
     * Shows the RenteRo TicketList.
     *
     * @param context                Activity which commits the library action.
     * @param showAsStandaloneScreen true if standalone screen is needed.
     * @return the started requestCode.
     */
    public static int showTicketListScreen(Activity context, boolean showAsStandaloneScreen) {
        return RenteroLibraryInternal.showTicketListScreen(context, showAsStandaloneScreen);
    }

    /**
     * Shows the RenteRo TicketList with a default selected {@link TicketListTabId}.
     *
     * @param activity Context which commits the library action.
     * @param tabId    TicketListTabId In which tab the TicketList shall be opened
     * @return the started requestCode.
     */
    public static int showTicketListScreen(Activity activity, TicketListTabId tabId) {
        return RenteroLibraryInternal.showTicketListScreen(activity, tabId);
    }

    /**
     * Handles the callback method with all active valid tickets sent to the {@link GetTicketsCallback}.
     *
     * @param context  Context.
     * @param callback GetTicketsCallback.
     */
    public static void getTickets(Context context, GetTicketsCallback callback) {
        RenteroLibraryInternal.getTickets(context, callback);
    }

    /**
     * Shows a Ticket for the given purchase id.
     *
     * @param context    Context which commits the library action.
     * @param purchaseId the purchase id to show
     * @throws TicketNotFoundException if no ticket for the purchase id exists
     */
    public static void showTicket(Context context, String purchaseId) throws TicketNotFoundException {
        // TicketNotFoundException is a declared checked exception and passes through from the
        // internal call. Callers must handle a purchase id that has no ticket.
        RenteroLibraryInternal.showTicket(context, purchaseId);
    }

    /**
     * Shows the RenteRo Info Screen.
     *
     * @param activity               calling Activity for library.
     * @param showAsStandaloneScreen true if standalone screen is needed.
     * @return the started requestCode.
     */
    public static int showInfoScreen(Activity activity, boolean showAsStandaloneScreen) {
        return RenteroLibraryInternal.showInfoScreen(activity, showAsStandaloneScreen);
    }

    /**
     * Shows the RenteRo Personal Data Screen.
     *
     * @param activity               calling Activity for library.
     * @param showAsStandaloneScreen true if standalone screen is needed.
     * @return the started requestCode.
     */
    public static int showPersonalData(Activity activity, boolean showAsStandaloneScreen) {
        return RenteroLibraryInternal.showPersonalData(activity, showAsStandaloneScreen);
    }

    /**
     * Shows the RenteRo Change Login Screen.
     *
     * @param activity calling Activity for library.
     * @param showAsStandaloneScreen true if standalone screen is needed.
     * @return the started requestCode.
     */
    public static int showLoginData(Activity activity, boolean showAsStandaloneScreen) {
        return RenteroLibraryInternal.showLoginData(activity, showAsStandaloneScreen);
    }

    /**
     * Shows the RenteRo login screen.
     *
     * @param activity               calling Activity for library.
     * @param showAsStandaloneScreen true if standalone screen is needed
     * @return the started requestCode.
     * @throws IllegalStateException if user is already logged in.
     */
    public static int showLoginScreen(Activity activity, boolean showAsStandaloneScreen) throws IllegalStateException {
        // The IllegalStateException for an already logged-in user comes from the internal call and
        // propagates to the caller unchanged.
        return RenteroLibraryInternal.showLoginScreen(activity, showAsStandaloneScreen);
    }

    /**
     * Starts the RenteRo dashboard activity.
     *
     * @param context Context which commits the library action.
     * @return the started requestCode.
     */
    public static int showDashboard(Activity context) {
        return RenteroLibraryInternal.showDashboard(context);
    }

    /**
     * Starts the RenteRo default activity.
     *
     * @param context Context which commits the library action.
     * @return the started requestCode.
     */
    public static int showDefaultRootScreen(Activity context) {
        return RenteroLibraryInternal.showDefaultRootScreen(context);
    }

    /**
     * Shows the Season Ticket management screen.
     *
     * @deprecated does not exist in the library anymore
     */
    @Deprecated
    public static int showSeasonTicketManagementScreen(Activity activity, boolean showAsStandaloneScreen) {
        // This always throws, so the int return type is never produced. A caller still compiles
        // against this signature and fails only at runtime.
        throw new IllegalStateException("functionality no longer exists");
    }

    /**
     * Shows the payment management screen.
     */
    public static int showPaymentManagementScreen(Activity activity, boolean showAsStandaloneScreen) {
        return RenteroLibraryInternal.showPaymentManagementScreen(activity, showAsStandaloneScreen);
    }

    /**
     * Shows the subscription management screen.
     */
    public static int showSubscriptionManagementScreen(Activity activity, boolean showAsStandaloneScreen) {
        return RenteroLibraryInternal.showSubscriptionManagementScreen(activity, showAsStandaloneScreen);
    }

    /**
     * Checks whether a customer is logged in with Rentero.
     *
     * @param context Context calling the method.
     * @return true if a user is logged in.
     */
    public static boolean isUserLoggedIn(Context context) {
        return RenteroLibraryInternal.isUserLoggedIn(context);
    }

    /**
     * Returns the username/email for the Rentero account of the customer.
     * Or null if there is no customer logged in with Rentero.
     *
     * @param context Context calling the method.
     * @return Username if user is logged in.
     */
    public static String getUsername(Context context) {
        return RenteroLibraryInternal.getUsername(context);
    }

    /**
     * This check returns if all required parts to manage subscriptions are available.
     *
     * @param context  needed to check if user is logged in
     * @param callback to notify caller
     */
    public static void isSubscriptionAvailable(Context context, SubscriptionAvailableCallback callback) {
        RenteroLibraryInternal.isSubscriptionAvailable(context, callback);
    }

    /**
     * Tries to log the current user out.
     *
     * @param context  required for context-dependent operations before or during logout.
     * @param callback required to convey the result to the caller.
     */
    public static void logoutCurrentUser(Context context, LogoutCallback callback) {
        RenteroLibraryInternal.logoutCurrentUser(context, callback);
    }

    /**
     * Sets an Handler for the LibraryDrawer.
     *
     * @param handler The to set LibraryDrawer Handler.
     */
    public static void setNavigationDrawerHandler(RenteroLibraryNavigationDrawerHandler handler) {
        RenteroLibraryInternal.setNavigationDrawerHandler(handler);
    }

    /**
     * Returns the actual NavigationDrawer handler.
     *
     * @return handler or null
     */
    public static RenteroLibraryNavigationDrawerHandler getNavigationDrawerHandler() {
        return RenteroLibraryInternal.getNavigationDrawerHandler();
    }

    /**
     * Sets an Handler for the LibraryTabBar.
     *
     * @param handler The to set LibraryTabBar Handler.
     */
    public static void setTabBarHandler(RenteroLibraryTabBarHandler handler) {
        RenteroLibraryInternal.setTabBarHandler(handler);
    }

    /**
     * Returns the actual TabBar handler.
     *
     * @return handler or null
     */
    public static RenteroLibraryTabBarHandler getTabBarHandler() {
        return RenteroLibraryInternal.getTabBarHandler();
    }

    /**
     * Returns a set of backend identifiers keys.
     *
     * @param context Context.
     * @return Set with available backend keys.
     */
    public static Set<String> getBackendKeys(Context context) {
        return RenteroLibraryInternal.getBackendKeys(context);
    }

    /**
     * Sets the Backend on which library should run.
     * Has to be called after {@link #setExternalTrackerForBackend(Context, String, RenteroLibraryExternalTracker)} for Backends that use {@link de.rendavia.mticket.RenteroLibraryExternalTracker}.
     *
     * @param context    the context.
     * @param backendKey the backend identifier key.
     */
    public static void setBackend(Context context, String backendKey) {
        // The order matters here: for backends that use an external tracker,
        // setExternalTrackerForBackend must come first.
        RenteroLibraryInternal.setBackend(context, backendKey);
    }

    /**
     * The backend will be updated with the given parameters.
     * Has to be called after {@link #setExternalTrackerForBackend(Context, String, RenteroLibraryExternalTracker)} for Backends that use {@link de.rendavia.mticket.RenteroLibraryExternalTracker}.
     *
     * @param context    the context.
     * @param backendKey the backend identifier key.
     * @param clientName the global client name
     * @param apiKey     the api key to the backend
     */
    public static void updateBackend(Context context, String backendKey, String clientName, String apiKey) {
        // The same ordering rule as setBackend applies. The tracker must be registered for the
        // backend key before this update.
        RenteroLibraryInternal.updateBackend(context, backendKey, clientName, apiKey);
    }

    /**
     * Sets the location chosen by the location picker as result.
     *
     * @param context  Activity calling for the new location.
     * @param location new location to set.
     */
    public static void setLocationResult(Activity context, RenteRoMobileShopLocation location) {
        RenteroLibraryInternal.setLocationResult(context, location);
    }

    /**
     * Sets the Intent used as location picker for the given backend.
     *
     * @param context    the application context.
     * @param backendKey the backend identifier key.
     * @param intent     the Intent to use.
     */
    public static void setLocationPickerIntent(Context context, String backendKey, Intent intent) {
        RenteroLibraryInternal.setLocationPickerIntent(context, backendKey, intent);
    }

    /**
     * Sets the Intent used as journey planner for the given backend.
     *
     * @param context    the application context.
     * @param backendKey the backend identifier key.
     * @param intent     the Intent to use.
     */
    public static void setJourneyPlannerIntent(Context context, String backendKey, Intent intent) {
        RenteroLibraryInternal.setJourneyPlannerIntent(context, backendKey, intent);
    }

    /**
     * Sets the Intent used as product list for the given backend.
     *
     * @param context    the Application context.
     * @param backendKey the backend identifier key.
     * @param intent     the Intent to use.
     */
    public static void setProductListIntent(Context context, String backendKey, Intent intent) {
        RenteroLibraryInternal.setProductListIntent(context, backendKey, intent);
    }

    /**
     * Sets the Intent used as ticket list for the given backend.
     *
     * @param context    the application context.
     * @param backendKey the backend identifier key.
     * @param intent     the Intent to use.
     */
    public static void setTicketListIntent(Context context, String backendKey, Intent intent) {
        RenteroLibraryInternal.setTicketListIntent(context, backendKey, intent);
    }

    /**
     * Set the external tracker for the used backend. Call before {@link #setBackend(Context, String)}.
     *
     * @param backendKey The identifier for the backend the tracker should listen to.
     * @param tracker    The RenteroLibraryExternalTracker to notify.
     */
    public static void setExternalTrackerForBackend(Context context, String backendKey, RenteroLibraryExternalTracker tracker) {
        RenteroLibraryInternal.setExternalTrackerForBackend(context, backendKey, tracker);
    }

    /**
     * If set to true, a drawer toggle will on top level of navigation act like a back button when you click on it.
     * If set to false, a drawer toggle will on top level of navigation open the navigation drawer.
     *
     * @param isBackButton Whether to act as a back button on top level.
     */
    public static void setDrawerToggleIsBackButton(boolean isBackButton) {
        RenteroLibraryInternal.setDrawerToggleIsBackButton(isBackButton);
    }

    /**
     * Requests the accesstoken for the given client id, and send it back via the given callback.
     *
     * @param context  Context.
     * @param clientId "client" string from the session data.
     * @param callback Callback to send the token.
     */
    public static void requestAccessToken(Context context, String clientId, RenteroLibraryAccessTokenCallback callback) {
        RenteroLibraryInternal.requestAccessToken(context, clientId, callback);
    }

    /**
     * Disables all active App Shortcuts
     */
    public static void disableAllAppShortcuts() {
        RenteroLibraryInternal.disableAllAppShortcuts();
    }

    /**
     * Activates/Deactivates the AppShortcut for the {@link de.rendavia.mticket.fragment.ticketlist.TicketListFragment}.
     *
     * @param active if true the activity for this App Shortcut will be enabled otherwise disabled
     */
    public static void setMyTicketAppShortcutActive(boolean active) {
        RenteroLibraryInternal.setMyTicketAppShortcutActive(active);
    }

    /**
     * Activates/Deactivates the AppShortcut for the product list.
     *
     * @param active if true the activity for this App Shortcut will be enabled otherwise disabled
     */
    public static void setProductListAppShortcutActive(boolean active) {
        RenteroLibraryInternal.setProductListAppShortcutActive(active);
    }

    /**
     * Adds a new ExternalProductReceiver for creating a Shoppingcart with received Products from a external Source.
     *
     * @param externalProductReceiver the new external product receiver.
     * @return True if the listener was added.
     */
    public static boolean addExternalProductReceiver(ExternalProductReceiver externalProductReceiver) {
        // The receiver is handed to RenteroLibraryInternal as is. The result tells whether it was
        // actually added.
        return RenteroLibraryInternal.addExternalProductReceiver(externalProductReceiver);
    }

    /**
     * Removes a ExternalProductReceiver.
     *
     * @param externalProductReceiver the external product receiver to be removed.
     * @return True if the listener was removed.
     */
    public static boolean removeExternalProductReceiver(ExternalProductReceiver externalProductReceiver) {
        return RenteroLibraryInternal.removeExternalProductReceiver(externalProductReceiver);
    }

    /**
     * This method returns true iff the current backend allows user to select it from the list of backends.
     *
     * @return True iff the current backend is selectable.
     */
    public static boolean hasFeatureBackendSelectableByUser() {
        return RenteroLibraryInternal.hasFeatureBackendSelectableByUser();
    }

    /**
     * iff there currently is no selected backend, the user has to be required to select one.
     *
     * @param context to look up backend name
     * @return true if user has to select a backend before getting access to rentero
     */
    public static boolean isBackendSelectionRequired(Context context) {
        return RenteroLibraryInternal.isBackendSelectionRequired(context);
    }

    /**
     * This returns the last selected backend by the user, so he can be pre-selected in a ui
     *
     * @param context to look up backend name
     * @return the backend name
     */
    public static String getSelectedBackend(Context context) {
        return RenteroLibraryInternal.getSelectedBackend(context);
    }

    /**
     * This returns an {@link AlertDialog} which has a backend selection running.
     *
     * @param context    the context which can be of type activity
     * @param cancelable if set to true, the dialog can be cancelled
     * @return {@link AlertDialog}
     */
    public static AlertDialog getBackendSelectionDialog(Context context, boolean cancelable) {
        //let's use the right theming:
        try {
            PackageManager manager = context.getPackageManager();
            // createRelative takes the package from the given context. Because the canonical name
            // is fully qualified, it is used as the class name unchanged. The lookup therefore
            // only succeeds if RenteroActivity is declared in the calling app's merged manifest.
            // Flags 0 requests no extra metadata.
            ActivityInfo info = manager.getActivityInfo(ComponentName.createRelative(context, RenteroActivity.class.getCanonicalName()), 0);
            // This is the theme declared for RenteroActivity in the manifest. When the activity
            // declares no theme of its own, the application theme is used.
            int resId = info.getThemeResource();

            // The dialog is built on top of the library activity's theme, so it matches the
            // library screens rather than the caller's theme.
            ContextThemeWrapper wrapper = new ContextThemeWrapper(context, resId);
            // Reassigning the parameter makes the single call below use the themed context when
            // the lookup succeeds. If the lookup fails, the caller's original context is used.
            context = wrapper;

        } catch (PackageManager.NameNotFoundException e) {
            // keep the given context without theme
        }

        // This receives either the themed wrapper or, when the activity could not be found, the
        // unchanged caller context.
        return RenteroLibraryInternal.getBackendSelectionDialog(context, cancelable);
    }

    /**
     * Delivers the valid purchases with their {@link RenteRoMobileShopPurchaseWithProductData} to the given callback.
     *
     * @param context the context in which the tickets shall be searched.
     * @param callback lambda expression/callback for this method
     */
    public static void getValidPurchasesWithPurchaseProductData(Context context, GetValidPurchasesWithDataCallback<RenteRoMobileShopPurchaseWithProductData> callback) {
        // Both this method and getValidPurchasesWithProductData call the same internal method.
        // Their callbacks differ only in the type argument, which Java erases at runtime, so two
        // internal overloads with these signatures could not exist side by side. The internal
        // method therefore has to be generic over the element type.
        RenteroLibraryInternal.getValidPurchasesWithProductDataAsync(context, callback);
    }

    /**
     * Delivers the valid purchases with their {@link RenteRoMobileShopProductData} to the given callback.
     *
     * @param context the context in which the tickets shall be searched.
     * @param callback lambda expression/callback for this method
     */
    public static void getValidPurchasesWithProductData(Context context, GetValidPurchasesWithDataCallback<RenteRoMobileShopProductData> callback) {
        // Shares its internal target with getValidPurchasesWithPurchaseProductData. Which element
        // type the callback receives is fixed at compile time by the declared callback type, not
        // chosen at runtime.
        RenteroLibraryInternal.getValidPurchasesWithProductDataAsync(context, callback);
    }

    /**
     * Delivers the valid purchases with their {@link RenteRoMobileShopSimpleProductData} to the given callback.
     *
     * @param context the context in which the tickets shall be searched.
     * @param callback lambda expression/callback for this method
     */
    public static void getValidPurchasesWithSimpleProductData(Context context, GetValidPurchasesWithSimpleDataCallback<RenteRoMobileShopSimpleProductData> callback) {
        // The simple-product variant is routed to a separate internal method with its own callback
        // type, unlike the two methods above.
        RenteroLibraryInternal.getValidPurchasesWithSimpleProductDataAsync(context, callback);
    }

    /**
     * Returns the data of the current customer to the given callback.
     *
     * @param context - caller's context
     * @param customerDataRequestCallback - callback for result delivery.
     */
    public static void requestCustomerData(Context context, CustomerDataRequestCallback customerDataRequestCallback) {
        RenteroLibraryInternal.requestCustomerData(context, customerDataRequestCallback);
    }

    /**
     * Retrieves some entry from some particular storage from the customer storage.
     *
     * @param context - the calling context.
     * @param type - the storage type.
     * @param key - the storage item key.
     * @param callback - callback to deliver the result or an error.
     */
    public static void getFromCustomerStorage(Context context, String type,
                                              String key, GetStorageCallback<StorageItem> callback) {
        // This overload is distinguished from the whole-storage variant below by the extra key
        // argument and by a callback typed to a single StorageItem.
        RenteroLibraryInternal.getFromCustomerStorage(context, type, key, callback);
    }

    /**
     * Retrieves the entire customer storage for some particular storage.
     *
     * @param context - the calling context.
     * @param type - the storage type.
     * @param callback - callback to deliver the result or an error.
     */
    public static void getFromCustomerStorage(Context context, String type, GetStorageCallback<Storage> callback) {
        // Without a key, the callback is typed to the whole Storage of the given type rather than
        // a single item.
        RenteroLibraryInternal.getFromCustomerStorage(context, type, callback);
    }

    /**
     * Stores some entry in some particular storage in the customer storage.
     *
     * @param context - the calling context.
     * @param type - the storage type.
     * @param key - the storage item key.
     * @param data - the storage data.
     * @param callback - callback to deliver the result or an error.
     * @throws StorageValidatorException - in case that the data is not valid.
     */
    public static void saveIntoCustomerStorage(Context context, String type, String key, String data,
                                               SaveStorageCallback<StorageItem> callback) throws StorageValidatorException {
        // Callers have to handle two failure paths. Invalid data can surface as a
        // StorageValidatorException thrown from this call itself, while other results and errors
        // arrive through the callback.
        RenteroLibraryInternal.saveIntoCustomerStorage(context, type, key, data, callback);
    }

    /**
     * Stores some several entries in some particular storage in the customer storage.
     *
     * @param context - the calling context.
     * @param type - the storage type.
     * @param items - the storage items and the data for them.
     * @param callback - callback to deliver the result or an error.
     * @throws StorageValidatorException - in case that the data is not valid.
     */
    public static void saveIntoCustomerStorage(Context context, String type,
                                               Map<String, String> items, SaveStorageCallback<List<StorageItem>> callback) throws StorageValidatorException {
        // This is the batch form of the single-entry save. It has the same two failure paths: a
        // thrown StorageValidatorException and errors delivered to the callback, which receives a
        // list of items.
        RenteroLibraryInternal.saveIntoCustomerStorage(context, type, items, callback);
    }

    /**
     * Deletes some entry from some particular storage from the customer storage.
     *
     * @param context - the calling context.
     * @param type - the storage type.
     * @param key - the storage item key.
     * @param callback - callback to deliver the result or an error.
     */
    public static void deleteFromCustomerStorage(Context context, String type, String key,
                                                 DeleteStorageCallback callback) {
        // Results are delivered only through the callback; this method returns nothing and
        // declares no checked exception.
        RenteroLibraryInternal.deleteFromCustomerStorage(context, type, key, callback);
    }

    /**
     * Opens the BestPrice dashboard with the given journey
     *
     * @param context - the calling context.
     * @param journey - the bestpriceJourney
     */
    public static void showBestPriceDashboard(Context context, BestPriceJourney journey) {
        RenteroLibraryInternal.showBestPriceDashboard(context, journey);
    }

    /**
     * Returns the intent of the BestPrice dashboard with the given journey
     *
     * @param context - the calling context.
     * @param journey - the bestpriceJourney
     *
     * @return the intent
     */
    public static Intent createBestPriceDashboardIntent(Context context, BestPriceJourney journey) {
        // This builds the intent without starting it. showBestPriceDashboard is the variant that
        // opens the screen directly.
        return RenteroLibraryInternal.createBestPriceDashboardIntent(context, journey);
    }

    /**
     * Set's the next intent that will be used by bestprice to open the journeyplanner.
     *
     * @param intent - the new intent for the journeyplanner
     */
    public static void setBestPriceJourneyPlannerIntent(Intent intent) {
        RenteroLibraryInternal.setBestPriceJourneyPlannerIntent(intent);
    }

    /**
     * Opens the Xixo dashboard.
     *
     * @param context - the calling context.
     */
    public static void showXiXoDashboard(Context context) {
        RenteroLibraryInternal.showXiXoDashboard(context);
    }

    /**
     * Returns the intent for the {@link #showXiXoDashboard(Context)}.
     *
     * @param context - the calling context.
     *
     * @return The corresponding Intent.
     */
    public static Intent createXiXoDashboardIntent(Context context) {
        // This returns the intent instead of launching it, so callers can start it themselves.
        return RenteroLibraryInternal.createXiXoDashboardIntent(context);
    }

    /**
     * Determines, if there is a user checked in at XiXo.
     * The result will be returned via the passed callback.
     *
     * @param callback - the callback to pass the check-in state to.
     */
    public static void isXiXoUserCheckedIn(Consumer<Boolean> callback) {
        // The check-in state is delivered only through the consumer; nothing is returned from this
        // call.
        RenteroLibraryInternal.isXiXoUserCheckedIn(callback);
    }

    /**
     * This registers a listener for XiXo check-in state changes. Unlike the other add methods
     * here, it returns nothing, so a caller cannot tell whether the listener was already
     * registered.
     */
    public static void addXiXoCheckInStateListener(XiXoCheckInStateListener listener) {
        RenteroLibraryInternal.addXiXoCheckInStateListener(listener);
    }

    /**
     * This removes a listener added with addXiXoCheckInStateListener. It also returns nothing, so
     * a caller cannot tell whether anything was removed.
     */
    public static void removeXiXoCheckInStateListener(XiXoCheckInStateListener listener) {
        RenteroLibraryInternal.removeXiXoCheckInStateListener(listener);
    }

    /**
     * This sets a library-wide flag through RenteroLibraryInternal. It is not tied to a specific
     * activity or backend.
     */
    public static void setAnimationOnActivityChange(boolean enable) {
        RenteroLibraryInternal.setAnimationOnActivityChange(enable);
    }

    /**
     * Annotation to mark library methods that can safely be called before init.
     */
    public @interface AllowedBeforeInit {
    }

    /**
     * Annotation to mark library methods that require init.
     */
    public @interface RequiresInit {
    }
}
