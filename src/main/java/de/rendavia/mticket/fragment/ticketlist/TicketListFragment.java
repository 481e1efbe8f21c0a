/*
 * Shows one tab of the ticket list, such as valid or expired tickets, in a swipe-to-refresh
 * RecyclerView. After Dagger injects it in onAttach, onCreateView builds a TicketListViewModel
 * keyed by tabId and binds the adapter, and onViewCreated observes the view model's LiveData to
 * feed that adapter and the refresh spinner. Ticket download events reach the view model only
 * between onStart and onStop, when this fragment is registered as listener. A ticket claim keeps
 * its progress dialog in mProgressDialog from onClaiming to onClaimed, and onStop and onStart hide
 * and reshow it. Navigation goes through the parent PagerFragment or the activity's fragment
 * manager.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.rendavia.mticket.RenteroLibraryTicketDownloadEventListener;
import de.rendavia.mticket.XiXoTicketOverview;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.product.ExternalProductFragment;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.di.product.MainComponentLocator;
import de.rendavia.mticket.dialog.CustomErrorDialog;
import de.rendavia.mticket.dialog.CustomInfoDialog;
import de.rendavia.mticket.dialog.CustomProgressDialog;
import de.rendavia.mticket.fragment.receipt.ReceiptFragment;
import de.rendavia.mticket.fragment.trip.TripFragment;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.internal.RenteroLibraryInternal;
import de.rendavia.mticket.model.BaseModel;
import de.rendavia.mticket.model.ticket.TicketListHelper;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.shortcut.ApplicationShortcutHandler;
import de.rendavia.mticket.ticket.ClaimTicketCallback;
import de.rendavia.mticket.ticket.TicketNotifier;
import de.rendavia.mticket.xixo.XiXoAccessor;
import de.rentero.mobile.android.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

/**
 * Besides being a page, this fragment is the adapter's ticket and claim callback and receives
 * download and refresh events, so those handlers all depend on the view and view model built in
 * onCreateView.
 */
public class TicketListFragment extends PageFragment
        implements RenteroLibraryTicketDownloadEventListener, TicketViewHolderCallback, SwipeRefreshLayout.OnRefreshListener, ClaimTicketCallback {

    public static final String TAG = "TicketListFragment";

    private TicketListViewModel viewModel;

    /**
     * Used in onCreateView to build the view model for this fragment's tabId; it must be injected
     * by then.
     */
    @Inject
    public TicketViewModelModule.TicketListViewModelFactory viewModelFactoryProvider;

    @Inject
    MobileShopSession mobileShopSession;

    // region Fields

    private TicketListAdapter mListAdapter;
    /**
     * Non-null from onClaiming until onClaimed, and stays set while stopped so onStart can show it
     * again.
     */
    private AlertDialog mProgressDialog;
    private SwipeRefreshLayout mSwipeRefreshTicketListViewLayout;

    // endregion

    // region Constructor

    public TicketListFragment() {
        // No-argument constructor for framework re-creation; it sets the inherited tabId to the
        // valid tab.
        tabId = TicketListTabId.VALID;
    }

    public TicketListFragment(@NonNull TicketListTabId tabId) {
        super(tabId);
    }

    // endregion

    // region Lifecycle methods

    @Override
    public void onAttach(@NonNull final Context context) {
        // Injection runs first, so viewModelFactoryProvider and mobileShopSession are set before
        // any later lifecycle step reads them.
        MainComponentLocator.getMainComponent(context).inject(this);
        super.onAttach(context);
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        // The provider is scoped to this fragment and the factory gets tabId, so each tab has its
        // own view model, and the same instance is returned when the view is rebuilt.
        viewModel = new ViewModelProvider(this,
                TicketViewModelModule.Companion.provideFactory(viewModelFactoryProvider, tabId))
                .get(TicketListViewModel.class);
        // The inflated layout must contain the swipe layout id looked up next, or the calls after
        // it fail with a NullPointerException.
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        mSwipeRefreshTicketListViewLayout = view.findViewById(R.id.rentero_swipe_to_refresh_ticketlist_layout);
        mSwipeRefreshTicketListViewLayout.setColorSchemeColors(EosViewUtils.getThemeColor(getContext(), R.attr.eosUiColorPrimary));
        mSwipeRefreshTicketListViewLayout.setOnRefreshListener(this);

        // The two method references make trip rows open TripFragment and the XiXo row start its
        // activity.
        mListAdapter = new TicketListAdapter(
                getString(R.string.eos_ms_rentero_tracking_ticket_list_listitem_purchase),
                this, this, this::goToTripFragment, this::showXiXoTicket);

        getListView().setAdapter(mListAdapter);

        getListView().setLayoutManager(new LinearLayoutManager(getContext()));

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Observers follow the view lifecycle, so they stop before onDestroyView clears
        // mListAdapter, which the update methods dereference.
        viewModel.getXixoTicket().observe(getViewLifecycleOwner(), this::updateXiXoTicket);
        viewModel.getTripsAndTickets().observe(getViewLifecycleOwner(), this::updateTripsAndTickets);
        viewModel.getError().observe(getViewLifecycleOwner(),
                error -> LogCat.e(TAG, error.toString()));
        // The loading flag drives the swipe spinner directly, so a refresh started elsewhere shows
        // it too.
        viewModel.getLoading().observe(getViewLifecycleOwner(), mSwipeRefreshTicketListViewLayout::setRefreshing);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the removal in onStop; events while stopped are not delivered to the view
        // model.
        RenteroLibraryInternal.addTicketDownloadEventListener(this);
        // A claim still running when the fragment stopped shows its progress dialog again.
        if (mProgressDialog != null) {
            mProgressDialog.show();
        }
    }

    @Override
    public void onStop() {
        // The dialog is dismissed but its reference kept, so onStart shows it again if the claim
        // has not finished.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        RenteroLibraryInternal.removeTicketDownloadEventListener(this);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // getQuantityString checks for this null and then returns an empty string.
        mListAdapter = null;
        super.onDestroyView();
    }

    // endregion

    @Override
    public void onTicketDownloadStarted(final String ticketId) {
        viewModel.setTicketMetaDownloadStarted(ticketId);
    }

    /**
     * Runs after each adapter update, so an empty adapter swaps the list for the empty-state view.
     */
    private void updateVisibilities() {
        if (mListAdapter.getItemCount() > 0) {
            getEmptyView().setVisibility(View.GONE);
            getListView().setVisibility(View.VISIBLE);
        } else {
            getEmptyView().setVisibility(View.VISIBLE);
            getListView().setVisibility(View.GONE);
        }
    }

    @Override
    public void onTicketDownloadFinished(final String ticketId) {
        // The view model gets a TicketNotifier for this context along with the finished ticket id.
        viewModel.setTicketMetaDownloadFinished(ticketId, TicketNotifier.getInstance(requireContext()));
    }

    @Override
    public void onTicketDownloadFailed(String ticketId, final int errorCode) {
        viewModel.setTicketMetaDownloadFailed(ticketId);
    }

    @Override
    public void onAllTicketDownloadsFinished() {
        // Runs once per batch, after all downloads end, instead of once for each ticket.
        ApplicationShortcutHandler.updateTicketShortcuts(getContext());
    }

    @Override
    public long getNextTicketChangeDate() {
        // The fallback is one day ahead in network time, or in device time when there is no
        // context; for example, 10:00 today gives 10:00 tomorrow. That value is returned when
        // there is no ticket list yet or no context.
        final Context context = getContext();
        final Calendar calendar = context != null
                ? MainComponentLocator.getMainComponent(context).getNetworkTimeUtils().getCurrentCalendar()
                : Calendar.getInstance();
        calendar.add(Calendar.DATE, 1);
        final Date tomorrow = new Date(calendar.getTimeInMillis());
        // Null while the view model has loaded no tickets yet, which leads to the fallback below.
        final List tickets = viewModel.getTickets().getValue();
        if (getContext() == null || tickets == null) {
            return tomorrow.getTime();
        }
        // The helper gets the tickets and tomorrow's date; its result is returned as epoch
        // milliseconds.
        final Date nextDate = TicketListHelper.INSTANCE.getNextStateChangeDate(getContext(), tickets, tomorrow);
        return nextDate.getTime();
    }

    @Override
    protected CharSequence getEmptyViewText() {
        final CharSequence originalText = getText(R.string.eos_ms_ticketlist_empty);
        final CharSequence currentText;
        // Only VALID and EXPIRED have empty-state names; a CREDIT tab or any other value throws
        // here.
        switch (tabId) {
            case VALID:
                currentText = getText(R.string.eos_ms_tab_name_current_plural);
                break;
            case EXPIRED:
                currentText = getText(R.string.eos_ms_tab_name_expired_plural);
                break;
            default:
                throw new IllegalStateException("tabId == " + tabId);
        }

        // Replace the "%type" placeholder with the tab name
        int index = originalText.toString().indexOf("%type");

        final SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(originalText);
        if (index >= 0) {
            // The value 5 is the length of "%type", so if it starts at index 3, characters 3 to 7
            // become the tab name; text without the placeholder is left as it is.
            builder.replace(index, index + 5, currentText);
        }

        // Backends without a product list get an extra hint, separated from the sentence by one
        // space.
        if(!BackendManager.getActiveBackend().hasFeatureProductList()) {
            builder.append(" ");
            builder.append(getText(R.string.eos_ms_ticketlist_empty_hint_without_product_list));
        }
        return builder;
    }

    @Override
    protected String getQuantityString() {
        // The footer counts all adapter items; a CREDIT tab or a destroyed view yields an empty
        // string.
        if (mListAdapter != null) {
            final int count = mListAdapter.getItemCount();
            if (tabId == TicketListTabId.VALID) {
                return getResources().getQuantityString(R.plurals.eos_ms_rentero_ticket_list_valid_footer, count, count);
            } else if (tabId == TicketListTabId.EXPIRED) {
                return getResources().getQuantityString(R.plurals.eos_ms_rentero_ticket_list_expired_footer, count, count);
            }
        }
        return "";
    }

    private void updateXiXoTicket(XiXoTicketOverview item) {
        mListAdapter.setXiXoTicket(item);
        updateVisibilities();
    }

    /**
     * The adapter is updated before the footer and visibility refresh, so both see the new item
     * count.
     */
    public void updateTripsAndTickets(List<BaseModel> items) {
        mListAdapter.setTicketsAndTrips(items);
        getPagerFragment().updateFooter();
        updateVisibilities();
    }

    @Override
    public void showReceiptFragment(ReceiptFragment fragment) {
        // Receipts open through the parent pager, tagged "ReceiptFragment".
        getPagerFragment().startFragment(fragment, "ReceiptFragment");
    }

    @Override
    public void showProductFragment(ProductFragment fragment) {
        PagerFragment parent = getPagerFragment();

        // Product screens go through the parent's own fragment manager rather than this
        // fragment's.
        parent.getEosFragmentManager().performFragmentTransaction(fragment, "ProductFragment");
    }

    @Override
    public void onRefresh() {
        // The parent may be absent; then the swipe does nothing and the spinner follows only the
        // loading LiveData.
        if (getPagerFragment() != null) {
            getPagerFragment().onSwipeToRefresh();
        }
    }

    @Override
    public void showExternalProductFragment(ExternalProductFragment fragment) {
        PagerFragment parent = getPagerFragment();

        parent.getEosFragmentManager().performFragmentTransaction(fragment, "ExternalProductFragment");
    }

    @Override
    public void onClaiming() {
        // The dialog is built only while resumed; otherwise no dialog exists and onStart has
        // nothing to reshow.
        if (isResumed()) {
            mProgressDialog =
                    CustomProgressDialog.INSTANCE.build(
                            getContext(),
                            getString(R.string.eos_ms_rentero_dialog_transfer_ticket_running_message))
                            .create();

            mProgressDialog.show();
        }
    }

    @Override
    public void onClaimed(@Nullable final String successMessage,
                          @Nullable final String errorMessage) {
        // Result dialogs appear only while resumed; an error message takes precedence over a
        // success message.
        if (isResumed()) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            if (errorMessage != null) {
                CustomErrorDialog.build(getContext(), errorMessage).show();
            } else if (successMessage != null) {
                CustomInfoDialog.build(requireContext(), successMessage)
                        .setTitle(R.string.eos_ms_rentero_dialog_transfer_ticket_result_title)
                        .show();
            }
        }
        // Cleared in every case, so a claim that ends while stopped does not reshow its dialog in
        // onStart.
        mProgressDialog = null;
    }

    private void showXiXoTicket() {
        // A null intent means no XiXo ticket screen is available, and the tap is ignored.
        Intent xixoTicketIntent = XiXoAccessor.INSTANCE.getXixoTicketIntent();
        if (xixoTicketIntent != null) {
            startActivity(xixoTicketIntent);
        }
    }

    /**
     * Replaces the activity's main container with TripFragment, passing the trip's database id,
     * and adds this to the back stack so Back returns to the list.
     */
    private void goToTripFragment(long key) {
        Bundle args = new Bundle();
        args.putLong("TRIP_DATABASE_ID_KEY", key);
        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.rentero_fragment_container, TripFragment.class, args, "TRIP_FRAGMENT_TAG");
        fragmentTransaction.addToBackStack("TRIP_FRAGMENT_TAG");
        fragmentTransaction.commit();
    }

    @Override
    public void onTicketChange() {

    }
}
