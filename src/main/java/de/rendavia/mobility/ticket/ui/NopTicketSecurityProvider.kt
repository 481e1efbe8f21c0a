/*
 * Passes a ticket's raw barcode bytes through unchanged as the secured content, wrapped in a
 * successful Resource.
 */
package de.rendavia.mobility.ticket.ui

import de.rendavia.mobility.core.utils.Resource
import de.rendavia.mobility.ticket.api.AztecCode
import de.rendavia.mobility.ticket.api.GetTicketSecurityProviderUseCase
import de.rendavia.mobility.ticket.api.TicketSecurityProviderKey
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * The provider for [TicketSecurityProviderKey.Nop]: the barcode is shown as it is.
 */
class NopTicketSecurityProvider @Inject constructor() : GetTicketSecurityProviderUseCase {
    /**
     * Emits exactly one success and completes, ignoring the key, since content that is never
     * secured cannot change.
     */
    override fun getSecuredEntitlementData(key: TicketSecurityProviderKey, aztecCode: AztecCode.Raw): Flow<Resource<ByteArray>> =
        flowOf(Resource.success(aztecCode.byteArray))
}
