/*
 * Turns an InformativeException into a dialog result with its resolved title and message; any
 * other throwable yields null.
 */
package de.rendavia.mobility.core.ui

import android.content.Context

import dagger.Reusable

import de.rendavia.mobility.core.exceptionhandling.ExceptionUiHandler
import de.rendavia.mobility.core.exceptionhandling.HandleResult

import javax.inject.Inject

@Reusable
class InformativeExceptionHandler @Inject constructor(
    val context: Context
) : ExceptionUiHandler {
    override suspend fun handle(throwable: Throwable): HandleResult? {
        (throwable as? InformativeException)?.let { exception ->
            return HandleResult.DialogError(
                title = exception.getErrorTitle(context),
                message = exception.getErrorMessage(context),
                throwable = throwable
            )
        }
        return null
    }

    /**
     * ExceptionHandlingUiComponent sorts handlers by descending order, so 380 places this handler
     * ahead of any with a lower value.
     */
    override fun order(): Int = 380
}
