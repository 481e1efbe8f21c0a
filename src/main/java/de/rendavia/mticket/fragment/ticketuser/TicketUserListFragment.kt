/*
 * Lists ticket users and acts as the adapter's click callback. Dagger fills the injected fields in
 * onAttach, and the view model's ticketUsers LiveData feeds the adapter through submitList. A tap
 * returns the chosen user through deliverResult, along with the ARG_FIELD argument when present,
 * and closes the screen. Edit opens TicketUserEditFragment with the user's id, delete goes to the
 * view model, and the add button opens the edit fragment without an id.
 */
package de.rendavia.mticket.fragment.ticketuser

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.rendavia.mticket.BaseFragment
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.model.ticketuser.TicketUser
import de.rendavia.mticket.session.MobileShopSession
import de.rendavia.mticket.viewmodels.MobileShopViewModelFactory
import de.rentero.mobile.android.R
import eos.uptrade.ui_components.EosUiButton
import javax.inject.Inject

/**
 * The ticket users: a tap chooses the person the ticket is for (the result goes to the field that
 * opened the list), the long-press menu edits or deletes, the button adds a person.
 */
class TicketUserListFragment : BaseFragment(), TicketUserListItemClickCallback {

    @Inject
    lateinit var viewModelFactoryProvider: MobileShopViewModelFactory

    @Inject
    lateinit var mobileShopSession: MobileShopSession

    internal val viewModel: TicketUserListViewModel by viewModels { viewModelFactoryProvider }

    /**
     * Created once with the fragment, so each RecyclerView built in onCreateView is given the same
     * adapter instance.
     */
    private val adapter = TicketUserListAdapter(this)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        MainComponentLocator.getMainComponent(context).inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.eos_ms_fragment_ticketuser_list, container, false)
        view.findViewById<RecyclerView>(R.id.rentero_ticketuser_list).apply {
            layoutManager = LinearLayoutManager(context)
            // The qualified this is needed because, inside apply, a plain adapter would refer to
            // the RecyclerView's own property.
            adapter = this@TicketUserListFragment.adapter
        }
        view.findViewById<EosUiButton>(R.id.rentero_ticketuser_add).setOnClickListener {
            // No arguments are set, so the edit fragment falls back to its default id and adds a
            // new user.
            startFragment(TicketUserEditFragment(), "TicketUserEditFragment")
        }
        // The observer is tied to the view lifecycle, so it stops with the view. submitList diffs
        // each new list against the current one.
        viewModel.ticketUsers.observe(viewLifecycleOwner) { adapter.submitList(it) }
        return view
    }

    override fun onClick(ticketUser: TicketUser) {
        val result = Intent().putExtra(EXTRA_TICKET_USER, ticketUser)
        // If the fragment has no arguments or no ARG_FIELD entry, the result carries only the
        // user. Otherwise the value is copied unchanged.
        arguments?.getParcelable<android.os.Parcelable>(ARG_FIELD)?.let { result.putExtra(ARG_FIELD, it) }
        deliverResult(Activity.RESULT_OK, result)
        // The result is delivered before the screen is popped.
        popBackStackOrFinishActivity()
    }

    override fun onPopupEntryEdit(ticketUser: TicketUser) {
        startFragment(TicketUserEditFragment().apply { initArguments().putLong(TicketUserEditFragment.ARG_TICKET_USER_ID, ticketUser.id) }, "TicketUserEditFragment")
    }

    override fun onPopupEntryDelete(ticketUser: TicketUser) {
        // No confirmation is shown here. The row disappears when the repository's flow emits the
        // shorter list through ticketUsers.
        viewModel.delete(ticketUser)
    }

    override fun setupNavigation() {
        super.setupNavigation()
        navigationController.hide()
        navigationController.setHeadline(R.string.eos_ms_rentero_ticket_users)
    }

    companion object {
        const val EXTRA_TICKET_USER = "de.rendavia.mticket.fragment.ticketuser.TICKET_USER"
    }
}
