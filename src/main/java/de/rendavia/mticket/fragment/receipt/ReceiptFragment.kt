/*
 * Shows a text and a request button and sends a receipt request for the purchase id passed in the
 * arguments. A tap looks up the stored ticket to find its customer code, then hands both values to
 * the view model. The view model's state drives the button's loading and visibility and the text,
 * and its errors open a dialog.
 */
package de.rendavia.mticket.fragment.receipt

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import de.rendavia.mticket.BaseFragment
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.dialog.CustomErrorDialog
import de.rendavia.mticket.session.MobileShopSession
import de.rendavia.mticket.sharedprefs.SharedPrefsWrapper
import de.rendavia.mticket.viewmodels.MobileShopViewModelFactory
import de.rentero.mobile.android.R
import eos.uptrade.ui_components.EosUiButton
import eos.uptrade.ui_components.EosUiText
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * Requests the receipt of a purchase ([ARG_PURCHASE_ID]); the backend sends it by e-mail.
 */
class ReceiptFragment : BaseFragment() {

    @Inject
    lateinit var viewModelFactoryProvider: MobileShopViewModelFactory

    @Inject
    lateinit var mobileShopSession: MobileShopSession

    @Inject
    lateinit var sharedPrefsWrapper: SharedPrefsWrapper

    internal val viewModel: ReceiptViewModel by viewModels { viewModelFactoryProvider }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Injection comes before any view model access because the view model is built by the
        // injected factory.
        MainComponentLocator.getMainComponent(context).inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.eos_ms_fragment_receipt, container, false)
        val text = view.findViewById<EosUiText>(R.id.rentero_receipt_text)
        val button = view.findViewById<EosUiButton>(R.id.rentero_receipt_request_button)
        button.setOnClickListener { requestReceipt() }
        // Requesting shows the button's loading state, Sent hides the button and switches the
        // text, and Initial, which a failed request also returns to, shows the button again with
        // the request text.
        viewModel.state.observe(viewLifecycleOwner) { state ->
            button.isLoading = state == ReceiptViewModel.ReceiptState.Requesting
            button.visibility = if (state == ReceiptViewModel.ReceiptState.Sent) View.GONE else View.VISIBLE
            text.setText(
                if (state == ReceiptViewModel.ReceiptState.Sent) R.string.eos_ms_rentero_receipt_sent else R.string.eos_ms_rentero_receipt_text,
            )
        }
        viewModel.error.observe(viewLifecycleOwner) { event ->
            event.once { CustomErrorDialog.build(requireContext(), it).show() }
        }
        return view
    }

    private fun requestReceipt() {
        // Without arguments or without a purchase id, a tap does nothing.
        val purchaseId = arguments?.getString(ARG_PURCHASE_ID) ?: return
        // The ticket lookup suspends and runs in the fragment's lifecycle scope, so it is
        // cancelled when the fragment is destroyed.
        lifecycleScope.launch {
            // A ticket bought without account carries the customer code that identifies its buyer.
            val ticket = MainComponentLocator.getMainComponent(requireContext()).ticketMetaRepository.getTicketById(purchaseId)
            // A ticket that is not found locally sends the request with a null customer code.
            viewModel.requestReceipt(purchaseId, ticket?.customerCode)
        }
    }

    override fun setupNavigation() {
        super.setupNavigation()
        navigationController.hide()
        navigationController.setHeadline(R.string.eos_ms_rentero_btn_request_receipt)
    }

    companion object {
        const val ARG_PURCHASE_ID = "de.rendavia.mticket.fragment.receipt.PURCHASE_ID"
    }
}
