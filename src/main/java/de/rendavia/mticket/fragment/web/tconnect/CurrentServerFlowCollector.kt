/*
 * Passes only the non-null server of each incoming value to the downstream collector. A value with
 * no server produces no emission at all, rather than a null.
 */
package de.rendavia.mticket.fragment.web.tconnect

import de.rendavia.mticket.fragment.web.tconnect.TConnectBrowserViewModel.TConnectServerWithSecurity
import de.rendavia.mticket.model.tconnect.TConnectServer
import kotlinx.coroutines.flow.FlowCollector

class CurrentServerFlowCollector(private val downstream: FlowCollector<TConnectServer>) :
    FlowCollector<TConnectServerWithSecurity> {
    override suspend fun emit(value: TConnectServerWithSecurity) {
        value.tConnectServer?.let {
            downstream.emit(it)
        }
    }
}
