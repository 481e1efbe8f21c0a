/*
 * Collects the view model's logout state through a collector bound to this fragment.
 */
package de.rendavia.mticket.options

internal suspend fun InfoOptionFragment.observeLogoutState() {
    viewModel.logoutState.collect(LogoutEventCollector(this))
}
