package de.rendavia.mobility.core.ui

import de.rendavia.mobility.core.utils.Event
import kotlinx.coroutines.flow.Flow

/**
 * Collects the flow and runs [block] for each event that no one has handled yet.
 */
internal suspend fun <T> Flow<Event<T>>.eventCollector(block: suspend (T) -> Unit) {
    collect { event ->
        if (event.getOnce()) block(event.takeValue())
    }
}
