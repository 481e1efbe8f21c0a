/*
 * Maps each emitted server list to a Boolean that says whether exactly one server is available,
 * with the per-value work done by its collector.
 */
package de.rendavia.mticket.fragment.web.tconnect

import de.rendavia.mticket.model.tconnect.TConnectServer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ExactlyOneServerFlow(private val upstream: Flow<List<TConnectServer>>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ExactlyOneServerFlowCollector(downstream = collector))
    }
}
