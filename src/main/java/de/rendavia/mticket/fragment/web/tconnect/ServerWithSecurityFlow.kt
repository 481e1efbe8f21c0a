/*
 * Turns a stream of server lists into a stream holding one selected server and its optional PKCE
 * verifier. Each collect call creates a new collector that is handed the view model, whose
 * requested id, error flow and verifier creation it uses.
 */
package de.rendavia.mticket.fragment.web.tconnect

import de.rendavia.mticket.fragment.web.tconnect.TConnectBrowserViewModel.TConnectServerWithSecurity
import de.rendavia.mticket.model.tconnect.TConnectServer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ServerWithSecurityFlow(
    private val upstream: Flow<List<TConnectServer>>,
    private val model: TConnectBrowserViewModel,
) : Flow<TConnectServerWithSecurity> {
    override suspend fun collect(collector: FlowCollector<TConnectServerWithSecurity>) {
        upstream.collect(
            ServerWithSecurityFlowCollector(
                downstream = collector,
                model = model
            )
        )
    }
}
