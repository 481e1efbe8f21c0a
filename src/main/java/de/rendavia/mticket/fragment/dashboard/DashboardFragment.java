/*
 * Builds the start screen and keeps it current: a newest ticket or trip, a valid-ticket button,
 * product and category rows, customer credits, personal top sellers, navigation blocks and a
 * logged-out notice. Data flows in two ways. LiveData from DashboardViewModel, observed from
 * onViewCreated for the life of the view, fills the panels. Library listeners, registered in
 * onStart and removed in onStop (the purchase listener in onAttach and onDetach), start ticket
 * syncs and template downloads and pass download progress to the view model. Fields shared between
 * these paths are mHasAnonymousTickets, the two sync flags and mCategoryTree, which decides
 * whether a credit's product counts as purchasable here.
 */
package de.rendavia.mticket.fragment.dashboard;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.rendavia.mticket.BaseMessageFragment;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.RenteroLibrary;
import de.rendavia.mticket.RenteroLibraryProductSyncEventListener;
import de.rendavia.mticket.RenteroLibraryPurchaseEventListener;
import de.rendavia.mticket.RenteroLibraryTicketDownloadEventListener;
import de.rendavia.mticket.RenteroLibraryTicketSyncEventListener2;
import de.rendavia.mticket.XiXoTicketOverview;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.dashboard.AnonymousTicketCallback;
import de.rendavia.mticket.buyticket.dashboard.DashboardViewModel;
import de.rendavia.mticket.buyticket.dashboard.UnexpiredTicketsCallback;
import de.rendavia.mticket.buyticket.favorite.FavoriteListFragment;
import de.rendavia.mticket.buyticket.product.CreditClickedHandler;
import de.rendavia.mticket.buyticket.product.ExternalProductFragment;
import de.rendavia.mticket.buyticket.product.ProductClickedHandler;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.buyticket.productlist.ProductListLoadedCallback;
import de.rendavia.mticket.buyticket.productvoucher.ProductVoucherFragment;
import de.rendavia.mticket.common.FormatUtils;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServerTimeOffsetChangedListener;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.di.product.MainComponentLocator;
import de.rendavia.mticket.dialog.CustomErrorDialog;
import de.rendavia.mticket.dialog.CustomInfoDialog;
import de.rendavia.mticket.dialog.CustomProgressDialog;
import de.rendavia.mticket.fragment.receipt.ReceiptFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListTabId;
import de.rendavia.mticket.fragment.ticketlist.TicketRowHelper;
import de.rendavia.mticket.fragment.ticketlist.TicketViewHolderCallback;
import de.rendavia.mticket.fragment.ticketlist.TripRowHelper;
import de.rendavia.mticket.fragment.trip.TripFragment;
import de.rendavia.mticket.fragment.web.purchase.BrowserPurchaseFragment;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.helper.StringUtils;
import de.rendavia.mticket.internal.RenteroLibraryInternal;
import de.rendavia.mticket.model.credit.CreditInfo;
import de.rendavia.mticket.model.product.BaseFavorite;
import de.rendavia.mticket.model.product.BasePersonalTopSeller;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.category_tree.CategoryTreeHelper;
import de.rendavia.mticket.model.product.category_tree.CategoryTreeNode;
import de.rendavia.mticket.model.product.category_tree.ProductTreeNode;
import de.rendavia.mticket.model.product.category_tree.TreeNode;
import de.rendavia.mticket.model.product.category_tree.app_models.Category;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.action.TicketActionExternal;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.services.sync.tickets.TicketSyncWorker;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.shortcut.ApplicationShortcutHandler;
import de.rendavia.mticket.ticket.ClaimTicketCallback;
import de.rendavia.mticket.ticket.TicketNotifier;
import de.rendavia.mticket.tracking.Tracking;
import de.rendavia.mticket.viewmodels.MobileShopViewModelFactory;
import de.rendavia.mticket.xixo.XiXoAccessor;
import de.rentero.mobile.android.R;

import eos.uptrade.ui_components.EosUiButton;
import eos.uptrade.ui_components.EosUiEmptyCard;
import eos.uptrade.ui_components.EosUiListItem;
import eos.uptrade.ui_components.EosUiMessageBox;
import eos.uptrade.ui_components.EosUiTicket;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import kotlin.Pair;

/**
 * Implements the library, view model, ticket row and claim callback interfaces itself, so each of
 * those sources calls straight into this instance; several of the methods below are deliberately
 * empty.
 */
public class DashboardFragment extends BaseMessageFragment implements RenteroLibraryTicketSyncEventListener2, RenteroLibraryTicketDownloadEventListener, RenteroLibraryProductSyncEventListener, RenteroLibraryPurchaseEventListener, ProductListLoadedCallback, SwipeRefreshLayout.OnRefreshListener, AnonymousTicketCallback, UnexpiredTicketsCallback, TicketViewHolderCallback, ClaimTicketCallback, View.OnClickListener, ServerTimeOffsetChangedListener {

    public static final String TAG = "DashboardFragment";
    /**
     * Threshold for the "all valid tickets" button: with 1 unexpired ticket the button stays
     * hidden, with 2 or more it is shown.
     */
    private static final int TICKET_LIMIT = 1;
    /**
     * Request code given with setTargetFragment when the browser purchase screen is opened from
     * onClick.
     */
    private static final int REQUEST_BROWSER_PURCHASE = 7777;
    /**
     * Injected in onAttach; startTicketSyncService and onHasAnonymousTickets read its
     * authentication state to decide whether a sync may run.
     */
    @Inject
    MobileShopSession mobileShopSession;
    /**
     * Injected in onAttach, which runs before onCreate, so it is already set when onCreate builds
     * the view model from it.
     */
    @Inject
    public MobileShopViewModelFactory viewModelFactoryProvider;
    /**
     * Obtained with this fragment as the owner, so the same instance is returned for this fragment
     * until the fragment is finally destroyed.
     */
    private DashboardViewModel viewModel;
    private ScrollView mScrollView;
    private SwipeRefreshLayout mSwipeToRefreshLayout;
    private EosUiListItem mFavouritesPanel;
    private EosUiMessageBox loggedOutMessageBox;
    private EosUiTicket ticketView;
    private EosUiTicket xixoTicketView;
    private EosUiEmptyCard mValidTicketsPanelBackground;
    private EosUiButton mAllValidTicketsButton;
    private EosUiButton mJourneyPlannerButton;
    private EosUiListItem mXiXoPanel;
    private EosUiListItem mBestPricePanel;
    /**
     * Last category tree from the view model's category list, or null before the first delivery;
     * only the credit rows and onCreditClick read it, to check whether a product can be bought
     * here.
     */
    private List<TreeNode> mCategoryTree;
    private LinearLayout mScreenNavigationPanel;
    private LinearLayout mCreditsPanel;
    private TextView mCreditsHeadline;
    private LinearLayout mPersonalTopSellerPanel;
    private TextView mTopSellerHeadline;
    private LinearLayout mAllProductsPanel;
    private EosUiButton mButtonProductVoucher;
    /**
     * When true, every onResume starts a ticket sync with dialog and scrolling;
     * onTicketSyncFinished resets it to false.
     */
    private boolean mNeedsSyncAfterWebViewPurchase;
    private EosUiMessageBox mEmptyProductListWarningText;
    /**
     * Progress dialog shown while a ticket claim runs; onClaimed dismisses it, and onStop
     * dismisses it if it is still showing.
     */
    private AlertDialog mProgressDialog;
    /**
     * While true, a failed ticket sync shows a blocking error dialog and onHasAnonymousTickets
     * forces a new sync; it is cleared by a finished sync or by the dialog's button.
     */
    private boolean mSyncAfterPurchaseInterrupted;

    /**
     * False until onHasAnonymousTickets reports otherwise; while false, startTicketSyncService
     * runs only for registered and authenticated sessions.
     */
    private boolean mHasAnonymousTickets;
    private EosUiListItem mWebviewProductsListItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(this, viewModelFactoryProvider).get(DashboardViewModel.class);
        // mHasAnonymousTickets is still false here, so this first sync, shown with a dialog and
        // without scrolling, runs only for a registered and authenticated session.
        startTicketSyncService(true, false);
        // The manifest sync starts on every creation, whether or not anyone is logged in.
        startManifestSync();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        final View rootView = inflater.inflate(R.layout.eos_ms_fragment_dashboard, container, false);

        loggedOutMessageBox = rootView.findViewById(R.id.dashboard_not_logged_in_state);
        // requireActivity throws IllegalStateException when the fragment is no longer attached to
        // an activity; the click then only logs the error instead of crashing.
        loggedOutMessageBox.setOnClickListenerButtonLeft(v -> {
            try {
                RenteroLibraryInternal.showLoginScreen(requireActivity(), false);
            } catch (IllegalStateException e) {
                LogCat.e(TAG, "showLoginScreen() " + "IllegalStateException: " + e);
            }
        });

        ticketView = rootView.findViewById(R.id.ticket);
        xixoTicketView = rootView.findViewById(R.id.xixoTicket);

        mValidTicketsPanelBackground = rootView.findViewById(R.id.rentero_no_valid_ticket_placeholder);

        mAllValidTicketsButton = rootView.findViewById(R.id.rentero_show_ticketlist);
        // The panels from here on start hidden; the LiveData observers and the show methods called
        // from onResume make them visible once data or backend features allow.
        mAllValidTicketsButton.setVisibility(GONE);

        mCreditsPanel = rootView.findViewById(R.id.credits_panel);
        mCreditsPanel.setVisibility(GONE);

        mCreditsHeadline = rootView.findViewById(R.id.credits_headline);
        mCreditsHeadline.setVisibility(GONE);

        mPersonalTopSellerPanel = rootView.findViewById(R.id.personal_top_seller_panel);
        mPersonalTopSellerPanel.setVisibility(GONE);
        mTopSellerHeadline = rootView.findViewById(R.id.top_seller_headline);
        mTopSellerHeadline.setVisibility(GONE);

        mAllProductsPanel = rootView.findViewById(R.id.all_products_panel);
        mAllProductsPanel.setVisibility(GONE);

        EosUiButton historyButton = rootView.findViewById(R.id.history_button);
        historyButton.setText(getString(R.string.eos_ms_rentero_dashboard_show_expired_tickets));
        historyButton.setOnClickListener(this);

        mEmptyProductListWarningText = rootView.findViewById(R.id.empty_product_list);

        // The bold label text is set once on creation, while the box itself stays hidden until a
        // product list comes back empty or a product sync fails.
        setEmptyWarningText();
        mEmptyProductListWarningText.setVisibility(GONE);

        mWebviewProductsListItem = rootView.findViewById(R.id.webview_products_button);
        mWebviewProductsListItem.setOnClickListener(this);

        mScreenNavigationPanel = rootView.findViewById(R.id.screenNavigationPanel);
        mScreenNavigationPanel.setVisibility(GONE);

        mXiXoPanel = rootView.findViewById(R.id.xixo_panel);
        mXiXoPanel.setVisibility(GONE);

        mBestPricePanel = rootView.findViewById(R.id.xixo_bestprice_panel);
        mBestPricePanel.setVisibility(GONE);

        mFavouritesPanel = rootView.findViewById(R.id.favourites_panel);
        mFavouritesPanel.setVisibility(GONE);

        mButtonProductVoucher = rootView.findViewById(R.id.rentero_dashboard_voucher_button);
        mButtonProductVoucher.setVisibility(GONE);

        mJourneyPlannerButton = rootView.findViewById(R.id.rentero_dashboard_journey_planner_button);
        mJourneyPlannerButton.setVisibility(GONE);

        mSwipeToRefreshLayout = rootView.findViewById(R.id.dashboard_pull_to_refresh_layout);
        mSwipeToRefreshLayout.setOnRefreshListener(this);
        mSwipeToRefreshLayout.setColorSchemeColors(EosViewUtils.getThemeColor(getContext(), R.attr.eosUiColorPrimary));

        mScrollView = rootView.findViewById(R.id.dashboard_scrollview);

        CardView dashboardLinkPanel = rootView.findViewById(R.id.dashboard_link_panel);
        // The link panel is only ever switched on; without the backend feature it keeps the
        // visibility given in the layout.
        setDashboardLinkPanel(dashboardLinkPanel);

        setLoadingIndicatorColor();
        return rootView;
    }

    /**
     * Builds "headline: text" and bolds the headline plus the colon: for a headline of "Abc" (3
     * characters) the span runs from 0 to 4 and covers "Abc:". INCLUSIVE_EXCLUSIVE lets text typed
     * at the start take on the bold style, but not text added at the end.
     */
    private void setEmptyWarningText() {
        String full = getString(R.string.eos_ms_rentero_dashboard_no_products_headline) + ": " + getString(R.string.eos_ms_rentero_dashboard_no_products_text);

        Spannable spannable = new SpannableString(full);

        spannable.setSpan(
                new StyleSpan(Typeface.BOLD),
                0,
                getString(R.string.eos_ms_rentero_dashboard_no_products_headline).length() + 1,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        );

        // The text view is looked up inside the message box by its own id, so the styled text
        // replaces that box's message text.
        TextView titleText = mEmptyProductListWarningText.findViewById(R.id.eos_ui_messagebox_text);
        titleText.setText(spannable);
    }

    private void setDashboardLinkPanel(CardView panel) {
        if (BackendManager.getActiveBackend().hasFeatureDashboardLink()) {
            panel.setVisibility(View.VISIBLE);
            panel.setOnClickListener(v -> {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                // The link target comes from a string resource and opens with ACTION_VIEW in
                // whichever app handles the URI.
                browserIntent.setData(Uri.parse(getString(R.string.eos_ms_rentero_dashboard_link)));
                startActivity(browserIntent);
            });
        }
    }

    /**
     * Passing true to resolveAttribute follows attribute references, so tv.data ends up holding
     * the final color value rather than a reference. The null check skips this when the fragment
     * is not attached to a context.
     */
    private void setLoadingIndicatorColor() {
        if (getContext() != null) {
            final TypedValue tv = new TypedValue();
            getContext().getTheme().resolveAttribute(R.attr.eosUiColorPrimary, tv, true);
            mSwipeToRefreshLayout.setColorSchemeColors(tv.data);
        }
    }

    /**
     * Called on every resume; the button is only ever shown, never hidden, and the click listener
     * is set again each time. The voucher screen is given "direct" as its "origin" argument.
     */
    private void showProductVoucherButton() {
        if (BackendManager.getActiveBackend().hasFeatureProductVoucher()) {
            mButtonProductVoucher.setVisibility(VISIBLE);
            mButtonProductVoucher.setOnClickListener(view -> {
                ProductVoucherFragment productVoucherFragment = new ProductVoucherFragment();
                productVoucherFragment.initArguments().putString("origin", "direct");
                mActivity.getEosFragmentManager().performFragmentTransaction(productVoucherFragment, "ProductVoucherFragment");
            });
        }
    }

    /**
     * Needs both the backend feature and a non-null journey planner intent. The click fetches the
     * intent again and casts the host activity to RenteroActivity.
     */
    private void showJourneyPlannerButton() {
        Intent journeyPlannerIntent = RenteroLibraryInternal.getJourneyPlannerIntent();
        if (BackendManager.getActiveBackend().hasFeatureJourneyPlannerButtonOnDashboard() && journeyPlannerIntent != null) {
            mJourneyPlannerButton.setVisibility(VISIBLE);
            mJourneyPlannerButton.setOnClickListener(view -> RenteroLibraryInternal.startJourneyPlannerActivity((RenteroActivity) getActivity(), RenteroLibraryInternal.getJourneyPlannerIntent())
            );
        }
    }

    /**
     * Shows the shared navigation panel together with the XiXo entry, so the panel appears
     * whenever any one of its blocks is enabled.
     */
    private void showXiXoLayoutBlock() {
        if (XiXoAccessor.INSTANCE.isXiXoEnabled()) {
            mScreenNavigationPanel.setVisibility(VISIBLE);
            mXiXoPanel.setVisibility(VISIBLE);
            mXiXoPanel.setOnClickListener(view -> {
                Tracking.getTracker().trackButtonEvent(getString(R.string.eos_ms_rentero_tracking_dashboard_button_xixo));
                XiXoAccessor.INSTANCE.startXiXoDashboard(requireContext());
            });
        }
    }

    private void showBestPriceLayoutBlock() {
        if (XiXoAccessor.INSTANCE.isBestPriceEnabled()) {
            mScreenNavigationPanel.setVisibility(VISIBLE);
            mBestPricePanel.setVisibility(VISIBLE);
            mBestPricePanel.setOnClickListener(view -> {
                Tracking.getTracker().trackButtonEvent(getString(R.string.eos_ms_rentero_tracking_dashboard_button_best_price));
                XiXoAccessor.INSTANCE.startBestPriceDashboard(requireContext(), null);
            });
        }
    }

    /**
     * Does not check the favourites feature; onFavoritesLoaded has already checked it before
     * calling this.
     */
    private void showFavoritesLayoutBlock() {
        mScreenNavigationPanel.setVisibility(VISIBLE);
        mFavouritesPanel.setVisibility(VISIBLE);
        mFavouritesPanel.setOnClickListener(view -> {
            Tracking.getTracker().trackButtonEvent(getString(R.string.eos_ms_rentero_tracking_dashboard_button_favourites));
            mActivity.getEosFragmentManager().performFragmentTransaction(new FavoriteListFragment(), "FavoriteListFragment");
        });
    }

    /**
     * The shared navigation panel is hidden only if neither the XiXo nor the best-price block
     * needs it; otherwise only the favourites entry disappears.
     */
    private void hideFavoritesLayoutBlock() {
        if (!XiXoAccessor.INSTANCE.isXiXoEnabled() && !XiXoAccessor.INSTANCE.isBestPriceEnabled()) {
            mScreenNavigationPanel.setVisibility(GONE);
        }
        mFavouritesPanel.setVisibility(GONE);
    }

    /**
     * Only makes the item visible; without the feature it keeps the visibility given in the
     * layout.
     */
    private void showWebviewProductListLayoutBlock() {
        if (BackendManager.getActiveBackend().usesWebViewProductList()) {
            mWebviewProductsListItem.setVisibility(VISIBLE);
        }
    }

    /**
     * Each part of the state is applied on its own: the empty placeholder, the xixo ticket card
     * and the newest trip or ticket card are shown or hidden independently of one another.
     */
    private void updateTicketViews(@NonNull DashboardViewModel.DashboardTicketState state) {
        mValidTicketsPanelBackground.setVisibility(state.isEmpty() ? VISIBLE : GONE);

        XiXoTicketOverview xixoTicketOverview = state.getXixoTicket();
        xixoTicketView.setVisibility(xixoTicketOverview != null ? VISIBLE : GONE);
        if (xixoTicketOverview != null) {
            XiXoAccessor.INSTANCE.updateTicketView(
                    xixoTicketView,
                    xixoTicketOverview,
                    getString(R.string.eos_ms_rentero_tracking_dashboard_listitem_ticket),
                    this::startXiXoTicketActivity);
        }

        DashboardViewModel.NewestTripOrTicket tripOrTicket = state.getTripOrTicket();
        ticketView.setVisibility(tripOrTicket != null ? VISIBLE : GONE);
        // A trip row opens the trip screen through goToTripFragment. A ticket row passes this
        // fragment for both callback parameters, since it implements the row and claim callbacks.
        if (tripOrTicket instanceof DashboardViewModel.NewestTripOrTicket.NewestTrip) {
            TripRowHelper.updateViewHolder(
                    getContext(),
                    ticketView,
                    ((DashboardViewModel.NewestTripOrTicket.NewestTrip) tripOrTicket).getTrip(),
                    getString(R.string.eos_ms_rentero_tracking_dashboard_listitem_ticket),
                    this::goToTripFragment);
        } else if (tripOrTicket instanceof DashboardViewModel.NewestTripOrTicket.NewestTicket) {
            TicketRowHelper.updateViewHolder(
                    getContext(),
                    ticketView,
                    ((DashboardViewModel.NewestTripOrTicket.NewestTicket) tripOrTicket).getTicket(),
                    getString(R.string.eos_ms_rentero_tracking_dashboard_listitem_ticket),
                    this,
                    this);
        }
    }

    private void startXiXoTicketActivity() {
        // The accessor may return no intent; the tap then does nothing.
        Intent intent = XiXoAccessor.INSTANCE.getXixoTicketIntent();
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Does nothing once the fragment is detached. When the backend shows its product list in a web
     * view, no native rows are built and the empty-list warning is hidden instead.
     */
    private void updateProductViews(List<TreeNode> categories) {
        if (getActivity() == null) {
            return;
        }

        if (BackendManager.getActiveBackend().usesWebViewProductList()) {
            if (mEmptyProductListWarningText != null) {
                mEmptyProductListWarningText.setVisibility(GONE);
            }
            return;
        }

        if (getContext() != null) {
            updateProductsPanel(getContext(), categories);
        }
    }


    /**
     * On an empty list the warning is shown and the products panel is not touched. Otherwise the
     * panel's old rows are removed before rebuilding, so repeated deliveries do not pile up
     * duplicate rows.
     */
    private void updateProductsPanel(Context context, List<TreeNode> categories) {
        if (categories.isEmpty()) {
            mEmptyProductListWarningText.setVisibility(VISIBLE);
        } else {
            mAllProductsPanel.setVisibility(VISIBLE);
            mEmptyProductListWarningText.setVisibility(GONE);
            mAllProductsPanel.removeAllViews();
            buildRowButtons(context, mAllProductsPanel, categories);
        }
    }

    /**
     * Only the given level of the tree is turned into rows, with no recursion. Category nodes
     * become rows that open a product list, product nodes become product rows, and any other node
     * type is skipped.
     */
    private void buildRowButtons(@NonNull Context context, ViewGroup inflationAreaAllProducts, List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            if (node instanceof CategoryTreeNode) {
                createCategoryRow(context, inflationAreaAllProducts, (CategoryTreeNode) node);
            } else if (node instanceof ProductTreeNode) {
                createProductRow(context, inflationAreaAllProducts, (ProductTreeNode) node);
            }
        }
    }

    private void createCategoryRow(@NonNull Context context, ViewGroup inflationAreaAllProducts, CategoryTreeNode node) {
        Category category = node.getCategory();
        // Rows are built in code, so each gets a freshly generated view id instead of a layout id.
        EosUiListItem itemView = new EosUiListItem(context, null, R.attr.eosUiListItemIconImageStyle);
        itemView.setId(View.generateViewId());

        if (itemView.getLeftIconView() != null) {
            itemView.getLeftIconView().setIconDrawableRes(R.drawable.eos_ui_ic_ticket);
        }

        // The subtitle is set only for a non-null, non-empty description; otherwise the row shows
        // just the headline.
        if (category.getDescription() != null && !category.getDescription().isEmpty()) {
            itemView.setSubtitleText(category.getDescription());
        }

        itemView.setHeadlineText(category.getName());

        itemView.setOnClickListener(view -> {
            Tracking.getTracker().trackListItemEvent(getString(R.string.eos_ms_rentero_tracking_dashboard_listitem_category), null);
            Bundle bundle = new Bundle();
            // The category is passed as Gson JSON under the library's category key, together with
            // the SHOW_PRODCUT_LIST_SCREEN action, and the library's fragment forwarding opens the
            // screen.
            bundle.putSerializable("de.rendavia.mticket.RenteroLibrary.ACTION", RenteroLibrary.LibraryAction.SHOW_PRODCUT_LIST_SCREEN);
            bundle.putString("de.rendavia.mticket.RenteroLibrary.PRODUCT_CATEGORY", GsonUtils.getGson().toJson(category));
            RenteroLibraryInternal.forwardToFragment((RenteroActivity) getActivity(), bundle, false);
        });

        inflationAreaAllProducts.addView(itemView);
    }


    private void createProductRow(@NonNull Context context, ViewGroup inflationAreaAllProducts, final ProductTreeNode node) {
        BaseProduct product = node.getBaseProduct();
        EosUiListItem itemView = new EosUiListItem(context, null, R.attr.eosUiListItemIconLabelStyle);
        itemView.setId(View.generateViewId());

        if (itemView.getLeftIconView() != null) {
            itemView.getLeftIconView().setIconDrawableRes(R.drawable.eos_ui_ic_ticket);
        }
        itemView.setHeadlineText(product.getTicketName());


        // Chooses the subtitle in this order: the HTML description, rendered in legacy mode, if
        // non-empty; else the plain description if non-empty; else an empty string.
        CharSequence desc = product.getTicketDescriptionHtml() != null && !product.getTicketDescriptionHtml().isEmpty() ? HtmlCompat.fromHtml(product.getTicketDescriptionHtml(), HtmlCompat.FROM_HTML_MODE_LEGACY) : product.getTicketDescription() != null && !product
                .getTicketDescription().isEmpty() ? product.getTicketDescription() : "";

        itemView.setSubtitleText(desc);

        // A label is added only when the backend feature is on and both the starting price and the
        // currency are present; it is the "starting from" prefix followed directly by the
        // formatted price.
        if (BackendManager.getActiveBackend().hasFeatureProductListStartingPrice() && product.getStartingPrice() != null && product.getCurrency() != null) {
            String s = FormatUtils.formatPrice(product.getStartingPrice(), product.getCurrency());
            itemView.setLabel(getString(R.string.eos_ms_rentero_product_price_starting) + s);
        }


        itemView.setOnClickListener((v) -> {
            // The activity is read at click time; a tap that arrives after the fragment has
            // detached is ignored.
            RenteroActivity activity = (RenteroActivity) getActivity();
            if (activity != null) {
                ProductClickedHandler.onProductClicked(node, activity, getString(R.string.eos_ms_rentero_tracking_dashboard_listitem_product));
            }
        });
        inflationAreaAllProducts.addView(itemView);
    }


    /**
     * Only stores the tree, and no views change here; the tree is used later when credit rows are
     * built and clicked.
     */
    public void onCategoryLoadedFromSharedPrefs(final List<TreeNode> categoryTree) {
        mCategoryTree = categoryTree;
    }


    @Override
    public void onStart() {
        super.onStart();
        // These three listeners are active only between onStart and onStop, so sync and download
        // callbacks never reach a stopped fragment.
        RenteroLibraryInternal.addTicketSyncEventListener(this);
        RenteroLibraryInternal.addTicketDownloadEventListener(this);
        RenteroLibraryInternal.addProductSyncEventListener(this);
        // The answer comes back through onHasAnonymousTickets, which may start a ticket sync or a
        // template download.
        viewModel.hasAnonymousTickets(this);
    }

    @Override
    public void onStop() {
        // Closes a claim progress dialog that is still open, so it does not remain on screen after
        // the fragment stops.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        RenteroLibraryInternal.removeTicketSyncEventListener(this);
        RenteroLibraryInternal.removeTicketDownloadEventListener(this);
        RenteroLibraryInternal.removeProductSyncEventListener(this);
        super.onStop();
    }

    @Override
    public boolean isAuthenticationRequired() {
        // The dashboard opens without login; the logged-out message box offers the login screen
        // instead.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sync after a web view purchase, with dialog and with scrolling to the first-page ticket;
        // the flag stays set until the sync reports that it finished.
        if (mNeedsSyncAfterWebViewPurchase) {
            startTicketSyncService(true, true);
        }
        // The feature-dependent blocks are evaluated again on every resume; these methods only
        // show views and set listeners, they never hide anything.
        showProductVoucherButton();
        showJourneyPlannerButton();
        showXiXoLayoutBlock();
        showBestPriceLayoutBlock();
        showWebviewProductListLayoutBlock();
        // The context is cast to Activity for the page event.
        Tracking.getTracker().trackPageEvent((Activity) this.getContext(), getString(R.string.eos_ms_rentero_tracking_view_dashboard));
        if (mScrollView != null) {
            // Resets the dashboard to the top each time it resumes.
            mScrollView.smoothScrollTo(0, 0);
            mScrollView.fullScroll(ScrollView.FOCUS_UP);
        }
    }

    /**
     * Bound to the view lifecycle at STARTED, so the cart menu is added while the view is started
     * and removed when it falls below that state. onMenuItemSelected returns true for every item,
     * which consumes each menu selection.
     */
    private void setMenuItems() {
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.eos_ms_product_cart, menu);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                return true;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.STARTED);
    }

    /**
     * Returns early when the fragment has no context, or when there are no anonymous tickets and
     * the session is not both registered and authenticated. The flags say whether a dialog is
     * shown and whether the list scrolls to the first-page ticket.
     */
    private void startTicketSyncService(boolean displayDialog, boolean scrollToFirstPageTicket) {
        if (getContext() == null) {
            return;
        }
        if (!mHasAnonymousTickets && !mobileShopSession.isRegisteredAndAuthenticated()) {
            return;
        }
        RenteroLibraryInternal.syncTickets(getActivity(), displayDialog, false, scrollToFirstPageTicket);
    }

    private void startTicketDownloadService() {
        // Template downloads are skipped while TicketSyncWorker is running.
        if (getActivity() != null && !TicketSyncWorker.Companion.isRunning(getActivity())) {
            RenteroLibraryInternal.downloadTicketTemplates(getActivity());
        }
    }

    private void startManifestSync() {
        RenteroLibraryInternal.syncManifest(getActivity(), false, true);
    }

    @Override
    protected void setupNavigation() {
        // The dashboard sets its headline and elevation but keeps the navigation controller
        // hidden.
        getNavigationController().setHeadline(R.string.eos_ms_headline_dashboard);
        getNavigationController().resetActionBarElevation();
        getNavigationController().hide();
    }

    @Override
    public void onPurchaseFinished(boolean newTicketsAvailable, boolean refreshCredits) {
        // The listener is registered only when the backend has ticket sync 2, and a sync starts
        // only if the purchase produced new tickets; it runs without a dialog but scrolls to the
        // first-page ticket.
        if (newTicketsAvailable && BackendManager.getActiveBackend().hasFeatureTicketSync2()) {
            startTicketSyncService(false, true);
        }
    }

    @Override
    public void onPurchaseInterrupted() {
        // no action for this fragment
    }

    @Override
    public void onTicketSyncFinished(boolean isDeleted) {
        // A finished sync clears both sync flags and moves straight on to template downloads,
        // which are themselves skipped while the sync worker still runs.
        mSyncAfterPurchaseInterrupted = false;
        mNeedsSyncAfterWebViewPurchase = false;
        startTicketDownloadService();
    }

    @Override
    public void onTicketSyncFailed(HttpResponseStatus status) {
        // A null status is only logged; the method goes on with the interrupted-purchase check.
        if (status == null) {
            LogCat.w(TAG, "onTicketSyncFailed status is null");
        }

        // The error dialog appears only after an interrupted purchase sync. It cannot be
        // cancelled, so the user has to press the button, which clears the flag.
        if (mSyncAfterPurchaseInterrupted) {
            CustomErrorDialog.build(
                            requireContext(),
                            R.string.eos_ms_error_network_sync_after_buy_tiemout_failed)
                    .setTitle(R.string.eos_ms_error_network_unreachable_title)
                    .setPositiveButton(R.string.eos_ms_dialog_set, (dialog, which) -> {
                        mSyncAfterPurchaseInterrupted = false;
                        dialog.dismiss();
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    @Override
    public void setLoading() {
    }

    @Override
    public void onTicketDownloadStarted(String purchaseId) {
        // Download progress is reported to the view model by purchase id, which updates the ticket
        // state the observers show.
        viewModel.setTicketMetaDownloadStarted(purchaseId);
    }

    @Override
    public void onAllTicketDownloadsFinished() {
    }

    @Override
    public void onTicketDownloadFinished(String purchaseId) {
        // A null purchase id skips the view model update, but the ticket shortcuts are still
        // refreshed.
        if (purchaseId != null) {
            viewModel.setTicketMetaDownloadFinished(purchaseId, TicketNotifier.getInstance(requireContext()));
        }
        ApplicationShortcutHandler.updateTicketShortcuts(getContext());
    }

    @Override
    public void onTicketDownloadFailed(String purchaseId, int status) {
        viewModel.setTicketMetaDownloadFailed(purchaseId);
    }

    @Override
    public void onTicketMetaDownloadFailed(HttpResponseStatus httpResponseStatus, List<String> purchaseIds) {
    }

    @Override
    public void onTicketMetaDownloadFinished(List<String> purchaseIds) {
    }

    @Override
    public void onTicketMetaDownloadStarted(int count) {
    }

    @Override
    public void onTicketMetaDownloadStopped() {
    }

    @Override
    public void onProductSyncFinished() {
        //no action required for this fragment
    }

    @Override
    public void onProductSyncFailed(int httpResponseStatus) {
        // The warning is shown first, and updateProductViews with an empty list then decides the
        // final state: with a web view product list it hides the warning again, otherwise
        // updateProductsPanel keeps it visible.
        if (mEmptyProductListWarningText != null) {
            mEmptyProductListWarningText.setVisibility(VISIBLE);
        }
        updateProductViews(new ArrayList<>());
    }

    @Override
    public void onProductListLoaded(List<TreeNode> categories) {
        // Also refreshes the app's product list shortcut after the rows are rebuilt.
        updateProductViews(categories);
        ApplicationShortcutHandler.updateProductListShortcut(getContext());
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh syncs without a dialog but scrolls to the first-page ticket; the refresh
        // spinner follows the view model's loading LiveData rather than being stopped here.
        startTicketSyncService(false, true);
        startManifestSync();
    }

    @Override
    protected String getInlineMessageType() {
        return "inline_dashboard";
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setMenuItems uses getViewLifecycleOwner, so it has to run once the view exists, as it
        // does here.
        setMenuItems();

        // Every observer is tied to the view lifecycle: it stops when the view is destroyed and is
        // registered again for each new view.
        viewModel.getCategoryList().observe(getViewLifecycleOwner(), this::onCategoryLoadedFromSharedPrefs);
        viewModel.getError().observe(getViewLifecycleOwner(), (t -> LogCat.e(TAG, t.toString())));
        viewModel.getFilledCategoryTreeWithProducts().observe(getViewLifecycleOwner(), this::onProductListLoaded);
        viewModel.getCreditInfoList().observe(getViewLifecycleOwner(), this::onCreditsLoaded);
        // Without the personal top seller feature this observer is never registered, and the top
        // seller panel keeps the hidden state set in onCreateView.
        if (BackendManager.getActiveBackend().hasFeaturePersonalTopseller()) {
            viewModel.getTopThreePersonalTopSeller().observe(getViewLifecycleOwner(), this::onTopThreePersonalTopSellersLoaded);
        }
        // The logged-out box is shown or hidden by the boolean the view model emits.
        viewModel.getShowLoggedOutInfo().observe(getViewLifecycleOwner(), showLoggedOutInfo -> loggedOutMessageBox.setVisibility(showLoggedOutInfo ? VISIBLE : GONE));
        viewModel.getTicketState().observe(getViewLifecycleOwner(), this::updateTicketViews);
        viewModel.getFavorites().observe(getViewLifecycleOwner(), this::onFavoritesLoaded);
        viewModel.getLoading().observe(getViewLifecycleOwner(), isLoading -> mSwipeToRefreshLayout.setRefreshing(isLoading));
        viewModel.getTicketMeta().observe(getViewLifecycleOwner(), this::onTicketMetaLoaded);
        viewModel.getUnexpiredTicket().observe(getViewLifecycleOwner(), this::onUnexpiredTicketsLoaded);
    }


    /**
     * Returns at once without the customer credit feature. If either the credit list or the
     * product list is empty, both credit views are hidden and no rows are built.
     */
    public void onCreditsLoaded(Pair<List<CreditInfo>, List<BaseProduct>> result) {
        if (!BackendManager.getActiveBackend().hasFeatureCustomerCredit()) {
            return;
        }
        if (result.component1().isEmpty() || result.component2().isEmpty()) {
            mCreditsPanel.setVisibility(GONE);
            mCreditsHeadline.setVisibility(GONE);
            return;
        }
        // Old rows are cleared before the context check, so a second delivery replaces the credit
        // rows rather than adding to them.
        mCreditsPanel.removeAllViews();
        mCreditsHeadline.setText(getString(R.string.eos_ms_rentero_option_customer_credit_text));

        final Context context = getContext();
        if (context == null) {
            return;
        }

        CreditInfo creditInfo;
        // Each credit is matched to the product with the same identifier; the loop over products
        // does not stop at the first match, so with duplicate identifiers the last matching
        // product is used.
        for (int i = 0; i < result.component1().size(); i++) {
            creditInfo = result.component1().get(i);
            BaseProduct product = null;
            for (BaseProduct v : result.component2()) {
                if (v.getProductIdentifier().equals(creditInfo.getProductIdentifier())) {
                    product = v;
                }
            }
            EosUiListItem listItem = new EosUiListItem(context, null, R.attr.eosUiListItemIconLabelStyle);
            listItem.setId(View.generateViewId());

            listItem.setHeadlineText(creditInfo.getName());

            listItem.setLabel(creditInfo.getCreditText());

            if (listItem.getLeftIconView() != null) {
                listItem.getLeftIconView().setIconDrawableRes(R.drawable.eos_ui_ic_credits);
            }

            CharSequence descriptionText = creditInfo.getDescription();

            // A credit with a product identifier is clickable. It gets the hint when its product
            // is missing, or when a loaded category tree does not contain it; with mCategoryTree
            // still null, a found product gets no hint.
            if (creditInfo.getProductIdentifier() != null) {
                if (product == null || (mCategoryTree != null && !CategoryTreeHelper.hasProduct(mCategoryTree, product.getProductIdentifier()))) {
                    // Product cannot be bought here: show a not-purchasable hint as description
                    CharSequence hintText = (product != null && product.isPurchasableViaTimetable()) ? getText(R.string.eos_ms_rentero_credit_notpurchasable_timetable_hint) : getText(R.string.eos_ms_rentero_credit_notpurchasable_hint);

                    // Characters 0 to 3, "(i)", are replaced by the info icon drawn as a square
                    // badge of the dimension size; without the drawable the plain hint text is
                    // used, without the prefix.
                    SpannableString hintInfo = new SpannableString("(i) " + hintText);
                    descriptionText = hintInfo;
                    Drawable icon = ContextCompat.getDrawable(context, R.drawable.eos_ms_rentero_ic_badge_info);
                    if (icon != null) {
                        int size = context.getResources().getDimensionPixelSize(R.dimen.eos_ms_rentero_text_badge_size);
                        icon.setBounds(0, 0, size, size);
                        hintInfo.setSpan(new ImageSpan(icon), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        descriptionText = hintText;
                    }
                }

                // Copied to a final local for the lambda; it may be null, which onCreditClick
                // handles.
                final BaseProduct p = product;
                listItem.setOnClickListener(view -> onCreditClick(p));
            }

            // The subtitle is set only when StringUtils.isGraphic accepts the chosen description
            // or hint.
            if (StringUtils.isGraphic(descriptionText)) {
                listItem.setSubtitleText(descriptionText);
            }

            mCreditsPanel.addView(listItem);
        }

        mCreditsPanel.setVisibility(VISIBLE);
        mCreditsHeadline.setVisibility(VISIBLE);
    }

    /**
     * Purchasable here means the product exists, the category tree has been loaded and the tree
     * contains the product; unlike the hint check, a tree that is still null counts as not
     * purchasable. The result goes to CreditClickedHandler.
     */
    private void onCreditClick(BaseProduct product) {
        final boolean isPurchasable = product != null && mCategoryTree != null && CategoryTreeHelper.hasProduct(mCategoryTree, product.getProductIdentifier());
        CreditClickedHandler.onCreditClicked(isPurchasable, product, (RenteroActivity) getActivity());
    }

    /**
     * A non-empty list rebuilds the panel from scratch and shows it with its headline; an empty
     * list hides both views.
     */
    public void onTopThreePersonalTopSellersLoaded(List<BasePersonalTopSeller> topThreePersonalTopSellerList) {
        if (!topThreePersonalTopSellerList.isEmpty()) {
            mPersonalTopSellerPanel.setVisibility(VISIBLE);
            mTopSellerHeadline.setVisibility(VISIBLE);
            mPersonalTopSellerPanel.removeAllViews();
            for (BasePersonalTopSeller info : topThreePersonalTopSellerList) {
                Context context = requireContext();
                EosUiListItem listItem = new EosUiListItem(context, null, R.attr.eosUiListItemIconImageStyle);
                listItem.setId(View.generateViewId());
                listItem.setHeadlineText(info.getPersonalTopSellerName());
                if (listItem.getLeftIconView() != null) {
                    listItem.getLeftIconView().setIconDrawableRes(R.drawable.eos_ui_ic_medal);
                }
                if (info.getPersonalTopSellerTicketDescription() != null && !info.getPersonalTopSellerTicketDescription().isEmpty()) {
                    listItem.setSubtitleText(info.getPersonalTopSellerTicketDescription());
                }
                listItem.setOnClickListener(view -> onPersonalTopSellerClick(info));
                mPersonalTopSellerPanel.addView(listItem);
            }
        } else {
            mPersonalTopSellerPanel.setVisibility(GONE);
            mTopSellerHeadline.setVisibility(GONE);
        }
    }

    private void onPersonalTopSellerClick(BasePersonalTopSeller topSeller) {
        Tracking.getTracker().trackListItemEvent(getString(R.string.eos_ms_rentero_tracking_dashboard_listitem_personal_topseller), null);

        // Only the two top seller action strings lead anywhere; any other action is tracked and
        // otherwise ignored. The origin is set on the ticket action before the product screen is
        // built from it.
        if (topSeller.getTicketAction().getAction().equals("PRODUCT_RENTERO_PERSONAL_TOPSELLER")) {
            topSeller.getTicketAction().setOrigin("personal_topseller");
            showProductFragment(new ProductFragment(topSeller));
        } else if (topSeller.getTicketAction().getAction().equals("PRODUCT_EXTERNAL_PERSONAL_TOPSELLER")) {
            topSeller.getTicketAction().setOrigin("personal_topseller");
            ExternalProductFragment externalProductFragment = new ExternalProductFragment();
            // The external branch casts the ticket action to TicketActionExternal before passing
            // it on.
            externalProductFragment.setTicketAction(((TicketActionExternal) topSeller.getTicketAction()));
            showExternalProductFragment(externalProductFragment);
        }
    }

    @Override
    public void onHasAnonymousTickets(boolean hasAnonymousTickets) {
        // The flag is stored before the activity check, so later calls to startTicketSyncService
        // see it even if this call returns early.
        mHasAnonymousTickets = hasAnonymousTickets;
        if (getActivity() == null) {
            return;
        }
        if (hasAnonymousTickets || mobileShopSession.isAuthenticated()) {
            boolean isRunning = TicketSyncWorker.Companion.isRunning(getActivity().getApplicationContext());
            // A full sync runs after an interrupted purchase or on the first ticket sync, and only
            // if no sync worker is running. Otherwise templates are downloaded; for example, on
            // the first sync while the worker is running, this goes to startTicketDownloadService,
            // which also sees the worker running and does nothing.
            if ((mSyncAfterPurchaseInterrupted || ServiceUtils.isFirstTicketSync(getActivity().getApplicationContext())) && !isRunning) {
                startTicketSyncService(true, true);
            } else {
                startTicketDownloadService();
            }
            getNavigationController().hideDivider();
        }
    }

    public void onFavoritesLoaded(List<BaseFavorite> favourites) {
        // Nothing changes without the favourites feature or when the fragment has no context;
        // otherwise the list's emptiness decides whether the favourites block is shown or hidden.
        if (!BackendManager.getActiveBackend().hasFeatureFavorites() || getContext() == null) {
            return;
        }
        if (favourites.isEmpty()) {
            hideFavoritesLayoutBlock();
        } else {
            showFavoritesLayoutBlock();
        }
    }

    @Override
    public void onUnexpiredTicketsLoaded(List<BaseTicketMeta> validTickets) {
        // Shows the button only when there are more valid tickets than TICKET_LIMIT; the click
        // opens the ticket list on its valid tab.
        if (validTickets.size() <= TICKET_LIMIT) {
            mAllValidTicketsButton.setVisibility(GONE);
        } else {
            mAllValidTicketsButton.setVisibility(VISIBLE);
            mAllValidTicketsButton.setOnClickListener(v -> {
                Tracking.getTracker().trackButtonEvent(getString(R.string.eos_ms_rentero_tracking_dashboard_button_valid));
                RenteroLibrary.showTicketListScreen(getActivity(), TicketListTabId.VALID);
            });
        }
    }

    public void onTicketMetaLoaded(BaseTicketMeta ticket) {
        // Each ticket meta emission refreshes the app's ticket shortcuts.
        ApplicationShortcutHandler.updateTicketShortcuts(getContext());
    }

    @Override
    public void showReceiptFragment(ReceiptFragment fragment) {
        // Receipts open through startFragment, while the product screens below go through the Eos
        // fragment manager.
        startFragment(fragment, "ReceiptFragment");
    }

    @Override
    public void showProductFragment(ProductFragment fragment) {
        getEosFragmentManager().performFragmentTransaction(fragment, "ProductFragment");
    }

    @Override
    public void showExternalProductFragment(ExternalProductFragment fragment) {
        getEosFragmentManager().performFragmentTransaction(fragment, "ExternalProductFragment");
    }

    @Override
    public void onClaiming() {
        // The progress dialog is shown only while the fragment is resumed; a claim started in
        // another state shows no dialog.
        if (isResumed()) {
            mProgressDialog = CustomProgressDialog.INSTANCE.build(
                            requireContext(),
                            getString(R.string.eos_ms_rentero_dialog_transfer_ticket_running_message))
                    .create();
            mProgressDialog.show();
        }
    }

    @Override
    public void onClaimed(final String message, final String error) {
        // When not resumed, nothing is shown here. Otherwise an error takes precedence over a
        // message, and if both are null only the progress dialog is closed.
        if (isResumed()) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            if (error != null) {
                CustomErrorDialog.build(requireContext(), error).show();
            } else if (message != null) {
                CustomInfoDialog.build(requireContext(), message)
                        .setTitle(R.string.eos_ms_rentero_dialog_transfer_ticket_result_title)
                        .show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // One handler serves the history button and the web view products item, told apart by view
        // id.
        if (v.getId() == R.id.history_button) {
            Tracking.getTracker().trackButtonEvent(getString(R.string.eos_ms_rentero_tracking_dashboard_button_expired));
            RenteroLibrary.showTicketListScreen(getActivity(), TicketListTabId.EXPIRED);
        }

        if (v.getId() == R.id.webview_products_button) {
            // The web view purchase screen gets its URL from the active backend and the product
            // headline as its title, and is linked back to this fragment with
            // REQUEST_BROWSER_PURCHASE.
            String productListUrl = BackendManager.getActiveBackend().getWebViewProductListUrl(getContext());
            String title = getString(R.string.eos_ms_headline_product);
            BrowserPurchaseFragment fragment = new BrowserPurchaseFragment(productListUrl, title);
            fragment.setTargetFragment(this, REQUEST_BROWSER_PURCHASE);
            mActivity.getEosFragmentManager().performFragmentTransaction(fragment, "BrowserPurchaseFragment");
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // Fields are injected before super.onAttach, so the session and the view model factory are
        // set before onCreate runs.
        MainComponentLocator.getMainComponent(context).inject(this);
        // Unlike the other listeners, the purchase listener stays registered from attach to
        // detach, and it is removed in onDetach under the same feature check.
        if (BackendManager.getActiveBackend().hasFeatureTicketSync2()) {
            RenteroLibraryInternal.addPurchaseEventListener(this);
        }
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        if (BackendManager.getActiveBackend().hasFeatureTicketSync2()) {
            RenteroLibraryInternal.removePurchaseEventListener(this);
        }
        super.onDetach();
    }

    private void goToTripFragment(long databaseId) {
        Bundle bundle = new Bundle();
        // The trip screen receives the trip's database id under TRIP_DATABASE_ID_KEY; the same tag
        // names both the fragment and its back stack entry.
        bundle.putLong("TRIP_DATABASE_ID_KEY", databaseId);

        // The trip screen goes through the activity's support fragment manager into
        // rentero_fragment_container, and the back stack entry makes Back return to the dashboard.
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.rentero_fragment_container, TripFragment.class, bundle, "TRIP_FRAGMENT_TAG");
        transaction.addToBackStack("TRIP_FRAGMENT_TAG");
        transaction.commit();
    }

    @Override
    public void onServerTimeOffsetChanged(long newOffset) {
        // no action for this fragment
    }
}
