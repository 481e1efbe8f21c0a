/*
 * Shows one level of the product category tree in a swipe-to-refresh list and lets the user step
 * into categories, back out, open products or open a voucher screen. The ProductListViewModel
 * holds the category path. Its factory is injected in onAttach and the view model is built in
 * onCreate. onViewCreated observes the view model's LiveData so that the list, headline, error
 * dialog, sync spinner and availability notice follow it. Row clicks come back from
 * ProductListRecyclerViewAdapter through updateCategoryLevel and onProductClicked, and back
 * presses trim the path through onBackPressed. Both directions set the adapter's reversed flag,
 * which picks the slide-in direction of the next rows.
 */
package de.rendavia.mticket.buyticket.productlist;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.rendavia.mobility.core.utils.Event;
import de.rendavia.mticket.BaseMessageFragment;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.product.ProductClickedHandler;
import de.rendavia.mticket.buyticket.productvoucher.ProductVoucherFragment;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.di.product.MainComponentLocator;
import de.rendavia.mticket.dialog.CustomErrorDialog;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.internal.RenteroLibraryInternal;
import de.rendavia.mticket.model.product.category_tree.ProductTreeNode;
import de.rendavia.mticket.model.product.category_tree.TreeNode;
import de.rendavia.mticket.model.product.category_tree.app_models.Category;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncWorker;
import de.rendavia.mticket.tracking.Tracking;
import de.rendavia.mticket.view.DividerItemDecoration;
import de.rendavia.mticket.viewmodels.MobileShopViewModelSavedStateHandleFactory;
import de.rentero.mobile.android.R;

import eos.uptrade.ui_components.EosUiButton;
import eos.uptrade.ui_components.EosUiMessageBox;
import eos.uptrade.ui_components.EosUiText;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

/**
 * Fragment which displays the category tree of products as a list.
 */

public class ProductListFragment extends BaseMessageFragment implements CategoryLevelUpdateCallback,
        RenteroActivity.OnBackPressedListener, ProductClickCallback, SwipeRefreshLayout.OnRefreshListener {

    public static final String TAG = "ProductListFragment";

    private SwipeRefreshLayout mSwipeRefreshProdListViewLayout;
    private RecyclerView mProdListView;
    private ProductListRecyclerViewAdapter mProdListAdapter;
    private EosUiText mFooterText;
    private EosUiMessageBox mProductNotAvailableMessage;
    private ProductListViewModel viewModel;

    @Inject
    public MobileShopViewModelSavedStateHandleFactory.Factory vmFactoryFactory;

    public ProductListFragment() {
    }

    /**
     * Merges the given bundle into any arguments already set, so that keys from the bundle
     * override earlier ones, then stores the result as the arguments that fromDashboard reads
     * later.
     */
    public ProductListFragment(Bundle bundle) {
        Bundle givenBundle = getArguments();
        if (givenBundle != null) {
            givenBundle.putAll(bundle);
            bundle = givenBundle;
        }
        setArguments(bundle);
    }

    /**
     * Sets the root {@link Category} if one was passed via arguments, e.g. when coming directly
     * from the Dashboard screen.
     */
    private void fromDashboard() {
        // The category arrives as a JSON string under the key and is parsed with the shared Gson
        // instance; without the key nothing is set on the view model. This must run only after
        // viewModel is assigned in onCreate.
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("de.rendavia.mticket.RenteroLibrary.PRODUCT_CATEGORY")) {
            String json = arguments.getString("de.rendavia.mticket.RenteroLibrary.PRODUCT_CATEGORY", "");
            Category category = GsonUtils.getGson().fromJson(json, Category.class);
            viewModel.setRootCategory(category);
            viewModel.reverseItemAnimation(false);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The factory receives savedInstanceState so the view model can be built with a saved
        // state handle; vmFactoryFactory is only set once onAttach has injected it.
        ViewModelProvider provider = new ViewModelProvider(
                this,
                vmFactoryFactory.create(this, savedInstanceState)
        );
        viewModel = provider.get(ProductListViewModel.class);
        // Runs on every creation, so a recreated fragment applies the category from its arguments
        // again.
        fromDashboard();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.eos_ms_fragment_productlist,
                container,
                false
        );

        mSwipeRefreshProdListViewLayout = rootView.findViewById(R.id.rentero_swipe_to_refresh_product_list_layout);
        mProductNotAvailableMessage = rootView.findViewById(R.id.product_not_available_on_device);

        mFooterText = rootView.findViewById(R.id.rentero_list_view_footer);

        mProdListView = rootView.findViewById(R.id.listView);
        mProdListView.setLayoutManager(new LinearLayoutManager(getContext()));

        DividerItemDecoration decoration = new DividerItemDecoration(getContext(), R.drawable.eos_ms_rentero_listview_divider);
        mProdListView.addItemDecoration(decoration);

        mSwipeRefreshProdListViewLayout.setOnRefreshListener(this);
        mSwipeRefreshProdListViewLayout.setColorSchemeColors(EosViewUtils.getThemeColor(getContext(), R.attr.eosUiColorPrimary));
        // The fragment passes itself as both the product callback and the category callback, so
        // the adapter's clicks come back to onProductClicked and updateCategoryLevel.
        mProdListAdapter = new ProductListRecyclerViewAdapter(this, this);

        mProdListView.setAdapter(mProdListAdapter);
        mProdListView.setItemAnimator(new DefaultItemAnimator());

        setVoucherButton(rootView);
        // Registers this fragment so that back presses reach onBackPressed; updateCategoryLevel
        // removes the registration when a product is opened.
        mActivity.setLocalOnBackPressedListener(this);

        return rootView;
    }

    private void setVoucherButton(View rootView) {
        // The voucher button is made visible only when the backend offers vouchers and has no
        // dashboard; otherwise it keeps the visibility from the layout.
        if (BackendManager.getActiveBackend().hasFeatureProductVoucher()
                && !BackendManager.getActiveBackend().hasFeatureDashboard()) {
            EosUiButton voucherButton = rootView.findViewById(R.id.rentero_product_voucher_button);
            voucherButton.setVisibility(View.VISIBLE);
            voucherButton.setOnClickListener(view -> {
                ProductVoucherFragment productVoucherFragment = new ProductVoucherFragment();
                // The origin is written into the voucher fragment's own arguments bundle before
                // the transaction runs.
                Bundle args = productVoucherFragment.initArguments();
                args.putString("origin", "direct");
                mActivity.getEosFragmentManager().performFragmentTransaction(
                        productVoucherFragment, "ProductVoucherFragment");

            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setMenuItems();

        // The observers are bound to the view lifecycle, so they stop with the view and are
        // attached afresh whenever the view is recreated.
        viewModel.getError().observe(getViewLifecycleOwner(), this::showError);
        viewModel.getCategoryFlow().observe(getViewLifecycleOwner(), this::updateListView);
        viewModel.getHeadline().observe(getViewLifecycleOwner(), this::setHeadline);
        viewModel.getSyncing().observe(getViewLifecycleOwner(), this::updateSyncStatus);
        viewModel.getShowMoticsError().observe(getViewLifecycleOwner(), this::showProductNotAvailableMessage);
        viewModel.isItemAnimationReversed().observe(getViewLifecycleOwner(), this::reverseAnimations);

        // Reads the sync worker's current state directly, so the footer and spinner are correct
        // before the syncing LiveData delivers anything.
        updateSyncStatus(ManifestSyncWorker.Companion.isRunning(requireActivity()));
    }

    private void showError(Event<Throwable> event) {
        event.once((it) -> CustomErrorDialog.build(requireContext(), it).show());
    }

    private void showProductNotAvailableMessage(boolean visible) {
        if (visible) {
            mProductNotAvailableMessage.setVisibility(View.VISIBLE);
        } else {
            mProductNotAvailableMessage.setVisibility(View.GONE);
        }
    }

    private void setHeadline(ProductListViewModel.Headline headline) {
        // A nonzero string resource id takes precedence; zero means there is no resource, and the
        // category title is shown instead.
        if (headline.getHeadlineResource() != 0) {
            getNavigationController().setHeadline(getString(headline.getHeadlineResource()));
        } else {
            getNavigationController().setHeadline(headline.getCategoryTitle());
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // Injection must happen before onCreate, which uses vmFactoryFactory to build the view
        // model.
        MainComponentLocator.getMainComponent(context).inject(this);
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracking.getTracker().trackPageEvent(getActivity(), getString(R.string.eos_ms_rentero_tracking_view_product_list));
    }

    @Override
    protected void setupNavigation() {
        getNavigationController().hide();
        getNavigationController().hideDivider();
    }

    private void updateListView(List<TreeNode> categoryTreeLevel) {
        mProdListAdapter.setCategoryTreeLevel(categoryTreeLevel);
        mProdListView.setVisibility(View.VISIBLE);
    }

    @Override
    public void updateCategoryLevel(Category category, boolean isProduct) {
        // Forward navigation clears reversed, so the next rows slide in from the right.
        reverseAnimations(false);
        if (isProduct) {
            // Once a product is opened, back presses no longer pass through this fragment's
            // category handling.
            mActivity.unsetLocalOnBackPressedListener(this);
        } else {
            viewModel.addCategoryToPath(category);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Set before the path changes, so the rows of the parent level slide in from the left.
        reverseAnimations(true);

        // With no root category this returns false; otherwise the result of removeFromCategoryPath
        // is passed on to the activity.
        if (viewModel.getRootCategory() == null) {
            return false;
        }
        return viewModel.removeFromCategoryPath();
    }

    private void reverseAnimations(boolean shouldReverseAnimations) {
        mProdListAdapter.setReversed(shouldReverseAnimations);
    }

    private void updateSyncStatus(boolean sync) {
        // The footer is rebuilt on every sync-state change, so it shows the latest stored sync
        // stamp.
        mFooterText.setText(getUpdatedAtString());
        mSwipeRefreshProdListViewLayout.setRefreshing(sync);
    }

    private String getUpdatedAtString() {
        Calendar cal = Calendar.getInstance();
        if (getActivity() != null) {
            long lastSync = ServiceUtils.getLastManifestSyncDate(getActivity().getApplicationContext());
            // Adding the gap between the wall clock and elapsedRealtime turns a boot-relative
            // stamp into wall-clock time. For example, with lastSync at 5,000,000 ms and
            // elapsedRealtime at 6,000,000 ms, the result is currentTimeMillis minus 1,000,000 ms,
            // that is, 1,000 seconds ago.
            long sync = lastSync +
                    System.currentTimeMillis() -
                    SystemClock.elapsedRealtime();
            // A negative stored stamp (no sync yet) is shown as never updated.
            if (lastSync >= 0) {
                cal.setTimeInMillis(sync);
                // Formats day.month.year and 24-hour hours:minutes with a leading space; every
                // conversion reads the same Calendar.
                String timeFormat = String.format(Locale.getDefault(), " %td.%tm.%tY %tR", cal, cal, cal, cal);
                return getString(R.string.eos_ms_rentero_ticket_list_updated_at, timeFormat);
            } else {
                return getResources().getString(R.string.eos_ms_rentero_ticket_list_updated_never);
            }
        } else {
            // Without an attached activity there is no context to read the stored stamp, so the
            // text says it was never updated.
            return getResources().getString(R.string.eos_ms_rentero_ticket_list_updated_never);
        }
    }

    @Override
    public void onRefresh() {
        // Tells the view model a sync is running before the manifest sync is requested.
        viewModel.isSyncing(true);
        RenteroLibraryInternal.syncManifest(requireContext(), true, true);
    }

    @Override
    public void onProductClicked(ProductTreeNode productTreeNode) {
        // The handler needs a RenteroActivity; when the fragment is detached, getActivity is null
        // and the click is dropped.
        RenteroActivity activity = (RenteroActivity) getActivity();
        if (activity != null) {
            ProductClickedHandler.onProductClicked(
                    productTreeNode, activity, getString(R.string.eos_ms_rentero_tracking_product_list_listitem_product));
        }
    }

    @Override
    protected String getInlineMessageType() {
        // Gives the base class its inline message type: inline_dashboard when the backend has no
        // dashboard, otherwise an empty type.
        if (!BackendManager.getActiveBackend().hasFeatureDashboard()) {
            return "inline_dashboard";
        }
        return "";
    }

    private void setMenuItems() {
        // The provider is tied to the view lifecycle and is active only while the view is at least
        // STARTED, so it goes away with the view. Every item selection is reported as handled.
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

    @Override
    public boolean isAuthenticationRequired() {
        // The product list can be shown without authentication.
        return false;
    }
}
