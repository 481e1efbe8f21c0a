package de.rendavia.mobility.core.coroutines

import javax.inject.Qualifier

/** The coroutine context for CPU-bound work. */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class ComputeContext
