package de.rendavia.mticket.utils

import kotlinx.coroutines.CoroutineDispatcher

/**
 * The dispatchers the shop runs its coroutines on.
 */
interface CoDispatchers {
    val main: CoroutineDispatcher
    val io: CoroutineDispatcher
    val default: CoroutineDispatcher
}
