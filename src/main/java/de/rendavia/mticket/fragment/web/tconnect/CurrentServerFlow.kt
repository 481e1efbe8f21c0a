/*
 * Adapts the stream of server-with-security values into a stream of plain servers by wrapping each
 * downstream collector, so values whose server is null are dropped.
 */
package de.rendavia.mticket.fragment.web.tconnect

import de.rendavia.mticket.fragment.web.tconnect.TConnectBrowserViewModel.TConnectServerWithSecurity
import de.rendavia.mticket.model.tconnect.TConnectServer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CurrentServerFlow(private val upstream: Flow<TConnectServerWithSecurity>) :
    Flow<TConnectServer> {
    override suspend fun collect(collector: FlowCollector<TConnectServer>) {
        upstream.collect(CurrentServerFlowCollector(downstream = collector))
    }
}
