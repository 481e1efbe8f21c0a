/*
 * Shows the customer's credits as a tab in the ticket list pager, reusing the list, empty view and
 * swipe layout of its PageFragment base. The credit list feeds the adapter, empty view and pager
 * footer, while the sync state drives the refresh spinner; a swipe asks the pager fragment to
 * refresh.
 */
package de.rendavia.mticket.fragment.credit

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import de.rendavia.mticket.RenteroActivity
import de.rendavia.mticket.buyticket.product.CreditClickedHandler
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.fragment.ticketlist.PageFragment
import de.rendavia.mticket.fragment.ticketlist.TicketListTabId
import de.rendavia.mticket.viewmodels.MobileShopViewModelFactory
import de.rentero.mobile.android.R
import javax.inject.Inject

/**
 * The credits tab of the ticket list.
 */
class CreditListFragment : PageFragment(TicketListTabId.CREDIT), CreditListItemCallback {

    @Inject
    lateinit var viewModelFactoryProvider: MobileShopViewModelFactory

    internal val viewModel: CreditListViewModel by viewModels { viewModelFactoryProvider }

    /**
     * Made with the fragment, not the view, so it outlives view recreation and is reattached in
     * onCreateView.
     */
    private val adapter = CreditListAdapter(this)

    override fun onAttach(context: Context) {
        MainComponentLocator.getMainComponent(context).inject(this)
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Relies on the base class inflating a view; the non-null assertion throws if it returns
        // null.
        val view = super.onCreateView(inflater, container, savedInstanceState)!!
        listView.layoutManager = LinearLayoutManager(context)
        listView.adapter = adapter
        view.findViewById<SwipeRefreshLayout>(R.id.rentero_swipe_to_refresh_ticketlist_layout)
            .setOnRefreshListener { pagerFragment.onSwipeToRefresh() }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to the view's lifecycle, so these observers stop when the view is destroyed and
        // register again with the next view.
        viewModel.creditList.observe(viewLifecycleOwner) { credits ->
            adapter.submitList(credits)
            emptyView.visibility = if (credits.isEmpty()) View.VISIBLE else View.GONE
            pagerFragment.updateFooter()
        }
        viewModel.loading.observe(viewLifecycleOwner) { loading ->
            view.findViewById<SwipeRefreshLayout>(R.id.rentero_swipe_to_refresh_ticketlist_layout).isRefreshing = loading
        }
    }

    /**
     * The first argument is true only when a product was found and lies in the category tree; a
     * credit whose product exists but is missing from the tree passes false with that product.
     */
    override fun onClick(creditListElement: CreditListElement) {
        CreditClickedHandler.onCreditClicked(
            creditListElement.baseProduct != null && creditListElement.existsInCategoryTree,
            creditListElement.baseProduct,
            activity as? RenteroActivity,
        )
    }

    override fun getEmptyViewText(): CharSequence = getText(R.string.eos_ms_rentero_credit_list_empty)

    override fun getQuantityString(): String = ""

    override fun onTicketChange() {
        // credits do not change with time
    }

    /**
     * Credits have no time-based change, so the next change date is TIME_INFINITE.
     */
    override fun getNextTicketChangeDate(): Long = TIME_INFINITE
}
