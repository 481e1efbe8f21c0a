package de.rendavia.mobility.core.coroutines

import javax.inject.Qualifier

/** The coroutine context for blocking I/O. */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class IoContext
