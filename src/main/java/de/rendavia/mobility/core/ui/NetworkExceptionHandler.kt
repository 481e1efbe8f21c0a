/*
 * Turns network-level failures (socket, SSL, unknown host or service) into a dialog error whose
 * title and message come from core string resources, keeping the original throwable. As an
 * injectable ExceptionUiHandler, it answers with a HandleResult or null and reports a fixed order
 * value of 1200.
 */
package de.rendavia.mobility.core.ui

import android.content.Context

import dagger.Reusable

import de.rendavia.mobility.core.R
import de.rendavia.mobility.core.exceptionhandling.ExceptionUiHandler
import de.rendavia.mobility.core.exceptionhandling.HandleResult

import java.net.SocketException
import java.net.UnknownHostException
import java.net.UnknownServiceException

import javax.inject.Inject
import javax.net.ssl.SSLException

@Reusable
class NetworkExceptionHandler @Inject constructor(
    val context: Context
) : ExceptionUiHandler {

    /**
     * The checks match by type, so subclasses of the four exceptions also produce the dialog, and
     * any other throwable gives null.
     */
    override suspend fun handle(throwable: Throwable): HandleResult? {
        return when (throwable) {
            is SocketException,
            is SSLException,
            is UnknownHostException,
            is UnknownServiceException -> HandleResult.DialogError(
                title = context.getText(R.string.eos_mob_core__network_error_title),
                message = context.getText(R.string.eos_mob_core__network_error_message),
                throwable = throwable
            )
            else -> null
        }
    }

    override fun order(): Int = 1200
}
