package de.rendavia.mticket;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rendavia.mticket.RenteroLibrary.LibraryAction;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.buyticket.payment.PaymentListFragment;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.buyticket.productlist.ProductListFragment;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.fragment.customerdata.CustomerDataFragment;
import de.rendavia.mticket.fragment.dashboard.DashboardFragment;
import de.rendavia.mticket.fragment.login.LoginFragment;
import de.rendavia.mticket.fragment.password.CustomerLoginCredentialsFragment;
import de.rendavia.mticket.fragment.receipt.ReceiptFragment;
import de.rendavia.mticket.fragment.subscription.MobilitySubscriptionFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListPagerFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListTabId;
import de.rendavia.mticket.fragment.web.tconnect.TConnectBrowserFragment;
import de.rendavia.mticket.model.BrowserData;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.model.payment.PaymentMethodAddRequestBody;
import de.rendavia.mticket.options.InfoOptionFragment;
import de.rendavia.mticket.shortcut.ApplicationShortcutHandler;
import de.rendavia.mticket.view.NavigationViewController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Host of every shop screen. It is started through {@link RenteroIntentBuilder} with a
 * {@link LibraryAction} in the {@link RenteroLibrary#EXTRA_DATA} Bundle, or by an app shortcut
 * with the action {@link ApplicationShortcutHandler#PRODUCT_LIST} or
 * {@link ApplicationShortcutHandler#TICKET_LIST}.
 */
public class RenteroActivity extends RenteroFragmentActivity {

    public static final String TAG = "RenteroActivity";

    /**
     * A screen that handles the back button itself.
     */
    public interface OnBackPressedListener {
        /**
         * @return true if the back press was used up by the screen
         */
        boolean onBackPressed();
    }

    private final List<OnBackPressedListener> mLocalOnBackPressedListeners = new ArrayList<>();

    /**
     * Browser flows (payment pages) waiting for their done URL, by that URL.
     */
    private final Map<String, BrowserReturn> mBrowserReturns = new HashMap<>();

    private static final class BrowserReturn {
        final String fragmentTag;
        final int requestCode;
        final Bundle extras;

        BrowserReturn(String fragmentTag, int requestCode, Bundle extras) {
            this.fragmentTag = fragmentTag;
            this.requestCode = requestCode;
            this.extras = extras;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the screens itself.
        if (savedInstanceState == null) {
            handleIntent(getIntent(), false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!handleBrowserReturn(intent)) {
            handleIntent(intent, true);
        }
    }

    private void handleIntent(Intent intent, boolean addToBackStack) {
        Bundle data = intent.getBundleExtra(RenteroLibrary.EXTRA_DATA);
        final String action = intent.getAction();
        if (data == null && ApplicationShortcutHandler.PRODUCT_LIST.equals(action)) {
            data = new RenteroIntentBuilder().showProductList().createData();
        } else if (data == null && ApplicationShortcutHandler.TICKET_LIST.equals(action)) {
            data = new RenteroIntentBuilder().showTicketList().createData();
        } else if (data == null && intent.getData() != null && handleBrowserReturn(intent)) {
            return;
        }
        handleLibraryAction(data != null ? data : new Bundle(), addToBackStack);
    }

    /**
     * Shows the screen of the library action in the given Bundle (key
     * {@link RenteroLibrary#DATA_ACTION}); the other keys of the Bundle are the screen's arguments.
     * Without an action the tab's root action ({@link RenteroLibrary#DATA_TAB_INIT_ACTION}) is
     * shown, else the dashboard or, for a backend without dashboard, the product list.
     *
     * @param addToBackStack false if the screen replaces all screens shown so far
     */
    public void handleLibraryAction(final Bundle data, final boolean addToBackStack) {
        LibraryAction action = (LibraryAction) data.getSerializable(RenteroLibrary.DATA_ACTION);
        if (action == null || action == LibraryAction.ENTER_TAB) {
            action = (LibraryAction) data.getSerializable(RenteroLibrary.DATA_TAB_INIT_ACTION);
        }
        final Backend backend = BackendManager.getActiveBackend();
        if (action == null || action == LibraryAction.ENTER_TAB) {
            action = backend.hasFeatureDashboard() ? LibraryAction.SHOW_DASHBOARD : LibraryAction.SHOW_PRODCUT_LIST_SCREEN;
        }

        final Fragment fragment;
        switch (action) {
            case SHOW_PRODUCT_SCREEN:
                fragment = new ProductFragment();
                break;
            case SHOW_INFO_SCREEN:
                fragment = new InfoOptionFragment();
                break;
            case SHOW_PERSONAL_DATA_SCREEN:
                fragment = new CustomerDataFragment();
                break;
            case SHOW_PAYMENT_METHODS_SCREEN:
                fragment = new PaymentListFragment(true);
                break;
            case SHOW_CHANGE_LOGIN_CREDENTIALS_SCREEN:
                fragment = new CustomerLoginCredentialsFragment();
                break;
            case SHOW_LOGIN:
            case SHOW_LOGIN_SCREEN:
                if (backend.hasFeatureNativeLogin() || !backend.hasFeatureRenteroConnect()) {
                    final Bundle loginType = new Bundle();
                    loginType.putString("LOGIN_TYPE_BUNDLE_KEY", "LOGIN");
                    getSupportFragmentManager().setFragmentResult("LOGIN_TYPE_REQUEST_KEY", loginType);
                    fragment = new LoginFragment();
                } else {
                    fragment = new TConnectBrowserFragment();
                }
                break;
            case SHOW_TCONNECTBROWSER_SCREEN:
                fragment = new TConnectBrowserFragment();
                break;
            case SHOW_PRODCUT_LIST_SCREEN:
                fragment = new ProductListFragment();
                break;
            case SHOW_TICKET_LIST_SCREEN:
                if (!data.containsKey(RenteroLibrary.DATA_TICKETLIST_TAB)) {
                    data.putInt(RenteroLibrary.DATA_TICKETLIST_TAB, TicketListTabId.VALID.toInt());
                }
                fragment = new TicketListPagerFragment();
                break;
            case SHOW_SUBSCRIPTION_MANAGEMENT_SCREEN:
                fragment = new MobilitySubscriptionFragment();
                break;
            case SHOW_REQUEST_RECEIPT:
                fragment = new ReceiptFragment();
                break;
            case SHOW_DASHBOARD:
            default:
                fragment = new DashboardFragment();
                break;
        }
        LogCat.i(TAG, "handleLibraryAction " + action + " addToBackStack=" + addToBackStack);
        mFragmentManager.showFragment(fragment, data, !addToBackStack, fragment.getClass().getSimpleName());
    }

    public EosFragmentManager getEosFragmentManager() {
        return mFragmentManager;
    }

    public NavigationViewController getNavigationController() {
        return mNavigationController;
    }

    public void setLocalOnBackPressedListener(OnBackPressedListener listener) {
        mLocalOnBackPressedListeners.remove(listener);
        mLocalOnBackPressedListeners.add(listener);
    }

    public void unsetLocalOnBackPressedListener(OnBackPressedListener listener) {
        mLocalOnBackPressedListeners.remove(listener);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        if (!onDrawerBackPressed()) {
            return;
        }
        // The latest listener of a screen that is still shown gets the back press first.
        for (int i = mLocalOnBackPressedListeners.size() - 1; i >= 0; i--) {
            final OnBackPressedListener listener = mLocalOnBackPressedListeners.get(i);
            if (listener instanceof Fragment && !((Fragment) listener).isResumed()) {
                continue;
            }
            if (listener.onBackPressed()) {
                return;
            }
            break;
        }
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            setResult(RenteroLibrary.RESULT_BACKPRESSED);
            finish();
        }
    }

    // -----------------------------------------------------------------------------
    // Browser flows: a payment page in the browser or in a web view returns to its done URL
    // -----------------------------------------------------------------------------

    /**
     * Registers the fragment to get the result when the browser opens the done URL.
     */
    public void putBrowserData(Uri doneUri, Fragment fragment, int requestCode, Bundle extras) {
        mBrowserReturns.put(doneUri.toString(), new BrowserReturn(fragment.getTag(), requestCode, extras));
    }

    /**
     * Builds the URL of the payment page (the redirect URL with its redirect parameters as query)
     * and registers the fragment for the done URL of the browser data, or of the request body when
     * the browser data has none.
     */
    public Uri generateRedirectUrl(BrowserData browserData, Fragment fragment, int requestCode, Object requestBody) {
        final Uri.Builder builder = Uri.parse(browserData.getRedirectUrl()).buildUpon();
        final JsonObject parameters = browserData.getRedirectParameters();
        if (parameters != null) {
            for (Map.Entry<String, JsonElement> entry : parameters.entrySet()) {
                final JsonElement value = entry.getValue();
                builder.appendQueryParameter(entry.getKey(),
                        value.isJsonPrimitive() ? value.getAsString() : value.toString());
            }
        }
        if (browserData.getDoneUrl() != null) {
            putBrowserData(Uri.parse(browserData.getDoneUrl()), fragment, requestCode, null);
        } else {
            final Uri doneUri = requestBody instanceof BuyRequestBody ? ((BuyRequestBody) requestBody).getPaymentDoneUri()
                    : requestBody instanceof PaymentMethodAddRequestBody ? ((PaymentMethodAddRequestBody) requestBody).getPaymentDoneUri()
                    : null;
            if (doneUri != null) {
                putBrowserData(doneUri, fragment, requestCode, null);
            }
        }
        return builder.build();
    }

    /**
     * Removes the registration of the done URL that the result intent carries.
     */
    public void removeDoneUri(@Nullable Intent data) {
        if (data != null && data.getData() != null) {
            final BrowserReturn browserReturn = findBrowserReturn(data.getData());
            mBrowserReturns.values().remove(browserReturn);
        }
    }

    private BrowserReturn findBrowserReturn(Uri uri) {
        final String url = uri.toString();
        for (Map.Entry<String, BrowserReturn> entry : mBrowserReturns.entrySet()) {
            if (url.startsWith(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    private boolean handleBrowserReturn(Intent intent) {
        if (intent.getData() == null) {
            return false;
        }
        final BrowserReturn browserReturn = findBrowserReturn(intent.getData());
        if (browserReturn == null) {
            return false;
        }
        final Fragment fragment = mFragmentManager.getFragment(browserReturn.fragmentTag);
        if (fragment == null) {
            return false;
        }
        final Intent result = new Intent();
        result.setData(intent.getData());
        if (browserReturn.extras != null) {
            result.putExtra(BaseFragment.EXTRA_EXTRAS, browserReturn.extras);
        }
        fragment.onActivityResult(browserReturn.requestCode, Activity.RESULT_OK, result);
        return true;
    }
}
