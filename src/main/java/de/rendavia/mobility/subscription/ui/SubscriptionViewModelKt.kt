/*
 * Provides a lazy SubscriptionViewModel shared by fragments inside the subscription graph.
 */
@file:JvmName("SubscriptionViewModelKt")

package de.rendavia.mobility.subscription.ui

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.navGraphViewModels

import de.rendavia.mobility.core.ui.ViewModelFactory

// Scopes the view model to the subscription nav graph's back stack entry.
fun Fragment.subscriptionViewModel(factoryProvider: () -> ViewModelFactory.Factory): Lazy<SubscriptionViewModel> {
    return navGraphViewModels(R.id.eos_mob_subscription__nav_subscription_graph) {
        // Runs on first access only; the graph must already be on the back stack, or
        // getBackStackEntry throws.
        factoryProvider().create(findNavController().getBackStackEntry(R.id.eos_mob_subscription__nav_subscription_graph))
    }
}
