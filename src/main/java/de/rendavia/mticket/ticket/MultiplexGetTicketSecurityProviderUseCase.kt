package de.rendavia.mticket.ticket

import de.rendavia.mobility.core.utils.Resource
import de.rendavia.mobility.ticket.api.AztecCode
import de.rendavia.mobility.ticket.api.GetSecuredTicketUseCase
import de.rendavia.mobility.ticket.api.GetTicketSecurityProviderUseCase
import de.rendavia.mobility.ticket.api.TicketSecurityProviderKey
import javax.inject.Provider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * Secures a ticket's barcode with the provider registered for the key's kind; a key without a
 * provider gives an error.
 */
class MultiplexGetTicketSecurityProviderUseCase(
    private val providers: Map<Class<*>, Provider<GetTicketSecurityProviderUseCase>>,
) : GetSecuredTicketUseCase {

    override fun getSecuredEntitlementData(key: TicketSecurityProviderKey, aztecCode: AztecCode.Raw): Flow<Resource<ByteArray>> {
        val provider = providers[key.javaClass]
            ?: return flowOf(Resource.error(IllegalStateException("no ticket security provider for $key"), null))
        return provider.get().getSecuredEntitlementData(key, aztecCode)
    }
}
