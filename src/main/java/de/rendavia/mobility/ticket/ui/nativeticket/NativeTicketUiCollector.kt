/*
 * Adapts a NativeTicketUi collector to accept any value, so untyped flows can feed it; other
 * values are dropped without error.
 */
package de.rendavia.mobility.ticket.ui.nativeticket

import de.rendavia.mobility.ticket.ui.common.NativeTicketUi

import kotlinx.coroutines.flow.FlowCollector

// Passes on only values that are NativeTicketUi.
private class NativeTicketUiCollector(
    private val unsafeFlow: FlowCollector<NativeTicketUi>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (value is NativeTicketUi) {
            unsafeFlow.emit(value)
        }
    }
}
