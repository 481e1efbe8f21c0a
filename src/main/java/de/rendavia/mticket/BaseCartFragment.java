package de.rendavia.mticket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.ViewModelProvider;

import de.rendavia.mticket.buyticket.payment.PaymentUtil;
import de.rendavia.mticket.buyticket.product.BuyRequestUseCase;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.buyticket.summary.SummaryFragment;
import de.rendavia.mticket.di.product.MainComponentLocator;
import de.rendavia.mticket.dialog.CustomErrorDialog;
import de.rendavia.mticket.dialog.CustomInfoDialog;
import de.rendavia.mticket.fragment.context.CartContext;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.fragment.customerdata.CustomerDataFragment;
import de.rendavia.mticket.fragment.login.LoginFinishedListener;
import de.rendavia.mticket.fragment.login.LoginFragment;
import de.rendavia.mticket.fragment.login.LoginType;
import de.rendavia.mticket.fragment.login.PurchaseConfirmationData;
import de.rendavia.mticket.fragment.ticketlist.TicketListPagerFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListTabId;
import de.rendavia.mticket.fragment.web.interaction.BrowserInteractionFragment;
import de.rendavia.mticket.googlepay.GooglePayAccessor;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.internal.RenteroLibraryInternal;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.model.buy.BuyResponse;
import de.rendavia.mticket.model.cartprice.CartPriceRequestBody;
import de.rendavia.mticket.model.cartprice.CartPriceResponse;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.payment.app.InitParametersGooglePay;
import de.rendavia.mticket.model.price.ValidationError;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.view.UnhandledError;
import de.rendavia.mticket.viewmodels.MobileShopViewModelSavedStateHandleFactory;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

/**
 * Base of the screens that work on a cart: summary, payment and the purchase itself (buy request,
 * purchase confirmation, payment app, payment page in the browser).
 */
public abstract class BaseCartFragment extends BaseFragment {

    public static final String EXTRA_EXTRAS = BaseFragment.EXTRA_EXTRAS;

    /**
     * Request code of the payment app (Google Pay); the product screen reads it too.
     */
    public static final int REQUEST_PAYMENT_APP = 29;
    public static final int REQUEST_BROWSER_PAYMENT = 31;
    public static final int REQUEST_CUSTOMER_DATA = 32;

    private static final String KEY_BUY_REQUEST = "de.rendavia.mticket.BaseCartFragment.BUY_REQUEST";

    @Inject
    public MobileShopViewModelSavedStateHandleFactory.Factory viewModelFactoryProvider;

    private BaseCartViewModel mBaseCartViewModel;

    /**
     * The cart context the purchase of this screen runs on; the global one of the checkout unless
     * a screen has its own.
     */
    public CartContextProvider getCartContextProvider() {
        return MainComponentLocator.getMainComponent(requireContext()).getCartContextStorage();
    }

    /**
     * The global cart context of the checkout, the one the summary and the payment list show.
     */
    protected CartContext getGlobalCartContext() {
        return MainComponentLocator.getMainComponent(requireContext()).getCartContextStorage().getCartContext();
    }

    /**
     * The price request (the cart) of the cart context this screen's purchase runs on.
     */
    protected CartPriceRequestBody getCartPriceRequestBody() {
        return getCartContextProvider().getCartContext().getCartPriceRequestBody();
    }

    private BaseCartViewModel getBaseCartViewModel() {
        if (mBaseCartViewModel == null) {
            mBaseCartViewModel = new ViewModelProvider(this, viewModelFactoryProvider.create(this, getArguments()))
                    .get(BaseCartViewModel.class);
        }
        return mBaseCartViewModel;
    }

    /**
     * Shows the summary of the cart; when it is on the back stack already, goes back to it.
     */
    public void showSummaryFragment() {
        if (getEosFragmentManager().getFragment("SummaryFragment") != null) {
            getEosFragmentManager().popBackStack("SummaryFragment");
        } else {
            getEosFragmentManager().performFragmentTransaction(new SummaryFragment(), "SummaryFragment");
        }
    }

    /**
     * Called before a request of the purchase is sent.
     */
    protected void onPreRequest() {
        EosViewUtils.hideKeyboard(getActivity());
    }

    /**
     * The menu of a product screen (the cart menu of the shop screens); its items are handled by
     * the host activity.
     */
    protected MenuProvider productMenuProvider() {
        return new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.eos_ms_product_cart, menu);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                return false;
            }
        };
    }

    /**
     * Called when the result of a request of the purchase has been handled.
     */
    protected void onPostRequest() {
        // nothing to do by default
    }

    /**
     * A payment with init parameters (a payment app such as Google Pay) has to run the app before
     * the buy request.
     */
    protected boolean isPaymentInitRequired(CartContext cartContext, BuyRequestBody buyRequestBody) {
        final Payment payment = cartContext.getPayment();
        return payment != null && payment.getInitParameters() != null;
    }

    /**
     * Keeps the buy request in the Bundle that comes back with the result of the payment app.
     */
    protected void putBuyData(BuyRequestBody buyRequestBody, Bundle bundle) {
        bundle.putParcelable(KEY_BUY_REQUEST, buyRequestBody);
    }

    /**
     * Starts the payment app of the selected payment; the result arrives under
     * {@link #REQUEST_PAYMENT_APP}.
     */
    protected void initPayment(CartContextProvider cartContextProvider) {
        final CartContext cartContext = cartContextProvider.getCartContext();
        final Payment payment = cartContext.getPayment();
        if (payment != null && payment.getInitParameters() instanceof InitParametersGooglePay) {
            final CartPriceResponse response = cartContext.getCartPriceResponse();
            GooglePayAccessor.getInstance().startPayment(requireActivity(), (InitParametersGooglePay) payment.getInitParameters(),
                    REQUEST_PAYMENT_APP, response != null ? response.getCart().getTotalPrice() : null);
        } else {
            CustomErrorDialog.build(requireContext(), R.string.eos_ms_error_unknown_error_occured).show();
        }
    }

    /**
     * Asks for the password before a purchase with a short lived login; the listener gets the
     * result.
     */
    protected void showPurchaseConfirmation(CartContextProvider cartContextProvider, LoginFinishedListener listener) {
        final CartContext cartContext = cartContextProvider.getCartContext();
        final Bundle args = new Bundle();
        args.putString(LoginType.LOGIN_TYPE_BUNDLE_KEY, LoginType.PURCHASE_CONFIRMATION.name());
        if (cartContext.getCartPriceResponse() != null && cartContext.getPayment() != null) {
            args.putParcelable(LoginType.LOGIN_PURCHASE_CONFIRMATION_DATA_KEY,
                    new PurchaseConfirmationData(cartContext.getCartPriceResponse(), cartContext.getPayment(), cartContext.hasOnlyCredits()));
        }
        getEosFragmentManager().getFragmentManager().setFragmentResult(LoginType.LOGIN_TYPE_REQUEST_KEY, args);
        final LoginFragment loginFragment = new LoginFragment();
        // The login screen reads the confirmation data from its arguments.
        loginFragment.setArguments(args);
        loginFragment.setLoginCallback(listener);
        getEosFragmentManager().performFragmentTransaction(loginFragment, "LoginFragment");
    }

    /**
     * After the purchase confirmation the quick checkout of the product screen is sent again.
     */
    protected LoginFinishedListener doQuickbuyRequestLoginListener(final ProductFragment fragment, final CartPriceResponse cartResponse) {
        return new LoginFinishedListener() {
            @Override
            public void onLoginFinished() {
                fragment.doQuickbuyRequest(cartResponse);
            }

            @Override
            public void onLoginSkippedForAnonymousPurchase() {
                fragment.doQuickbuyRequest(cartResponse);
            }

            @Override
            public void onPreLogin() {
                // nothing to do
            }
        };
    }

    /**
     * Sends the buy request of the given cart context and hands the result to
     * {@link #handleProductBuyInfo(BuyRequestBody, BuyResponse, boolean)}.
     */
    protected void doBuyRequest(final CartContextProvider cartContextProvider, final BuyRequestBody buyRequestBody,
                                final boolean paymentInitRequired, final boolean quickCheckout) {
        onPreRequest();
        getBaseCartViewModel().buy(requireContext(), cartContextProvider.getCartContext(), buyRequestBody, paymentInitRequired,
                getEosFragmentManager(), result -> {
                    if (result instanceof BuyRequestUseCase.BuyRequestResult.BuySuccessful) {
                        handleProductBuyInfo(buyRequestBody, ((BuyRequestUseCase.BuyRequestResult.BuySuccessful) result).getBuyResponse(), quickCheckout);
                    } else if (result == BuyRequestUseCase.BuyRequestResult.InitPayment.INSTANCE) {
                        initPayment(cartContextProvider);
                    } else if (result == BuyRequestUseCase.BuyRequestResult.PurchaseConfirmation.INSTANCE) {
                        showPurchaseConfirmation(cartContextProvider, new LoginFinishedListener() {
                            @Override
                            public void onLoginFinished() {
                                doBuyRequest(cartContextProvider, buyRequestBody, paymentInitRequired, quickCheckout);
                            }

                            @Override
                            public void onLoginSkippedForAnonymousPurchase() {
                                doBuyRequest(cartContextProvider, buyRequestBody, paymentInitRequired, quickCheckout);
                            }

                            @Override
                            public void onPreLogin() {
                                // nothing to do
                            }
                        });
                    } else if (getContext() != null) {
                        CustomInfoDialog.build(requireContext(), R.string.eos_ms_dialog_buy_product_was_removed_title,
                                R.string.eos_ms_dialog_buy_product_was_removed).show();
                    }
                    onPostRequest();
                    return kotlin.Unit.INSTANCE;
                }, throwable -> {
                    if (getContext() != null) {
                        CustomErrorDialog.build(requireContext(), throwable).show();
                    }
                    onPostRequest();
                    return kotlin.Unit.INSTANCE;
                });
    }

    /**
     * Handles the answer of a buy request: errors are shown (missing customer data opens the
     * customer data screen), a payment page opens in the web view, and a bought order ends the
     * purchase: the listeners are told, the cart is emptied and the valid tickets are shown.
     */
    protected void handleProductBuyInfo(BuyRequestBody buyRequestBody, BuyResponse buyResponse, boolean quickCheckout) {
        if (getContext() == null) {
            return;
        }
        if (buyResponse.hasAccountErrors()) {
            final CustomerDataFragment fragment = new CustomerDataFragment(new ArrayList<ValidationError>(buyResponse.getAccountErrors()));
            fragment.setTargetFragment(this, REQUEST_CUSTOMER_DATA);
            getEosFragmentManager().performFragmentTransaction(fragment, "CustomerDataFragment");
            return;
        }
        if (buyResponse.hasGeneralErrors() || buyResponse.hasPaymentErrors() || buyResponse.hasProductErrors()
                || buyResponse.hasCustomerConsentErrors()) {
            final List<ValidationError> errors = new ArrayList<>(buyResponse.getErrors());
            errors.addAll(buyResponse.getPaymentErrors());
            errors.addAll(buyResponse.getProductErrors());
            errors.addAll(buyResponse.getCustomerConsentErrors());
            notifyPurchaseInterrupted();
            final List<UnhandledError> unhandled = new ArrayList<>();
            for (ValidationError error : errors) {
                unhandled.add(new UnhandledError(error));
            }
            CustomErrorDialog.build(requireContext(), UnhandledError.formatMessages(unhandled)).show();
            return;
        }
        if (buyResponse.requiresBrowserRequest()) {
            final Bundle extras = new Bundle();
            putBuyData(buyRequestBody, extras);
            final android.net.Uri url = mActivity.generateRedirectUrl(buyResponse.getBrowserData(), this, REQUEST_BROWSER_PAYMENT, buyRequestBody);
            final BrowserInteractionFragment fragment = new BrowserInteractionFragment(url.toString(),
                    buyResponse.getBrowserData().getDoneUrl(), buyResponse.getBrowserData().getCancelUrl(),
                    getString(R.string.eos_ms_headline_payment_list), true);
            fragment.initArguments().putParcelable(EXTRA_EXTRAS, extras);
            fragment.setTargetFragment(this, REQUEST_BROWSER_PAYMENT);
            getEosFragmentManager().performFragmentTransaction(fragment, "BrowserInteractionFragment");
            return;
        }
        if (buyResponse.getOrder() != null || buyResponse.hasCredits()) {
            onPurchaseFinished(buyResponse.getOrder() != null, buyResponse.hasCredits());
        } else {
            notifyPurchaseInterrupted();
            CustomErrorDialog.build(requireContext(), R.string.eos_ms_error_unknown_error_occured).show();
        }
    }

    private void onPurchaseFinished(boolean hasTickets, boolean hasCredits) {
        getCartContextProvider().getCartContext().clearData();
        for (RenteroLibraryPurchaseEventListener listener : new ArrayList<>(RenteroLibraryInternal.getPurchaseEventListeners())) {
            listener.onPurchaseFinished(hasTickets, hasCredits);
        }
        GooglePayAccessor.getInstance().onPurchaseFinished(hasTickets, hasCredits);
        RenteroLibraryInternal.syncTickets(requireContext(), true, true, false);
        final Bundle args = new Bundle();
        args.putInt(RenteroLibrary.DATA_TICKETLIST_TAB, TicketListTabId.VALID.toInt());
        getEosFragmentManager().showFragment(new TicketListPagerFragment(), args, true, "TicketListPagerFragment");
    }

    private void notifyPurchaseInterrupted() {
        for (RenteroLibraryPurchaseEventListener listener : new ArrayList<>(RenteroLibraryInternal.getPurchaseEventListeners())) {
            listener.onPurchaseInterrupted();
        }
    }

    /**
     * Shows the error of a request of this screen.
     */
    public void onError(HttpResponseStatus status) {
        if (getContext() != null) {
            CustomErrorDialog.build(requireContext(), status).show();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == REQUEST_PAYMENT_APP) {
            // The payment app (Google Pay) has run; its data goes into the payment fields and the
            // purchase goes on without a further init.
            final Bundle extras = data != null ? data.getBundleExtra(EXTRA_EXTRAS) : null;
            final BuyRequestBody body = extras != null ? extras.getParcelable(KEY_BUY_REQUEST) : null;
            if (resultCode == Activity.RESULT_OK && GooglePayAccessor.getInstance().handleAppResult(resultCode, data) && body != null) {
                final CartContextProvider provider = getCartContextProvider();
                final HashMap<String, String> fields = new HashMap<>(body.getPaymentFields());
                PaymentUtil.fillHiddenFields(requireActivity(), provider.getCartContext().getPayment(), fields);
                body.setPaymentFields(fields);
                doBuyRequest(provider, body, false, this instanceof ProductFragment);
            } else {
                notifyPurchaseInterrupted();
            }
        } else if (requestCode == REQUEST_BROWSER_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                mActivity.removeDoneUri(data);
                onPurchaseFinished(true, false);
            } else {
                notifyPurchaseInterrupted();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
