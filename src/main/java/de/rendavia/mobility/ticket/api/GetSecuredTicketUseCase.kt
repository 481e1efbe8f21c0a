package de.rendavia.mobility.ticket.api

import de.rendavia.mobility.core.utils.Resource
import kotlinx.coroutines.flow.Flow

/**
 * Turns the raw barcode content into the content to show, secured by the provider that [key]
 * names. The flow emits again whenever the secured content changes.
 */
interface GetSecuredTicketUseCase {
    fun getSecuredEntitlementData(key: TicketSecurityProviderKey, aztecCode: AztecCode.Raw): Flow<Resource<ByteArray>>
}
