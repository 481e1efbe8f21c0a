/*
 * Hosts a NavHostFragment in a plain container view and gives it a navigation graph built by the
 * subscription feature's contributor. The host is reused when the child fragment manager already
 * holds one, as after recreation, and is created and committed only otherwise. The graph is set
 * anew every time the view is created.
 */
package de.rendavia.mticket.fragment.subscription

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentContainerView
import androidx.navigation.createGraph
import androidx.navigation.fragment.NavHostFragment
import de.rendavia.mobility.subscription.ui.SubscriptionUi
import de.rendavia.mticket.BaseFragment
import de.rentero.mobile.android.R

/**
 * The customer's subscriptions: hosts the subscription list and detail screens of the mobility
 * subscription feature in a navigation graph of their own.
 */
class MobilitySubscriptionFragment : BaseFragment() {

    /**
     * The container needs a fixed id so the child fragment manager can find and restore the host
     * by that id.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentContainerView(inflater.context).apply { id = R.id.rentero_subscription_nav_host }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val host = childFragmentManager.findFragmentById(R.id.rentero_subscription_nav_host) as? NavHostFragment
            ?: NavHostFragment().also {
                // commitNow attaches the host at once, so its navController can be used in the
                // lines that follow; making it the primary navigation fragment lets it handle back
                // navigation first.
                childFragmentManager.beginTransaction()
                    .replace(R.id.rentero_subscription_nav_host, it)
                    .setPrimaryNavigationFragment(it)
                    .commitNow()
            }
        val contributor = SubscriptionUi.navGraphContributor(requireContext())
        host.navController.graph = host.navController.createGraph(startDestination = R.id.eos_mob_subscription__nav_subscription_graph) {
            with(contributor) { contribute() }
        }
    }

    override fun setupNavigation() {
        super.setupNavigation()
        navigationController.hide()
        navigationController.setHeadline(R.string.eos_ms_rentero_option_subscriptions)
    }

    override fun isAuthenticationRequired(): Boolean = true
}
