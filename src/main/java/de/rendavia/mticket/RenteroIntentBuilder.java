/*
 * Collects navigation parameters for the library's activity into one Bundle: an action key that
 * chooses the screen, plus extra keys for products, categories, ticket tabs, receipts and an
 * origin string. Every setter writes through getData and returns this, so calls chain. create
 * wraps the Bundle as a single extra on an Intent for RenteroActivity. After createData hands the
 * Bundle out, the next write copies it first, so a Bundle already returned is not changed by
 * further calls.
 */
package de.rendavia.mticket;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.rendavia.mticket.RenteroLibrary.LibraryAction;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.fragment.receipt.ReceiptFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListTabId;
import de.rendavia.mticket.model.product.ExternalProductIdentifier;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.model.product.category_tree.app_models.Category;
import de.rendavia.mticket.model.ticket.action.TicketAction;

public class RenteroIntentBuilder {
    private final static String TAG = "RenteroIntentBuilder";
    /**
     * Created lazily by getData; a Bundle given to the constructor is adopted as is, so later
     * writes go into the caller's own Bundle.
     */
    private Bundle mData = null;
    /**
     * Set by createData once a non-null Bundle has been handed out.
     */
    private boolean mSharedData = false;

    public RenteroIntentBuilder() {
        // nothing to do here
    }

    public RenteroIntentBuilder(final Bundle data) {
        if (data != null) {
            mData = data;
        }
    }

    /**
     * Example: on the first write a new Bundle is made; after createData, the next write copies
     * the Bundle once and clears the flag, so writes after that go to the copy.
     */
    private Bundle getData() {
        if (mData == null) {
            mData = new Bundle();
        } else if (mSharedData) {
            mData = new Bundle(mData);
            mSharedData = false;
        }
        return mData;
    }

    public RenteroIntentBuilder action(final LibraryAction action) {
        // A null action removes the key, which justEnterTab uses to open the screen without any
        // action.
        if (action != null) {
            getData().putSerializable("de.rendavia.mticket.RenteroLibrary.ACTION", action);
        } else {
            getData().remove("de.rendavia.mticket.RenteroLibrary.ACTION");
        }

        return this;
    }

    public RenteroIntentBuilder justEnterTab() {
        return action(null);
    }

    public RenteroIntentBuilder rootAction(final LibraryAction action) {
        if (action != null) {
            // Stored under its own key, separate from the ACTION key written by action.
            getData().putSerializable("de.rendavia.mticket.RenteroLibrary.TAB_ENTER_ACTION", action);
        } else {
            getData().remove("de.rendavia.mticket.RenteroLibrary.TAB_ENTER_ACTION");
        }

        return this;
    }

    public RenteroIntentBuilder showTicketList() {
        return action(LibraryAction.SHOW_TICKET_LIST_SCREEN);
    }

    public RenteroIntentBuilder showProductList() {
        return action(LibraryAction.SHOW_PRODCUT_LIST_SCREEN);
    }

    public RenteroIntentBuilder showProductCategory(final Category category) {
        // The category is stored as a Gson JSON string, and the action is the same one that
        // showProductList uses.
        productCategory(category);
        return action(LibraryAction.SHOW_PRODCUT_LIST_SCREEN);
    }

    public RenteroIntentBuilder showProduct(final RenteroLibraryProduct product) {
        product(product);

        // Sets the origin to "timetable", as the other public showProduct variants do.
        getData().putString("origin",
                "timetable");

        return action(LibraryAction.SHOW_PRODUCT_SCREEN);
    }

    public RenteroIntentBuilder showProductWebView(final RenteroLibraryProduct product) {
        // Writes exactly the same keys and action as showProduct(RenteroLibraryProduct).
        product(product);

        getData().putString("origin",
                "timetable");

        return action(LibraryAction.SHOW_PRODUCT_SCREEN);
    }

    public RenteroIntentBuilder showProduct(final RenteroLibrarySimpleProduct simpleProduct) {
        simpleProduct(simpleProduct);

        getData().putString("origin",
                "timetable");

        return action(LibraryAction.SHOW_PRODUCT_SCREEN);
    }

    public RenteroIntentBuilder showProduct(final ExternalProductIdentifier externalProductIdentifier) {
        externalProductIdentifier(externalProductIdentifier);

        getData().putString("origin",
                "timetable");

        return action(LibraryAction.SHOW_PRODUCT_SCREEN);
    }

    /**
     * The plain setters store only the parameter and leave the action untouched, so the caller
     * combines them with an action.
     */
    public RenteroIntentBuilder product(final RenteroLibraryProduct product) {
        getData().putParcelable("de.rendavia.mticket.RenteroLibrary.PRODUCT", product);

        return this;
    }

    public RenteroIntentBuilder simpleProduct(final RenteroLibrarySimpleProduct simpleProduct) {
        getData().putParcelable("de.rendavia.mticket.RenteroLibrary.SIMPLE_PRODUCT", simpleProduct);

        return this;
    }

    public RenteroIntentBuilder externalProductIdentifier(final ExternalProductIdentifier externalProductIdentifier) {
        getData().putParcelable("de.rendavia.mticket.RenteroLibrary.RELATION_PRODUCT", externalProductIdentifier);

        return this;
    }

    public RenteroIntentBuilder showTicketsTab(final TicketListTabId tab) {
        ticketListTab(tab);
        return action(LibraryAction.SHOW_TICKET_LIST_SCREEN);
    }

    private RenteroIntentBuilder ticketListTab(final TicketListTabId tab) {
        // The tab is stored as its int value from toInt, not as the enum itself.
        getData().putInt("de.rendavia.mticket.RenteroLibrary.TICKETLIST_TAB", tab.toInt());
        return this;
    }

    public RenteroIntentBuilder privShowProduct(final TicketAction ticketAction, final String service) {
        // Unlike the public variants, these private-use methods take the origin from the service
        // argument.
        getData().putParcelable(ProductFragment.ARG_TICKET_ACTION, ticketAction);
        getData().putString("origin", service);

        return action(LibraryAction.SHOW_PRODUCT_SCREEN);
    }

    public RenteroIntentBuilder privShowProduct(final ProductIdentifier productId, final String productGuid, final String service) {
        // The identifier travels as its serialized JSON string.
        getData().putString("product_identifier", productId.getSerializedJsonString());
        getData().putString(ProductFragment.ARG_CART_PRODUCT_GUID, productGuid);
        getData().putString("origin", service);

        return action(LibraryAction.SHOW_PRODUCT_SCREEN);
    }

    public RenteroIntentBuilder privShowWidgetPersonalTopSeller(final int id, final String service) {
        getData().putInt(ProductFragment.ARG_PERSONAL_TOPSELLER_ID, id);
        getData().putString("origin", service);

        return action(LibraryAction.SHOW_PRODUCT_SCREEN);
    }

    public RenteroIntentBuilder privShowWidgetFavorite(final long id, final String service) {
        getData().putLong(ProductFragment.ARG_FAVOURITE_ID, id);
        getData().putString("origin", service);

        return action(LibraryAction.SHOW_PRODUCT_SCREEN);
    }

    public RenteroIntentBuilder showProduct(final RenteRoMobileShopProductData product) {
        // Wraps the shop data and then takes the same path as showProduct(RenteroLibraryProduct),
        // including origin "timetable".
        final RenteroLibraryProduct library_product = new RenteroLibraryProduct(
                product);
        return showProduct(library_product);
    }

    public RenteroIntentBuilder showInfo() {
        return action(LibraryAction.SHOW_INFO_SCREEN);
    }

    public RenteroIntentBuilder showPersonalData() {
        return action(LibraryAction.SHOW_PERSONAL_DATA_SCREEN);
    }

    public RenteroIntentBuilder showPaymentMethods() {
        return action(LibraryAction.SHOW_PAYMENT_METHODS_SCREEN);
    }

    public RenteroIntentBuilder showSubscriptionManagement() {
        return action(LibraryAction.SHOW_SUBSCRIPTION_MANAGEMENT_SCREEN);
    }

    public RenteroIntentBuilder showPaymentMethodsForXiXoBilling() {
        // Adds a boolean flag to the usual payment methods action.
        getData().putBoolean(
                "de.rendavia.mticket.buyticket.payment.XIXO_SELECTION", true);
        return action(LibraryAction.SHOW_PAYMENT_METHODS_SCREEN);
    }

    public RenteroIntentBuilder showChangeLoginCredentials() {
        return action(LibraryAction.SHOW_CHANGE_LOGIN_CREDENTIALS_SCREEN);
    }

    public RenteroIntentBuilder showLogin() {
        return action(LibraryAction.SHOW_LOGIN_SCREEN);
    }

    public RenteroIntentBuilder showWebViewLogin() {

        return action(LibraryAction.SHOW_TCONNECTBROWSER_SCREEN);
    }

    public RenteroIntentBuilder showDashboard() {
        return action(LibraryAction.SHOW_DASHBOARD);
    }

    public RenteroIntentBuilder requestReceipt(final String product_id) {
        // The argument is stored under the receipt fragment's purchase id key.
        getData().putString(ReceiptFragment.ARG_PURCHASE_ID, product_id);
        return action(LibraryAction.SHOW_REQUEST_RECEIPT);
    }

    private RenteroIntentBuilder productCategory(final Category category) {
        getData().putString("de.rendavia.mticket.RenteroLibrary.PRODUCT_CATEGORY",
                GsonUtils.getGson().toJson(category));

        return this;
    }

    public Bundle createData() {
        // Returns null if nothing was ever written; otherwise marks the Bundle as shared so that
        // later writes copy it.
        mSharedData = mData != null;
        return mData;
    }

    public Intent create(final Context context) {
        Intent intent;
        // Always targets RenteroActivity. All parameters travel inside the single DATA Bundle
        // extra.
        intent = new Intent(context, RenteroActivity.class);
        final Bundle data = createData();
        // With no data the Intent carries no DATA extra at all.
        if (data != null) {
            intent.putExtra("de.rendavia.mticket.RenteroLibrary.DATA", data);
        }
        return intent;
    }

    public void startActivity(Context context) {
        context.startActivity(create(context));
    }
}
