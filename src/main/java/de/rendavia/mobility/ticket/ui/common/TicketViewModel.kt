/*
 * Loads one ticket, identified by a source key and ticket id from saved state, and turns each
 * loaded resource into display state through the web or native presenter. Failures go to a
 * separate error event stream. The ticket StateFlow starts as null and is shared in the view-model
 * scope on the compute context. It stays active for five seconds after the last collector leaves.
 */
package de.rendavia.mobility.ticket.ui.common

import android.content.Context

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject

import de.rendavia.mobility.core.coroutines.ComputeContext
import de.rendavia.mobility.core.ui.SavedStateViewModelFactory
import de.rendavia.mobility.core.utils.Event
import de.rendavia.mobility.ticket.api.GetTicketUseCase
import de.rendavia.mobility.ticket.api.Ticket
import de.rendavia.mobility.ticket.api.TicketActionUseCase
import de.rendavia.mobility.ticket.api.WebViewTicket
import de.rendavia.mobility.ticket.ui.nativeticket.NativeTicketPresenter
import de.rendavia.mobility.ticket.ui.webticket.WebTicketPresenter

import java.util.NoSuchElementException

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.plus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.catch

internal class TicketViewModel @AssistedInject constructor(
    private val ticketActionUseCase: TicketActionUseCase,
    getTicketUseCase: GetTicketUseCase,
    private val nativeTicketPresenter: NativeTicketPresenter,
    private val webTicketPresenter: WebTicketPresenter,
    @Assisted handle: SavedStateHandle,
    @ComputeContext computeContext: CoroutineContext,
) : ViewModel() {

    /**
     * Both ids are read once here and reused by the ticket flow and by onTicketAction.
     */
    private val sourceKey: String = handle["sourceKey"] ?: ""
    private val ticketId: String = handle["ticketId"] ?: ""

    /**
     * Starts as Event.handled(). A failed resource, a missing value or an exception caught below
     * replaces this value.
     */
    private val _error = MutableStateFlow<Event<Throwable>>(Event.handled())
    val error: Flow<Event<Throwable>> = _error
    val ticket =
        getTicketUseCase.ticketFlow(sourceKey, ticketId)
            .transformLatest { ticketResource ->
                if (ticketResource.isLoading) {
                    // A loading resource emits nothing, so the state keeps its previous ticket or
                    // the initial null.
                    return@transformLatest
                }

                val error = ticketResource.throwable
                // An error goes only to the error stream, and the ticket state keeps its last
                // value.
                if (error != null) {
                    _error.emit(Event(error))
                    return@transformLatest
                }

                // WebViewTicket is tested before Ticket, so a value matching both goes to the web
                // presenter. A newer resource cancels the presenter flow that is already being
                // collected.
                when (val ticket = ticketResource.value) {
                    is WebViewTicket -> emitAll(webTicketPresenter.ticketFlow(ticket))
                    is Ticket -> emitAll(nativeTicketPresenter.ticketFlow(ticket))
                    null -> _error.emit(Event(NoSuchElementException()))
                }
            }
            .catch { _error.value = Event(it) }
            .stateIn(viewModelScope + computeContext, SharingStarted.WhileSubscribed(5_000), null)


    @AssistedFactory
    interface Factory : SavedStateViewModelFactory<TicketViewModel>

    /**
     * Suspends until the use case call returns, and passes the source key and ticket id from saved
     * state.
     */
    suspend fun onTicketAction(context: Context, actionId: String) {
        ticketActionUseCase.onTicketAction(context, sourceKey, ticketId, actionId)
    }
}
