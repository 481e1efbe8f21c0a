/*
 * For each list of servers, picks one and emits it wrapped with its PKCE verifier. When the list
 * is empty, it first raises an error event and then emits a wrapper with both fields null. It
 * reads the requested server id from the view model, writes to the view model's error flow, and
 * leaves the building of the challenge and verifier to the view model.
 */
package de.rendavia.mticket.fragment.web.tconnect

import de.rendavia.mobility.core.ui.ResourceText
import de.rendavia.mobility.core.utils.Event
import de.rendavia.mticket.fragment.web.tconnect.TConnectBrowserViewModel.TConnectAuthorizeError
import de.rendavia.mticket.fragment.web.tconnect.TConnectBrowserViewModel.TConnectServerWithSecurity
import de.rendavia.mticket.model.tconnect.TConnectServer
import de.rentero.mobile.android.R
import kotlinx.coroutines.flow.FlowCollector

class ServerWithSecurityFlowCollector(
    private val downstream: FlowCollector<TConnectServerWithSecurity>,
    private val model: TConnectBrowserViewModel,
) : FlowCollector<List<TConnectServer>> {
    override suspend fun emit(value: List<TConnectServer>) {
        val server = when {
            // In the empty case the error is emitted before the empty wrapper, and
            // CurrentServerFlow later discards that wrapper.
            value.isEmpty() -> {
                model._error.emit(
                    Event(
                        TConnectAuthorizeError.MessageEvent(
                            ResourceText(R.string.eos_ms_error_no_login_method_available)
                        )
                    )
                )
                TConnectServerWithSecurity(tConnectServer = null, verifier = null)
            }

            else -> (value.firstOrNull { it.id == model.tConnectServerId } ?: value.first())
                .let { selectedServer ->
                    when {
                        // A PKCE server gets a challenge appended to its auth URI and a stored
                        // verifier; any other server passes through with a null verifier.
                        selectedServer.hasPKCE -> {
                            model.addSecurityDetails(selectedServer)
                        }

                        else -> {
                            TConnectServerWithSecurity(
                                tConnectServer = selectedServer,
                                verifier = null
                            )
                        }
                    }
                }
        }
        downstream.emit(server)
    }
}
