/*
 * Builds the subscription navigation graph as a NavGraphContributor, with the list fragment as the
 * start destination and an action that leads to the detail fragment. Both destination labels are
 * read from the context passed in.
 */
package de.rendavia.mobility.subscription.ui

import android.content.Context

import androidx.navigation.fragment.fragment
import androidx.navigation.navigation

import de.rendavia.mobility.core.ui.NavGraphContributor

class SubscriptionUi {
    companion object {
        fun navGraphContributor(context: Context): NavGraphContributor = NavGraphContributor {
            // The first id names the graph, which the view model scoping elsewhere relies on; the
            // second names the start destination and must match the list fragment below.
            navigation(
                R.id.eos_mob_subscription__nav_subscription_graph,
                R.id.eos_mob_subscription__nav_fragment_subscription_list
            ) {
                fragment<SubscriptionListFragment>(R.id.eos_mob_subscription__nav_fragment_subscription_list) {
                    label = context.getText(R.string.eos_mob_subscription__label_subscription_list)

                    // The list opens the detail screen through this action id rather than the
                    // destination id.
                    action(R.id.eos_mob_subscription__nav_action_fragment_subscription_list_to_fragment_subscription_detail) {
                        destinationId = R.id.eos_mob_subscription__nav_fragment_subscription_detail
                    }
                }

                fragment<SubscriptionDetailFragment>(R.id.eos_mob_subscription__nav_fragment_subscription_detail) {
                    label = context.getText(R.string.eos_mob_subscription__label_subscription_detail)
                }
            }
        }
    }
}
