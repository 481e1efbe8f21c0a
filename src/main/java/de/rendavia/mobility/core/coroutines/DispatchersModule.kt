/*
 * Binds the ComputeContext qualifier to Dispatchers.Default, so any class that injects a
 * @ComputeContext CoroutineContext runs its work on the default pool.
 */
package de.rendavia.mobility.core.coroutines

import dagger.Module
import dagger.Provides
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

@Module
abstract class DispatchersModule {
    companion object {
        @Provides
        @ComputeContext
        fun coroutineContext(): CoroutineContext = Dispatchers.Default
    }
}
