/*
 * Gates navigation through a shared SafeNavigationHelper: a flow event or a click runs its block
 * only when checkAndSetBlocked returns true.
 */
package de.rendavia.mobility.core.ui

import android.view.View

import de.rendavia.mobility.core.utils.Event

import kotlinx.coroutines.flow.Flow

suspend inline fun <T> Flow<Event<out T>>.navigationEventFlowCollector(
    safeNavigationHelper: SafeNavigationHelper,
    crossinline navigationBlock: (T) -> Unit,
) {
    // Only events whose once flag is set are handled. Other events are skipped without calling the
    // helper.
    collect { event ->
        if (event.once) {
            val value = event.takeValue()
            if (safeNavigationHelper.checkAndSetBlocked()) {
                navigationBlock(value)
            }
        }
    }
}

fun View.setSafeNavigationOnClickListener(
    safeNavigationHelper: SafeNavigationHelper,
    navigationBlock: () -> Unit,
) {
    setOnClickListener {
        if (safeNavigationHelper.checkAndSetBlocked()) {
            navigationBlock()
        }
    }
}
