/*
 * Emits loading, then success with the dummy native ticket or error with the thrown exception.
 */
package de.rendavia.mobility.ticket.ui.nativeticket

import de.rendavia.mobility.core.utils.Resource
import de.rendavia.mobility.ticket.api.DisplayTicket

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<Resource<out DisplayTicket>>.emitDummyTicket() {
    emit(Resource.loading(value = null))

    val resource: Resource<out DisplayTicket> = try {
        Resource.success(value = getDummyNativeTicket())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Resource.error(e, null)
    }
    emit(resource)
}
