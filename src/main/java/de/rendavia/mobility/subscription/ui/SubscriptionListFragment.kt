/*
 * Shows a user's active and past subscriptions in a Compose view and opens the detail screen for a
 * tapped one. It uses the same nav-graph-scoped SubscriptionViewModel as the detail screen, built
 * from a factory injected in onAttach. A tap navigates with the subscription id in a Bundle under
 * EXTRA_SUBSCRIPTION_ID, the same key the detail screen reads. After an error has been handled,
 * the screen pops itself off the back stack.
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
import de.rendavia.mobility.core.componentGetter
import de.rendavia.mobility.core.ui.errorFlowCollector
import de.rendavia.mobility.core.ui.popBackStackNavControllerOrFragmentManager
import de.rendavia.mobility.core.ui.ViewModelFactory
import de.rendavia.ui.compose.theme.EosUiCompatTheme
import javax.inject.Inject
import kotlin.collections.emptyList
import androidx.navigation.fragment.findNavController
import androidx.navigation.navGraphViewModels

class SubscriptionListFragment : Fragment() {

    @Inject
    lateinit var viewModelFactoryFactory: ViewModelFactory.Factory

    // Shared with the other screens of the subscription nav graph
    private val viewModel: SubscriptionViewModel by navGraphViewModels(R.id.eos_mob_subscription__nav_subscription_graph) {
        // Using the same graph id and back stack entry as the detail fragment gives both fragments
        // the same view model instance.
        viewModelFactoryFactory.create(findNavController().getBackStackEntry(R.id.eos_mob_subscription__nav_subscription_graph))
    }

    override fun onAttach(context: Context) {
        componentGetter.getComponent(
            context, SubscriptionUiComponent::class.java
        ).inject(this)
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Unlike the detail screen, a handled error here also leaves the screen by popping the
        // back stack.
        errorFlowCollector(
            { viewModel.currentError },
            onErrorHandled = { _ ->
                popBackStackNavControllerOrFragmentManager()
            },
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        return ComposeView(context = requireContext()).apply {
            setContent {
                // Both lists start empty, so empty sections are drawn until the flows emit.
                val activeSubscriptions by viewModel.activeSubscriptions.collectAsState(emptyList())
                val pastSubscriptions by viewModel.pastSubscriptions.collectAsState(emptyList())
                val isLoading by viewModel.isLoading.collectAsState()
                EosUiCompatTheme {
                    SubscriptionListScreen(
                        onSubscriptionClicked = { subscriptionId ->
                            findNavController().navigate(
                                R.id.eos_mob_subscription__nav_action_fragment_subscription_list_to_fragment_subscription_detail,
                                Bundle().apply { putLong(SubscriptionViewModel.EXTRA_SUBSCRIPTION_ID, subscriptionId) },
                            )
                        },
                        activeSubscriptions = activeSubscriptions,
                        pastSubscriptions = pastSubscriptions,
                        isLoading = isLoading,
                    )
                }
            }
        }
    }
}
