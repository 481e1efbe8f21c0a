/*
 * Maps each dispatcher of CoDispatchers to the matching kotlinx.coroutines Dispatchers value;
 * Dagger builds it through the injectable constructor.
 */
package de.rendavia.mticket.utils

import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class CoDispatchersImpl @Inject constructor() : CoDispatchers {
    override val main: CoroutineDispatcher = Dispatchers.Main
    override val io: CoroutineDispatcher = Dispatchers.IO
    override val default: CoroutineDispatcher = Dispatchers.Default
}
