/*
 * Abstract base for the ticket list pages hosted by a TicketListPagerFragment parent. A page
 * registers with the parent in onCreate and unregisters in onDestroy. It inflates a shared layout
 * holding a RecyclerView and an empty card whose headline comes from the subclass. Subclasses
 * supply the empty text and quantity string and react to ticket changes; getUpdatedAtString builds
 * the header text from the last sync time.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import de.rendavia.mticket.common.ServiceUtils;
import de.rentero.mobile.android.R;

import eos.uptrade.ui_components.EosUiEmptyCard;

import java.util.Calendar;
import java.util.Locale;

public abstract class PageFragment extends Fragment {

    /**
     * Bundle key for the tab id, built from the TicketListFragment class name so it stays distinct
     * from other argument keys.
     */
    private static final String ARG_PAGE = TicketListFragment.class.getName() + ".PAGE";
    public static final long TIME_INFINITE = -1;
    protected TicketListTabId tabId;
    private RecyclerView mListView;
    private EosUiEmptyCard mEmptyView;

    /**
     * Sets no arguments bundle; tabId is simply VALID.
     */
    protected PageFragment() {
        this.tabId = TicketListTabId.VALID;
    }

    /**
     * A null tabId writes VALID into the bundle, while the field keeps the null that was passed
     * in.
     */
    protected PageFragment(TicketListTabId tabId) {
        Bundle bundle = new Bundle();
        if (tabId != null) {
            bundle.putInt(ARG_PAGE, tabId.toInt());
        } else {
            bundle.putInt(ARG_PAGE, TicketListTabId.VALID.toInt());
        }
        this.setArguments(bundle);
        this.tabId = tabId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parent must be a TicketListPagerFragment, or the cast in getPagerFragment throws
        // ClassCastException.
        getPagerFragment().onPageAdded(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.eos_ms_fragment_ticketlist, container, false);
        mListView = (RecyclerView) view.findViewById(R.id.rentero_ticketlist_listview);
        mEmptyView = (EosUiEmptyCard) view.findViewById(R.id.rentero_list_empty);
        mEmptyView.setHeadlineText(getEmptyViewText());
        return view;
    }

    @Override
    public void onDestroyView() {
        // Clears only the list view, so getListView returns null between onDestroyView and the
        // next onCreateView.
        mListView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy, matching the registration done in onCreate.
        getPagerFragment().onPageRemoved(this);
        super.onDestroy();
    }

    protected abstract CharSequence getEmptyViewText();

    protected abstract String getQuantityString();

    public abstract void onTicketChange();

    public abstract long getNextTicketChangeDate();

    public TicketListPagerFragment getPagerFragment() {
        // Casts without a check; this is only valid while the fragment is attached to a pager
        // parent.
        return (TicketListPagerFragment) getParentFragment();
    }

    public RecyclerView getListView() {
        return mListView;
    }

    public EosUiEmptyCard getEmptyView() {
        return mEmptyView;
    }

    protected String getUpdatedAtString() {
        // The result has the quantity string, a newline, then either the formatted update time or
        // the never text. getActivity() must be non-null here, which only holds while the fragment
        // is attached.
        String updatedAtString = getQuantityString() + "\n";
        // Convert the stored sync time (elapsed realtime) into wall clock time
        long lastSyncElapsed = ServiceUtils.getLastTicketSyncDate(getActivity().getApplicationContext());
        long lastSyncCalendar = lastSyncElapsed
                + System.currentTimeMillis() - SystemClock.elapsedRealtime();
        // Example: a stored sync time of 5000 ms elapsed, with a wall clock of 1700000010000 ms
        // and 10000 ms elapsed now, gives 1700000005000. A stored sync time of zero or less
        // shows the "never" text.
        if (lastSyncElapsed > 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(lastSyncCalendar);
            // The pattern gives day.month.year followed by 24-hour hours:minutes, for example
            // 14.11.2023 22:13.
            updatedAtString += getActivity().getString(
                    R.string.eos_ms_rentero_ticket_list_updated_at,
                    String.format(Locale.getDefault(), "%td.%tm.%tY %tR", cal, cal, cal, cal));
        } else {
            updatedAtString += getActivity().getString(R.string.eos_ms_rentero_ticket_list_updated_never);
        }
        return updatedAtString;
    }
}
