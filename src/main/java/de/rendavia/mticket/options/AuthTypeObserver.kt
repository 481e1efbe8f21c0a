package de.rendavia.mticket.options

/**
 * Refills the option list on every auth type emission. Suspends for as long as collection runs, so
 * launch it in its own coroutine.
 */
internal suspend fun InfoOptionFragment.observeFirst() {
    viewModel.authType.collect { authType -> populateList(authType) }
}
