/*
 * Shows the checkout summary from the summary view model's cart context and turns that cart into a
 * buy request. Injection runs in onAttach. onCreate gets the view model, onViewCreated observes
 * its cart, loading and error streams, and onResume reloads the cart context and asks for new
 * prices. Each new cart context rebuilds the layout blocks, the field handler, the total and the
 * navigation button. That button leads either to the payment list or to the buy. Two busy sources,
 * the fragment's own buy request and the view model's loading flag, together drive the progress
 * view and the button's enabled state.
 */
package de.rendavia.mticket.buyticket.summary;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rendavia.mticket.BaseMessageFragment;
import de.rendavia.mticket.buyticket.payment.PaymentListFragment;
import de.rendavia.mticket.buyticket.payment.PaymentUtil;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.common.FormatUtils;
import de.rendavia.mticket.di.product.MainComponentLocator;
import de.rendavia.mticket.dialog.CustomErrorDialog;
import de.rendavia.mticket.fragment.context.CartContext;
import de.rendavia.mticket.fragment.context.CartContextStorage;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.model.cartprice.Cart;
import de.rendavia.mticket.model.cartprice.CartPriceResponse;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.sharedprefs.SharedPrefsWrapper;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.GeneralFieldHandler;
import de.rendavia.mticket.view.LayoutBlockManager;
import de.rendavia.mticket.view.LayoutFieldManager;
import de.rendavia.mticket.viewmodels.MobileShopViewModelFactory;
import de.rentero.mobile.android.R;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * The summary of the checkout: the products and vouchers of the cart with their prices, the
 * customer consents, the payment method and the buy button.
 */
public class SummaryFragment extends BaseMessageFragment implements LayoutFieldManager.OnFieldValueChangedListener {

    public static final String TAG = "SummaryFragment";

    @Inject
    public MobileShopSession mobileShopSession;

    @Inject
    public SharedPrefsWrapper sharedPrefsWrapper;

    @Inject
    public MobileShopViewModelFactory viewModelFactoryProvider;

    @Inject
    public CartContextStorage cartContextStorage;

    private SummaryViewModel viewModel;
    private ViewGroup mInflationArea;
    private TextView mTotal;
    private View mProgress;
    private FieldHandler mFieldHandler;
    private boolean mRequestRunning;

    @Override
    public void onAttach(@NonNull Context context) {
        // Injection must come before onCreate, which needs viewModelFactoryProvider to create the
        // view model.
        MainComponentLocator.getMainComponent(context).inject(this);
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model is scoped to this fragment, so it and its cart context outlive a
        // re-created view.
        viewModel = new ViewModelProvider(this, viewModelFactoryProvider).get(SummaryViewModel.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.eos_ms_fragment_summary, container, false);
        mInflationArea = view.findViewById(R.id.rentero_summary_inflation_area);
        mTotal = view.findViewById(R.id.rentero_summary_total);
        mProgress = view.findViewById(R.id.rentero_summary_progress);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Observers bound to the view lifecycle go away with the view. A new view gets the current
        // cart context delivered again.
        viewModel.getCartContext().observe(getViewLifecycleOwner(), this::showCart);
        // updateProgress reads the loading value itself, so the value passed to this observer is
        // ignored.
        viewModel.getLoading().observe(getViewLifecycleOwner(), loading -> updateProgress());
        viewModel.getError().observe(getViewLifecycleOwner(),
                event -> event.once(throwable -> CustomErrorDialog.build(requireContext(), throwable).show()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The payment list or the product screen may have changed the cart meanwhile.
        viewModel.reloadCartContext();
        // This runs after the reload, so the price request covers the cart as it stands now.
        refreshCart();
    }

    /**
     * Takes the payment chosen in the payment list while this summary waits on the back stack; it
     * shows when the summary resumes.
     */
    public void setPayment(Payment payment) {
        cartContextStorage.getCartContext().setPayment(payment);
    }

    /**
     * Asks the backend again for the prices of the cart, e.g. after products were removed.
     */
    public void refreshCart() {
        viewModel.refreshCart();
    }

    @Override
    protected String getInlineMessageType() {
        return "inline_cart";
    }

    private void showCart(CartContext cartContext) {
        // Without a view, the views found in onCreateView cannot be shown, so the call is ignored.
        if (getView() == null) {
            return;
        }
        // The old blocks and handler are dropped first. A cart without layout blocks then leaves
        // an empty area, and buy() skips the local field check.
        mInflationArea.removeAllViews();
        mFieldHandler = null;
        final CartPriceResponse response = cartContext.getCartPriceResponse();
        final Cart cart = response != null ? response.getCart() : null;
        // Example: a response with no cart, or a summary without layout blocks, leaves
        // mFieldHandler null. createBuyRequestBody then sends no consent fields.
        if (cart != null && cart.getSummary() != null && cart.getSummary().hasLayoutBlocks()) {
            final LayoutBlockManager manager = new LayoutBlockManager(this, mInflationArea, false);
            manager.addBlocks(cart.getSummary().getLayoutBlocks());
            mFieldHandler = new GeneralFieldHandler(requireContext(), manager.getBlocks(), null, this);
        }
        // If there is no cart or no total price, the total text is empty rather than a formatted
        // price.
        mTotal.setText(cart != null && cart.getTotalPrice() != null
                ? getString(R.string.eos_ms_price, FormatUtils.formatPrice(cart.getTotalPrice(), cart.getCurrency()))
                : "");
        // The navigation button depends on the new cart context, so it is rebuilt after every
        // update.
        setupNavigation();
    }

    /**
     * Removing a product or voucher of the cart changes its prices.
     */
    @Override
    public void onFieldValueChanged(LayoutFieldManager layoutFieldView) {
        refreshCart();
    }

    @Override
    protected void setupNavigation() {
        super.setupNavigation();
        getNavigationController().setHeadline(R.string.eos_ms_headline_confirm);
        // While viewModel is unset, only the headline is applied.
        if (viewModel == null) {
            return;
        }
        final CartContext cartContext = viewModel.getCartContext().getValue();
        // A cart without a price response cannot be bought, so the navigation bar is hidden.
        if (cartContext == null || cartContext.getCartPriceResponse() == null) {
            getNavigationController().hide();
            return;
        }
        getNavigationController().show();
        // Example: no payment and a cart that is not only credits leads to the payment list. A
        // cart with a payment, or one of only credits, gets the buy button.
        if (cartContext.getPayment() == null && !cartContext.hasOnlyCredits()) {
            getNavigationController().updateButton(getString(R.string.eos_ms_button_proceed_payment_list), v -> showPaymentList());
        } else {
            final BuyButtonParameters parameters = new BuyButtonParameters();
            // Login state decides how the parameters are filled. The logged-in path uses the total
            // price and the credits flag, the unregistered path the payment and the cart context.
            if (mobileShopSession.isRegisteredAndAuthenticated()) {
                parameters.invokeLoggedIn(requireActivity(), cartContext.getCartPriceResponse().getCart().getTotalPrice(), cartContext.hasOnlyCredits());
            } else {
                parameters.invokeUnregistered(cartContext.getPayment(), requireActivity(), getCartContextProvider(), cartContext);
            }
            getNavigationController().updateButton(parameters.getButtonText(), v -> buy());
        }
        // Keeps the button disabled while a buy request runs, even when a new cart context
        // rebuilds the button.
        getNavigationController().setButtonEnabled(!mRequestRunning);
    }

    private void showPaymentList() {
        getEosFragmentManager().performFragmentTransaction(new PaymentListFragment(false), "PaymentListFragment");
    }

    private void buy() {
        final CartContext cartContext = viewModel.getCartContext().getValue();
        // This is the same guard as in setupNavigation: createBuyRequestBody reads the price
        // response without a null check.
        if (cartContext == null || cartContext.getCartPriceResponse() == null) {
            return;
        }
        // If the field handler reports local errors, the buy stops before any request body is
        // built.
        if (mFieldHandler != null && mFieldHandler.hasLocalErrors(true)) {
            return;
        }
        final BuyRequestBody body = createBuyRequestBody(cartContext);
        doBuyRequest(getCartContextProvider(), body, isPaymentInitRequired(cartContext, body), false);
    }

    /**
     * The buy request of the cart: its products and vouchers, the transaction key and total of the
     * last cart price, the payment with its hidden fields and the accepted customer consents.
     */
    private BuyRequestBody createBuyRequestBody(CartContext cartContext) {
        final BuyRequestBody body = new BuyRequestBody();
        body.fillWithCart(cartContext.getCartPriceRequestBody().getCart());
        final CartPriceResponse response = cartContext.getCartPriceResponse();
        // The transaction key and the total come from the last price response, the same one whose
        // prices are shown.
        body.setTransactionKey(response.getTransactionKey());
        body.setTotalPrice(response.getCart().getTotalPrice());
        if (cartContext.getPayment() != null) {
            // Without a payment, no payment id is set, which is the case for a credits-only cart.
            body.setPaymentStringValue("id", cartContext.getPayment().getId());
        }
        final HashMap<String, String> paymentFields = new HashMap<>();
        PaymentUtil.fillHiddenFields(requireContext(), cartContext.getPayment(), paymentFields);
        body.setPaymentFields(paymentFields);
        if (mFieldHandler != null) {
            final JsonObject values = new JsonObject();
            mFieldHandler.putFieldValues(values, false, false);
            // Of the collected field values, only the customer_consent object is sent. The other
            // values are dropped.
            final JsonElement consent = values.get("customer_consent");
            if (consent != null && consent.isJsonObject()) {
                final Map<String, String> consentFields = new HashMap<>();
                for (Map.Entry<String, JsonElement> entry : consent.getAsJsonObject().entrySet()) {
                    // A JSON null cannot be read with getAsString, so it becomes a null entry.
                    // Example: {"a":"true","b":null} gives a→"true" and b→null.
                    consentFields.put(entry.getKey(), entry.getValue().isJsonNull() ? null : entry.getValue().getAsString());
                }
                body.setCustomerConsentFields(consentFields);
            }
        }
        return body;
    }

    @Override
    protected void onPreRequest() {
        super.onPreRequest();
        // The flag is set before updateProgress, so the progress shows and the button is disabled
        // while the buy runs.
        mRequestRunning = true;
        updateProgress();
    }

    @Override
    protected void onPostRequest() {
        super.onPostRequest();
        mRequestRunning = false;
        updateProgress();
    }

    private void updateProgress() {
        // The fragment counts as busy if either source is. Example: loading is false but a buy
        // request runs, so the progress still shows.
        final boolean busy = mRequestRunning || Boolean.TRUE.equals(viewModel.getLoading().getValue());
        // mProgress is null until onCreateView has run.
        if (mProgress != null) {
            mProgress.setVisibility(busy ? View.VISIBLE : View.GONE);
        }
        // The navigation controller is only touched while the fragment is resumed.
        if (isResumed()) {
            getNavigationController().setButtonEnabled(!busy);
        }
    }

    @Override
    public boolean isAuthenticationRequired() {
        // The summary opens without login; setupNavigation gives unregistered users their own buy
        // button parameters.
        return false;
    }
}
