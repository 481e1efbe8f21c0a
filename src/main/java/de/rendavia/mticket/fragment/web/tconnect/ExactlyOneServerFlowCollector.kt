/*
 * Emits one Boolean per incoming list: true only for size one, so an empty list and a list of two
 * or more both give false.
 */
package de.rendavia.mticket.fragment.web.tconnect

import de.rendavia.mticket.model.tconnect.TConnectServer
import kotlinx.coroutines.flow.FlowCollector

class ExactlyOneServerFlowCollector(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<List<TConnectServer>> {
    override suspend fun emit(value: List<TConnectServer>) {
        downstream.emit(value.size == 1)
    }
}
