/*
 * Launches each observer in its own coroutine so neither blocks the other.
 */
package de.rendavia.mticket.options

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.launchInfoOptionObservers(fragment: InfoOptionFragment) {
    launch { fragment.observeFirst() }
    launch { fragment.observeLogoutState() }
}
