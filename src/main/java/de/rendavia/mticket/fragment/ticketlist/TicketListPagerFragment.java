/*
 * Runs the ticket list screen: a ViewPager with one page per tab, a footer for the shown page, and
 * a main-thread timer that refreshes every registered page when the next ticket changes state. The
 * tab list is rebuilt with each view, with VALID and EXPIRED always present and CREDIT between
 * them only when the active backend supports customer credit. Pages register through the
 * PagerFragment base, where the footer and the timer look them up. The VALID view model, onResume
 * and the ticket sync callbacks received from onStart to onStop keep the footer current.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.rendavia.mticket.RenteroLibrary;
import de.rendavia.mticket.RenteroLibraryTicketSyncEventListener2;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.NetworkTimeUtils;
import de.rendavia.mticket.di.product.MainComponentLocator;
import de.rendavia.mticket.fragment.credit.CreditListFragment;
import de.rendavia.mticket.internal.RenteroLibraryInternal;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.session.MobileShopSession;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * The ticket list: tabs for the valid tickets, the credits (when the backend has them) and the
 * expired tickets, a footer with the number of tickets and the time of the last sync, and pull
 * to refresh, which syncs the tickets.
 */
public class TicketListPagerFragment extends PagerFragment implements RenteroLibraryTicketSyncEventListener2 {

    public static final String TAG = "TicketListPagerFragment";

    @Inject
    public TicketViewModelModule.TicketListViewModelFactory viewModelFactoryProvider;

    @Inject
    public NetworkTimeUtils networkTimeUtils;

    @Inject
    public MobileShopSession mobileShopSession;

    /**
     * Tab order decides positions: with credit the list is VALID, CREDIT, EXPIRED, so CREDIT is at
     * position 1; without credit, EXPIRED is at position 1.
     */
    private final List<TicketListTabId> mTabs = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * A single runnable object is used so removeCallbacks can cancel the pending post before a new
     * one is scheduled.
     */
    private final Runnable mTicketChangeRunnable = this::onTicketChange;
    private ViewPager mViewPager;
    private TextView mFooter;

    @Override
    public void onAttach(@NonNull Context context) {
        // Injection runs before super.onAttach, so the fields are set before the base class's
        // attach code runs.
        MainComponentLocator.getMainComponent(context).inject(this);
        super.onAttach(context);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.eos_ms_fragment_ticketlist_pager, container, false);
        // The list is cleared first because onCreateView runs again for a new view while the
        // fragment and its list live on, and the tabs would otherwise be added twice.
        mTabs.clear();
        mTabs.add(TicketListTabId.VALID);
        if (BackendManager.getActiveBackend().hasFeatureCustomerCredit()) {
            mTabs.add(TicketListTabId.CREDIT);
        }
        mTabs.add(TicketListTabId.EXPIRED);

        mFooter = view.findViewById(R.id.rentero_ticketlist_footer);
        mViewPager = view.findViewById(R.id.rentero_ticketlist_pager);
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the shown page reaches the resumed
        // state; the other pages stop at started.
        mViewPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return createPage(position);
            }

            @Override
            public int getCount() {
                return mTabs.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getTabTitle(mTabs.get(position));
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateFooter();
            }
        });
        final TabLayout tabLayout = view.findViewById(R.id.rentero_ticketlist_tabs);
        tabLayout.setupWithViewPager(mViewPager);

        // The requested tab is applied only on first creation, because after recreation the pager
        // restores its own page. A requested tab missing from mTabs, such as CREDIT without
        // backend credit, gives index -1 and the first page stays selected.
        if (savedInstanceState == null && getArguments() != null) {
            final TicketListTabId tab = TicketListTabId.fromInt(getArguments().getInt(RenteroLibrary.DATA_TICKETLIST_TAB, TicketListTabId.VALID.toInt()));
            final int position = mTabs.indexOf(tab);
            if (position >= 0) {
                mViewPager.setCurrentItem(position, false);
            }
        }

        // The valid tickets decide the footer's count and the next ticket change; both follow
        // whenever they change (the timer only while the screen is resumed, as onPause stops it).
        new ViewModelProvider(this, TicketViewModelModule.Companion.provideFactory(viewModelFactoryProvider, TicketListTabId.VALID))
                .get(TicketListViewModel.class).getTripsAndTickets().observe(getViewLifecycleOwner(), items -> {
                    updateFooter();
                    // Before onResume, the timer is left to onResume, which schedules it anyway.
                    if (isResumed()) {
                        scheduleTicketChange();
                    }
                });
        return view;
    }

    private CharSequence getTabTitle(TicketListTabId tabId) {
        switch (tabId) {
            case CREDIT:
                return getText(R.string.eos_ms_tab_name_credit);
            case EXPIRED:
                return getText(R.string.eos_ms_tab_name_expired);
            case VALID:
            default:
                return getText(R.string.eos_ms_tab_name_current);
        }
    }

    @Override
    protected Fragment createPage(int position) {
        final TicketListTabId tabId = mTabs.get(position);
        if (tabId == TicketListTabId.CREDIT) {
            return new CreditListFragment();
        }
        return new TicketListFragment(tabId);
    }

    @Override
    protected void setupNavigation() {
        super.setupNavigation();
        getNavigationController().hide();
        getNavigationController().setHeadline(R.string.eos_ms_headline_tickets);
        getNavigationController().hideDivider();
    }

    @Override
    public void onStart() {
        super.onStart();
        RenteroLibraryInternal.addTicketSyncEventListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The timer is restarted here because onPause cancelled it, and the view model observer
        // schedules only while the screen is resumed.
        updateFooter();
        scheduleTicketChange();
    }

    @Override
    public void onPause() {
        // Removing the callback before super.onPause keeps a pending ticket change from running
        // while the screen is paused.
        mHandler.removeCallbacks(mTicketChangeRunnable);
        super.onPause();
    }

    @Override
    public void onStop() {
        RenteroLibraryInternal.removeTicketSyncEventListener(this);
        super.onStop();
    }

    private PageFragment getCurrentPage() {
        if (mViewPager == null || mTabs.isEmpty()) {
            return null;
        }
        return getPage(mTabs.get(mViewPager.getCurrentItem()));
    }

    /**
     * The footer shows the current page's number of tickets and the time of the last sync.
     */
    public void updateFooter() {
        final PageFragment page = getCurrentPage();
        // The update is skipped while the footer, the current page or its attachment is missing;
        // the old text then stays.
        if (mFooter != null && page != null && page.isAdded()) {
            mFooter.setText(page.getUpdatedAtString());
        }
    }

    /**
     * Pull to refresh on a page syncs the tickets and their templates.
     */
    public void onSwipeToRefresh() {
        RenteroLibraryInternal.syncTickets(requireContext(), false, true, true);
    }

    /**
     * The pages are refreshed when the next ticket changes its state (e.g. becomes valid or
     * expires).
     */
    private void scheduleTicketChange() {
        // Any pending post is removed first, so at most one ticket change is pending at a time.
        mHandler.removeCallbacks(mTicketChangeRunnable);
        // Only the VALID page provides the next change date; while it is missing or not added, no
        // timer is set until the next call to this method.
        final PageFragment page = getPage(TicketListTabId.VALID);
        if (page == null || !page.isAdded()) {
            return;
        }
        // A change date 30000 ahead of network time gives a 30000 ms delay; a date already past
        // gives a negative delay, which is clamped to 0 so the change runs at once on the main
        // thread's next turn.
        final long delay = page.getNextTicketChangeDate() - networkTimeUtils.getNetworkTime();
        mHandler.postDelayed(mTicketChangeRunnable, Math.max(delay, 0L));
    }

    private void onTicketChange() {
        // A copy is iterated, so pages that add or remove themselves during onTicketChange do not
        // cause a concurrent modification of the list in the loop.
        for (PageFragment page : new ArrayList<>(getPages())) {
            page.onTicketChange();
        }
        updateFooter();
        // Rescheduling after each change keeps the timer going from one ticket change to the next.
        scheduleTicketChange();
    }

    private void setRefreshing(boolean refreshing) {
        // Each registered page that has a view gets its swipe layout, found by id, set; pages
        // without a view or without the layout are skipped.
        for (PageFragment page : getPages()) {
            final View view = page.getView();
            if (view != null) {
                final androidx.swiperefreshlayout.widget.SwipeRefreshLayout layout =
                        view.findViewById(R.id.rentero_swipe_to_refresh_ticketlist_layout);
                if (layout != null) {
                    layout.setRefreshing(refreshing);
                }
            }
        }
    }

    @Override
    public void onTicketSyncFinished(boolean isDeleted) {
        // Both success and failure end the pull to refresh indicator and refresh the footer, which
        // shows the time of the last sync.
        setRefreshing(false);
        updateFooter();
    }

    @Override
    public void onTicketSyncFailed(HttpResponseStatus status) {
        setRefreshing(false);
        updateFooter();
    }

    @Override
    public void onTicketMetaDownloadStarted(int count) {
        // the pages show the download state of each ticket
    }

    @Override
    public void onTicketMetaDownloadFinished(List<String> purchaseIds) {
        updateFooter();
    }

    @Override
    public void onTicketMetaDownloadFailed(HttpResponseStatus httpResponseStatus, List<String> purchaseIds) {
        updateFooter();
    }

    @Override
    public void onTicketMetaDownloadStopped() {
        setRefreshing(false);
    }
}
