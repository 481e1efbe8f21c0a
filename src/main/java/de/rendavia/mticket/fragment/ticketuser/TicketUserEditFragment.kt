/*
 * Edits a ticket user's first and last name, or adds a new user. Dagger injects the view-model
 * factory in onAttach, before the lazy viewModel delegate is first read in onCreate. onCreate
 * hands a nonzero id argument to the view model, whose currentUser LiveData then fills the fields
 * and remembers the existing user. save checks that both names are present, merges them into a
 * copy of the existing data, and asks the view model to insert or update. The screen closes only
 * when the view model calls back.
 */
package de.rendavia.mticket.fragment.ticketuser

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import de.rendavia.mticket.BaseFragment
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.model.ticketuser.TicketUser
import de.rendavia.mticket.viewmodels.MobileShopViewModelFactory
import de.rentero.mobile.android.R
import eos.uptrade.ui_components.EosUiButton
import eos.uptrade.ui_components.EosUiTextInput
import javax.inject.Inject

/**
 * Adds a ticket user or edits one ([ARG_TICKET_USER_ID]): first and last name; both are needed.
 */
class TicketUserEditFragment : BaseFragment() {

    @Inject
    lateinit var viewModelFactoryProvider: MobileShopViewModelFactory

    /**
     * The delegate is lazy and reads the lateinit factory on first use, so it must not be touched
     * before onAttach has run the injection.
     */
    internal val viewModel: TicketUserEditViewModel by viewModels { viewModelFactoryProvider }

    private lateinit var firstName: EosUiTextInput
    private lateinit var lastName: EosUiTextInput
    /**
     * Stays null when adding a user, or until currentUser emits an Existing value. save takes the
     * id, the other data keys and the icon from it.
     */
    private var existing: TicketUser? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        MainComponentLocator.getMainComponent(context).inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 0 serves as both the default for a missing argument and the new-user id. So no
        // arguments, or an id of 0, both mean adding a user, and the view model is never given an
        // id.
        arguments?.getLong(ARG_TICKET_USER_ID, NEW_USER_ID)?.takeIf { it != NEW_USER_ID }?.let { viewModel.setCurrentUserId(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.eos_ms_fragment_ticketuser_edit, container, false)
        firstName = view.findViewById(R.id.rentero_ticketuser_first_name)
        lastName = view.findViewById(R.id.rentero_ticketuser_last_name)
        view.findViewById<EosUiButton>(R.id.rentero_ticketuser_save).setOnClickListener { save() }
        // Only Existing values touch the form. LiveData hands its latest value to each new
        // observer, so a recreated view is refilled with the stored names.
        viewModel.currentUser.observe(viewLifecycleOwner) { user ->
            if (user is TicketUserEditViewModel.User.Existing) {
                existing = user.ticketUser
                firstName.text = user.ticketUser.firstName
                lastName.text = user.ticketUser.lastName
            }
        }
        return view
    }

    private fun save() {
        val first = firstName.text?.toString()?.trim().orEmpty()
        val last = lastName.text?.toString()?.trim().orEmpty()
        // Both errors are set before the early return, so each empty field gets its own message
        // and a filled field has an old error cleared. A name of only spaces trims to empty and
        // counts as missing.
        firstName.error = if (first.isEmpty()) getString(R.string.eos_ms_field_required) else null
        lastName.error = if (last.isEmpty()) getString(R.string.eos_ms_field_required) else null
        if (first.isEmpty() || last.isEmpty()) {
            return
        }
        // The copy keeps any data keys besides the two names and leaves the existing user's own
        // map untouched.
        val data = HashMap(existing?.data ?: emptyMap())
        data[KEY_FIRST_NAME] = first
        data[KEY_LAST_NAME] = last
        // Without an existing user, the id is NEW_USER_ID and the icon is null.
        val user = TicketUser(existing?.id ?: NEW_USER_ID, data, existing?.decodedIcon)
        // The back-stack pop happens only inside the callback given to insertOrUpdate, so the form
        // stays open until the view model invokes it.
        viewModel.insertOrUpdate(user) { popBackStackOrFinishActivity() }
    }

    override fun setupNavigation() {
        super.setupNavigation()
        navigationController.hide()
        navigationController.setHeadline(R.string.eos_ms_rentero_ticket_users)
    }

    companion object {
        const val ARG_TICKET_USER_ID = "de.rendavia.mticket.fragment.ticketuser.TICKET_USER_ID"
        private const val NEW_USER_ID = 0L
        private const val KEY_FIRST_NAME = "first_name"
        private const val KEY_LAST_NAME = "last_name"
    }
}
