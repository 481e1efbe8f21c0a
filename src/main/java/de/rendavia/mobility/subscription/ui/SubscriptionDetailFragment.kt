/*
 * Shows one subscription's details in a Compose view and lets the user cancel it after confirming
 * in a dialog. Dependencies are injected in onAttach, and the view model is scoped to the
 * subscription nav graph's back stack entry. Once the view exists, the id from the fragment
 * arguments is handed to the view model. The screen is drawn only after a detail item arrives, and
 * cancel clicks go through showCancelDialog to viewModel.cancelSubscription. While the view is at
 * least STARTED, subscriptionDetailFlows runs with a callback that opens the failure dialog.
 */
package de.rendavia.mobility.subscription.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.navigation.navGraphViewModels
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import de.rendavia.mobility.core.componentGetter
import de.rendavia.mobility.core.ui.ViewModelFactory
import de.rendavia.mobility.core.ui.errorFlowCollector
import de.rendavia.ui.compose.theme.EosUiCompatTheme
import javax.inject.Inject
import kotlinx.coroutines.launch

class SubscriptionDetailFragment : Fragment() {

    @Inject
    lateinit var viewModelFactoryFactory: ViewModelFactory.Factory

    // Shared with the other screens of the subscription nav graph
    private val viewModel by navGraphViewModels<SubscriptionViewModel>(R.id.eos_mob_subscription__nav_subscription_graph) {
        // The factory lambda runs on first access to viewModel, so the graph must already be on
        // the NavController back stack, or getBackStackEntry throws IllegalArgumentException.
        viewModelFactoryFactory.create(findNavController().getBackStackEntry(R.id.eos_mob_subscription__nav_subscription_graph))
    }

    override fun onAttach(context: Context) {
        // Injection must come before any access to viewModel, because the factory lambda reads the
        // lateinit field and would throw UninitializedPropertyAccessException if it were still
        // unset.
        componentGetter.getComponent(
            context, SubscriptionUiComponent::class.java
        ).inject(this)
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The error source is passed as a lambda, so viewModel is read only when the collector
        // invokes it.
        errorFlowCollector(
            { viewModel.currentError }
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return ComposeView(context = requireContext()).apply {
            setContent {
                // The initial null means nothing is rendered until the detail flow emits an item.
                val subscriptionDetailItem by viewModel.subscriptionDetailItem.collectAsState(null)
                val isLoading by viewModel.isLoading.collectAsState()
                EosUiCompatTheme {
                    // The screen is composed only for a non-null item, so the theme stays empty
                    // while the detail is still unknown.
                    subscriptionDetailItem?.let {
                        SubscriptionDetailScreen(
                            detailItem = it,
                            cancelSubscription = this@SubscriptionDetailFragment::showCancelDialog,
                            isLoading = isLoading,
                        )
                    }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If arguments is null, null is passed; if the bundle lacks the key, getLong yields 0L.
        viewModel.setSubscriptionDetailId(
            arguments?.getLong(SubscriptionViewModel.EXTRA_SUBSCRIPTION_ID)
        )

        viewLifecycleOwner.lifecycleScope.launch {
            // The collection is cancelled whenever the view drops below STARTED and restarts from
            // scratch when it returns.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                subscriptionDetailFlows(
                    getViewModel = { viewModel },
                    onShowCancellationFailedDialog = this@SubscriptionDetailFragment::showCancellationFailedDialog,
                )
            }
        }
    }

    /**
     * Only the positive button triggers cancellation; the neutral button has no listener and just
     * closes the dialog.
     */
    private fun showCancelDialog(subscriptionId: Long) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(getText(R.string.eos_mob_subscription__detail_cancel_title))
            .setMessage(getText(R.string.eos_mob_subscription__detail_cancel_description))
            .setPositiveButton(getText(R.string.eos_mob_subscription__detail_cancel_button_cancel)) { _, _ ->
                viewModel.cancelSubscription(subscriptionId)
            }
            .setNeutralButton(getText(R.string.eos_mob_subscription__detail_cancel_button_dismiss), null)
            .show()
    }

    /**
     * With a message such as "timeout", that text is inserted into the format string; with null,
     * the generic cancel error text is shown instead.
     */
    private fun showCancellationFailedDialog(errorMessage: String?) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(getText(R.string.eos_mob_core__error))
            .setMessage(
                errorMessage
                    ?.let { getString(R.string.eos_mob_subscription__detail_cancel_error_message_format, it) }
                    ?: getText(R.string.eos_mob_subscription__detail_cancel_error_message)
            )
            .setPositiveButton(getText(android.R.string.ok), null)
            .show()
    }
}
