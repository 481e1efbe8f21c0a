package de.rendavia.mticket.fragment.trip

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.viewModels
import de.rendavia.mticket.BaseFragment
import de.rendavia.mticket.buyticket.product.ExternalProductFragment
import de.rendavia.mticket.buyticket.product.ProductFragment
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.dialog.CustomErrorDialog
import de.rendavia.mticket.dialog.CustomInfoDialog
import de.rendavia.mticket.fragment.receipt.ReceiptFragment
import de.rendavia.mticket.fragment.ticketlist.TicketRowHelper
import de.rendavia.mticket.fragment.ticketlist.TicketViewHolderCallback
import de.rendavia.mticket.ticket.ClaimTicketCallback
import de.rentero.mobile.android.R
import eos.uptrade.ui_components.EosUiTicket
import javax.inject.Inject

/**
 * One trip: its tickets, valid ones first.
 */
class TripFragment : BaseFragment(), TicketViewHolderCallback, ClaimTicketCallback {

    @Inject
    lateinit var viewModelFactoryProvider: TripViewModelModule.TripFragmentViewModelFactory

    internal val viewModel: TripFragmentViewModel by viewModels {
        TripViewModelModule.provideFactory(viewModelFactoryProvider, requireArguments().getLong(TRIP_DATABASE_ID_KEY))
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        MainComponentLocator.getMainComponent(context).inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.eos_ms_fragment_trip, container, false)
        val list = view.findViewById<LinearLayout>(R.id.rentero_trip_list)
        viewModel.elements.observe(viewLifecycleOwner) { elements ->
            list.removeAllViews()
            for (element in elements) {
                list.addView(
                    when (element) {
                        is TripTicketListElement.Title -> title(inflater.context, element.title)
                        is TripTicketListElement.InvalidTitle -> title(inflater.context, getString(element.invalidStringRes))
                        is TripTicketListElement.Ticket -> EosUiTicket(inflater.context).also {
                            TicketRowHelper.updateViewHolder(
                                inflater.context, it, element.baseTicketMeta,
                                getString(R.string.eos_ms_rentero_tracking_trip_listitem_ticket), this, this,
                            )
                        }
                    },
                )
            }
        }
        return view
    }

    private fun title(context: Context, text: String) = TextView(context).apply {
        this.text = text
        setTextAppearance(android.R.style.TextAppearance_Material_Subhead)
        setPadding(0, 16, 0, 8)
    }

    override fun setupNavigation() {
        super.setupNavigation()
        navigationController.hide()
        navigationController.setHeadline(R.string.eos_ms_headline_tickets)
    }

    override fun showReceiptFragment(fragment: ReceiptFragment) = startFragment(fragment, "ReceiptFragment")

    override fun showProductFragment(fragment: ProductFragment) =
        eosFragmentManager.performFragmentTransaction(fragment, "ProductFragment")

    override fun showExternalProductFragment(fragment: ExternalProductFragment) =
        eosFragmentManager.performFragmentTransaction(fragment, "ExternalProductFragment")

    override fun onClaiming() {
        // the ticket rows show the transfer state
    }

    override fun onClaimed(message: String?, error: String?) {
        if (error != null) {
            CustomErrorDialog.build(requireContext(), error).show()
        } else if (message != null) {
            CustomInfoDialog.build(requireContext(), message).show()
        }
    }

    companion object {
        const val TRIP_DATABASE_ID_KEY = "TRIP_DATABASE_ID_KEY"
    }
}
