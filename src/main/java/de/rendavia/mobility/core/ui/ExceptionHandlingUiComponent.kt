/*
 * Collects the injected ExceptionUiHandler set, sorts it by descending order() value, and exposes
 * that list plus a check whether any handler wants a throwable handled immediately.
 */
package de.rendavia.mobility.core.ui

import dagger.Reusable

import de.rendavia.mobility.core.exceptionhandling.ExceptionUiHandler

import javax.inject.Inject
import javax.inject.Provider

/**
 * A dagger component for finding an exception specific type of ui handling
 */
@Reusable
class ExceptionHandlingUiComponent @Inject constructor(private val handlers: Provider<Set<@JvmSuppressWildcards ExceptionUiHandler>>) {

    /**
     * The Provider is queried only on first access, and the sorted list is then cached for this
     * instance.
     */
    private val sortedHandlers: List<ExceptionUiHandler> by lazy {
        handlers.get().sortedByDescending { it.order() }
    }

    val orderedExceptionHandlers: List<ExceptionUiHandler> get() = sortedHandlers
    fun shouldHandleImmediately(throwable: Throwable): Boolean =
        orderedExceptionHandlers.any { it.shouldHandleImmediately(throwable) }
}
