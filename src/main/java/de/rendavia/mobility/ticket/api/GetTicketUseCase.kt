/*
 * Declares a ticket-loading contract whose default ticketFlow merges two older sources into one
 * Resource stream. It emits loading first, then every web-view ticket as success. It falls back to
 * the nullable ticket flow only when the web-view flow emitted nothing. The default bodies return
 * an empty flow and a single null, so an implementation overriding neither ends with a NotFound
 * error.
 */
package de.rendavia.mobility.ticket.api

import de.rendavia.mobility.core.utils.Resource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf

interface GetTicketUseCase {

    @Deprecated("Use generic ticket flow", ReplaceWith("ticketFlow(sourceKey, ticketId)"))
    fun webViewTicketAsFlow(sourceKey: String, ticketId: String): Flow<WebViewTicket> = emptyFlow()

    @Deprecated("Use generic ticket flow", ReplaceWith("ticketFlow(sourceKey, ticketId)"))
    suspend fun asFlow(sourceKey: String, ticketId: String): Flow<Ticket?> = flowOf(null)

    fun ticketFlow(
        sourceKey: String,
        ticketId: String,
    ): Flow<Resource<DisplayTicket>> = flow {
        emit(Resource.loading())

        // Set once a non-loading resource is sent; it decides whether the fallback runs.
        var resourceEmitted = false
        var error: Exception? = null
        try {
            webViewTicketAsFlow(sourceKey, ticketId).collect {
                resourceEmitted = true
                emit(Resource.success(it))
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is never turned into an error resource.
            throw e
        } catch (e: Exception) {
            // only emit the error if the webview flow already emitted a resource,
            // otherwise keep it and fall back to the ticket flow
            if (resourceEmitted) {
                emit(Resource.error(e))
            }
            error = e
        }

        // Reached when the web-view flow completed empty or failed before its first item.
        if (!resourceEmitted) {
            try {
                asFlow(sourceKey, ticketId).collect {
                    if (it != null) {
                        emit(Resource.success(it))
                    } else {
                        // A null ticket reports the earlier web-view failure if one was kept,
                        // otherwise NotFound.
                        emit(Resource.error(error ?: TicketException(TicketException.Reason.NotFound)))
                    }

                    // reset the stored error once something was emitted
                    error = null
                    resourceEmitted = true
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emit(Resource.error(e))
            }
        }
    }
}
